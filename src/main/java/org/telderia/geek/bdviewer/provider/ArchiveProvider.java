package org.telderia.geek.bdviewer.provider;

import android.app.Activity;
import android.content.Context;

/*
 * Abstract way to have access to cbr/cbz documents
 * (a cbr/cbz can be a local file or a file in a server, in a zip or rar format)
 */
public interface ArchiveProvider {

    /**
     * Initialize the provider
     * @param activity
     */
    void preLoad(Activity activity);

    /**
     * Returns the file that has been found
     * @param currentFile current file ("/comic/atom618.cbr")
     * @param folderName current folder in the cbr/cbz ("/rep1/rep2/atom618")
     * @param fileName file to return ("image20.jpg")
     * @return the file that has been found
     */
    ProviderEntry getFile(ProviderEntry currentFile, String folderName, String fileName);

    /**
     * Returns the files that has been found into folderName
     * @param currentFile current file ("/comic/atom618.cbr")
     * @param folderName current folder in the cbr/cbz ("/rep1/rep2/atom618")
     * @return the files that has been found into folderName
     */
    ProviderEntry[] getFiles(ProviderEntry currentFile, String folderName);

    /**
     * Is the name given parameter that represents a supported file?
     * @param fileName name of the file to check ("super_coco_1999.cbr")
     * @return true if the given file name matches to a supported file
     */
    boolean isSupportedFile(String fileName);

    /**
     * Is the given first bytes are a representation of a supported file?
     * Only needed if isFormatWithFixedHeader returns true
     * @param firstBytes first bytes of the file
     * @return true if the given first bytes matches to a supported file
     */
    boolean isSupportedFile(byte[] firstBytes);

    /**
     * Clean what has been stored by preLoad method
     * @param activity
     */
    void clean(Context activity);

    /**
     * Returns true if the supported file can be checked with fixed header.
     * If isSupportedFile(byte[]) returns false, the file is not checked
     * @return true if the supported file can be checked with fixed header
     */
    boolean isFormatWithFixedHeader();

    /**
     * Get the name of the file without the extension
     * @param fileName file name ("super_coco_1999.cbr")
     * @return the name of the file without the extension ("super_coco_1999")
     */
    String getNameWithoutExtension(String fileName);
}

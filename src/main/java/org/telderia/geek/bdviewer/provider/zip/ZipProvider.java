/*
 * Lists and recognises zip and cbz archives for the viewer. getFiles opens the archive at an
 * entry's local path, sorts its entries by name through ZipEntryComparator, wraps each one in a
 * ZipProviderEntry and keeps only those the image filter accepts. Every wrapper shares the one
 * opened ZipFile, which stays open after getFiles returns and is closed through
 * ZipProviderEntry.close. getEntryName gives the flattened name that the wrappers use for display,
 * ids and cache file names, and single-file lookups are handed to CompressedFileManager.
 */
package org.telderia.geek.bdviewer.provider.zip;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.telderia.geek.bdviewer.core.WindowsExplorerFilenameComparator;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.provider.ArchiveProvider;
import org.telderia.geek.bdviewer.provider.CompressedFileManager;
import org.telderia.geek.bdviewer.provider.OnlyImageProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;

public final class ZipProvider implements ArchiveProvider {

    /** The logger. */
    private static final Logger LOG = LoggerBuilder.getLogger(ZipProvider.class.getName());
    
    /** The extension supported by this provider. */
    private static final String[] SUPPORTED_EXTENSION = new String[]{".cbz",".zip"};
    
    /** The file inside the zip file comparator. */
    private static final Comparator<ZipEntry> COMPARATOR = new ZipEntryComparator();
    
    /** The filter. */
    private static final ProviderEntryFilter IMAGE_FILTER = new OnlyImageProviderEntryFilter(false);
 
    /**
     * Returns null when the entry has no local path, when the file does not exist, or when opening
     * or reading the archive throws; an archive whose entries all fail the filter gives an empty
     * array. Sorting runs before filtering, so the kept entries stay in comparator order.
     */
    @Override
    public ProviderEntry[] getFiles(final ProviderEntry currentFile,
            final String cacheRoot) {
        ProviderEntry[] providerEntries = null;
        
        final String path = currentFile.getLocalPath();
        if (path != null) {
            final File file = new File(path);
            if (file.exists()) {
                try {
                    final ZipFile zipFile = new ZipFile(file);
                    if (zipFile != null) {
                        final Enumeration<? extends ZipEntry> entries = zipFile.entries();
                        if (entries != null) {
                            final List<? extends ZipEntry> list = Collections.list(entries);
                            Collections.sort(list, COMPARATOR);
                            final List<ProviderEntry> entriesList = new ArrayList<ProviderEntry>();
                            for (final ZipEntry entry : list) {
                                if (entry != null) {
                                    final ZipProviderEntry zipProviderEntry = new ZipProviderEntry(zipFile,entry,cacheRoot);
                                    if (IMAGE_FILTER.accept(zipProviderEntry)) {
                                        entriesList.add(zipProviderEntry);
                                    }
                                }
                            }
                            providerEntries = entriesList.toArray(new ProviderEntry[0]);

                        }
                    }
                } catch (final Throwable e) {
                    LOG.error("Unable to open zip file : " + file.getPath(),e);
                }
            }
        }
        return providerEntries;
    }
    
    /**
     * Replaces every forward and backward slash with -C_V- so a nested entry path becomes one flat
     * file name, e.g. ch1/p01.jpg becomes ch1-C_V-p01.jpg; the entry must be non-null.
     */
    static String getEntryName(final ZipEntry entry) {
        return entry.getName().replaceAll("/", "-C_V-").replaceAll("\\\\","-C_V-");
    }


    @Override
    public void preLoad(final Activity context) {
        // Nothing to do
    }

    @Override
    public void clean(final Context context) {
        // Nothing to do
    }

    /**
     * Case-insensitive suffix test against .cbz and .zip, so Book.CBZ is accepted; null gives
     * false.
     */
    @Override
    public boolean isSupportedFile(final String filename) {
        boolean resp = false;
        if (filename != null) {
            final String lcFilename = filename.toLowerCase();
            for (final String supported : SUPPORTED_EXTENSION) {
                if (lcFilename.endsWith(supported)) {
                    resp = true;
                    break;
                }
            }
        }
        
        return resp;
    }
    
    /**
     * Compares the first four bytes with a fixed signature; the array must hold at least four
     * bytes or an ArrayIndexOutOfBoundsException is thrown.
     */
    @Override
    public boolean isSupportedFile(final byte[] fileHeader) {
        return (fileHeader[0] == 0x50 && fileHeader[1] == 0x4b && fileHeader[2] == 0x03 && fileHeader[3] == 0x04);
    }

    /**
     * Passes this provider to CompressedFileManager, which does the lookup.
     */
    @Override
    public ProviderEntry getFile(final ProviderEntry file,
            final String cacheRoot, final String path) {
        return CompressedFileManager.getFile(this, file, cacheRoot, path);
    }

    @Override
    public boolean isFormatWithFixedHeader() {
        return true;
    }
    
    /**
     * Strips the first matching supported extension, matched case-insensitively but cut from the
     * original string, e.g. Comic.CBZ gives lower-case comic.cbz, idx 5, result Comic; null or an
     * unsupported name comes back unchanged.
     */
    @Override
    public String getNameWithoutExtension(String name) {
        String retour = name;
        if (name != null) {
            final String lcName = name.toLowerCase();
            for (final String ext : SUPPORTED_EXTENSION) {
                if (lcName.endsWith(ext)) {
                    final int idx = lcName.lastIndexOf(ext);
                    if (idx != -1) {
                        retour = name.substring(0,idx);
                    }
                    break;
                }
            }
        }
        return retour;
    }
    
    /**
     * Orders entries by name through the shared WindowsExplorerFilenameComparator instance. A null
     * right-hand entry gives -1, and otherwise a null left-hand one gives 1, so nulls sort after
     * named entries.
     */
    private static final class ZipEntryComparator implements Comparator<ZipEntry> {

        @Override
        public int compare(final ZipEntry lhs, final ZipEntry rhs) {
            int status = 0;

            if (rhs == null) {
                status = -1;
            } else if (lhs == null) {
                status = 1;
            } else {
                final String name = lhs.getName();
                final String otherName = rhs.getName();

                status = WindowsExplorerFilenameComparator.INSTANCE.compare(name, otherName);
            }
            return status;
        }

    }

}

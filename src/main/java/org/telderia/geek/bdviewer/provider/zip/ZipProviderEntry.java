/*
 * Represents one entry of an open zip archive and makes its content available either as a cached
 * file or as bytes in memory. getLocalPath extracts the entry under cacheRoot/Zip, in a folder
 * named by the archive's path, using the flattened name from ZipProvider.getEntryName, and reuses
 * a file already there; cleanLocalData deletes that file. getLocalData reads the entry straight
 * into a byte array without touching the cache. Thumbnail and cover paths, ids and pretty paths
 * all reduce to these same calls, and the download and listener methods do nothing.
 */
package org.telderia.geek.bdviewer.provider.zip;

import android.app.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.FileHelper;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

public final class ZipProviderEntry implements ProviderEntry {
    
    /** The logger. */
    private static final Logger LOG = LoggerBuilder.getLogger(ZipProviderEntry.class
            .getName());

    /** The file separator to use. */
    public static final String SEPARATOR = File.separator;

    /** The zip folder. */
    private static final String ZIP_FOLDER = "Zip";

    /** The buffer size. */
    private static final int BUFFER_SIZE = 10240;

    /**
     * Archive shared with every other entry built by the same ZipProvider.getFiles call; close()
     * closes it for all of them.
     */
    private ZipFile file;
    
    private ZipEntry entry;
    
    private String cacheRoot;
    
    public ZipProviderEntry(final ZipFile file, final ZipEntry entry, final String cacheRoot) {
        this.file = file;
        this. entry = entry;
        this.cacheRoot = cacheRoot;
    }

    @Override
    public void download(final String folder, final ProgressDialog dialog) {
    }

    @Override
    public String getLocalPath() {
        // The cast picks the LibraryProgressItem overload, since a bare null would match both it
        // and the ProgressDialog one.
        return getLocalPath((LibraryProgressItem) null);
    }

    @Override
    public String getLocalPath(final ProgressDialog dialog) {
        return getLocalPath();
    }

    /**
     * The progress item is not used. Example: cacheRoot /cache, archive /sdcard/a.cbz and entry
     * ch1/p1.jpg give /cache/Zip/sdcard/a.cbz/ch1-C_V-p1.jpg, because File resolves the archive
     * path beneath the Zip folder. Any failure, including a read from an archive already closed,
     * is logged and gives null.
     */
    @Override
    public String getLocalPath(final LibraryProgressItem dialog) {
        String respFilename = null;

        InputStream stream = null;
        FileOutputStream fstream = null;
        try {
            final File zipFile = new File(cacheRoot + SEPARATOR + ZIP_FOLDER);
            if (!zipFile.exists()) {
                zipFile.mkdirs();
            }
            final String parent = getParent();
            final File fParent = new File(zipFile, parent);
            if (!fParent.exists()) {
                fParent.mkdirs();
            }
            final String name = getInternalName();
            final File respFile = new File(fParent, name);
            if (FileHelper.exists(respFile)) {
                respFilename = respFile.getAbsolutePath();
            } else {

                // The entry is copied into a temporary file and only renamed to the final name
                // afterwards, so the exists check above never finds a half-written file.
                final File tempFile = FileHelper.getTempFileForDownload(respFile);

                stream = file.getInputStream(entry);

                final byte[] buffer = new byte[BUFFER_SIZE];
                int len = 0;
                fstream = new FileOutputStream(tempFile);
                while ((len = stream.read(buffer)) > 0) {
                    fstream.write(buffer, 0, len);
                }
                // Closing before the rename flushes the copy; the finally block also closes both
                // streams, which covers the paths where an exception skipped these lines.
                fstream.close();
                stream.close();
                tempFile.renameTo(respFile);
                respFilename = respFile.getAbsolutePath();

            }
        } catch (final Throwable e) {
            LOG.error("Unable to unzip file: " + this.getPath(), e);
            CoreHelper.forceMemoryGc();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (final IOException e) {
                    LOG.error("Unable to close zip file", e);
                }
            }
            if (fstream != null) {
                try {
                    fstream.close();
                } catch (final IOException e) {
                    LOG.error("Unable to close file", e);
                }
            }
        }
        return respFilename;
    }

    @Override
    public String getLocalPathForThumbnail() {
        return getLocalPathForThumbnail(null);
    }

    @Override
    public String getLocalPathForThumbnail(final LibraryProgressItem dialog) {
        return getLocalPath();
    }

    @Override
    public String getLocalPathForCover() {
        return getLocalPathForThumbnail();
    }

    @Override
    public String getLocalPathForCover(final LibraryProgressItem dialog) {
        return getLocalPathForThumbnail(dialog);
    }

    @Override
    public String getName() {
        return ZipProvider.getEntryName(entry);
    }

    public String getInternalName() {
        return ZipProvider.getEntryName(entry);
    }

    /**
     * Path of the archive as ZipFile reports it; it names the cache folder and the cache module.
     */
    @Override
    public String getParent() {
        return file.getName();
    }

    @Override
    public String getPath() {
        return ZipProvider.getEntryName(entry);
    }

    @Override
    public boolean isFile() {
        return !isFolder();
    }

    @Override
    public boolean isFolder() {
        return entry.isDirectory();
    }

    /**
     * Compares flattened paths ignoring case, which can order entries differently from
     * ZipProvider's comparator.
     */
    @Override
    public int compareTo(final ProviderEntry another) {
        return getPath().compareToIgnoreCase(another.getPath());
    }

    @Override
    public String getPrettyPath() {
        return getPath();
    }

    /**
     * Always 0; the entry's uncompressed size is not reported.
     */
    @Override
    public long getSize() {
        return 0;
    }
    
    /**
     * Rebuilds the path that getLocalPath uses, creating missing folders on the way, and deletes
     * both the final and the temporary file; errors are logged, not thrown.
     */
    @Override
    public void cleanLocalData() {
        try {
            final File zipFile = new File(cacheRoot + SEPARATOR + ZIP_FOLDER);
            if (!zipFile.exists()) {
                zipFile.mkdirs();
            }
            final String parent = getParent();
            final File fParent = new File(zipFile, parent);
            if (!fParent.exists()) {
                fParent.mkdirs();
            }
            final String name = getName();
            final File respFile = new File(fParent, name);
            final File tempFile = FileHelper.getTempFileForDownload(respFile);

            if (respFile.exists()) {
                respFile.delete();
            }
            
            if (tempFile.exists()) {
                tempFile.delete();
            }
        } catch (final Throwable e) {
            LOG.error("Unable to delete local file for entry : " + getName(),e);
        }
    }
    
    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public void addDownloadListener(final DownloadListener listener) {
    }
    
    @Override
    public void removeDownloadListener(final DownloadListener listener) {
        
    }

    @Override
    public void notifyDownloadProgress(final int nbRead, final int total) {
    }
    
    @Override
    public String getId() {
        return getName();
    }
    
    /**
     * Last component of the raw entry name, split with the platform file separator, e.g.
     * ch1/p1.jpg gives p1.jpg, unlike getId, which keeps the flattened ch1-C_V-p1.jpg.
     */
    public String getOldId() {
        final File entryFile = new File(entry.getName());
        return entryFile.getName();
    }
    
    @Override
    public String getCacheModule() {
        return getParent();
    }

    @Override
    public String getCacheId() {
        return getName();
    }
    
    /**
     * Closes the shared ZipFile, so later reads through any sibling entry fail and return null.
     */
    @Override
    public void close() {
        try {
            file.close();
        } catch (final IOException e) {
            LOG.error("Unable to close zip file",e);
        }
    }
    
    @Override
    public boolean isStream() {
        return false;
    }


    /**
     * Reads the whole entry into memory; on failure it logs, calls CoreHelper.forceMemoryGc and
     * returns null.
     */
    @Override
    public byte[] getLocalData(final LibraryProgressItem item) {
        byte[] response = null;
        try {
            final InputStream stream = file.getInputStream(entry);
            response = IOUtils.toByteArray(stream);
            stream.close();
        } catch (final Throwable e) {
            LOG.error("Unable to unzip file: " + this.getPath(), e);
            CoreHelper.forceMemoryGc();
        }
        return response;
    }

    @Override
    public byte[] getLocalDataForThumbnail(final LibraryProgressItem item) {
        return getLocalData(item);
    }

}

/*
 * Represents one file inside a local tar archive as a ProviderEntry. Content is read by reopening
 * the archive at filepath, skipping forward to the matching header, and copying exactly the
 * header's size in bytes. getLocalPath writes these bytes to a cache file at
 * cacheRoot/Tar/<archive file name>/<flattened entry name>, and getLocalData returns them in
 * memory. The cache file is written under a temporary name, renamed when complete, and reused on
 * later calls; cleanLocalData deletes both files. The download and listener methods do nothing.
 */
package org.telderia.geek.bdviewer.provider.tar;

import android.app.ProgressDialog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.FileHelper;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

public final class TarProviderEntry implements ProviderEntry {

  /**
   * Chunk size for copying and the initial capacity of the in-memory buffer.
   */
  private static final int BUFFER_SIZE = 10240;
  private static final String TAR_FOLDER = "Tar";

  private static final Logger LOG = LoggerBuilder.getLogger(TarProviderEntry.class.getName());

  public static final String SEPARATOR = File.separator;
  /**
   * The header found during listing. It supplies the size and name, and getInputStream finds it
   * again by equals.
   */
  private TarArchiveEntry entry;
  private String cacheRoot;
  private String tarFileName;
  /**
   * Path of the archive. The same String object also serves as the extraction lock.
   */
  private String filepath;

  public TarProviderEntry(String tarFileName, String filepath, TarArchiveEntry entry, String cacheRoot) {
    this.tarFileName = tarFileName;
    this.filepath = filepath;
    this.entry = entry;
    this.cacheRoot = cacheRoot;
  }


  @Override
  public void download(String url, ProgressDialog progressDialog) {
    // Already in local
  }

  @Override
  public String getLocalPath() {
    // The cast selects the LibraryProgressItem overload, which does the work.
    return getLocalPath((LibraryProgressItem)null);
  }

  @Override
  public String getLocalPath(ProgressDialog progressDialog) {
    return getLocalPath();
  }

  @Override
  public String getLocalPath(LibraryProgressItem progressDialog) {
    String responsePath = null;
    FileOutputStream fileOut = null;
    try {
      // Reuse an already extracted file if possible to avoid to untar it again
      File tarDir = new File(cacheRoot + SEPARATOR + TAR_FOLDER);
      if(!tarDir.exists()) {
        tarDir.mkdirs();
      }
      String imageParentId = getParent();
      File parentFile = new File(tarDir, imageParentId);
      if(!parentFile.exists()) {
        parentFile.mkdirs();
      }
      String imageId = getInternalName();
      File responseFile = new File(parentFile, imageId);
      // A file left by an earlier call is returned without extracting again.
      if(FileHelper.exists(responseFile)) {
        // Already extracted
        responsePath = responseFile.getAbsolutePath();
        return responsePath;
      }

      // Writing to a temporary file and renaming it means responseFile only appears once the full
      // copy has finished.
      File downloadingFile = FileHelper.getTempFileForDownload(responseFile);
      fileOut = new FileOutputStream(downloadingFile);
      extractEntryToStream(fileOut);

      // The stream must be closed before the rename. The second close in finally is harmless.
      fileOut.close();
      downloadingFile.renameTo(responseFile);
      responsePath = responseFile.getAbsolutePath();
    } catch (Throwable t) {
      LOG.error("Unable to untar file: " + getPath(), t);
      // forceMemoryGc only in case of error.
      CoreHelper.forceMemoryGc();
    } finally {
      if (fileOut != null) {
        try {
          fileOut.close();
        } catch (IOException e) {
          LOG.error("Unable to close file", e);
        }
      }
    }

    return responsePath;
  }

  private void extractEntryToStream(OutputStream out) throws Exception,
      IOException {
    InputStream in = null;
    // len counts down the bytes still to copy, starting from the header size. A zero-size entry
    // writes nothing.
    long len = entry.getSize();
    int size = 0;
    byte buffer[] = new byte[BUFFER_SIZE];

    /* Extract the entry from the tar file and put it into the output stream. */
    synchronized(filepath) {
      try {
        in = getInputStream();

        /* Loop on file inputstream reading BUFFER_SIZE bytes until stream length has been read. */
        while(len > 0) {
          // Never asks for more than the bytes remaining. For example, len 25000 reads 10240, then
          // 10240, then 4520.
          if((int)len < BUFFER_SIZE)
            size = in.read(buffer, 0, (int)len);
          else
            size = in.read(buffer);
          out.write(buffer, 0, size);
          len = len - (long)size;
        }
        in.close();
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (IOException e) {
            LOG.error("Unable to close tar file", e);
          }
        }
      }
    }
  }

  /**
   * Opens a fresh stream on every call and reads headers until one equals entry, which leaves the
   * stream positioned at that entry's data. With no match, it stops at the end of the archive. The
   * caller must close the returned stream.
   */
  private InputStream getInputStream() throws Exception {
    TarArchiveInputStream tarIn = new TarArchiveInputStream(new BufferedInputStream(new FileInputStream(filepath)));
    TarArchiveEntry currentEntry;
    do {
      currentEntry = tarIn.getNextTarEntry();
      if(currentEntry == null || currentEntry.equals(entry))
        break;
    } while (true);
    return tarIn;
  }

  @Override
  public String getLocalPathForThumbnail() {
    return getLocalPathForThumbnail(null);
  }

  @Override
  public String getLocalPathForThumbnail(LibraryProgressItem libraryProgressItem) {
    // No thumbnail file, just use real file
    return getLocalPath();
  }

  @Override
  public String getLocalPathForCover() {
    return getLocalPathForThumbnail();
  }

  @Override
  public String getLocalPathForCover(LibraryProgressItem libraryProgressItem) {
    return getLocalPathForThumbnail(libraryProgressItem);
  }

  @Override
  public String getName() {
    // getName, getInternalName, getPath, getId and getCacheId all return the flattened entry name.
    return TarProvider.getEntryName(entry);
  }

  public String getInternalName() {
    return TarProvider.getEntryName(entry);
  }

  @Override
  public String getParent() {
    // Name of the tar file
    return tarFileName;
  }

  @Override
  public String getPath() {
    return TarProvider.getEntryName(entry);
  }

  @Override
  public boolean isFile() {
    return entry.isFile();
  }

  @Override
  public boolean isFolder() {
    return this.entry.isDirectory();
  }

  @Override
  public int compareTo(ProviderEntry another) {
    // Compares the flattened names, ignoring case.
    return getPath().compareToIgnoreCase(another.getPath());
  }

  @Override
  public String getPrettyPath() {
    return getPath();
  }

  @Override
  public long getSize() {
    return entry.getSize();
  }

  @Override
  public void cleanLocalData() {
    try {
      // Builds the same paths as getLocalPath, and creates the folders even though it only
      // deletes.
      File tarDir = new File(cacheRoot + SEPARATOR + TAR_FOLDER);
      if(!tarDir.exists()) {
        tarDir.mkdirs();
      }
      String imageParentId = getParent();
      File parentFile = new File(tarDir, imageParentId);
      if(!parentFile.exists()) {
        parentFile.mkdirs();
      }
      // getName equals getInternalName, so this targets the same file getLocalPath writes.
      String imageId = getName();

      File responseFile = new File(parentFile, imageId);
      File downloadingFile = FileHelper.getTempFileForDownload(responseFile);

      if (responseFile.exists()) {
        responseFile.delete();
      }
      if (downloadingFile.exists()) {
        downloadingFile.delete();
      }
    } catch (Throwable t) {
      LOG.error("Unable to delete local file for entry : " + getName(), t);
    }
  }

  @Override
  public boolean isLocal() {
    return true;
  }

  @Override
  public void addDownloadListener(DownloadListener downloadListener) {
    // Already in local
  }

  @Override
  public void removeDownloadListener(DownloadListener downloadListener) {
    // Already in local
  }

  @Override
  public void notifyDownloadProgress(int current, int total) {
    // Nothing to do
  }

  @Override
  public String getId() {
    return getName();
  }

  public String getOldId() {
    // Keeps only the last component of the raw entry name, so "ch1/p01.jpg" gives "p01.jpg".
    File file = new File(entry.getName());
    return file.getName();
  }

  @Override
  public String getCacheModule() {
    return getParent(); // Module
  }

  @Override
  public String getCacheId() {
    return getName(); // Id
  }


  @Override
  public void close() {
    // Nothing to do
  }

  @Override
  public boolean isStream() {
    return false;
  }

  @Override
  public byte[] getLocalData(LibraryProgressItem dialog) {
    byte datas[] = null;
    try {
      // Extract the entry in memory
      ByteArrayOutputStream fileOut = new ByteArrayOutputStream(BUFFER_SIZE);
      extractEntryToStream(fileOut);

      datas = fileOut.toByteArray();
      fileOut.close();
    } catch (Throwable t) {
      // Returns null when extraction fails.
      LOG.error("Unable to untar file: " + getPath(), t);
      CoreHelper.forceMemoryGc();
    }

    return datas;
  }

  @Override
  public byte[] getLocalDataForThumbnail(LibraryProgressItem libraryProgressItem) {
    return getLocalData(libraryProgressItem);
  }

}

/*
 * Wraps one local java.io.File as a ProviderEntry so browsing and library code can treat it like
 * any other provider entry. Path getters all end in the file's absolute path: cover delegates to
 * thumbnail, thumbnail to getLocalPath, and getLocalPath to the progress overloads, so nothing is
 * fetched or copied. Download, listener and cleanup hooks do nothing because the data already sits
 * on the device. Cache identity is split into the parent folder (module) and the file name (id).
 */
package org.telderia.geek.bdviewer.provider.file;

import android.app.ProgressDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

/**
 * An entry which matches to a local file.
 * 
 */
public final class FileEntry implements ProviderEntry {
	
	private static final Logger LOG = LoggerBuilder.getLogger(FileEntry.class.getName());

	/**
	 * Set once by the constructor; every accessor reads this same file.
	 */
	private File file;
	
	public FileEntry(File file) {
		this.file = file;
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public String getParent() {
		return file.getParent();
	}

	@Override
	public boolean isFolder() {
		return file.isDirectory();
	}

	@Override
	public boolean isFile() {
		return file.isFile();
	}

	@Override
	public String getPath() {
		return file.getAbsolutePath();
	}

	@Override
	public int compareTo(ProviderEntry entry) {
		// Compares full absolute paths ignoring case, so "/a/b.cbz" sorts before "/a/C.cbz",
		// whereas a plain String comparison would put "C" (67) before "b" (98).
		return getPath().compareToIgnoreCase(entry.getPath());
	}

	@Override
	public void download(String src, ProgressDialog progress) {
		// not needed
	}

	@Override
	public String getLocalPath() {
		// The cast selects the LibraryProgressItem overload; a bare null would be ambiguous with
		// the ProgressDialog overload.
		return getLocalPath((LibraryProgressItem)null);
	}

	@Override
	@SuppressWarnings("javadoc")
	public String getLocalPath(ProgressDialog progress) {
		return file.getAbsolutePath();
	}

	@Override
	public String getLocalPath(LibraryProgressItem progress) {
		return file.getAbsolutePath();
	}

	@Override
	public String getLocalPathForThumbnail() {
		return getLocalPathForThumbnail(null);
	}

	@Override
	public String getLocalPathForThumbnail(LibraryProgressItem progress) {
		return getLocalPath();
	}

	@Override
	public String getLocalPathForCover() {
		return getLocalPathForThumbnail();
	}

	@Override
	public String getLocalPathForCover(LibraryProgressItem progress) {
		return getLocalPathForThumbnail(progress);
	}

	@Override
	public String getPrettyPath() {
		return getPath();
	}

	@Override
	public long getSize() {
		long size = 0;
		// Directories and paths that are not regular files report 0; only a regular file reports
		// its length in bytes.
		if (file != null && isFile()) {
			size = file.length();
		}
		return size;
	}

	@Override
	public void cleanLocalData() {
		// nothing to do
	}

	@Override
	public boolean isLocal() {
		return true;
	}

	@Override
	@SuppressWarnings("javadoc")
	public void addDownloadListener(DownloadListener listener) {
		// nothing to do
	}

	@Override
	@SuppressWarnings("javadoc")
	public void removeDownloadListener(DownloadListener listener) {
		// nothing to do
	}

	@Override
	@SuppressWarnings("javadoc")
	public void notifyDownloadProgress(int current, int total) {
		// nothing to do
	}

	@Override
	public String getId() {
		// Returns the same value as getCacheId, while getCacheModule gives the parent folder, so
		// two equal names in different folders differ only by module.
		return getName();
	}

	@Override
	public String getCacheModule() {
		return getParent();
	}

	@Override
	public String getCacheId() {
		return getName();
	}

	@Override
	public void close() {
		// nothing to free
	}

	@Override
	@SuppressWarnings("javadoc")
	public boolean isStream() {
		return false;
	}

	@Override
	public byte[] getLocalData(LibraryProgressItem progress) {
		byte[] data = null;
		// Loads the whole file into memory; on IOException the error is logged and null is
		// returned, so callers must handle null. The progress argument is not used.
		try {
			InputStream in = new FileInputStream(file);
			data = IOUtils.toByteArray(in);
			in.close();
		} catch (IOException e) {
			LOG.error("Unable to read file", e);
		}
		
		return data;
	}

	@Override
	public byte[] getLocalDataForThumbnail(LibraryProgressItem progress) {
		// Thumbnail data is the full file content read by getLocalData.
		return getLocalData(progress);
	}
}

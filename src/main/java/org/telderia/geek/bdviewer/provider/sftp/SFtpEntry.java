/*
 * Represents a remote SFTP file or folder, described by its attributes, parent and name; all data
 * access is delegated to SFtpProvider. Local path, thumbnail, cover and raw-data requests ask the
 * provider to download, passing either a ProgressDialog or a LibraryProgressItem. The thumbnail
 * and thumbnail-data paths pass an extra false flag. Listeners registered here receive progress
 * through notifyDownloadProgress.
 */
package org.telderia.geek.bdviewer.provider.sftp;

import android.app.ProgressDialog;

import com.jcraft.jsch.SftpATTRS;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ftp.FtpEntry;

public final class SFtpEntry implements ProviderEntry {

	public static final String SEPARATOR = File.separator; // System separator
	
	/**
	 * Add and remove go through the synchronized list; notification iterates over a snapshot
	 * instead.
	 */
	private final List<DownloadListener> downloadListeners = Collections.synchronizedList(new ArrayList<DownloadListener>());

	private SFtpProvider provider;
	private SftpATTRS attr;
	private String name;
	private String parent;
	
	public SFtpEntry(final SFtpProvider provider, final SftpATTRS attr, final String parent, final String name) {
		this.attr = attr;
		this.name = name;
		this.parent = parent;
		this.provider = provider;
	}
	
	@Override
	public void download(final String toPath, final ProgressDialog progressDialog) {
		// Entries without attributes are not downloaded.
		if (attr != null) {
			provider.downloadFile(toPath, this, progressDialog, null, true);
		}
	}

	@Override
	public String getLocalPath() {
		// The cast selects the LibraryProgressItem overload.
		return getLocalPath((LibraryProgressItem) null);
	}
	
	@Override
	public String getLocalPath(final ProgressDialog progressDialog) {				
		return provider.downloadFile(this, progressDialog, null);
	}

	@Override
	public String getLocalPath(final LibraryProgressItem progressDialog) {				
		return provider.downloadFile(this, null, progressDialog);
	}
	
	@Override
	public String getLocalPathForThumbnail() {
		return getLocalPathForThumbnail(null);
	}
	
	@Override
	public String getLocalPathForThumbnail(final LibraryProgressItem progressDialog) {				
		// Unlike getLocalPath, this calls the provider overload with false.
		return provider.downloadFile(this, null, progressDialog, false);
	}

	@Override
	public String getLocalPathForCover() {
		return getLocalPathForThumbnail();
	}
	
	@Override
	public String getLocalPathForCover(final LibraryProgressItem progressDialog) {				
		return getLocalPathForThumbnail(progressDialog);
	}

	@Override
	public String getName() {
		return SFtpEntry.getName(name);
	}

	@Override
	public String getParent() {
		return parent;
	}
	
	@Override
	public String getPath() {
		return SFtpProvider.FORMATER.formatPath(parent, name);
	}

	/**
	 * Formats the path, then keeps the text after the last FtpEntry.SEPARATOR: "/books/a.cbz"
	 * gives "a.cbz", and a path with no separator is returned whole.
	 */
	static String getName(String path) {
		String formattedPath = SFtpProvider.FORMATER.formatPath(path);
		int lastSep = formattedPath.lastIndexOf(FtpEntry.SEPARATOR);
		return lastSep >= 0 ? formattedPath.substring(lastSep + 1) : formattedPath;
	}
	
	@Override
	public boolean isFile() {
		return !isFolder();
	}

	@Override
	public boolean isFolder() {
		// Requires attr to be non-null.
		return attr.isDir();
	}

	@Override
	public int compareTo(final ProviderEntry file) {
		return getPath().compareToIgnoreCase(file.getPath());
	}

	@Override
	public String getPrettyPath() {
		return getPath();
	}

	@Override
	public long getSize() {
		// Folders and entries without attributes report 0.
		long size = 0;
		if (attr != null && isFile()) {
			size = attr.getSize();
		}
		return size;
	}

	@Override
	public boolean isLocal() {
		// Reported as remote, so content is reached through the provider downloads.
		return false;
	}
	
	@Override
	public void cleanLocalData() {
		provider.cleanLocalData(this);
	}

	@Override
	public void addDownloadListener(final DownloadListener listener) {
		downloadListeners.add(listener);
	}
	
	@Override
	public void removeDownloadListener(final DownloadListener listener) {
		downloadListeners.remove(listener);
	}
	
	@Override
	public void notifyDownloadProgress(final int current, final int total) {
		// Copying first means a listener added or removed during notification does not disturb the
		// loop.
		final List<DownloadListener> listeners = new ArrayList<DownloadListener>(downloadListeners);
		for (final DownloadListener downloadListener : listeners) {
			downloadListener.updateProgress(current, total);
		}
	}

	@Override
	public String getId() {
		// Id and cache id are the bare file name, while the cache module is the parent path, so
		// equal names in different folders differ by module.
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
		// Do nothing
	}

	@Override
	public boolean isStream() {
		return false;
	}

	@Override
	public byte[] getLocalData(LibraryProgressItem progressDialog) {
		return provider.downloadData(this, progressDialog);
	}

	@Override
	public byte[] getLocalDataForThumbnail(LibraryProgressItem progressDialog) {
		// Passes false, as getLocalPathForThumbnail does.
		return provider.downloadData(this, progressDialog, false);
	}
	
}

/*
 * Represents one file or folder on the FTP server, wrapping the listed FTPFile together with the
 * parent path and name it was found under. Each download and local-path call goes to FtpProvider,
 * which reports transfer progress through notifyDownloadProgress to the listeners registered on
 * this entry. Thumbnail and cover paths use the same download with error display turned off. The
 * cache module and cache id are the parent path and the name.
 */
package org.telderia.geek.bdviewer.provider.ftp;

import android.app.ProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ValidFileProviderEntryFilter;

public final class FtpEntry implements ProviderEntry {

	public static final String SEPARATOR = File.separator; // System separator

	/**
	 * Synchronized because the provider adds and removes a listener around each download while
	 * notifyDownloadProgress reads the list.
	 */
	private final List<DownloadListener> downloadListeners = Collections.synchronizedList(new ArrayList<DownloadListener>());

	private FtpProvider provider;
	private FTPFile file;
	private String name;
	private String parent;

	public FtpEntry(final FtpProvider provider, final FTPFile file, final String parent, final String name) {
		this.file = file;
		this.name = name;
		this.parent = parent;
		this.provider = provider;
	}

	@Override
	public void download(final String toPath, final ProgressDialog progressDialog) {
		if (file != null) {
			// Downloads into the given folder with error display turned on. Nothing happens when
			// no FTPFile is attached.
			provider.downloadFile(toPath, this, progressDialog, null, true);
		}
	}

	@Override
	public String getLocalPath() {
		// The cast selects the LibraryProgressItem overload, so the download runs with no progress
		// display.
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
		return name;
	}

	@Override
	public String getParent() {
		return parent;
	}

	@Override
	public String getPath() {
		// The path is rebuilt from the parent and name on each call, through the provider's shared
		// formatter.
		return FtpProvider.FORMATER.formatPath(parent, name);
	}

	@Override
	public boolean isFile() {
		return !isFolder();
	}

	@Override
	public boolean isFolder() {
		// A symbolic link is taken as a folder unless its name is one of a readable file
		return file.isDirectory() || (file.isSymbolicLink() && !ValidFileProviderEntryFilter.accept(name.toLowerCase()));
	}

	@Override
	public int compareTo(final ProviderEntry other) {
		// Orders entries by full path, ignoring case.
		return getPath().compareToIgnoreCase(other.getPath());
	}

	@Override
	public String getPrettyPath() {
		return getPath();
	}

	@Override
	public long getSize() {
		long size = 0;
		// Folders report size 0. Only files return the size from the listing.
		if (file != null && isFile()) {
			size = file.getSize();
		}
		return size;
	}

	@Override
	public boolean isLocal() {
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
		// Iterates over a copy, so a listener added or removed during a callback doesn't disturb
		// the loop.
		final List<DownloadListener> listeners = new ArrayList<DownloadListener>(downloadListeners);
		for (final DownloadListener downloadListener : listeners) {
			downloadListener.updateProgress(current, total);
		}
	}

	@Override
	public String getId() {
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
	public byte[] getLocalData(final LibraryProgressItem progressDialog) {
		return provider.downloadData(this, progressDialog);
	}

	@Override
	public byte[] getLocalDataForThumbnail(final LibraryProgressItem progressDialog) {
		return provider.downloadData(this, progressDialog, false);
	}

}

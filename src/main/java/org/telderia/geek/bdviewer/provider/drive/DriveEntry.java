/*
 * Represents one Google Drive file or folder, or the root folder, identified by its Drive id and
 * built from Drive file metadata. Requests for local paths and data are handed to the owning
 * DriveProvider, while this entry keeps the download listeners that notifyDownloadProgress
 * informs. Parents are linked upward only, which is enough for getParent and for the readable
 * path.
 */
package org.telderia.geek.bdviewer.provider.drive;

import android.app.ProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

/**
 * Represent one content from Google Drive. It can be a file
 * or a folder.
 * 
 */
public final class DriveEntry implements ProviderEntry {
	private static final String FOLDER_MIME = "application/vnd.google-apps.folder";
	public static final String SEPARATOR = "@@SEP@@";
	public static final String CURRENT = ".";
	public static final String PRETTY_SEPARATOR = File.separator;

	private final com.google.api.services.drive.model.File file;
	private final String name;
	private final ProviderEntry parent;
	private final boolean isFolder;
	private DriveProvider provider;
	private final String id;
	private final long size;
	private final List<DownloadListener> downloadListeners = Collections
			.synchronizedList(new ArrayList<DownloadListener>());

	/**
	 * Constructor for an entry which not the root entry.
	 * 
	 * @param provider
	 *            Matching provider
	 * @param file
	 *            DRIVE file
	 * @param parent
	 *            parent
	 */
	public DriveEntry(DriveProvider provider,
			com.google.api.services.drive.model.File file, ProviderEntry parent) {
		this.file = file;
		this.name = file.getTitle();
		this.parent = parent;
		this.id = file.getId();
		this.provider = provider;
		// Folder detection depends only on the MIME type; every other type, Google documents
		// included, counts as a file.
		this.isFolder = FOLDER_MIME.equals(file.getMimeType());
		Long file_size = file.getFileSize();
		// A size missing from the metadata becomes 0.
		this.size = file_size != null ? file_size.longValue() : 0;
	}

	/**
	 * Constructor for the root entry
	 * 
	 * @param provider
	 *            Matching provider
	 * @param rootId
	 *            Root identifier
	 */
	public DriveEntry(DriveProvider provider, String rootId) {
		// The root has no Drive metadata, so getDriveFile returns null for it. It also has no
		// parent, which ends the getPrettyPath recursion.
		this.file = null;
		this.name = "root";
		this.parent = null;
		this.id = rootId;
		this.provider = provider;
		this.isFolder = true;
		this.size = 0;
	}

	@Override
	public int compareTo(ProviderEntry o) {
		// Names are ordered case-insensitively, so "abc" and "ABC" compare equal.
		return getName().compareToIgnoreCase(o.getName());
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getParent() {
		return parent != null ? parent.getId() : null;
	}

	@Override
	public String getPath() {
		// The Drive id serves as the path because Drive items are addressed by id.
		return id;
	}

	@Override
	public boolean isFile() {
		return !isFolder;
	}

	@Override
	public boolean isFolder() {
		return isFolder;
	}

	@Override
	public String getPrettyPath() {
		// Built by recursion through the parents: a file a.cbz in folder Comics under the root
		// gives "root/Comics/a.cbz" when the separator is "/".
		return (parent != null ? parent.getPrettyPath() + PRETTY_SEPARATOR : "")
				+ getName();
	}

	@Override
	public void download(String mediaFolder, ProgressDialog progressDialog) {
		provider.downloadFile(mediaFolder, this, progressDialog, null, true);
	}

	@Override
	public String getLocalPath() {
		return getLocalPath((LibraryProgressItem) null);
	}

	@Override
	public String getLocalPath(ProgressDialog progress) {
		return provider.downloadFile(this, progress, null);
	}

	@Override
	public String getLocalPath(LibraryProgressItem progress) {
		return provider.downloadFile(this, null, progress);
	}

	@Override
	public String getLocalPathForThumbnail() {
		return getLocalPathForThumbnail(null);
	}
	
	@Override
	public String getLocalPathForThumbnail(LibraryProgressItem progress) {
		// Thumbnail and cover requests use the four-argument download with a trailing false, while
		// getLocalPath uses the three-argument form.
		return provider.downloadFile(this, null, progress, false);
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
	public void close() {
		// Do nothing special
	}

	@Override
	public boolean isStream() {
		return false;
	}

	@Override
	public long getSize() {
		// Folders always report 0, whatever size the metadata held.
		return isFile() ? size : 0;
	}

	@Override
	public void cleanLocalData() {
		provider.cleanLocalData(this);
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	public void addDownloadListener(DownloadListener downloadListener) {
		downloadListeners.add(downloadListener);
	}

	@Override
	public void removeDownloadListener(DownloadListener downloadListener) {
		downloadListeners.remove(downloadListener);
	}

	@Override
	public void notifyDownloadProgress(int current, int total) {
		// Take a copy to notify all to avoid concurrent modification
		List<DownloadListener> toNotify = new ArrayList<DownloadListener>(downloadListeners);
		for (DownloadListener downloadListener : toNotify) {
			downloadListener.updateProgress(current, total);
		}
	}

	public com.google.api.services.drive.model.File getDriveFile() {
		return file;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public byte[] getLocalData(LibraryProgressItem progress) {
		return provider.downloadData(this, progress);
	}

	@Override
	public byte[] getLocalDataForThumbnail(LibraryProgressItem progress) {
		return provider.downloadData(this, progress, false);
	}

	@Override
	public String getCacheModule() {
		return "Drive";
	}

	@Override
	public String getCacheId() {
		return getId() + "@" + getName();
	}
}

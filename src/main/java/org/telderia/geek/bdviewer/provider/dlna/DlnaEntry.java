/*
 * Represents one node of a DLNA/UPnP content directory, backed by a Cling DIDLObject, or the root
 * when that object is null. Containers are folders and any other object is a file. Names and paths
 * are built from the object's title, the first resource's URL and the parent path supplied by the
 * provider. Every download, local-path and data request goes back to the owning DlnaProvider with
 * this entry, and download progress is fanned out to the registered listeners.
 */
package org.telderia.geek.bdviewer.provider.dlna;

import android.app.ProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.container.Container;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

/**
 * DLNA entry.
 *
 */
public final class DlnaEntry implements ProviderEntry {

	private static final Logger LOG = LoggerBuilder.getLogger(DlnaEntry.class.getName());

	private final DlnaProvider provider;
	private DIDLObject item;
	private String parentPath;

	private final List<DownloadListener> downloadListeners = Collections.synchronizedList(new ArrayList<DownloadListener>());


	public static final String SEPARATOR = File.separator;

	/**
	 * Constructor
	 * @param provider
	 * @param item
	 */
	public DlnaEntry(DlnaProvider provider, DIDLObject item, String parentPath) {
		this.provider = provider;
		this.item = item;
		this.parentPath = parentPath;
	}

	String getDIDLObjectId() {
		// A null item stands for the root, which is given the id "0".
		return item != null ? item.getId() : "0";
	}

	@Override
	public String getName() {
		// A file's name is its title plus the extension that CoreHelper.getFileExtension takes
		// from the first resource URL. Folders keep the bare title, and the root is named "root".
		return item != null ? item.getTitle() + (isFile() ? "." + CoreHelper.getFileExtension(getUrl()) : "") : "root";
	}

	String getUrl() {
		return isFile()?item.getFirstResource().getValue():null;
	}

	@Override
	public String getParent() {
		String path = this.getPath();
		// Built from getPath, so the root "/" has no parent and gives null.
		return new File(path).getParent();
	}

	@Override
	public boolean isFolder() {
		return item != null?(item instanceof Container):true;
	}

	@Override
	public boolean isFile() {
		return item != null && !(item instanceof Container);
	}

	public String getDownloadPath() {
		String result = null;
		
		if (item != null) {
			Res resource = item.getFirstResource();
			// An item without a first resource falls back to its display path. The root, having no
			// item, downloads from "/".
			if (resource != null) {
				result = resource.getValue();
			} else {
				result = this.getPath();
			}			
		}
		else {
			result = "/";
		}
		return result;
	}

	@Override
	public String getPath() {
		// Joins parent and name with a single separator: parent "/Comics" and name "Tome.cbz" give
		// "/Comics/Tome.cbz", and parent "/" gives "/Tome.cbz". The root is always "/".
		return item != null ? parentPath + (parentPath.endsWith(SEPARATOR)?"":SEPARATOR) + this.getName() : "/" ;
	}


	@Override
	public int compareTo(ProviderEntry another) {
		// Paths are compared case-insensitively, so "/a/B.cbz" and "/a/b.cbz" compare equal.
		return this.getPath().compareToIgnoreCase(another.getPath());
	}

	@Override
	public void download(String downloadFolder, ProgressDialog pd) {
		this.provider.downloadFile(downloadFolder, this, pd , null, true);
	}

	@Override
	public String getLocalPath() {
		return this.getLocalPath((LibraryProgressItem)null);
	}

	@Override
	public String getLocalPath(ProgressDialog pd) {
		return this.provider.downloadFile(this, pd , null);
	}

	@Override
	public String getLocalPath(LibraryProgressItem pb) {
		return this.provider.downloadFile(this, null, pb);
	}

	@Override
	public String getLocalPathForThumbnail() {
		return this.getLocalPathForThumbnail(null);
	}

	@Override
	public String getLocalPathForThumbnail(LibraryProgressItem pb) {
		// Thumbnail and cover lookups pass false as the last argument to downloadFile, unlike
		// getLocalPath, which uses the three-argument form.
		return this.provider.downloadFile(this, null, pb, false);
	}	

	@Override
	public String getLocalPathForCover() {
		return this.getLocalPathForCover(null);
	}

	@Override
	public String getLocalPathForCover(LibraryProgressItem pb) {
		return this.provider.downloadFile(this, null, pb, false);
	}

	@Override
	public String getPrettyPath() {
		return this.getPath();
	}

	@Override
	public long getSize() {
		// Zero for folders, for the root, and for files whose resource reports no size.
		return isFile() && item.getFirstResource().getSize() != null ? item.getFirstResource().getSize().longValue() : 0;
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
	public void addDownloadListener(DownloadListener listener) {
		this.downloadListeners.add(listener);
	}

	@Override
	public void removeDownloadListener(DownloadListener listener) {
		this.downloadListeners.remove(listener);
	}

	@Override
	public void notifyDownloadProgress(int byteDownloaded, int byteToDownload) {

		// Listeners are called on a snapshot, so one that adds or removes listeners during
		// updateProgress does not disturb the loop.
		List<DownloadListener> copy = new ArrayList<DownloadListener>(this.downloadListeners);
		for (DownloadListener listener: copy) {
			listener.updateProgress(byteDownloaded, byteToDownload);
		}
	}

	@Override
	public String getId() {
		return this.getName();
	}

	@Override
	public String getCacheModule() {
		// Entries are grouped for caching by their parent path and keyed by their name.
		return this.getParent();
	}

	@Override
	public String getCacheId() {
		return this.getName();
	}

	@Override
	public void close() {
		// Nothing special to be done when closing file.
	}

	@Override
	public boolean isStream() {
		return false;
	}

	@Override
	public byte[] getLocalData(LibraryProgressItem pb) {
		return this.provider.downloadData(this, pb);
	}

	@Override
	public byte[] getLocalDataForThumbnail(LibraryProgressItem pb) {
		return this.provider.downloadData(this, pb,false);
	}

}

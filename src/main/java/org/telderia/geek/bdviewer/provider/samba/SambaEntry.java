/*
 * Represents one file or folder on a Samba share as a provider entry by wrapping an SMB file
 * handle together with the Samba provider that listed it. Name, path, type and size queries go
 * straight to the handle. Every request for local bytes or a local path is handed to the
 * provider's download methods, with this entry as argument. A null handle makes each of these
 * return null, false or 0 instead of failing. Listeners registered here receive the progress
 * passed to notifyDownloadProgress.
 */
package org.telderia.geek.bdviewer.provider.samba;

import android.app.ProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

public final class SambaEntry implements ProviderEntry {
	
	private static final Logger LOG = LoggerBuilder.getLogger(SambaEntry.class.getName());

	public static final String SEPARATOR = File.separator;
	
	private SambaProvider provider;

	private SmbFile file;
	
	/**
	 * A synchronized list, so listeners can be added or removed from other threads;
	 * notifyDownloadProgress iterates over a copy of it.
	 */
	private final List<DownloadListener> downloadListeners = Collections.synchronizedList(new ArrayList<DownloadListener>());
	
	public SambaEntry (SambaProvider newProvider, SmbFile newFile) {
		super();
		file = newFile;
		provider = newProvider;
	}

	public void download(String cachePath, ProgressDialog progess) {
		if (file != null) {
			provider.downloadFile(cachePath, this, progess, null, true);
		}
	}

	public String getLocalPath() {
		// The cast picks the LibraryProgressItem overload, so the download runs with no progress
		// display.
		return getLocalPath((LibraryProgressItem)null);
	}
	
	public String getLocalPath(ProgressDialog progressGui) {
		String result = null;
		if (file != null) {
			result = provider.downloadFile(this, progressGui, null);
		}
		return result;
	}

	public String getLocalPath(LibraryProgressItem progress) {
		String result = null;
		if (file != null) {
			result = provider.downloadFile(this, null, progress);
		}
		return result;
	}

	public String getLocalPathForThumbnail() {
		return getLocalPathForThumbnail(null);
	}
	
	/**
	 * The trailing false passed to the provider is the only difference from
	 * getLocalPath(LibraryProgressItem); both cover methods below route here as well.
	 */
	public String getLocalPathForThumbnail(LibraryProgressItem progress) {
		String result = null;
		if (file != null) {
			result = provider.downloadFile(this, null, progress, false);
		}
		return result;
	}

	public String getLocalPathForCover() {
		return getLocalPathForThumbnail();
	}
	
	public String getLocalPathForCover(LibraryProgressItem progress) {
		return getLocalPathForThumbnail(progress);
	}

	public String getName() {
		String result = null;
		if (file != null) {
			result = file.getName();
		}
		return result;
	}

	public String getParent() {
		String result = null;
		if (file != null) {
			result = file.getParent();
		}
		return result;
	}

	public String getPath() {
		String result = null;
		if (file != null) {
			result = file.getPath();
		}
		return result;
	}

	public boolean isFile() {
		try {
			if (file != null) {
				return file.isFile();
			}
		} catch (SmbException exception) {
			LOG.error("Unable to check isFile()", exception);
		}
		return false;
	}

	public boolean isFolder() {
		try {
			if (file != null) {
				return file.isDirectory();
			}
		} catch (SmbException exception) {
			LOG.error("Unable to check isDirectory()", exception);
		}
		return false;
	}

	public int compareTo(ProviderEntry another) {
		int result = -1;
		String path = getPath();
		if (path != null) {
			result = path.compareToIgnoreCase(another.getPath());
		} else {
			result = 1;
		}
		return result;
	}

	public String getPrettyPath() {
		String result = null;
		if (file != null) {
			result = file.getUncPath();
		}
		return result;
	}

	/**
	 * Folders, missing handles and lookup errors all yield 0, so a size of 0 does not tell an
	 * empty file apart from those cases.
	 */
	public long getSize() {
		try {
			if (file != null && isFile()) {
				return file.length();
			}
		} catch (SmbException exception) {
			LOG.error("Unable to retrieve size of entry", exception);
		}
		return 0;
	}

	public SmbFile getSmbFile() {
		return file;
	}

	public void cleanLocalData() {
		provider.cleanLocalData(this);
	}

	public boolean isLocal() {
		return false;
	}

	public void close() {
		// Nothing to do
	}

	public void addDownloadListener(DownloadListener listener) {
		downloadListeners.add(listener);
	}

	public void removeDownloadListener(DownloadListener listener) {
		downloadListeners.remove(listener);
	}

	public void notifyDownloadProgress(int position, int length) {
		// Iterates over a snapshot, so a listener that removes itself inside updateProgress does
		// not disturb the loop.
		List<DownloadListener> copy = new ArrayList<DownloadListener>(downloadListeners);
		for (DownloadListener current:copy) {
			current.updateProgress(position, length);
		}
	}

	public String getId() {
		return getName();
	}

	public boolean isStream() {
		return false;
	}

	/**
	 * Cache entries are grouped by the parent folder path and keyed by the file name, so files
	 * with the same name in different folders get distinct module and id pairs.
	 */
	public String getCacheModule() {
		return getParent();
	}

	public String getCacheId() {
		return getName();
	}

	public byte[] getLocalData(LibraryProgressItem progress) {
		byte[] result = null;
		if (file != null) {
			result = provider.downloadData(this, progress);
		}
		return result;
	}

	public byte[] getLocalDataForThumbnail(LibraryProgressItem progress) {
		byte[] result = null;
		if (file != null) {
			result = provider.downloadData(this, progress, false);
		}
		return result;
	}
}

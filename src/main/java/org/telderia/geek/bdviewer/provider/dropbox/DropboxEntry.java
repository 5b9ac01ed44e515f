package org.telderia.geek.bdviewer.provider.dropbox;

import android.app.ProgressDialog;

import com.dropbox.client2.DropboxAPI.Entry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

/**
 * A dropbox file.
 */
public final class DropboxEntry implements ProviderEntry {

	private static final Logger LOG = LoggerBuilder.getLogger(DropboxEntry.class.getName()); 
	
	/**
	 * The file separator.
	 */
	public final static String SEPARATOR = File.separator;
	
	/**
	 * The listeners to be called when downloading the file.
	 */
	private final List<DownloadListener> downloadListeners = Collections.synchronizedList(new ArrayList<DownloadListener>());
	
	/**
	 * The optional dropbox file.
	 */
	private Entry file = null;
	
	/**
	 * The provider.
	 */
	private DropboxProvider provider = null;
	
	/**
	 * Constructor
	 * @param newProvider the provider that manage this entry.
	 * @param newFile the dropbox file to be referenced. may be {@code null}.
	 */
	public DropboxEntry(final DropboxProvider newProvider, final Entry newFile) {
		file = newFile;
		provider = newProvider;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void download(final String downloadFolder, final ProgressDialog dialog) {
		// An entry with no server file has nothing to download, so this does nothing.
		if (file != null) {
			provider.downloadFile(downloadFolder, this, dialog, null, true);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLocalPath() {
		// The cast selects the LibraryProgressItem overload; a bare null would match both
		// single-argument overloads and not compile.
		return getLocalPath((LibraryProgressItem)null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLocalPath(final ProgressDialog dialog) {
		String localPath = null;
		if (file != null) {
			localPath = provider.downloadFile(this, dialog, null);
		}
		
		return localPath;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLocalPath(final LibraryProgressItem progress) {
		String localPath = null;
		if (file != null) {
			localPath = provider.downloadFile(this, null, progress);
		}
		
		return localPath;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLocalPathForThumbnail() {
		return getLocalPathForThumbnail(null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLocalPathForThumbnail(final LibraryProgressItem progress) {
		String localPath = null;
		if (file != null) {
			// Passing false means thumbnail failures are only logged, never shown as an error
			// toast.
			localPath = provider.downloadFile(this, null, progress, false);
		}
		
		return localPath;
	}	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLocalPathForCover() {
		// Covers reuse the thumbnail download, so they share its local file and its silent error
		// handling.
		return getLocalPathForThumbnail();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLocalPathForCover(final LibraryProgressItem progress) {
		return getLocalPathForThumbnail(progress);
	}	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		String name = null;
		if (file != null) {
			name = file.fileName();
		}
		
		return name;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getParent() {
		String parent = null;
		if (file != null) {
			parent = file.parentPath();
		}
		
		return parent;
	}
		
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPath() {		
		String path = null;
		if (file != null) {
			path = file.path;
		}

		return path;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isFile() {
		// An entry without a server file is neither a file nor a folder.
		return file != null && !file.isDir;
	};
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isFolder() {
		return file != null ? file.isDir : false;
	};
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compareTo(final ProviderEntry another) {
		String path = getPath();
		
		// Entries without a path sort after the others.
		return path != null ? path.compareToIgnoreCase(another.getPath()) : 1;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPrettyPath() {
		String path = null;
		if (file != null) {		
			path = file.path;
		}
		
		return path;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getSize() {
		// Folders and entries without a server file report 0.
		return file != null && isFile() ? file.bytes : 0;
	}

	/**
	 * Get the server file.
	 * @return the server file. <code>null</code> if the file doesn't exists
	 * on the server.
	 */
	public Entry getDropboxFile() {
		return file;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void cleanLocalData() {
		provider.cleanLocalData(this);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isLocal() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addDownloadListener(final DownloadListener downloadListener) {
		downloadListeners.add(downloadListener);				
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeDownloadListener(final DownloadListener downloadListener) {
		downloadListeners.remove(downloadListener);		
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void notifyDownloadProgress(final int currentPosition, final int total) {
		// Listeners are called on a copy so one can add or remove listeners while being notified
		// without breaking the iteration.
		final List<DownloadListener> toNotify = new ArrayList<DownloadListener>(downloadListeners);
		for (final DownloadListener listener : toNotify) {
			listener.updateProgress(currentPosition, total);
		}		
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() {
		// Nothing to do here for dropbox files.
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isStream() {
		return false;
	}

	/**
	 * {@inheritDoc}.
	 * For a dropbox file, the file name is returned.
	 */
	@Override
	public String getId() {
		// Id and cache id are the bare file name; two files with the same name in different
		// folders differ only by the cache module.
		return getName();
	}

	/**
	 * {@inheritDoc}.
	 * For a dropbox file, the returned value is the file parent path.
	 */
	@Override
	public String getCacheModule() {
		return getParent();
	}

	/**
	 * {@inheritDoc}.
	 * For a dropbox file, the returned value is the file name.
	 */
	@Override
	public String getCacheId() {
		return getName();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] getLocalData(final LibraryProgressItem progress) {
		byte[] data = null;
		if (file != null) {
			data = provider.downloadData(this, progress);
		}
		
		return data;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] getLocalDataForThumbnail(final LibraryProgressItem progress) {
		byte[] data = null;
		if (file != null) {
			// false keeps thumbnail download errors out of the user's view; they are still logged.
			data = provider.downloadData(this, progress, false);
		}
		
		return data;
	}
}

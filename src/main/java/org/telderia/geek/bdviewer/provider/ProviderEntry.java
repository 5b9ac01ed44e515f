package org.telderia.geek.bdviewer.provider;

import android.app.ProgressDialog;

import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;

/**
 * Entry listed by a Provider or an ArchiveProvider. Comparable, so arrays of entries can be
 * sorted. Download progress reaches the listeners registered through addDownloadListener.
 */
public interface ProviderEntry extends Comparable<ProviderEntry>{

	/**
	 * Is current entry a file ?
	 * 
	 * @return true if current entry is a file
	 */
	boolean isFile();

	/**
	 * Is current entry a folder ??
	 * 
	 * @return true if current entry is a folder
	 */
	boolean isFolder();

	/**
	 * Is current entry a stream ?
	 * 
	 * @return true if current entry is a stream
	 */
	boolean isStream();
	
	/**
	 * Get name of the current entry (without path)
	 * 
	 * @return Name of the current entry
	 */
	String getName();

	/**
	 * Get path of the current entry
	 * 
	 * @return Path of the current entry
	 */
	String getPath();

	/**
	 * Get path in a pretty format (without filtering among others)
	 * 
	 * @return Path in a pretty format
	 */
	String getPrettyPath();

	/**
	 * Clean current entry (removing files if any, etc...)
	 */
	void cleanLocalData();

	/**
	 * Get current entry size
	 * 
	 * @return size of current entry
	 */
	long getSize();

	/**
	 * Close current entry scanner (when reading files for example)
	 */
	void close();

	/**
	 * Is the entry a local one.
	 * 
	 * @return True if the local data are the good ones for the file. False, if
	 *         it is a remote data or a cache.
	 */
	boolean isLocal();

	/**
	 * Get local path of data or full path data if file is located on an url.
	 * 
	 * @return Local path or full path data (url) of data.
	 */
	String getLocalPath();

	/**
	 * Get local data of data
	 * 
	 * @return Local data, or full data if stored on an url.
	 */
	byte[] getLocalData(final LibraryProgressItem progress);

	/**
	 * Get local path of data or full path data if file is located on an url.
	 * 
	 * @param progress
	 *            Progress dialog to update.
	 * @return Local path or full path data (url) of data.
	 */
	String getLocalPath(final LibraryProgressItem progress);

	/**
	 * Get local path of data or full path data if file is located on an url.
	 * Handle property to check if instead of entry path, we should return cache
	 * path.<br/>
	 * Note that this method reconstructs full path of cover from an entry path
	 * and cache key.
	 * 
	 * @param progress
	 *            Progress dialog to update.
	 * @return Local path or full path data (url) of data.
	 */
	String getLocalPathForCover(final LibraryProgressItem progress);

	/**
	 * Cover path, without progress reporting.
	 */
	String getLocalPathForCover();

	/**
	 * Thumbnail path, without progress reporting.
	 */
	String getLocalPathForThumbnail();

	/**
	 * Get local path of data or full path data if file is located on an url.
	 * Handle property to check if instead of entry path, we should return cache
	 * path.<br/>
	 * Note that this method reconstructs full path of cover from an entry path
	 * and cache key.
	 * 
	 * @param progress
	 *            Progress dialog to update.
	 * @return Local path or full path data (url) of data.
	 */
	String getLocalPathForThumbnail(final LibraryProgressItem progress);

	/**
	 * Get local data to build the thumbnail of the entry.
	 * 
	 * @param progress
	 *            Progress dialog to update.
	 * @return Data of the thumbnail.
	 */
	byte[] getLocalDataForThumbnail(final LibraryProgressItem progress);

	/**
	 * Variant that reports to a ProgressDialog instead of a LibraryProgressItem.
	 */
	String getLocalPath(final ProgressDialog progress);

	/**
	 * Download entry for offline use if entry is not local
	 * 
	 * @param message
	 *            Message to display on the progress dialog
	 * @param progress
	 *            Progress dialog to display
	 */
	void download(final String message, final ProgressDialog progress);

	/**
	 * Get parent folder of current entry
	 * 
	 * @return Parent of current entry
	 */
	String getParent();

	/**
	 * Get the cache Id to retrieve the information associated to the id of the
	 * file.
	 * 
	 * @return CacheId of the file
	 */
	String getCacheId();

	/**
	 * Get the cache module to retrieve a little icon to display instead of the
	 * cover when there isn't any.
	 * 
	 * @return CacheModule of the file
	 */
	String getCacheModule();

	/**
	 * Get the Id of the entry
	 * 
	 * @return Id of the entry
	 */
	String getId();

	/**
	 * Add a listener for entry download
	 * 
	 * @param downloadListener
	 *            Listener to add.
	 */
	void addDownloadListener(DownloadListener downloadListener);

	/**
	 * Remove a listener for entry download
	 * 
	 * @param downloadListener
	 *            Listener to remove.
	 */
	void removeDownloadListener(DownloadListener downloadListener);

	/**
	 * Notify download progress to listeners.
	 * 
	 * @param byteDownloaded
	 *            Bytes downloaded.
	 * @param byteToDownload
	 *            Bytes to download.
	 */
	void notifyDownloadProgress(int byteDownloaded, int byteToDownload);
}

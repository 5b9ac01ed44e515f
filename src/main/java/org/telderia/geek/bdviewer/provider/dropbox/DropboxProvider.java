/*
 * Serves Dropbox files to the viewer through one shared provider instance. Lookups and folder
 * listings fetch metadata through a DropboxAPI built from an existing session, wrap each result in
 * a DropboxEntry and keep it in a per-path cache, so repeated calls hand back the same entry
 * objects. Downloads either write a local copy under cacheRoot/Dropbox/<remote parent>/<name> by
 * way of a temporary file, or return the bytes in memory; both relay progress through listeners
 * registered on the entry. One of the two init methods must run first, since they set the cache
 * root and the API; without a stored session the API stays null, and lookups return only cached
 * results or nothing.
 */
package org.telderia.geek.bdviewer.provider.dropbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.access.DropboxHelper;
import org.telderia.geek.bdviewer.core.history.HistoryInfo;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.FileHelper;
import org.telderia.geek.bdviewer.provider.PathFormater;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.cache.CachedProviderEntry;
import org.telderia.geek.bdviewer.provider.cache.ProviderCache;
import org.telderia.geek.bdviewer.provider.property.PropertyProvider;

/**
 * The dropbox provider.
 */
public final class DropboxProvider implements Provider {

	/**
	 * The dropbox root folder.
	 */
	private static final String ROOT = "/";
	
	/**
	 * The dropbox folder name to store dropbox files.
	 */
	private static final String DROPBOX_FOLDER = "Dropbox";
	
	private static final Logger LOG = LoggerBuilder.getLogger(DropboxProvider.class.getName()); 
	
	/**
	 * The instance.
	 */
	private static final DropboxProvider INSTANCE = new DropboxProvider();
	
	/**
	 * The formatter for paths.
	 */
	final static PathFormater FORMATER = new PathFormater(File.separator);
	
	/**
	 * The cache root folder.
	 */
	private String cacheRoot = null;
	
	/**
	 * The dropbox API.
	 */
	private DropboxAPI<AndroidAuthSession> dropboxApi = null;
	
	/**
	 * The provider cache.
	 */
	private ProviderCache<DropboxEntry> cache = new ProviderCache<DropboxEntry>();
	
	/**
	 * Constructor.
	 */
	private DropboxProvider() {
				
	}
	
	/**
	 * Get the instance.
	 * @return the instance.
	 */
	public final static Provider getInstance() {
		return INSTANCE;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ProviderEntry getFile(final String root, final String folder, final View displayedView) {
		return getFile(FORMATER.formatPath(root, folder), displayedView);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ProviderEntry getFile(final String filePath, final View displayedView) {
		// The cache is checked before any network call; a hit returns without touching dropboxApi.
		DropboxEntry entry = cache.getEntryFromCache(filePath);
		
		if (entry == null && dropboxApi != null) {
			try {
				// Asks for the metadata of this single path; the file limit of 1 and the false
				// list flag mean no folder contents are fetched.
				final Entry existingEntry = dropboxApi.metadata(filePath, 1, null, false, null);
				if (existingEntry != null) {
					// Rechecks under the cache lock, so two threads that both missed end up
					// sharing the first stored entry instead of replacing it.
					synchronized (cache.getEntryForPathLock()) {					
						entry = cache.getEntryFromCache(filePath);
						if (entry == null) {
							entry = new DropboxEntry(this, existingEntry);
							cache.setEntryFromCache(filePath, entry);
						}
					}
				}
			} catch (Exception exc) {
				// Any failure is logged and shown as a toast, and the method returns null.
				final String error = "Unable to get dropbox file : " + filePath;
				LOG.error(error, exc);
				CoreHelper.showErrorToast(displayedView, error, exc);
			}
		}
		
		return entry;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ProviderEntry[] getFiles(final String folder, final View displayedView) {
		// Folder listings are cached as whole lists; a cached list is returned without contacting
		// Dropbox.
		List<CachedProviderEntry<DropboxEntry>> entries = cache.getEntriesForFolderFromCache(folder);		
		
		if (entries == null) {
			entries = new ArrayList<CachedProviderEntry<DropboxEntry>>();
			
			if (dropboxApi != null) {
				try {
					// Requests the folder with its contents listed, capped at 25000 children by
					// the file limit argument.
					Entry parent = dropboxApi.metadata(folder, 25000, null, true, null);
					
					if (parent != null) {
						List<Entry> files = parent.contents;

						DropboxEntry entry;
						for (Entry file : files) {
							if (file != null) {
								String path = file.path;
								
								// Each child goes through the per-path cache, so an entry already
								// returned by getFile is reused and both lookups see the same
								// object.
								synchronized (cache.getEntryForPathLock()) {
									entry = cache.getEntryFromCache(path);						
									if (entry == null) {
										entry = new DropboxEntry(this, file);
										cache.setEntryFromCache(path, entry);
									}							
								}
								
								entries.add(new CachedProviderEntry<DropboxEntry>(entry, path));
							}
						} 
					}
					// Reached only when no exception occurred, and stores an empty list when
					// parent is null; after a failure nothing is cached, so the next call asks
					// Dropbox again.
					cache.setEntriesForFolderFromCache(folder, entries);
				} catch (Throwable exc) {
					final String error = "Unable to list dropbox files in : " + folder;
					LOG.error(error, exc);
					CoreHelper.showErrorToast(displayedView, error, exc);
				}
			}
		}
		
		// After a failure this returns only the children added before it.
		return entries.toArray(new CachedProviderEntry[0]);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ProviderEntry[] getFiles(final String folder, final ProviderEntryFilter filter, final View displayedView) {
		List<ProviderEntry> list = new ArrayList<ProviderEntry>();
		
		ProviderEntry[] allEntries = getFiles(folder, displayedView);
		if (allEntries != null) {
			for (final ProviderEntry entry : allEntries) {
				// filter must be non-null, since accept is called on every entry of the possibly
				// cached listing.
				if (filter.accept(entry)) {
					list.add(entry);
				}
			}
		}

		return list.toArray(new ProviderEntry[0]);
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Type getType() {
		return Type.DROPBOX;
	}
	
  /**
   * {@inheritDoc}
   */
  @Override
  public void init(final Context context, final PropertyProvider providerProperties) {
  	// cacheRoot is the base folder used by the downloadFile and downloadData overloads that take
  	// no folder.
  	cacheRoot = providerProperties.getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH);
  	
  	// Only an already stored session is used; when there is none, dropboxApi keeps its previous
  	// value.
  	AndroidAuthSession session = DropboxHelper.getExistingSession(context);
  	if (session != null) {
  		dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
  	}
  }
  
	/**
	 * Returns the folder part of a remote path, e.g. "/comics/a.cbz" gives "/comics" and "/a.cbz"
	 * gives "/". A null path gives the separator.
	 */
	private String getParent(final String filePath) {
		String parent = File.separator;
		if (filePath != null) {
			File file = new File(filePath);
			parent = file.getParent();
		}
		
		return parent;
	}	  
  
	/**
	 * E.g. "/comics/a.cbz" gives "a.cbz"; a null path gives the separator.
	 */
	private final static String getName(final String filePath) {
		String name = File.separator;
		if (filePath != null) {
			File file = new File(filePath);
			name = file.getName();
		}
		
		return name;
	}	  
  
	/**
	 * Returns the absolute path of a local copy at downloadFolder/Dropbox/<remote parent>/<name>,
	 * or null on any failure. It downloads only when no local file of the same length exists.
	 * dialog and progress may each be null; both are fed by a listener registered on the entry for
	 * this call only.
	 */
	public String downloadFile(final String downloadFolder, final DropboxEntry file,
			final ProgressDialog dialog, final LibraryProgressItem progress, final boolean displayError) {
		String localPath = null;
		// Error toasts attach to the progress bar, or to no view when progress is null.
		View displayedView = (progress != null ? progress.getBar() : null);
		FileOutputStream outputStream = null;
		File tempFile = null;
		final DownloadListener downloadListener = new DownloadListener() {
			
			@Override
			public void updateProgress(int currentPosition, int total) {
				if (dialog != null) {
					dialog.setMax(total);
					dialog.setProgress(currentPosition);				
				}
				
				if (progress != null) {
					progress.updateProgress(currentPosition, total);
				}
			}
		};
		
		try {
			file.addDownloadListener(downloadListener);
			
			File dropboxFile = new File(downloadFolder + File.separator + DROPBOX_FOLDER);
			if (!dropboxFile.exists()) {
				dropboxFile.mkdirs();
			}
			
			final String filePath = file.getPath();
			final String parent = getParent(filePath);
			// The remote parent, which starts with a separator, is joined under the Dropbox
			// folder, so "/comics" becomes .../Dropbox/comics.
			File dropboxParentFile = new File(dropboxFile, parent);
			if (!dropboxParentFile.exists()) {
				dropboxParentFile.mkdirs();
			}
			
			final String name = getName(filePath);		
			File responseFile = new File(dropboxParentFile, name);
				
			// Bytes go to the temporary file from FileHelper and are renamed to the final name
			// only after the transfer ends, so an interrupted download never carries the final
			// name.
			tempFile =  FileHelper.getTempFileForDownload(responseFile);
			
			// Locking on the entry serialises downloads of one entry, so a second caller waits and
			// then normally finds the finished file through the size check instead of fetching it
			// again.
			synchronized (file) {				
				// A local copy is refetched when missing or when its length differs from the
				// remote size, e.g. a 1000-byte copy of a 1200-byte entry is deleted and
				// downloaded again.
				if (!FileHelper.exists(responseFile) || responseFile.length() != file.getSize()) {					
					if (tempFile.exists()) {
						tempFile.delete();
					}
					
					if (FileHelper.exists(responseFile)) {
						responseFile.delete();
					}
					
					int fileSize = (int)file.getSize();					
					// Reporting position 0 first gives the dialog its maximum before any data
					// arrives.
					file.notifyDownloadProgress(0, fileSize);

					outputStream = new FileOutputStream(tempFile);
					dropboxApi.getFile(file.getPath(), null, outputStream, new ProgressListener() {
						
						@Override
						public void onProgress(long progressPosition, long total) {
							// Progress goes to every listener registered on the entry, including
							// those of other callers waiting on the same entry.
							file.notifyDownloadProgress((int)progressPosition, (int)total);
						}
					});
					
					// Closed before renaming, so all bytes are flushed to the temporary file
					// first.
					outputStream.close();						
					tempFile.renameTo(responseFile);
				}
				
				// The path is returned whether the file was just downloaded or already present.
				localPath = responseFile.getAbsolutePath();
			}
		} catch (Throwable exc) {
			String error = "Unable to download file:" + file.getPath() + " from dropbox.";
			LOG.error(error, exc);
			if (displayError) {
				CoreHelper.showErrorToast(displayedView, error, exc);
			}
		}
		finally {
			// The listener is removed on every path, so later downloads of this entry no longer
			// update this dialog or item.
			file.removeDownloadListener(downloadListener);
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Throwable exc) {
					LOG.error("Unable to close file.", exc);
				}
			}
			// Any leftover temporary file, e.g. after a failed transfer or rename, is deleted
			// under the entry lock so it cannot remove a file another download of this entry is
			// writing.
			synchronized (file) {
				if (tempFile != null && tempFile.exists()) {
					tempFile.delete();
				}
			}
		}
		
		return localPath;
	}	
	
	/**
	 * Downloads into cacheRoot and shows errors.
	 */
	public String downloadFile(final DropboxEntry file,
			final ProgressDialog dialog, final LibraryProgressItem progress) {
		return downloadFile(cacheRoot, file, dialog, progress, true);
	}
	
	/**
	 * Same as the call above, but the caller decides whether errors are shown; DropboxEntry passes
	 * false for thumbnails and covers.
	 */
	public String downloadFile(final DropboxEntry file,
			final ProgressDialog dialog, final LibraryProgressItem progress, final boolean displayError) {
		return downloadFile(cacheRoot, file, dialog, progress, displayError);
	}
	
	public byte[] downloadData(final DropboxEntry file, final LibraryProgressItem progress) {
		return downloadData(cacheRoot, file, progress, true);
	}

	public byte[] downloadData(final DropboxEntry file, final LibraryProgressItem progress, final boolean displayError) {
		return downloadData(cacheRoot, file, progress, displayError);
	}	
	
	/**
	 * Fetches the whole content into memory with no local copy or size check, so every call
	 * transfers the data again; returns null on failure.
	 */
	public byte[] downloadData(final String downloadFolder, final DropboxEntry file,
			final LibraryProgressItem progress, final boolean displayError) {
		byte[] data = null;
		View displayedView = (progress != null ? progress.getBar() : null);
		ByteArrayOutputStream outputStream = null;
		final DownloadListener downloadListener = new DownloadListener() {
			
			@Override
			public void updateProgress(int currentPosition, int total) {			
				if (progress != null) {
					progress.updateProgress(currentPosition, total);
				}
			}
		};
		
		try {
			file.addDownloadListener(downloadListener);
			// Uses the same entry lock as downloadFile, so file and in-memory downloads of one
			// entry never run at the same time.
			synchronized (file) {					
				int fileSizeInt = (int)file.getSize();
				file.notifyDownloadProgress(0, fileSizeInt);
				
				// JPG_BUFFER_SIZE is only the initial capacity; the stream grows for larger
				// content.
				outputStream = new ByteArrayOutputStream(JPG_BUFFER_SIZE);					
				dropboxApi.getFile(file.getPath(), null, outputStream, new ProgressListener() {
					
					@Override
					public void onProgress(long progressPosition, long total) {
						file.notifyDownloadProgress((int)progressPosition, (int)total);
					}
				});
				
				data = outputStream.toByteArray();
				outputStream.close();
			}
		} catch (Throwable exc) {
			String error = "Unable to download file:" + file.getPath() + " from dropbox.";
			LOG.error(error, exc);
			if (displayError) {
				CoreHelper.showErrorToast(displayedView, error, exc);
			}
		}
		finally {
			file.removeDownloadListener(downloadListener);
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Throwable exc) {
					LOG.error("Unable to close file.", exc);
				}
			}
		}
		
		return data;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void saveProperties(final Intent intent, final ProviderEntry file, final SharedPreferences sharedPreferences) {
		// Do nothing.
	}
	
	/**
	 * {@inheritDoc}
	 */
  @Override
	public void init(final Context context, final String extra, final SharedPreferences sharedPreferences) {
		// extra holds one encoded cache root, as written by getExtra; a null extra, or one
		// splitting into more than one space-separated token, leaves cacheRoot unchanged.
		if (extra != null) {
			String[] extras = extra.split(" ");
			if (extras != null && extras.length == 1) {
				cacheRoot = HistoryInfo.decodeExtra(extras[0]);
			}
		}
		
  	AndroidAuthSession session = DropboxHelper.getExistingSession(context);
  	if (session != null) {
  		dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
  	}		
	}
  
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void saveProperties(final SharedPreferences sharedPreferences, final HistoryInfo historyInfo) {
		// Stores the encoded cache root in the history record so the extra-based init can restore
		// it later.
		final String extra = getExtra(sharedPreferences);
		
		historyInfo.setExtra(extra);
	}	
	
  /**
   * {@inheritDoc}
   */
  @Override
  public String getExtra(final SharedPreferences sharedPreferences) {
		// The extra is just the encoded cache root; sharedPreferences is not read.
		StringBuilder builder = new StringBuilder(HistoryInfo.encodeExtra(cacheRoot)); 
		
		return builder.toString();
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
	public void saveProperties(final SharedPreferences sharedPreferences, final Intent intent) {
		// Do nothing.
	}
  
  /**
   * {@inheritDoc}
   */
	@Override
	public void cleanLocalData(final ProviderEntry file) {
		// Deletes the local copy and its temporary file at the same location downloadFile uses
		// under cacheRoot; failures are only logged.
		try {
			File dropboxFile = new File(cacheRoot + DropboxEntry.SEPARATOR + DROPBOX_FOLDER);
			if (!dropboxFile.exists()) {
				dropboxFile.mkdirs();
			}
			
			final String filePath = file.getPath();
			final String parent = getParent(filePath);
			File dropboxParentFile = new File(dropboxFile, parent);
			if (!dropboxParentFile.exists()) {
				dropboxParentFile.mkdirs();
			}
			
			final String name = getName(filePath);		
			File responseFile = new File(dropboxParentFile, name);
			File tempFile =  FileHelper.getTempFileForDownload(responseFile);
			
			if (responseFile.exists()) {
				responseFile.delete();
			}
			
			if (tempFile.exists()) {
				tempFile.delete();
			}
		}
		catch (Throwable exc) {
			LOG.error("Unable to delete local file for entry : " + file.getPath(), exc);
		}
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
	public void clearFolderCache() {
		// After clearing, lookups that miss the cache query Dropbox again.
		if (cache != null) {
			cache.clearCache();
		}
	}

  /**
   * {@inheritDoc}
   */	
	@Override
	public String getRoot() {
		return ROOT;
	}

  /**
   * {@inheritDoc}
   */	
	@Override
	public String getDbPath(final String folder, final String childName) {
		// A separator is added only when folder lacks a trailing one, e.g. ("/comics", "a.cbz")
		// and ("/comics/", "a.cbz") both give "/comics/a.cbz".
		return folder + (!folder.endsWith(File.separator) ? File.separator : "") + childName;
	}
	
  /**
   * {@inheritDoc}
   */	
	@Override
	public String getDbFileId(final String path, final String fileId) {
		// Joins path and fileId the same way getDbPath joins a folder and a child.
		return path + (!path.endsWith(File.separator) ? File.separator : "") + fileId;
	}	
	
  /**
   * {@inheritDoc}
   */	
	@Override
	public boolean isHierarchical() {
		return true;
	}
	
  /**
   * {@inheritDoc}
   */	
	@Override
	public void preLoad(final Activity context) {
	}

  /**
   * {@inheritDoc}
   */	
	@Override
	public void clean(final Context context) {

	}

	/**
	 * {@inheritDoc}
	 */	
	@Override
	public boolean shouldSortEntriesInBrowser() {
		return true;
	}
}

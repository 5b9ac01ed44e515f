/*
 * Exposes Google Drive as a non-hierarchical source of comic archives, images and documents,
 * through a single shared instance. One of the two init methods must run first: it builds the
 * Drive service from an OAuth2 credential for the chosen account and sets the local cache root.
 * Listing a folder asks Drive for non-trashed children that match a MIME-type query and pages
 * through the results. It then turns each child id into a DriveEntry through getFile, and both
 * entries and folder listings are kept in one ProviderCache. Downloads stream a file into
 * cacheRoot/Drive through a temporary file, or into memory, and forward progress to listeners
 * registered on the entry.
 */
package org.telderia.geek.bdviewer.provider.drive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.access.DriveHelper;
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
 * Singleton: the constructor is private and INSTANCE is the only object, so the service, account,
 * cache root, root id and cache are shared by every caller.
 */
public final class DriveProvider implements Provider {
	private static final Logger LOG = LoggerBuilder.getLogger(DriveProvider.class.getName());
	/**
	 * Chunk size, in bytes, for each read while copying a remote stream to disk or memory.
	 */
	private static final int BUFFER_SIZE = 10240;

	private static final DriveProvider INSTANCE = new DriveProvider();

	public static final String DRIVE_PROPERTY_PREFIX = DriveProvider.class.getName();
	static final String DRIVE_FOLDER = "Drive";

	/**
	 * Turns a folder path into the key used to look up its listing in the cache in getFiles.
	 */
	static final PathFormater FORMATER = new PathFormater("@@SEP@@");

	/**
	 * Id of the Drive root folder, fetched once by getRootNotSafe and reset by clearFolderCache.
	 */
	private String rootId = null;

	/**
	 * Holds single entries keyed by Drive resource id (the root entry under a null key) and folder
	 * listings keyed by folder path.
	 */
	private ProviderCache<DriveEntry> cache = new ProviderCache<DriveEntry>();

	private Drive service;

	private String accountName;

	private String cacheRoot;

	private DriveProvider() {
		// Nothing to do
	}

	public static final DriveProvider getInstance() {
		return INSTANCE;
	}

	@Override
	public void preLoad(Activity activity) {
		// Nothing to do
	}

	@Override
	public void clean(Context context) {
		// Nothing to do
	}

	/**
	 * Drive ids are used as database ids as they are, and the folder path is ignored.
	 */
	@Override
	public String getDbFileId(String currentFolderPath, String fileId) {
		return fileId;
	}

	@Override
	public String getDbPath(String currentFolderPath, String compressedArchiveName) {
		return compressedArchiveName;
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	public void init(Context context, PropertyProvider propertyProvider) {
		// Both values come from stored properties; the account name defaults to null when no
		// account has been saved.
		cacheRoot = propertyProvider.getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH);
		accountName = propertyProvider.getString(ChallengerViewer.PROPERTY_DRIVE_ACCOUNT_NAME, null);

		// Requests the full Drive scope, which covers listing, reading metadata and downloading
		// content.
		GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Collections
		        .singleton("https://www.googleapis.com/auth/drive"));

		credential.setSelectedAccountName(accountName);

		service = DriveHelper.getDriveService(credential);
	}

	@Override
	public void init(Context context, String activityArguments, SharedPreferences sharedData) {
		// Parses the string that getExtra builds: the encoded account name and the encoded cache
		// root, separated by one space. If the split does not give exactly two parts, the previous
		// field values are kept.
		if (activityArguments != null) {
			String[] args = activityArguments.split(" ");
			if (args != null && args.length == 2) {
				accountName = HistoryInfo.decodeExtra(args[0]);
				cacheRoot = HistoryInfo.decodeExtra(args[1]);
			}
		}

		GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Collections
		        .singleton("https://www.googleapis.com/auth/drive"));

		credential.setSelectedAccountName(accountName);

		service = DriveHelper.getDriveService(credential);
	}

	@Override
	public void clearFolderCache() {
		if (cache != null) {
			cache.clearCache();
		}
		// Clearing rootId makes the next getRoot call ask Drive for the root folder again.
		rootId = null;
	}

	@Override
	public void saveProperties(SharedPreferences data, HistoryInfo historyInfo) {
		String extra = getExtra(data);
		historyInfo.setExtra(extra);
	}

	@Override
	public void saveProperties(Intent recentOpenedFileIntent, ProviderEntry currentFile, SharedPreferences data) {
		// Nothing to do
	}

	/**
	 * Builds the saved form of this provider's state, the reverse of the parsing in init(Context,
	 * String, SharedPreferences); the preferences argument is not used.
	 */
	@Override
	public String getExtra(SharedPreferences data) {
		StringBuilder extra = new StringBuilder(HistoryInfo.encodeExtra(accountName));
		extra.append(" ").append(HistoryInfo.encodeExtra(cacheRoot));
		return extra.toString();
	}

	@Override
	public void saveProperties(SharedPreferences data, Intent intent) {
		// Nothing to do
	}

	@Override
	public boolean isHierarchical() {
		return false;
	}

	@Override
	public ProviderEntry[] getFiles(String currentPath, View progressBar) {
		// A cached listing for this folder skips every network call.
		List<CachedProviderEntry<DriveEntry>> files = cache.getEntriesForFolderFromCache(FORMATER.formatPath(currentPath));

		if (files == null) {
			files = new ArrayList<CachedProviderEntry<DriveEntry>>();
			List<ChildReference> childList = new ArrayList<ChildReference>();
			try {
				Drive.Children.List cl = null;

				// Retrieve the children
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					// A null path stands for the Drive root, resolved through getRoot.
					if (currentPath == null) {
						cl = service.children().list(getRoot()).setQ(ARCHIVE_FILTER_QUERY_WITH_WEBP);
					} else {
						cl = service.children().list(currentPath).setQ(ARCHIVE_FILTER_QUERY_WITH_WEBP);
					}
				} else {
					if (currentPath == null) {
						cl = service.children().list(getRoot()).setQ(ARCHIVE_FILTER_QUERY);
					} else {
						cl = service.children().list(currentPath).setQ(ARCHIVE_FILTER_QUERY);
					}

				}

				// Fetches page after page: each non-empty token is set on the same request before
				// the next execute, and the loop ends when Drive returns no token or no ChildList.
				String nextPageToken = null;
				do {
					ChildList children = cl.execute();
					if (children != null) {
						childList.addAll(children.getItems());
						nextPageToken = children.getNextPageToken();
						if (nextPageToken != null && nextPageToken.length() > 0) {
							cl.setPageToken(nextPageToken);
						}
					} else {
						nextPageToken = null;
					}
				} while (nextPageToken != null);
			} catch (Throwable t) {
				String msg = "Unable to list files in : " + currentPath + " on Drive";
				LOG.error(msg, t);
				CoreHelper.showErrorToast(progressBar, msg, t);
				childList = null;
			}

			if (childList != null) {
				// The child list holds only ids, so each child costs one metadata lookup through
				// getFile. Children whose lookup fails come back as null and are left out.
				for (ChildReference childReference : childList) {
					DriveEntry entry = getFile(childReference.getId(), progressBar);
					if (entry != null) {
						files.add(new CachedProviderEntry<DriveEntry>(entry, childReference.getId()));
					}
				}
				cache.setEntriesForFolderFromCache(currentPath, files);
			}
		}

		// The elements are CachedProviderEntry objects that wrap each DriveEntry together with its
		// Drive id.
		return files.toArray(new CachedProviderEntry[0]);
	}

	@Override
	public ProviderEntry[] getFiles(String currentPath, ProviderEntryFilter filter, View progressBar) {
		// Reuses the unfiltered, possibly cached listing and keeps only the entries the filter
		// accepts. A null filter is not checked.
		List<ProviderEntry> filtered = new ArrayList<ProviderEntry>();
		ProviderEntry[] allEntries = getFiles(currentPath, progressBar);
		if (allEntries != null) {
			for (ProviderEntry entry : allEntries) {
				if (filter.accept(entry)) {
					filtered.add(entry);
				}
			}
		}
		return filtered.toArray(new ProviderEntry[0]);
	}

	@Override
	public ProviderEntry getFile(String currentPath, String fileToGetName, View progressBar) {
		DriveEntry result = null;

		// A null name or "../" resolves the current folder itself. Otherwise the name is treated
		// as a Drive id, and if that lookup fails the current folder is returned instead.
		if (fileToGetName == null || "../".equals(fileToGetName)) {
			result = getFile(currentPath, progressBar);
		} else {
			// Search within loaded files
			result = getFile(fileToGetName, progressBar);

			if (result == null) {
				// Search within current files
				result = getFile(currentPath, progressBar);
			}
		}

		return result;
	}

	@Override
	public DriveEntry getFile(String resourceId, View progressBar) {
		// Looks in the cache first, so every id costs at most one successful request until the
		// cache is cleared.
		DriveEntry result = cache.getEntryFromCache(resourceId);

		if (result == null) {
			if (resourceId != null) {
				File f = null;
				try {
					f = service.files().get(resourceId).execute();
				} catch (Throwable t) {
					LOG.error("Unable to find file: " + resourceId + " on Drive", t);
				}

				if (f != null) {
					String parentId = null;
					// Only the first parent is kept, even if the file has several. Resolving that
					// parent calls this method again, so the whole chain of ancestors up to the
					// root is fetched and cached.
					List<ParentReference> references = f.getParents();
					if (references != null && !references.isEmpty()) {
						ParentReference reference = references.get(0);
						parentId = reference.getId();
					}
					ProviderEntry parent = null;
					if (parentId != null) {
						parent = getFile(parentId, progressBar);
					}
					result = new DriveEntry(this, f, parent);
					cache.setEntryFromCache(resourceId, result);
				}
			} else {
				// A null id stands for the root folder, and that entry is built from the root id
				// rather than from file metadata.
				result = new DriveEntry(this, getRoot());
				cache.setEntryFromCache(resourceId, result);
			}
		}

		return result;
	}

	/**
	 * Deletes the cached copy and any leftover temporary download for the entry under
	 * cacheRoot/Drive, using the entry's path as the file name. Errors are only logged.
	 */
	@Override
	public void cleanLocalData(ProviderEntry entry) {
		try {
			String path = entry.getPath();
			java.io.File rootFolder = new java.io.File(cacheRoot + java.io.File.separator + DRIVE_FOLDER);
			if (!rootFolder.exists()) {
				rootFolder.mkdirs();
			}

			java.io.File cacheFile = new java.io.File(rootFolder, path);
			java.io.File tmpFile = FileHelper.getTempFileForDownload(cacheFile);
			if (cacheFile.exists()) {
				cacheFile.delete();
			}

			if (tmpFile.exists()) {
				tmpFile.delete();
			}
		} catch (Throwable t) {
			LOG.error("Unable to delete local file for entry : " + entry.getPath(), t);
		}
	}

	@Override
	public boolean shouldSortEntriesInBrowser() {
		return true;
	}

	@Override
	public Type getType() {
		return Type.DRIVE;
	}

	@Override
	public String getRoot() {
		// Same as getRootNotSafe, except that any exception is logged and null is returned.
		String ret = null;
		try {
			ret = getRootNotSafe();
		} catch (Throwable t) {
			LOG.error("Unable to find root folder of Drive", t);
		}
		return ret;
	}

	public String getRootNotSafe() throws Exception {
		// The root id is memoised. If Drive returns no About data, rootId stays null and the next
		// call asks again. Without a service, null is returned and nothing is cached.
		if (this.rootId == null) {
			if (service == null) {
				return null;
			}

			About about = service.about().get().execute();
			String ret = null;

			if (about != null) {
				ret = about.getRootFolderId();
			}
			this.rootId = ret;
		}
		return this.rootId;
	}

	/**
	 * These overloads fill in the defaults: errors are shown, and the destination is the
	 * configured cacheRoot.
	 */
	String downloadFile(final DriveEntry entry, final ProgressDialog progress, final LibraryProgressItem progressItem) {
		return downloadFile(entry, progress, progressItem, true);
	}

	String downloadFile(final DriveEntry entry, final ProgressDialog progress, final LibraryProgressItem progressItem,
	        boolean showError) {
		return downloadFile(cacheRoot, entry, progress, progressItem, showError);
	}

	String downloadFile(final String path, final DriveEntry entry, final ProgressDialog progress,
	        final LibraryProgressItem progressItem, boolean showError) {
		String ret = null;

		View progressView = null;
		if (progressItem != null) {
			progressView = progressItem.getBar();
		}

		String driveFileId = entry.getPath();

		InputStream remoteStream = null;
		OutputStream localStream = null;
		java.io.File tmpFile = null;

		// Forwards each progress event to the dialog and to the library item, whichever of them is
		// non-null.
		DownloadListener downloadListener = new DownloadListener() {
			@Override
			public void updateProgress(int cpt, int max) {
				if (progress != null) {
					progress.setMax(max);
					progress.setProgress(cpt);
				}

				if (progressItem != null) {
					progressItem.updateProgress(cpt, max);
				}
			}
		};

		try {
			final java.io.File rootFolder = new java.io.File(path + java.io.File.separator + DRIVE_FOLDER);
			if (!rootFolder.exists()) {
				rootFolder.mkdirs();
			}

			String cacheId = entry.getCacheId();

			java.io.File cacheFile = new java.io.File(rootFolder, cacheId);
			tmpFile = FileHelper.getTempFileForDownload(cacheFile);

			entry.addDownloadListener(downloadListener);

			long bytesToRead = entry.getSize();

			// Locking on the entry stops two downloads of the same entry from writing the same
			// temporary file at once. The final cleanup takes the same lock.
			synchronized (entry) {
				// Download again when the cached file is missing or its size differs
				if (!FileHelper.exists(cacheFile) || cacheFile.length() != bytesToRead) {
					if (tmpFile.exists()) {
						tmpFile.delete();
					}

					if (FileHelper.exists(cacheFile)) {
						cacheFile.delete();
					}

					long bytesRead = 0;
					int cpt = 0;
					// Reports 0 of the total before the first byte arrives, so listeners can set
					// their maximum.
					entry.notifyDownloadProgress(cpt, (int) bytesToRead);

					remoteStream = DriveHelper.downloadFile(service, entry.getDriveFile());
					localStream = new FileOutputStream(tmpFile);

					byte[] buffer = new byte[BUFFER_SIZE];
					int bufferRead = 0;

					// Each chunk is counted before it is written, and the running total is
					// reported each time. For example, a 25,000-byte file gives reports at 10,240,
					// 20,480 and 25,000.
					while ((bufferRead = remoteStream.read(buffer)) > 0) {
						bytesRead += bufferRead;

						cpt = (int) bytesRead;
						entry.notifyDownloadProgress(cpt, (int) bytesToRead);

						localStream.write(buffer, 0, bufferRead);
					}

					localStream.close();
					remoteStream.close();

					// Data reaches the cache name only through this rename, after the copy has
					// finished, so an interrupted download stays in the temporary file.
					tmpFile.renameTo(cacheFile);
				}
			}

			// Returns the absolute cache path both after a fresh download and when the cached copy
			// was reused; after any failure it returns null.
			ret = cacheFile.getAbsolutePath();
		} catch (Throwable t) {
			String msg = "Unable to download file: " + driveFileId + " from drive.";
			LOG.error(msg, t);
			if (showError) {
				CoreHelper.showErrorToast(progressView, msg, t);
			}
		} finally {
			// Runs on success and on failure alike: it detaches the listener, closes both streams
			// and logs any error while closing.
			entry.removeDownloadListener(downloadListener);

			if (remoteStream != null) {
				try {
					remoteStream.close();
				} catch (Throwable e) {
					LOG.error("Unable to close file.", e);
				}
			}

			if (localStream != null) {
				try {
					localStream.close();
				} catch (Throwable e) {
					LOG.error("Unable to close file.", e);
				}
			}

			// After a successful rename the temporary file no longer exists, so this deletes only
			// what a failed or partial download left behind.
			synchronized (entry) {
				// Delete the temp file
				if (tmpFile != null && tmpFile.exists()) {
					tmpFile.delete();
				}
			}
		}

		return ret;
	}

	/**
	 * Loads the whole file into memory without touching the disk cache, with errors shown by
	 * default.
	 */
	byte[] downloadData(final DriveEntry entry, final LibraryProgressItem progressItem) {
		return downloadData(entry, progressItem, true);
	}

	byte[] downloadData(final DriveEntry entry, final LibraryProgressItem progressItem, boolean showError) {
		byte[] ret = null;

		View progressView = null;
		if (progressItem != null) {
			progressView = progressItem.getBar();
		}

		String driveFileId = entry.getPath();

		InputStream remoteStream = null;
		ByteArrayOutputStream localStream = null;

		DownloadListener downloadListener = new DownloadListener() {
			@Override
			public void updateProgress(int cpt, int max) {
				if (progressItem != null) {
					progressItem.updateProgress(cpt, max);
				}
			}
		};

		try {
			entry.addDownloadListener(downloadListener);

			long bytesToRead = entry.getSize();

			// Unlike downloadFile, there is no cache check, so the content is downloaded on every
			// call.
			synchronized (entry) {
				long bytesRead = 0;
				int cpt = 0;
				entry.notifyDownloadProgress(cpt, (int) bytesToRead);

				remoteStream = DriveHelper.downloadFile(service, entry.getDriveFile());
				// The buffer starts at the JPG_BUFFER_SIZE capacity and grows as needed for larger
				// files.
				localStream = new ByteArrayOutputStream(JPG_BUFFER_SIZE);

				byte[] buffer = new byte[BUFFER_SIZE];
				int bufferRead = 0;

				while ((bufferRead = remoteStream.read(buffer)) > 0) {
					bytesRead += bufferRead;

					cpt = (int) bytesRead;
					entry.notifyDownloadProgress(cpt, (int) bytesToRead);

					localStream.write(buffer, 0, bufferRead);
				}

				// The bytes are copied out before the streams are closed. On any failure ret stays
				// null.
				ret = localStream.toByteArray();

				localStream.close();
				remoteStream.close();
			}
		} catch (Throwable t) {
			String msg = "Unable to download file: " + driveFileId + " from drive.";
			LOG.error(msg, t);
			if (showError) {
				CoreHelper.showErrorToast(progressView, msg, t);
			}
		} finally {
			entry.removeDownloadListener(downloadListener);

			if (remoteStream != null) {
				try {
					remoteStream.close();
				} catch (Throwable e) {
					LOG.error("Unable to close file.", e);
				}
			}

			if (localStream != null) {
				try {
					localStream.close();
				} catch (Throwable e) {
					LOG.error("Unable to close file.", e);
				}
			}
		}

		return ret;
	}

	/**
	 * Drive search query: files that are not in the trash and are folders (needed for navigation),
	 * common images, PDF, tar, 7z, zip, rar, cbz, cbr or EPUB.
	 */
	private static final String ARCHIVE_FILTER_QUERY = "trashed = false and ("
	        + "mimeType='application/vnd.google-apps.folder' or " + "mimeType='image/png' or "
	        + "mimeType='image/jpeg' or " + "mimeType='image/gif' or " + "mimeType='image/bmp' or "
	        + "mimeType='application/pdf' or " + "mimeType='application/x-tar' or "
	        + "mimeType='application/x-7z-compressed' or " + "mimeType='application/zip' or "
	        + "mimeType='application/rar' or " + "mimeType='application/x-rar' or " + "mimeType='application/x-cbz' or "
	        + "mimeType='application/x-cbr' or " + "mimeType='application/epub+zip'" + ")";

	/**
	 * The same query with image/webp added, used on API level 11 and above.
	 */
	private static final String ARCHIVE_FILTER_QUERY_WITH_WEBP = "trashed = false and ("
	        + "mimeType='application/vnd.google-apps.folder' or " + "mimeType='image/png' or "
	        + "mimeType='image/jpeg' or " + "mimeType='image/gif' or " + "mimeType='image/bmp' or "
	        + "mimeType='image/webp' or " + "mimeType='application/pdf' or " + "mimeType='application/x-tar' or "
	        + "mimeType='application/x-7z-compressed' or " + "mimeType='application/zip' or "
	        + "mimeType='application/rar' or " + "mimeType='application/x-rar' or " + "mimeType='application/x-cbz' or "
	        + "mimeType='application/x-cbr' or " + "mimeType='application/epub+zip'" + ")";
}

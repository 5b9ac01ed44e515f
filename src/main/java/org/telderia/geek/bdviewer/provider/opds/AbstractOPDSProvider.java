/*
 * Presents an OPDS catalog through the Provider browsing model. Feeds, facets and next-page links
 * become folder entries, and each download link of a book becomes a file entry. When stream
 * support is on, each streamed book becomes a folder of page entries. Settings (address, login,
 * password, cache root) arrive from properties, a history extra or an intent, and setProperties
 * applies them. It creates a new HTTP client and empties the entry cache whenever the address or
 * the credentials change. getFiles loads feeds and fills the path cache, which getFile reads first
 * and otherwise rebuilds from the address alone. downloadFile stores content under the cache root,
 * while downloadData keeps it in memory.
 */
package org.telderia.geek.bdviewer.provider.opds;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.history.HistoryInfo;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.FileHelper;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.cache.CachedProviderEntry;
import org.telderia.geek.bdviewer.provider.cache.ProviderCache;
import org.telderia.geek.bdviewer.provider.opds.model.Book;
import org.telderia.geek.bdviewer.provider.opds.model.BookDownloadLink;
import org.telderia.geek.bdviewer.provider.opds.model.Feed;
import org.telderia.geek.bdviewer.provider.opds.model.StreamDownloadLink;
import org.telderia.geek.bdviewer.provider.opds.utils.LengthUtils;
import org.telderia.geek.bdviewer.provider.property.PropertyProvider;

/**
 * Provider of an OPDS catalog: feeds are folders, books are files, streamed books are folders of pages.
 */
public abstract class AbstractOPDSProvider implements Provider {

	/** The logger. */
	private static final Logger LOG = LoggerBuilder.getLogger(AbstractOPDSProvider.class.getName());

	/** Cache sub folder of the thumbnails. */
	private static final String THUMBNAIL_FOLDER = "thumbnail";

	/** Cache of the entries, by path. */
	private final ProviderCache<OPDSEntry> cache = new ProviderCache<OPDSEntry>();

	/**
	 * Created by setProperties. It stays null until one of the init methods has run, and getFile,
	 * getFiles and the downloads use it without a check.
	 */
	private AbstractOPDSClient client;

	/** Catalog address. */
	private String root;

	/**
	 * Kept so that setProperties can detect a change of credentials.
	 */
	private String login;

	private String password;

	/**
	 * Default download folder, used by the shorter downloadFile overloads and by cleanLocalData.
	 */
	private String cacheRoot;

	/**
	 * Called again each time the address or the credentials change, so each setting gets a fresh
	 * client.
	 */
	protected abstract AbstractOPDSClient createOPDSClient();

	/**
	 * When false, getFiles skips the stream links of books and only download links produce
	 * entries.
	 */
	protected abstract boolean isSupportStream();

	/**
	 * @return the folder of the downloads in the cache
	 */
	protected abstract String getOPDSFolder();

	/**
	 * Key of the catalog address, shared by the preferences, intent extras and property lookups
	 * below; the three key getters that follow are used the same way.
	 */
	protected abstract String getPropertyPath();

	protected abstract String getPropertyLogin();

	protected abstract String getPropertyPassword();

	protected abstract String getPropertyCacheRoot();

	/**
	 * The path is stored URL-encoded in the preferences but given as typed in the dialog intent. An encoded URL has no ':'.
	 */
	private static String decodePath(final String path) {
		return path != null && path.indexOf(':') < 0 ? Uri.decode(path) : path;
	}

	/**
	 * A change of cache root alone keeps the current client and the cached entries.
	 */
	private void setProperties(final String aPath, final String aLogin, final String aPassword, final String aCacheRoot) {
		final String lPath = decodePath(aPath);
		if (this.client == null || !CoreHelper.compare(lPath, this.root) || !CoreHelper.compare(aLogin, this.login)
				|| !CoreHelper.compare(aPassword, this.password)) {
			this.cache.clearCache();
			this.client = createOPDSClient();
			// An empty or missing login is passed as null, together with whatever password is set.
			this.client.setAuthorization(LengthUtils.isNotEmpty(aLogin) ? aLogin : null, aPassword);
		}
		// The fields are updated on every call, including when the client is kept.
		this.root = lPath;
		this.login = aLogin;
		this.password = aPassword;
		this.cacheRoot = aCacheRoot;
	}

	@Override
	public void init(final Context context, final PropertyProvider properties) {
		setProperties(properties.getString(getPropertyPath()), properties.getString(getPropertyLogin()),
				properties.getString(getPropertyPassword()), properties.getString(getPropertyCacheRoot()));
	}

	@Override
	public void init(final Context context, final String extra, final SharedPreferences sharedprefs) {
		if (extra != null) {
			// The extra is the four space-separated values built by getExtra. A string that splits
			// into any other number of parts is ignored without an error.
			final String[] params = extra.split(" ");
			if (params.length == 4) {
				final String path = HistoryInfo.decodeExtra(params[0]);
				final String lLogin = HistoryInfo.decodeExtra(params[1]);
				final String lPassword = HistoryInfo.decodeExtra(params[2]);
				final String lCacheRoot = HistoryInfo.decodeExtra(params[3]);
				setProperties(path, lLogin, lPassword, lCacheRoot);
				if (sharedprefs != null) {
					final Editor editor = sharedprefs.edit();
					// The preferences receive the path as it came in the extra, before decodePath,
					// which only setProperties applies.
					editor.putString(getPropertyPath(), path);
					editor.putString(getPropertyLogin(), lLogin);
					editor.putString(getPropertyPassword(), lPassword);
					editor.putString(getPropertyCacheRoot(), lCacheRoot);
					editor.commit();
				}
			}
		}
	}

	@Override
	public String getExtra(final SharedPreferences sharedprefs) {
		// The order here (path, login, password, cache root) must match the indexes read in init,
		// which splits on single spaces.
		final StringBuilder ret = new StringBuilder(HistoryInfo.encodeExtra(sharedprefs.getString(getPropertyPath(), null)));
		ret.append(" ").append(HistoryInfo.encodeExtra(sharedprefs.getString(getPropertyLogin(), null)));
		ret.append(" ").append(HistoryInfo.encodeExtra(sharedprefs.getString(getPropertyPassword(), null)));
		ret.append(" ").append(HistoryInfo.encodeExtra(sharedprefs.getString(getPropertyCacheRoot(), null)));
		return ret.toString();
	}

	@Override
	public void saveProperties(final SharedPreferences sharedprefs, final HistoryInfo info) {
		info.setExtra(getExtra(sharedprefs));
	}

	@Override
	public void saveProperties(final SharedPreferences sharedprefs, final Intent intent) {
		intent.putExtra(getPropertyPath(), sharedprefs.getString(getPropertyPath(), null));
		intent.putExtra(getPropertyLogin(), sharedprefs.getString(getPropertyLogin(), null));
		intent.putExtra(getPropertyPassword(), sharedprefs.getString(getPropertyPassword(), null));
		intent.putExtra(getPropertyCacheRoot(), sharedprefs.getString(getPropertyCacheRoot(), null));
	}

	@Override
	public void saveProperties(final Intent intent, final ProviderEntry entry, final SharedPreferences sharedprefs) {
		final String path = decodePath(intent.getStringExtra(getPropertyPath()));
		final Editor editor = sharedprefs.edit();
		// The dialogs decode the stored path
		editor.putString(getPropertyPath(), path != null ? Uri.encode(path) : null);
		editor.putString(getPropertyLogin(), intent.getStringExtra(getPropertyLogin()));
		editor.putString(getPropertyPassword(), intent.getStringExtra(getPropertyPassword()));
		editor.putString(getPropertyCacheRoot(), intent.getStringExtra(getPropertyCacheRoot()));
		editor.commit();
	}

	@Override
	public String getRoot() {
		return this.root;
	}

	@Override
	public ProviderEntry getFile(final String path, final View displayedView) {
		// A null path gives null without any lookup or request.
		OPDSEntry ret = this.cache.getEntryFromCache(path);
		if (ret == null && path != null) {
			// Not browsed yet (restart): rebuild the entry from its address
			final String name = Uri.decode(path.substring(path.lastIndexOf('/') + 1));
			// Checked in this order: stream folder, stream page, catalog root, and otherwise a
			// request to the server.
			if (StreamDownloadLink.isFolder(path)) {
				ret = new OPDSEntry(this, path, null, name, null, true, 0, 0, true);
			} else if (StreamDownloadLink.match(path)) {
				ret = new OPDSEntry(this, path, null, getPageName(path, StreamDownloadLink.getPageIndex(path)), null, false, 0, 0, true);
			} else if (path.equals(this.root)) {
				ret = new OPDSEntry(this, new Feed(path, path));
			} else {
				try {
					// Internal parameters are stripped before the request. The MIME type decides
					// the book type first and the file extension second, and when neither is known
					// the address is treated as a feed.
					final String type = this.client.getContentType(StreamDownloadLink.removeInternalParam(path));
					OPDSBookType bookType = OPDSBookType.getByMimeType(type);
					if (bookType == null) {
						bookType = OPDSBookType.getByExtension(path);
					}
					if (bookType != null) {
						ret = new OPDSEntry(this, path, null, bookType.addExtension(name), null, false, 0, 0, false);
					} else {
						ret = new OPDSEntry(this, new Feed(path, path));
					}
				} catch (final Throwable e) {
					final String msg = "Unable to get OPDS entry : " + path;
					LOG.error(msg, e);
					CoreHelper.showErrorToast(displayedView, msg, e);
				}
			}
			if (ret != null) {
				this.cache.setEntryFromCache(path, ret);
			}
		}
		return ret;
	}

	@Override
	public ProviderEntry getFile(final String parent, final String name, final View displayedView) {
		ProviderEntry ret = null;
		// A name containing "://" is a full address and is resolved directly. Any other name is
		// looked up in the parent's listing, and no match gives null.
		if (name != null && name.indexOf("://") >= 0) {
			ret = getFile(name, displayedView);
		} else {
			for (final ProviderEntry entry : getFiles(parent, displayedView)) {
				if (entry.getName().equals(name)) {
					// Returns the cached instance for the path rather than the listing's wrapper.
					ret = this.cache.getEntryFromCache(entry.getPath());
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * @return the name of a streamed page: its number and the image extension
	 */
	private static String getPageName(final String uri, final int index) {
		// An unknown or missing stream type falls back to JPG.
		OPDSStreamType type = OPDSStreamType.getByMimeType(StreamDownloadLink.getStreamType(uri));
		if (type == null) {
			type = OPDSStreamType.JPG;
		}
		// The number is 1-based and padded to three digits: index 0 gives "001" and index 41 gives
		// "042".
		return type.addExtension(String.format("%03d", index + 1)); //$NON-NLS-1$
	}

	@Override
	public ProviderEntry[] getFiles(final String folder, final View displayedView) {
		// A null list means this folder has not been loaded yet.
		List<CachedProviderEntry<OPDSEntry>> list = this.cache.getEntriesForFolderFromCache(folder);
		if (list == null) {
			final List<OPDSEntry> entries = new ArrayList<OPDSEntry>();
			try {
				if (StreamDownloadLink.isFolder(folder)) {
					final DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
					// The larger screen dimension is used, so 1080x1920 gives 1920 in either
					// orientation.
					final int width = Math.max(metrics.widthPixels, metrics.heightPixels);
					final int count = StreamDownloadLink.getPageCount(folder);
					for (int i = 0; i < count; i++) {
						entries.add(new OPDSEntry(this, StreamDownloadLink.getPagePath(folder, i, width), null, getPageName(folder, i), null, false, 0,
								0, true));
					}
				} else {
					final OPDSEntry folderEntry = this.cache.getEntryFromCache(folder);
					// The feed is titled with the cached entry's name when the folder was reached
					// by browsing, and otherwise with the address itself.
					final Feed feed = this.client.loadFeed(new Feed(folderEntry != null ? folderEntry.getName() : folder, folder));
					for (final Feed child : feed.children) {
						entries.add(new OPDSEntry(this, child));
					}
					for (final Feed facet : feed.facets) {
						entries.add(new OPDSEntry(this, facet));
					}
					for (final Book book : feed.books) {
						// Each download link gives its own entry, so a book offered in two formats
						// appears twice.
						for (final BookDownloadLink link : book.downloads) {
							entries.add(new OPDSEntry(this, book, link, 0, 0));
						}
						if (isSupportStream()) {
							for (final StreamDownloadLink link : book.streams) {
								entries.add(new OPDSEntry(this, book, link, 0));
							}
						}
					}
					// The next-page link is added last, after every child, facet and book entry.
					if (feed.next != null) {
						entries.add(new OPDSEntry(this, feed.next));
					}
				}
				list = new ArrayList<CachedProviderEntry<OPDSEntry>>();
				// An entry already cached under the same path is kept instead of the new one.
				// Objects already handed out, with their listeners and locks, therefore stay the
				// ones in use.
				synchronized (this.cache.getEntryForPathLock()) {
					for (final OPDSEntry entry : entries) {
						final String path = entry.getPath();
						if (this.cache.getEntryFromCache(path) == null) {
							this.cache.setEntryFromCache(path, entry);
						}
						list.add(new CachedProviderEntry<OPDSEntry>(this.cache.getEntryFromCache(path), path));
					}
				}
				this.cache.setEntriesForFolderFromCache(folder, list);
			} catch (final Throwable e) {
				final String msg = "Unable to get OPDS feed : " + folder;
				LOG.error(msg, e);
				CoreHelper.showErrorToast(displayedView, msg, e);
				list = new ArrayList<CachedProviderEntry<OPDSEntry>>();
			}
		}
		return list.toArray(new CachedProviderEntry[0]);
	}

	@Override
	public ProviderEntry[] getFiles(final String folder, final ProviderEntryFilter filter, final View displayedView) {
		final List<ProviderEntry> entries = new ArrayList<ProviderEntry>();
		for (final ProviderEntry file : getFiles(folder, displayedView)) {
			// The filtered result is not cached; each call filters the cached listing again.
			if (filter.accept(file)) {
				entries.add(file);
			}
		}
		return entries.toArray(new ProviderEntry[0]);
	}

	/**
	 * Gives the local file of an entry: &lt;cacheRoot&gt;/&lt;OPDS folder&gt;/&lt;address hash&gt;/[thumbnail/]&lt;name&gt;.
	 */
	private File getLocalFile(final String downloadfolder, final ProviderEntry entry, final boolean thumbnail) {
		// The folder is the hexadecimal hashCode of the address. For example, a hash of -1 gives
		// "ffffffff". Missing folders are created as a side effect.
		File folder = new File(new File(downloadfolder, getOPDSFolder()), Integer.toHexString(entry.getPath().hashCode()));
		if (thumbnail) {
			folder = new File(folder, THUMBNAIL_FOLDER);
		}
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// Separators in the name are replaced, so "a/b.cbz" becomes "a_b.cbz".
		return new File(folder, entry.getName().replace(File.separatorChar, '_'));
	}

	/**
	 * @return the address to download for the entry, or its thumbnail when there is one
	 */
	private static String getDownloadUrl(final OPDSEntry entry, final boolean thumbnail) {
		// With no thumbnail address, the entry's own address is used. getLocalFile then gets
		// thumbnail false, because the URL equals the path, so the main file is used.
		final String url = thumbnail ? entry.getThumbnailPath() : null;
		return url != null ? url : entry.getPath();
	}

	public String downloadFile(final OPDSEntry entry, final boolean thumbnail, final ProgressDialog dialog, final LibraryProgressItem progress) {
		return downloadFile(entry, thumbnail, dialog, progress, true);
	}

	public String downloadFile(final OPDSEntry entry, final boolean thumbnail, final ProgressDialog dialog, final LibraryProgressItem progress,
			final boolean displayError) {
		return downloadFile(this.cacheRoot, entry, thumbnail, dialog, progress, displayError);
	}

	public String downloadFile(final String downloadfolder, final OPDSEntry entry, final boolean thumbnail, final ProgressDialog dialog,
			final LibraryProgressItem progress, final boolean displayError) {
		String ret = null;
		final View displayedView = progress != null ? progress.getBar() : null;
		// Forwards progress to the dialog and the progress item, and is registered on the entry
		// only for the length of this call.
		final DownloadListener downloadListener = new DownloadListener() {
			@Override
			public void updateProgress(final int onTransfer, final int total) {
				if (dialog != null) {
					dialog.setMax(total);
					dialog.setProgress(onTransfer);
				}
				if (progress != null) {
					progress.updateProgress(onTransfer, total);
				}
			}
		};
		final String url = getDownloadUrl(entry, thumbnail);
		File tempFile = null;
		try {
			entry.addDownloadListener(downloadListener);
			final File response = getLocalFile(downloadfolder, entry, !url.equals(entry.getPath()));
			// Locking on the entry keeps two downloads of the same entry from writing one temp
			// file at once. The second caller then finds the finished file.
			synchronized (entry) {
				tempFile = FileHelper.getTempFileForDownload(response);
				// Sizes are not given by the feeds: a file downloaded once is kept
				if (!FileHelper.exists(response)) {
					// A leftover temp file from an earlier attempt is removed before writing.
					if (tempFile.exists()) {
						tempFile.delete();
					}
					final FileOutputStream fos = new FileOutputStream(tempFile);
					try {
						this.client.download(StreamDownloadLink.removeInternalParam(url), fos, entry);
					} finally {
						fos.close();
					}
					// Writing to a temp file and renaming it means the final name only appears
					// once the copy has completed.
					tempFile.renameTo(response);
				}
				// On any failure the method returns null instead of a path.
				ret = response.getAbsolutePath();
			}
		} catch (final Throwable e) {
			final String msg = "Unable to download OPDS file : " + url;
			LOG.error(msg, e);
			if (displayError) {
				CoreHelper.showErrorToast(displayedView, msg, e);
			}
		} finally {
			entry.removeDownloadListener(downloadListener);
			synchronized (entry) {
				// After a successful rename the temp file no longer exists. After a failure, this
				// removes the partial data.
				if (tempFile != null && tempFile.exists()) {
					tempFile.delete();
				}
			}
		}
		return ret;
	}

	public byte[] downloadData(final OPDSEntry entry, final boolean thumbnail, final LibraryProgressItem progress) {
		return downloadData(entry, thumbnail, progress, true);
	}

	public byte[] downloadData(final OPDSEntry entry, final boolean thumbnail, final LibraryProgressItem progress, final boolean displayError) {
		byte[] ret = null;
		final View displayedView = progress != null ? progress.getBar() : null;
		final DownloadListener downloadListener = new DownloadListener() {
			@Override
			public void updateProgress(final int onTransfer, final int total) {
				if (progress != null) {
					progress.updateProgress(onTransfer, total);
				}
			}
		};
		final String url = getDownloadUrl(entry, thumbnail);
		try {
			entry.addDownloadListener(downloadListener);
			// The bytes are kept in memory only: no local file, no lock on the entry, and null on
			// failure.
			final ByteArrayOutputStream bos = new ByteArrayOutputStream(JPG_BUFFER_SIZE);
			this.client.download(StreamDownloadLink.removeInternalParam(url), bos, entry);
			ret = bos.toByteArray();
		} catch (final Throwable e) {
			final String msg = "Unable to download OPDS file : " + url;
			LOG.error(msg, e);
			if (displayError) {
				CoreHelper.showErrorToast(displayedView, msg, e);
			}
		} finally {
			entry.removeDownloadListener(downloadListener);
		}
		return ret;
	}

	@Override
	public void cleanLocalData(final ProviderEntry entry) {
		try {
			// Both the main file and the thumbnail file are deleted, with their temp files.
			// getLocalFile recreates their folders, and those folders are left in place.
			final File[] files = { getLocalFile(this.cacheRoot, entry, false), getLocalFile(this.cacheRoot, entry, true) };
			for (final File file : files) {
				final File tempFile = FileHelper.getTempFileForDownload(file);
				file.delete();
				tempFile.delete();
			}
		} catch (final Throwable e) {
			LOG.error("Unable to delete local file for entry : " + entry.getPath(), e);
		}
	}

	@Override
	public void clearFolderCache() {
		// Empties the same cache that setProperties clears, so entries and listings are built
		// again on the next request.
		this.cache.clearCache();
	}

	@Override
	public void preLoad(final Activity activity) {
	}

	@Override
	public void clean(final Context context) {
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	public boolean isHierarchical() {
		return true;
	}

	@Override
	public boolean shouldSortEntriesInBrowser() {
		// Keep the order of the catalog
		return false;
	}

	@Override
	public String getDbPath(final String folder, final String name) {
		// Database records are keyed by the entry name alone; the folder is ignored.
		return name;
	}

	@Override
	public String getDbFileId(final String folder, final String name) {
		return name;
	}
}

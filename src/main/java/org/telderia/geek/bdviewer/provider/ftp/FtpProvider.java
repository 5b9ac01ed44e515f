/*
 * Serves an FTP server as a Provider. A single instance holds the connection settings set by init
 * and a cache of entries keyed by formatted path. Each listing or download opens its own
 * connection through connect and closes it with disconnect. getFiles fills the cache folder by
 * folder, and getFile finds a single entry by listing its parent. Files are downloaded into a
 * mirror under the cache root by way of a temporary file, or read fully into memory, with progress
 * reported through the entry's download listeners. Settings move between preferences, intents and
 * the space-separated history extra in a fixed order: host, port, login, password, cache root.
 */
package org.telderia.geek.bdviewer.provider.ftp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.telderia.geek.bdviewer.core.CoreHelper;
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
 * Ftp provider (Apache commons-net).
 */
public final class FtpProvider implements Provider {

	/** The logger. */
	private static final Logger LOG = LoggerBuilder.getLogger(FtpProvider.class.getName());

	/**
	 * An eager singleton, so every dialog and entry shares its settings and cache.
	 */
	private static final FtpProvider INSTANCE = new FtpProvider();

	/**
	 * Keys are prefixed with the class name and shared by FtpDialog, intents, preferences and
	 * init.
	 */
	public static final String FTP_PROPERTY_PREFIX = FtpProvider.class.getName();
	public static final String FTP_PROPERTY_HOST = FTP_PROPERTY_PREFIX + ".host";
	public static final String FTP_PROPERTY_PATH = FTP_PROPERTY_PREFIX + ".path";
	public static final String FTP_PROPERTY_PASSWORD = FTP_PROPERTY_PREFIX + ".password";
	public static final String FTP_PROPERTY_LOGIN = FTP_PROPERTY_PREFIX + ".login";
	public static final String FTP_PROPERTY_PORT = FTP_PROPERTY_PREFIX + ".port";
	public static final String FTP_PROPERTY_CACHE_ROOT = FTP_PROPERTY_PREFIX + ".cache.root";

	/** Ftp folder **/
	private static final String FTP_FOLDER = "Ftp";

	/** Buffer size **/
	private static final int BUFFER_SIZE = 10 * 1024;

	/** Default FTP port. */
	private static final int FTP_DEFAULT_PORT = 21;

	/** Connection and read timeout (ms). */
	private static final int FTP_TIMEOUT = 30000;

	/** Login used when none is given. */
	private static final String FTP_ANONYMOUS = "anonymous";

	/** Root. */
	private static final String ROOT = "/";

	/** Current folder. **/
	private static final String FTP_CURRENT_FOLDER = ".";

	/** Parent folder. */
	private static final String FTP_PARENT_FOLDER = "..";

	/** Path formater util. **/
	static final PathFormater FORMATER = new PathFormater(FtpEntry.SEPARATOR);

	/** Cache */
	private ProviderCache<FtpEntry> cache;

	/**
	 * Set by init. A new host different from the current one clears the cache.
	 */
	private String host;

	/**
	 * Kept as text and parsed on every connect. An empty value means port 21.
	 */
	private String port;

	/**
	 * Root folder for local copies. Downloads go under its Ftp subfolder.
	 */
	private String cacheRoot;

	private String login;

	private String password;

	/**
	 * Private constructor.
	 */
	private FtpProvider() {
		super();
		this.cache = new ProviderCache<FtpEntry>();
	}

	/**
	 * Singleton Method.
	 * 
	 * @return singleton
	 */
	public static final FtpProvider getInstance() {
		return INSTANCE;
	}

	/**
	 * Opens a connection logged in with the current properties, in passive and binary mode.
	 * 
	 * @return the connected client, to give back to {@link #disconnect(FTPClient)}.
	 * @throws IOException if the server can't be reached or refuses the login.
	 */
	private FTPClient connect() throws IOException {
		final FTPClient client = new FTPClient();
		// The control encoding applies to the path names sent in commands, so non-ASCII names are
		// sent as UTF-8.
		client.setControlEncoding("UTF-8");
		client.setConnectTimeout(FTP_TIMEOUT);
		client.setDefaultTimeout(FTP_TIMEOUT);
		int intPort = FTP_DEFAULT_PORT;
		if (this.port != null && this.port.trim().length() > 0) {
			// A non-numeric port throws NumberFormatException, which the calling methods catch as
			// a Throwable and report.
			intPort = Integer.parseInt(this.port.trim());
		}
		client.connect(this.host, intPort);
		String user = this.login;
		String pwd = this.password != null ? this.password : "";
		// With no login, the client logs in as anonymous with an empty or given password.
		if (user == null || user.length() == 0) {
			user = FTP_ANONYMOUS;
		}
		// The greeting reply is checked before logging in. The reply text is read before
		// disconnecting, so the exception message can quote it.
		if (!FTPReply.isPositiveCompletion(client.getReplyCode()) || !client.login(user, pwd)) {
			final String reply = client.getReplyString();
			disconnect(client);
			throw new IOException("Ftp server refused the connection : " + reply);
		}
		// Passive mode and binary type are set after login, so archives and images are transferred
		// byte for byte.
		client.enterLocalPassiveMode();
		client.setFileType(FTP.BINARY_FILE_TYPE);
		return client;
	}

	private static void disconnect(final FTPClient client) {
		if (client.isConnected()) {
			try {
				client.logout();
			} catch (final Throwable e) {
				// Closed below anyway
			}
			try {
				client.disconnect();
			} catch (final Throwable e) {
				LOG.error("Unable to close ftp connection.", e);
			}
		}
	}

	@Override
	public ProviderEntry getFile(final String parent, final String name, View displayedView) {
		return getFile(FORMATER.formatPath(parent, name), displayedView);
	}

	@Override
	public ProviderEntry getFile(final String path, View displayedView) {
		String formatedPath = FORMATER.formatPath(path);
		// A cache hit avoids opening a connection.
		FtpEntry ret = this.cache.getEntryFromCache(formatedPath);
		if (ret == null) {
			if (ROOT.equals(formatedPath)) {
				// The root is not listed anywhere
				FTPFile root = new FTPFile();
				root.setName(ROOT);
				root.setType(FTPFile.DIRECTORY_TYPE);
				// Cached under the root path, so later lookups skip this branch.
				ret = new FtpEntry(this, root, ROOT, "");
				this.cache.setEntryFromCache(formatedPath, ret);
			} else {
				// Listing the parent folder fills the cache
				this.getFiles(getParent(formatedPath), displayedView);
				// Still null when the parent listing failed or doesn't contain this name.
				ret = this.cache.getEntryFromCache(formatedPath);
			}
		}
		return ret;
	}

	@Override
	public ProviderEntry[] getFiles(final String folder, View displayedView) {
		String formatedPath = FORMATER.formatPath(folder);
		// A folder listed once is served from the cache until it is cleared. Each uncached listing
		// opens a new connection.
		List<CachedProviderEntry<FtpEntry>> list = this.cache.getEntriesForFolderFromCache(formatedPath);
		if (list == null) {
			list = new ArrayList<CachedProviderEntry<FtpEntry>>();
			FTPClient client = null;
			try {
				client = connect();
				final FTPFile[] files = client.listFiles(formatedPath);
				// listFiles can return without throwing when the server answers with an error, so
				// the reply code is checked here.
				if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
					throw new IOException(client.getReplyString());
				}
				for (final FTPFile file : files) {
					String name = file != null ? file.getName() : null;
					// Skip current and parent folder entries
					if (name != null && !FTP_CURRENT_FOLDER.equals(name) && !FTP_PARENT_FOLDER.equals(name)) {
						FtpEntry entry;
						// The lock makes the check and insert atomic, so concurrent listings share
						// one FtpEntry per path. Downloads synchronize on that entry, and its
						// listeners are registered on it.
						Object newEntryLock = this.cache.getEntryForPathLock();
						String path;
						synchronized (newEntryLock) {
							path = FORMATER.formatPath(formatedPath, name);
							entry = this.cache.getEntryFromCache(path);
							if (entry == null) {
								entry = new FtpEntry(this, file, formatedPath, name);
								this.cache.setEntryFromCache(path, entry);
							}
						}
						list.add(new CachedProviderEntry<FtpEntry>(entry, path));
					}
				}
				// A listing that fails is not cached, so the next call tries again. Entries
				// gathered before the failure are still returned.
				this.cache.setEntriesForFolderFromCache(formatedPath, list);
			} catch (final Throwable e) {
				final String msg = "Unable to get ftp file : " + formatedPath;
				LOG.error(msg, e);
				CoreHelper.showErrorToast(displayedView, msg, e);
			} finally {
				if (client != null) {
					disconnect(client);
				}
			}
		}
		// Returns the CachedProviderEntry wrappers, not the FtpEntry objects themselves.
		return list.toArray(new CachedProviderEntry[0]);
	}

	@Override
	public ProviderEntry[] getFiles(String folder, ProviderEntryFilter filter, View displayedView) {
		// The filter runs over the cached or freshly fetched listing, so filtering costs no extra
		// connection.
		List<ProviderEntry> entries = new ArrayList<ProviderEntry>();
		ProviderEntry[] files = this.getFiles(folder, displayedView);
		if (files != null) {
			for (ProviderEntry file : files) {
				if (filter.accept(file)) {
					entries.add(file);
				}
			}
		}
		return entries.toArray(new ProviderEntry[0]);
	}

	@Override
	public Type getType() {
		return Provider.Type.FTP;
	}

	/**
	 * Gets the parent path for a file.
	 * 
	 * @param path the file path.
	 * @return the parent path.
	 */
	private String getParent(final String path) {
		// For example, /a/b/c.cbz gives /a/b. /c.cbz gives the separator, since its only separator
		// is at index 0, and null also gives the separator.
		String ret = FtpEntry.SEPARATOR;
		if (path != null) {
			int li = path.lastIndexOf(FtpEntry.SEPARATOR);
			if (li > 0) {
				ret = path.substring(0, li);
			}
		}
		return ret;
	}

	/**
	 * Gives the local file of an entry: &lt;cacheRoot&gt;/Ftp/&lt;parent&gt;/&lt;name&gt;.
	 */
	private File getLocalFile(final String downloadfolder, final ProviderEntry file) {
		// The remote parent path is appended under cacheRoot/Ftp. For example, cache root
		// /sd/cache and entry /comics/x.cbz give /sd/cache/Ftp/comics/x.cbz. Missing folders are
		// created.
		final File folder = new File(new File(downloadfolder + File.separator + FTP_FOLDER), this.getParent(file.getPath()));
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return new File(folder, file.getName());
	}

	/**
	 * Copies a remote file into a stream, notifying the download progress to the entry.
	 */
	private void retrieve(final FTPClient client, final FtpEntry file, final OutputStream os) throws IOException {
		// The listed size is cast to int for the listeners, and progress counts the bytes read
		// against it.
		final int intSize = (int) file.getSize();
		file.notifyDownloadProgress(0, intSize);
		// A null stream means the server refused the transfer, and its reply becomes the exception
		// message.
		final InputStream is = client.retrieveFileStream(file.getPath());
		if (is == null) {
			throw new IOException(client.getReplyString());
		}
		try {
			int len = 0;
			int total = 0;
			byte[] buffer = new byte[BUFFER_SIZE];
			while ((len = is.read(buffer)) > 0) {
				total += len;
				file.notifyDownloadProgress(total, intSize);
				os.write(buffer, 0, len);
			}
		} finally {
			is.close();
		}
		// completePendingCommand must follow a stream retrieval to read the server's final
		// transfer reply. A failing reply raises IOException after the data has already been
		// written.
		if (!client.completePendingCommand()) {
			throw new IOException(client.getReplyString());
		}
	}

	/**
	 * Shows errors, and saves into the configured cache root.
	 */
	public String downloadFile(final FtpEntry file, final ProgressDialog dialog, final LibraryProgressItem progress) {
		return this.downloadFile(file, dialog, progress, true);
	}

	public String downloadFile(final FtpEntry file, final ProgressDialog dialog, final LibraryProgressItem progress, boolean displayError) {
		return this.downloadFile(this.cacheRoot, file, dialog, progress, displayError);
	}

	public String downloadFile(final String downloadfolder, final FtpEntry file, final ProgressDialog dialog, final LibraryProgressItem progress,
			boolean displayError) {
		String ret = null;
		// Displayed view
		View displayedView = null;
		if (progress != null) {
			// The progress bar also serves as the view for error messages.
			displayedView = progress.getBar();
		}
		// Progress Notifier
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
		FTPClient client = null;
		File tempFile = null;
		try {
			// register to the file
			file.addDownloadListener(downloadListener);
			final File response = getLocalFile(downloadfolder, file);
			// Locking on the entry keeps two downloads of the same entry from writing the same
			// temporary and target files at once.
			synchronized (file) {
				// Get temporary download file
				tempFile = FileHelper.getTempFileForDownload(response);
				// Check if file is already downloaded
				if (!FileHelper.exists(response) || response.length() != file.getSize()) {
					// Delete previous files if they exist
					if (tempFile.exists()) {
						tempFile.delete();
					}
					if (FileHelper.exists(response)) {
						response.delete();
					}
					client = connect();
					final FileOutputStream fos = new FileOutputStream(tempFile);
					try {
						retrieve(client, file, fos);
					} finally {
						fos.close();
					}
					// rename temp to file
					tempFile.renameTo(response);
				}
				// The path is returned for fresh and existing copies alike. It stays null only
				// when an exception was thrown.
				ret = response.getAbsolutePath();
			}
		} catch (final Throwable e) {
			final String msg = "Unable to download ftp file : " + file.getPath();
			LOG.error(msg, e);
			if (displayError) {
				CoreHelper.showErrorToast(displayedView, msg, e);
			}
		} finally {
			// Unregister listener
			file.removeDownloadListener(downloadListener);
			if (client != null) {
				disconnect(client);
			}
			// Delete temp file if it exists
			synchronized (file) {
				if (tempFile != null && tempFile.exists()) {
					tempFile.delete();
				}
			}
		}
		return ret;
	}

	public byte[] downloadData(final FtpEntry file, final LibraryProgressItem progress) {
		return this.downloadData(file, progress, true);
	}

	/**
	 * Reads the whole file into memory and leaves the disk cache alone. The connection is opened
	 * outside the entry lock, and the transfer runs inside it.
	 */
	public byte[] downloadData(final FtpEntry file, final LibraryProgressItem progress, boolean displayError) {
		byte[] ret = null;
		// Displayed view
		View displayedView = null;
		if (progress != null) {
			displayedView = progress.getBar();
		}
		// Progress Notifier
		final DownloadListener downloadListener = new DownloadListener() {
			@Override
			public void updateProgress(final int onTransfer, final int total) {
				if (progress != null) {
					progress.updateProgress(onTransfer, total);
				}
			}
		};
		FTPClient client = null;
		try {
			// register to the file
			file.addDownloadListener(downloadListener);
			client = connect();
			synchronized (file) {
				final ByteArrayOutputStream bos = new ByteArrayOutputStream(JPG_BUFFER_SIZE);
				retrieve(client, file, bos);
				ret = bos.toByteArray();
			}
		} catch (final Throwable e) {
			final String msg = "Unable to download ftp file : " + file.getPath();
			LOG.error(msg, e);
			if (displayError) {
				CoreHelper.showErrorToast(displayedView, msg, e);
			}
		} finally {
			// Unregister listener
			file.removeDownloadListener(downloadListener);
			if (client != null) {
				disconnect(client);
			}
		}
		return ret;
	}

	@Override
	public void preLoad(Activity currentActivity) {

	}

	@Override
	public void init(Context context, PropertyProvider properties) {
		// The cache is cleared only when a non-null host differs from the current one. A null host
		// keeps the cache.
		String h = properties.getString(FTP_PROPERTY_HOST);
		if (h != null && !h.equals(this.host)) {
			this.cache.clearCache();
		}
		this.host = h;
		this.login = properties.getString(FTP_PROPERTY_LOGIN);
		this.password = properties.getString(FTP_PROPERTY_PASSWORD);
		this.port = properties.getString(FTP_PROPERTY_PORT);
		this.cacheRoot = properties.getString(FTP_PROPERTY_CACHE_ROOT);
	}

	@Override
	public void init(Context context, String extra, SharedPreferences sharedprefs) {
		if (extra != null) {
			// Expects exactly five space-separated encoded fields, in getExtra order. Any other
			// count leaves every setting unchanged.
			String[] params = extra.split(" ");
			if (params != null && params.length == 5) {
				String h = HistoryInfo.decodeExtra(params[0]);
				// Clear cache if host has changed
				if (h != null && !h.equals(this.host)) {
					this.cache.clearCache();
				}
				this.host = h;
				this.port = HistoryInfo.decodeExtra(params[1]);
				this.login = HistoryInfo.decodeExtra(params[2]);
				this.password = HistoryInfo.decodeExtra(params[3]);
				this.cacheRoot = HistoryInfo.decodeExtra(params[4]);
				// The decoded settings are also written back to the preferences, so dialogs and
				// intents see them.
				if (sharedprefs != null) {
					Editor editor = sharedprefs.edit();
					editor.putString(FTP_PROPERTY_CACHE_ROOT, this.cacheRoot);
					editor.putString(FTP_PROPERTY_HOST, this.host);
					editor.putString(FTP_PROPERTY_LOGIN, this.login);
					editor.putString(FTP_PROPERTY_PASSWORD, this.password);
					editor.putString(FTP_PROPERTY_PORT, this.port);
					editor.commit();
				}
			}
		}
	}

	@Override
	public void saveProperties(SharedPreferences sharedprefs, HistoryInfo info) {
		info.setExtra(this.getExtra(sharedprefs));
	}

	@Override
	public String getExtra(SharedPreferences sharedprefs) {
		// Each value is encoded on its own and joined with single spaces, which init splits apart
		// again.
		StringBuilder ret = new StringBuilder(HistoryInfo.encodeExtra(sharedprefs.getString(FTP_PROPERTY_HOST, null)));
		ret.append(" ").append(HistoryInfo.encodeExtra(sharedprefs.getString(FTP_PROPERTY_PORT, null)));
		ret.append(" ").append(HistoryInfo.encodeExtra(sharedprefs.getString(FTP_PROPERTY_LOGIN, null)));
		ret.append(" ").append(HistoryInfo.encodeExtra(sharedprefs.getString(FTP_PROPERTY_PASSWORD, null)));
		ret.append(" ").append(HistoryInfo.encodeExtra(sharedprefs.getString(FTP_PROPERTY_CACHE_ROOT, null)));
		return ret.toString();
	}

	@Override
	public void saveProperties(SharedPreferences sharedprefs, Intent intent) {
		// Copies the connection settings but not the path.
		intent.putExtra(FTP_PROPERTY_CACHE_ROOT, sharedprefs.getString(FTP_PROPERTY_CACHE_ROOT, null));
		intent.putExtra(FTP_PROPERTY_HOST, sharedprefs.getString(FTP_PROPERTY_HOST, null));
		intent.putExtra(FTP_PROPERTY_LOGIN, sharedprefs.getString(FTP_PROPERTY_LOGIN, null));
		intent.putExtra(FTP_PROPERTY_PASSWORD, sharedprefs.getString(FTP_PROPERTY_PASSWORD, null));
		intent.putExtra(FTP_PROPERTY_PORT, sharedprefs.getString(FTP_PROPERTY_PORT, null));
	}

	@Override
	public void saveProperties(Intent intent, ProviderEntry currentEntry, SharedPreferences sharedprefs) {
		Editor editor = sharedprefs.edit();
		editor.putString(FTP_PROPERTY_CACHE_ROOT, intent.getStringExtra(FTP_PROPERTY_CACHE_ROOT));
		editor.putString(FTP_PROPERTY_HOST, intent.getStringExtra(FTP_PROPERTY_HOST));
		editor.putString(FTP_PROPERTY_LOGIN, intent.getStringExtra(FTP_PROPERTY_LOGIN));
		editor.putString(FTP_PROPERTY_PASSWORD, intent.getStringExtra(FTP_PROPERTY_PASSWORD));
		editor.putString(FTP_PROPERTY_PORT, intent.getStringExtra(FTP_PROPERTY_PORT));
		// Save folder path of the current entry
		if (currentEntry != null) {
			// Stores the entry's parent folder, URI-encoded, which FtpDialog decodes to show in
			// the host field.
			editor.putString(FTP_PROPERTY_PATH, Uri.encode(currentEntry.getParent()));
		}
		editor.commit();
	}

	@Override
	public void clean(Context context) {
	}

	@Override
	public boolean shouldSortEntriesInBrowser() {
		return true;
	}

	@Override
	public void cleanLocalData(ProviderEntry entry) {
		// Delete the file on cache
		try {
			// Deletes both the cached copy and any leftover temporary file. Failures are only
			// logged.
			final File response = getLocalFile(this.cacheRoot, entry);
			File tempFile = FileHelper.getTempFileForDownload(response);
			if (response.exists()) {
				response.delete();
			}
			if (tempFile.exists()) {
				tempFile.delete();
			}
		} catch (Throwable e) {
			LOG.error("Unable to delete local file for entry : " + entry.getPath(), e);
		}
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	public void clearFolderCache() {
		if (this.cache != null) {
			this.cache.clearCache();
		}
	}

	@Override
	public String getRoot() {
		return ROOT;
	}

	@Override
	public String getDbPath(String currentFolderPath, String compressedArchivePath) {
		// The database path and the file id are built the same way.
		return this.getDbFileId(currentFolderPath, compressedArchivePath);
	}

	@Override
	public String getDbFileId(String path, String fileName) {
		// Joins the two with exactly one separator: /a with x.cbz and /a/ with x.cbz both give
		// /a/x.cbz.
		return path + (path.endsWith(File.separator) ? "" : File.separator) + fileName;
	}

	@Override
	public boolean isHierarchical() {
		return true;
	}

}

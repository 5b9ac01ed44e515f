/*
 * Connects the app to a remote server over SFTP through JSch. It looks up single entries, lists
 * folders, and downloads files either into a local cache folder or into memory. Each remote
 * operation opens its own session from the host, port, login and password fields, which an init
 * method must set first, and disconnects that session in a finally block. Looked-up entries and
 * folder listings go into one ProviderCache keyed by formatted path, which is cleared when init
 * sees a different host. Connection settings move between SharedPreferences, Intent extras and a
 * space-separated history extra string through the init, getExtra and saveProperties methods.
 */
package org.telderia.geek.bdviewer.provider.sftp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.view.View;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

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
 * SFtp provider.
 */
public final class SFtpProvider implements Provider {

	/** The logger. */
	private static final Logger LOG = LoggerBuilder.getLogger(SFtpProvider.class.getName());

	/**
	 * Single shared instance, so every caller sees the same connection settings, cache and cached
	 * home folder.
	 */
	private static final SFtpProvider INSTANCE = new SFtpProvider();

	/**
	 * Each key starts with the class name, so these entries cannot clash with other keys in shared
	 * preferences or intent extras; for example, the host key is the full class name followed by
	 * ".host".
	 */
	public static final String SFTP_PROPERTY_PREFIX = SFtpProvider.class.getName();
	public static final String SFTP_PROPERTY_HOST = SFTP_PROPERTY_PREFIX + ".host";
	public static final String SFTP_PROPERTY_PATH = SFTP_PROPERTY_PREFIX + ".path";
	public static final String SFTP_PROPERTY_PASSWORD = SFTP_PROPERTY_PREFIX + ".password";
	public static final String SFTP_PROPERTY_LOGIN = SFTP_PROPERTY_PREFIX + ".login";
	public static final String SFTP_PROPERTY_PORT = SFTP_PROPERTY_PREFIX + ".port";
	public static final String SFTP_PROPERTY_CACHE_ROOT = SFTP_PROPERTY_PREFIX + ".cache.root";

	/** SFtp folder **/
	private static final String SFTP_FOLDER = "SFtp";

	/** Buffer size **/
	private static final int BUFFER_SIZE = 10 * 1024;

	/** Default SFTP port. */
	private static final int SFTP_DEFAULT_PORT = 22;

	/** Root. */
	private static final String ROOT = "/";

	/** Current folder. **/
	private static final String SFTP_CURRENT_FOLDER = ".";

	/** Parent folder. */
	private static final String SFTP_PARENT_FOLDER = "..";

	/** File of the known server host keys, in the application folder. */
	private static final String KNOWN_HOSTS = "known_hosts";

	/** Path formater util. **/
	static final PathFormater FORMATER = new PathFormater(SFtpEntry.SEPARATOR);

	/** Cache */
	private ProviderCache<SFtpEntry> cache;

	/** current root id **/
	private String rootId = null;

	/**
	 * Server host set by init; a change to a different non-null value clears the cache and the
	 * cached home folder.
	 */
	private String host;

	/**
	 * Port kept as text: null or blank means port 22, otherwise it is parsed with Integer.parseInt
	 * at each connection, so a non-numeric value makes that connection fail inside the caller's
	 * catch.
	 */
	private String port;

	/**
	 * Local folder under which downloads and local cleanup use an SFtp subfolder.
	 */
	private String cacheRoot;

	private String login;

	private String password;

	/**
	 * Known hosts file in the app's files folder, assigned by both init methods;
	 * getHostKeyChecking dereferences it, so an init must run before any connection.
	 */
	private File knownHosts;

	/**
	 * Private constructor.
	 */
	private SFtpProvider() {
		super();
		// Created once and kept across init calls; only a host change or clearFolderCache empties
		// it.
		this.cache = new ProviderCache<SFtpEntry>();
	}

	/**
	 * Singleton Method.
	 * 
	 * @return singleton
	 */
	public static final SFtpProvider getInstance() {
		return INSTANCE;
	}

	@Override
	public ProviderEntry getFile(final String parent, final String name, View displayedView) {
		// The formatter joins parent and name into one path, so this lookup uses the same cache
		// key as a lookup by full path.
		return getFile(FORMATER.formatPath(parent, name), displayedView);
	}

	@Override
	public ProviderEntry getFile(final String path, View displayedView) {
		// Normalising the path first lets differently written forms of one path share a single
		// cache key.
		String formatedPath = FORMATER.formatPath(path);
		// A cache hit returns at once and opens no connection.
		SFtpEntry ret = this.cache.getEntryFromCache(formatedPath);
		if (ret == null) {
			Session session = null;
			try {
				JSch jsch = new JSch();
				Properties config = new Properties();
				session = jsch.getSession(this.login, this.host);
				session.setPassword(this.password);
				int intPort = SFTP_DEFAULT_PORT;
				if (this.port != null && this.port.trim().length() > 0) {
					intPort = Integer.parseInt(this.port);
				}
				session.setPort(intPort);
				// The host key policy must be in the session config before connect, because
				// connect performs the key exchange and checks the server key.
				config.put("StrictHostKeyChecking", this.getHostKeyChecking(jsch, session));
				session.setConfig(config);
				session.connect();
				Channel channel = session.openChannel("sftp");
				channel.connect();
				ChannelSftp sftp = (ChannelSftp) channel;
				// lstat reports on the path itself and does not follow a symbolic link, so a link
				// gives the link's own attributes.
				SftpATTRS attrs = sftp.lstat(formatedPath);
				if (attrs != null) {
					Object newEntryLock = this.cache.getEntryForPathLock();
					// The cache is read again under its lock because another thread may have
					// created this entry while this one was connecting. This keeps a single
					// SFtpEntry per path.
					synchronized (newEntryLock) {
						ret = this.cache.getEntryFromCache(formatedPath);
						if (ret == null) {
							ret = new SFtpEntry(this, attrs, this.getParent(formatedPath), SFtpEntry.getName(formatedPath));
							this.cache.setEntryFromCache(formatedPath, ret);
						}
					}
				}
			} catch (final Throwable e) {
				// Any failure, from connecting to a missing remote path, is logged and shown as a
				// toast; ret stays null and is returned as such.
				final String msg = "Unable to get sftp file : " + formatedPath;
				LOG.error(msg, e);
				CoreHelper.showErrorToast(displayedView, msg, e);
			} finally {
				if (session != null) {
					session.disconnect();
				}
			}

		}
		return ret;
	}

	@Override
	public ProviderEntry[] getFiles(final String folder, View displayedView) {
		String formatedPath = FORMATER.formatPath(folder);
		List<CachedProviderEntry<SFtpEntry>> list = this.cache.getEntriesForFolderFromCache(formatedPath);
		if (list == null) {
			// The list exists before connecting, so a failure returns an empty array or the
			// entries gathered so far. Such a list is never cached, so the next call tries again.
			list = new ArrayList<CachedProviderEntry<SFtpEntry>>();
			Session session = null;
			try {
				// create session
				JSch jsch = new JSch();
				Properties config = new Properties();
				session = jsch.getSession(this.login, this.host);
				session.setPassword(this.password);
				int intPort = SFTP_DEFAULT_PORT;
				if (this.port != null && this.port.trim().length() > 0) {
					intPort = Integer.parseInt(this.port);
				}
				session.setPort(intPort);
				config.put("StrictHostKeyChecking", this.getHostKeyChecking(jsch, session));
				session.setConfig(config);
				session.connect();

				Channel channel = session.openChannel("sftp");
				channel.connect();
				ChannelSftp sftp = (ChannelSftp) channel;
				// ls returns the raw directory listing, including the "." and ".." entries.
				final Vector<?> lsEntries = sftp.ls(formatedPath);
				if (lsEntries != null && lsEntries.size() > 0) {
					for (final Object object : lsEntries) {
						if (object instanceof com.jcraft.jsch.ChannelSftp.LsEntry) {
							final ChannelSftp.LsEntry ls = (ChannelSftp.LsEntry) object;
							String name = ls.getFilename();
							// Skip current and parent folder entries
							if (name != null && !SFTP_CURRENT_FOLDER.equals(name) && !SFTP_PARENT_FOLDER.equals(name)) {
								SFtpEntry entry;
								Object newEntryLock = this.cache.getEntryForPathLock();
								String path;
								// Under the cache lock, each child is reused from the cache or
								// created with the listed folder as its parent. As a result,
								// getFile and a listing hand out the same object for one path.
								synchronized (newEntryLock) {
									path = FORMATER.formatPath(formatedPath, name);
									entry = this.cache.getEntryFromCache(path);
									if (entry == null) {
										entry = new SFtpEntry(this, ls.getAttrs(), FORMATER.formatPath(formatedPath), SFtpEntry.getName(path));
										this.cache.setEntryFromCache(path, entry);
									}
								}
								list.add(new CachedProviderEntry<SFtpEntry>(entry, path));
							}
						}
					}
				}

				// Stored only after the whole listing succeeds; an empty folder caches an empty
				// list, so it is not fetched again until the cache is cleared.
				this.cache.setEntriesForFolderFromCache(formatedPath, list);
			} catch (final Throwable e) {
				final String msg = "Unable to get sftp file : " + formatedPath;
				LOG.error(msg, e);
				CoreHelper.showErrorToast(displayedView, msg, e);
			} finally {
				if (session != null) {
					session.disconnect();
				}
			}

		}
		return list.toArray(new CachedProviderEntry[0]);
	}

	@Override
	public ProviderEntry[] getFiles(String folder, ProviderEntryFilter filter, View displayedView) {
		List<ProviderEntry> entries = new ArrayList<ProviderEntry>();
		// Filtering is applied to the full (possibly cached) listing, so it causes no extra server
		// call once the folder is cached.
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
		return Provider.Type.SFTP;
	}

	/**
	 * Gets the parent path for a file.
	 * 
	 * @param path the file path.
	 * @return the parent path.
	 */
	private String getParent(final String path) {
		String ret = SFtpEntry.SEPARATOR;
		if (path != null) {
			FORMATER.formatPath(path);
			// Takes everything before the last separator: "/a/b/c.jpg" gives "/a/b", while
			// "/c.jpg" (index 0) and a path with no separator both fall back to "/".
			int li = path.lastIndexOf(SFtpEntry.SEPARATOR);
			if (li > 0) {
				ret = path.substring(0, li);
			}
		}
		return ret;
	}

	/**
	 * Gives the host key check of a session: a server seen before must show the key it showed then, and the key of a server seen
	 * for the first time is kept in the known hosts file.
	 */
	private String getHostKeyChecking(final JSch jsch, final Session session) throws JSchException, IOException {
		// Creates an empty file when none exists yet, so setKnownHosts always has a file to read
		// and write.
		this.knownHosts.createNewFile();
		jsch.setKnownHosts(this.knownHosts.getPath());
		// Entries for non-default ports use the bracketed form of the known_hosts format: host h
		// on port 2222 is looked up as "[h]:2222", and on port 22 as plain "h".
		String knownHost = session.getPort() == SFTP_DEFAULT_PORT ? session.getHost() : "[" + session.getHost() + "]:" + session.getPort();
		// A null key type matches keys of any type. "yes" makes connect fail when the stored key
		// differs. "no" lets a host with no stored key connect, and JSch then records that host's
		// key.
		return jsch.getHostKeyRepository().getHostKey(knownHost, null).length > 0 ? "yes" : "no";
	}

	/**
	 * Strips one trailing separator and returns what follows the last one. For example, "/a/b/"
	 * becomes "/a/b" and then "b". A null path, or one without a separator, returns the separator
	 * itself.
	 */
	private static final String getName(final String path) {
		String ret = SFtpEntry.SEPARATOR;
		if (path != null) {
			String name = path;
			if (name.length() > 0 && name.endsWith(SFtpEntry.SEPARATOR)) {
				name = name.substring(0, name.length() - 1);
			}
			int li = name.lastIndexOf(SFtpEntry.SEPARATOR);
			if (li >= 0) {
				ret = name.substring(li + 1);
			}
		}
		return ret;
	}

	public String downloadFile(final SFtpEntry file, final ProgressDialog dialog, final LibraryProgressItem progress) {
		// Shows errors as toasts by default.
		return this.downloadFile(file, dialog, progress, true);
	}

	public String downloadFile(final SFtpEntry file, final ProgressDialog dialog, final LibraryProgressItem progress, boolean displayError) {
		// Downloads into the configured cache root.
		return this.downloadFile(this.cacheRoot, file, dialog, progress, displayError);
	}

	public String downloadFile(final String downloadfolder, final SFtpEntry file, final ProgressDialog dialog, final LibraryProgressItem progress,
			boolean displayError) {
		String ret = null;
		// Displayed view
		View displayedView = null;
		if (progress != null) {
			// The toast is anchored to the progress bar when a progress item is given; otherwise
			// the view is null.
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
		Session session = null;
		try {
			// create session
			JSch jsch = new JSch();
			Properties config = new Properties();
			session = jsch.getSession(this.login, this.host);
			session.setPassword(this.password);
			int intPort = SFTP_DEFAULT_PORT;
			if (this.port != null && this.port.trim().length() > 0) {
				intPort = Integer.parseInt(this.port);
			}
			session.setPort(intPort);
			config.put("StrictHostKeyChecking", this.getHostKeyChecking(jsch, session));
			session.setConfig(config);
			session.connect();

			Channel channel = session.openChannel("sftp");
			channel.connect();
			ChannelSftp sftp = (ChannelSftp) channel;
			InputStream is = null;
			FileOutputStream fos = null;
			File tempFile = null;
			try {
				// register to the file
				file.addDownloadListener(downloadListener);
				// create the folder path with type folder
				final File f = new File(downloadfolder + File.separator + SFTP_FOLDER);
				if (!f.exists()) {
					f.mkdirs();
				}
				final String path = file.getPath();
				final String parent = this.getParent(path);
				final File folder = new File(f, parent);
				if (!folder.exists()) {
					folder.mkdirs();
				}
				final String name = getName(path);
				final File response = new File(folder, name);
				// Locking on the entry serialises downloads of one file, together with
				// downloadData and the temp cleanup below, so two calls never write the same temp
				// file.
				synchronized (file) {
					// Get temporary download file
					tempFile = FileHelper.getTempFileForDownload(response);
					// Check if file is already downloaded
					long size = file.getSize();
					// A local file whose length equals the remote size is reused without
					// downloading; size is the only check made.
					if (!FileHelper.exists(response) || response.length() != size) {
						// Prepare output file
						// Delete previous temp file if exists
						if (tempFile.exists()) {
							// Leftovers from an interrupted earlier attempt are removed so the new
							// download starts from an empty file.
							tempFile.delete();
						}
						// Delete previous file if exists
						if (FileHelper.exists(response)) {
							response.delete();
						}
						// Notify download start
						int intSize = (int) size;
						file.notifyDownloadProgress(0, intSize);
						// get input stream
						is = sftp.get(file.getPath());
						fos = new FileOutputStream(tempFile);
						int len = 0;
						int total = 0;
						byte[] buffer = new byte[BUFFER_SIZE];
						// Copies 10 KB at a time and reports the running total after each read;
						// for example, a 25 KB file reports 10, 20 and 25 KB.
						while ((len = is.read(buffer)) > 0) {
							total += len;
							file.notifyDownloadProgress(total, intSize);
							fos.write(buffer, 0, len);
						}
						fos.close();
						is.close();
						// rename temp to file
						tempFile.renameTo(response);
					}
					// The absolute local path is returned both after a download and when an
					// existing copy is reused.
					ret = response.getAbsolutePath();
				}
			}
			// Manage errors
			catch (final Throwable e) {
				// This inner catch covers failures after the channel is open; the outer one covers
				// session and connect failures. Both leave ret null.
				final String msg = "Unable to download file from sftp.";
				LOG.error(msg, e);
				if (displayError) {
					CoreHelper.showErrorToast(displayedView, msg, e);
				}
			} finally {
				// Unregister listener
				file.removeDownloadListener(downloadListener);
				// Close streams
				if (is != null) {
					try {
						is.close();
					} catch (final Throwable e) {
						LOG.error("Unable to close file.", e);
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (final Throwable e) {
						LOG.error("Unable to close file.", e);
					}
				}
				// Delete temp file if it exists
				synchronized (file) {
					if (tempFile != null && tempFile.exists()) {
						tempFile.delete();
					}
				}
			}
		} catch (final Throwable e) {
			final String msg = "Unable to download sftp file : " + file.getPath();
			LOG.error(msg, e);
			if (displayError) {
				CoreHelper.showErrorToast(displayedView, msg, e);
			}
		} finally {
			if (session != null) {
				session.disconnect();
			}
		}
		return ret;
	}

	public byte[] downloadData(final SFtpEntry file, final LibraryProgressItem progress) {
		// Shows errors as toasts by default.
		return this.downloadData(file, progress, true);
	}

	/**
	 * Same connection and progress flow as downloadFile, but the bytes are returned in memory.
	 * Nothing is written to disk and there is no reuse check, so every call transfers the whole
	 * file.
	 */
	public byte[] downloadData(final SFtpEntry file, final LibraryProgressItem progress, boolean displayError) {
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
		Session session = null;
		try {
			// create session
			JSch jsch = new JSch();
			Properties config = new Properties();
			session = jsch.getSession(this.login, this.host);
			session.setPassword(this.password);
			int intPort = SFTP_DEFAULT_PORT;
			if (this.port != null && this.port.trim().length() > 0) {
				intPort = Integer.parseInt(this.port);
			}
			session.setPort(intPort);
			config.put("StrictHostKeyChecking", this.getHostKeyChecking(jsch, session));
			session.setConfig(config);
			session.connect();

			Channel channel = session.openChannel("sftp");
			channel.connect();
			ChannelSftp sftp = (ChannelSftp) channel;
			InputStream is = null;
			ByteArrayOutputStream bos = null;
			try {
				// register to the file
				file.addDownloadListener(downloadListener);
				synchronized (file) {
					// Notify download start
					int intSize = (int) file.getSize();
					file.notifyDownloadProgress(0, intSize);
					// get input stream
					is = sftp.get(file.getPath());
					// Only the initial capacity; the stream grows as bytes arrive.
					bos = new ByteArrayOutputStream(JPG_BUFFER_SIZE);
					int len = 0;
					int total = 0;
					byte[] buffer = new byte[BUFFER_SIZE];
					while ((len = is.read(buffer)) > 0) {
						total += len;
						file.notifyDownloadProgress(total, intSize);
						bos.write(buffer, 0, len);
					}
					// Copy bytes
					ret = bos.toByteArray();
					// Close streams
					bos.close();
					is.close();
				}
			}
			// Manage errors
			catch (final Throwable e) {
				final String msg = "Unable to download file from sftp.";
				LOG.error(msg, e);
				if (displayError) {
					CoreHelper.showErrorToast(displayedView, msg, e);
				}
			} finally {
				// Unregister listener
				file.removeDownloadListener(downloadListener);
				// Close streams
				if (is != null) {
					try {
						is.close();
					} catch (final Throwable e) {
						LOG.error("Unable to close file.", e);
					}
				}
				if (bos != null) {
					try {
						bos.close();
					} catch (final Throwable e) {
						LOG.error("Unable to close file.", e);
					}
				}
			}
		} catch (final Throwable e) {
			final String msg = "Unable to download sftp file : " + file.getPath();
			LOG.error(msg, e);
			if (displayError) {
				CoreHelper.showErrorToast(displayedView, msg, e);
			}
		} finally {
			if (session != null) {
				session.disconnect();
			}
		}
		return ret;
	}

	@Override
	public void preLoad(Activity currentActivity) {

	}

	@Override
	public void init(Context context, PropertyProvider properties) {
		// The known hosts file lives in the app's private files folder and is reassigned on every
		// init.
		this.knownHosts = new File(context.getFilesDir(), KNOWN_HOSTS);
		String h = properties.getString(SFTP_PROPERTY_HOST);
		// A null host keeps the cache. A different host clears cached entries and the home folder,
		// since paths from another server do not apply.
		if (h != null && !h.equals(this.host)) {
			this.cache.clearCache();
			this.rootId = null;
		}
		// The fields are overwritten even with null values read from the properties.
		this.host = h;
		this.login = properties.getString(SFTP_PROPERTY_LOGIN);
		this.password = properties.getString(SFTP_PROPERTY_PASSWORD);
		this.port = properties.getString(SFTP_PROPERTY_PORT);
		this.cacheRoot = properties.getString(SFTP_PROPERTY_CACHE_ROOT);
	}

	@Override
	public void init(Context context, String extra, SharedPreferences sharedprefs) {
		// The extra string must have five space-separated encoded fields in the order written by
		// getExtra: host, port, login, password, cache root. Any other count leaves all settings
		// unchanged.
		this.knownHosts = new File(context.getFilesDir(), KNOWN_HOSTS);
		if (extra != null) {
			String[] params = extra.split(" ");
			if (params != null && params.length == 5) {
				String h = HistoryInfo.decodeExtra(params[0]);
				// Clear cache if host has changed
				if (h != null && !h.equals(this.host)) {
					this.cache.clearCache();
					this.rootId = null;
				}
				this.host = h;
				this.port = HistoryInfo.decodeExtra(params[1]);
				this.login = HistoryInfo.decodeExtra(params[2]);
				this.password = HistoryInfo.decodeExtra(params[3]);
				this.cacheRoot = HistoryInfo.decodeExtra(params[4]);
				// Writes the decoded settings back to preferences, so later getExtra and
				// saveProperties calls see the same values; commit writes synchronously.
				if (sharedprefs != null) {
					Editor editor = sharedprefs.edit();
					editor.putString(SFTP_PROPERTY_CACHE_ROOT, this.cacheRoot);
					editor.putString(SFTP_PROPERTY_HOST, this.host);
					editor.putString(SFTP_PROPERTY_LOGIN, this.login);
					editor.putString(SFTP_PROPERTY_PASSWORD, this.password);
					editor.putString(SFTP_PROPERTY_PORT, this.port);
					editor.commit();
				}
			}
		}
	}

	@Override
	public void saveProperties(SharedPreferences sharedprefs, HistoryInfo info) {

		// The history record keeps the same five-field string that init with an extra later
		// splits.
		String extra = this.getExtra(sharedprefs);
		info.setExtra(extra);

	}

	@Override
	public String getExtra(SharedPreferences sharedprefs) {
		String h = sharedprefs.getString(SFTP_PROPERTY_HOST, null);
		String port = sharedprefs.getString(SFTP_PROPERTY_PORT, null);
		String login = sharedprefs.getString(SFTP_PROPERTY_LOGIN, null);
		String password = sharedprefs.getString(SFTP_PROPERTY_PASSWORD, null);
		String cache = sharedprefs.getString(SFTP_PROPERTY_CACHE_ROOT, null);
		// Each preference is encoded separately and joined with single spaces, in the order init
		// expects.
		StringBuilder ret = new StringBuilder(HistoryInfo.encodeExtra(h));
		ret.append(" ").append(HistoryInfo.encodeExtra(port));
		ret.append(" ").append(HistoryInfo.encodeExtra(login));
		ret.append(" ").append(HistoryInfo.encodeExtra(password));
		ret.append(" ").append(HistoryInfo.encodeExtra(cache));
		return ret.toString();
	}

	@Override
	public void saveProperties(SharedPreferences sharedprefs, Intent intent) {
		// Copies the preference values into intent extras under the same keys.
		String h = sharedprefs.getString(SFTP_PROPERTY_HOST, null);
		String login = sharedprefs.getString(SFTP_PROPERTY_LOGIN, null);
		String pwd = sharedprefs.getString(SFTP_PROPERTY_PASSWORD, null);
		String cacheRoot = sharedprefs.getString(SFTP_PROPERTY_CACHE_ROOT, null);
		String port = sharedprefs.getString(SFTP_PROPERTY_PORT, null);
		intent.putExtra(SFTP_PROPERTY_CACHE_ROOT, cacheRoot);
		intent.putExtra(SFTP_PROPERTY_HOST, h);
		intent.putExtra(SFTP_PROPERTY_LOGIN, login);
		intent.putExtra(SFTP_PROPERTY_PASSWORD, pwd);
		intent.putExtra(SFTP_PROPERTY_PORT, port);
	}

	@Override
	public void saveProperties(Intent intent, ProviderEntry currentEntry, SharedPreferences sharedprefs) {
		// Reverses the copy above, from intent extras back into preferences.
		String host = intent.getStringExtra(SFTP_PROPERTY_HOST);
		String login = intent.getStringExtra(SFTP_PROPERTY_LOGIN);
		String pwd = intent.getStringExtra(SFTP_PROPERTY_PASSWORD);
		String cacheRoot = intent.getStringExtra(SFTP_PROPERTY_CACHE_ROOT);
		String port = intent.getStringExtra(SFTP_PROPERTY_PORT);
		Editor editor = sharedprefs.edit();
		editor.putString(SFTP_PROPERTY_CACHE_ROOT, cacheRoot);
		editor.putString(SFTP_PROPERTY_HOST, host);
		editor.putString(SFTP_PROPERTY_LOGIN, login);
		editor.putString(SFTP_PROPERTY_PASSWORD, pwd);
		editor.putString(SFTP_PROPERTY_PORT, port);
		// Save folder path of the current entry
		if (currentEntry != null) {
			// The current entry's parent folder is URI-encoded and stored under the path key.
			String path = currentEntry.getParent();
			path = Uri.encode(path);
			editor.putString(SFTP_PROPERTY_PATH, path);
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
			// Builds the same local path layout as downloadFile, then deletes both the cached copy
			// and any temp file. Failures are only logged.
			final File f = new File(this.cacheRoot + SFtpEntry.SEPARATOR + SFTP_FOLDER);
			if (!f.exists()) {
				f.mkdirs();
			}
			final String path = entry.getPath();
			final String parent = this.getParent(path);
			final File folder = new File(f, parent);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			final String name = getName(path);
			final File response = new File(folder, name);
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
		// Also forgets the cached home folder, so the next getHome asks the server again.
		if (this.cache != null) {
			this.cache.clearCache();
			this.rootId = null;
		}
	}

	@Override
	public String getRoot() {
		return ROOT;

	}

	public String getHome() {
		// Only the first successful call connects.
		String ret = this.rootId;
		if (this.rootId == null) {
			Session session = null;
			try {
				JSch jsch = new JSch();
				Properties config = new Properties();
				session = jsch.getSession(this.login, this.host);
				session.setPassword(this.password);
				int intPort = SFTP_DEFAULT_PORT;
				if (this.port != null && this.port.trim().length() > 0) {
					intPort = Integer.parseInt(this.port);
				}
				session.setPort(intPort);
				config.put("StrictHostKeyChecking", this.getHostKeyChecking(jsch, session));
				session.setConfig(config);
				session.connect();

				Channel channel = session.openChannel("sftp");
				channel.connect();
				ChannelSftp sftp = (ChannelSftp) channel;
				// pwd returns the server's working directory right after login, which is kept as
				// the home folder.
				ret = sftp.pwd();
				this.rootId = ret;
			} catch (Exception e) {
				LOG.error("Unable to get default root sftp folder.", e);
				// On failure "/" is returned without being cached, so the next call tries again.
				// Only Exception is caught here, not Throwable.
				ret = this.getRoot();
			} finally {
				if (session != null) {
					session.disconnect();
				}
			}
		}
		return ret;
	}

	@Override
	public String getDbPath(String currentFolderPath, String compressedArchivePath) {
		// The database path is built the same way as the file id.
		return this.getDbFileId(currentFolderPath, compressedArchivePath);
	}

	@Override
	public String getDbFileId(String path, String fileName) {
		// Joins the two parts with File.separator unless the path already ends with one: "/a" and
		// "b" give "/a/b", and "/a/" and "b" give "/a/b" as well.
		return path + (path.endsWith(File.separator) ? "" : File.separator) + fileName;
	}

	@Override
	public boolean isHierarchical() {
		return true;
	}

}

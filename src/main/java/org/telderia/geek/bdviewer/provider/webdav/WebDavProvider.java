/*
 * Gives the app access to files on a WebDAV server through the Sardine client, as the single
 * Provider instance for that type. Settings arrive either as a property set or as a six-field
 * encoded string and go through init. init builds the server URL prefix and replaces the client,
 * and empties the listing cache, only when the URL or the credentials change. getFiles turns each
 * listed resource into a WebDavEntry shared through ProviderCache, and getFile resolves single
 * paths from those listings. File contents are fetched either into a local mirror under the cache
 * root or into memory, with progress reported through listeners on the entry; init must run before
 * any listing or download, because both use the client and URL prefix it sets.
 */
package org.telderia.geek.bdviewer.provider.webdav;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import ch.boye.httpclientandroidlib.conn.ssl.AllowAllHostnameVerifier;
import ch.boye.httpclientandroidlib.conn.ssl.SSLSocketFactory;
import ch.boye.httpclientandroidlib.impl.client.AbstractHttpClient;

import com.googlecode.sardine.DavResource;
import com.googlecode.sardine.Sardine;
import com.googlecode.sardine.impl.SardineImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.history.HistoryInfo;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.net.NetHelper;
import org.telderia.geek.bdviewer.net.ssl.TrustAllStrategy;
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
 * This object allows to access a web dav server.
 */
public final class WebDavProvider implements Provider
{
	/**
	 * Size of the copy buffer shared by both download paths: 10 KiB per read.
	 */
	private static final int BUFFER_SIZE = 1024 * 10;
	/**
	 * Used by getPort when no port is configured, and given to the client as its plain HTTP
	 * default when the connection is secure.
	 */
	private static final int DEFAULT_HTTP_PORT = 80;
	private static final int DEFAULT_HTTPS_PORT = 443;
	private static final String ROOT = "/";
	private static final String WEBDAV_FOLDER = "WebDav";
	private static final String HTTPS_PREFIX = "https://";
	private static final String HTTP_PREFIX = "http://";
	private static final String LOCALHOST = "localhost";
	private static final Logger LOG = LoggerBuilder.getLogger(WebDavProvider.class.getName());
	/**
	 * The single instance returned by getInstance; every caller shares its client, credentials,
	 * URL prefix and cache, so an init from one caller switches the server for all.
	 */
	private final static WebDavProvider INSTANCE = new WebDavProvider();
	public static final String WEBDAV_PROPERTY_PREFIX = WebDavProvider.class.getName();
	public static final String WEBDAV_PROPERTY_HOST = WEBDAV_PROPERTY_PREFIX + ".host";
	public static final String WEBDAV_PROPERTY_PATH = WEBDAV_PROPERTY_PREFIX + ".path";
	public static final String WEBDAV_PROPERTY_PASSWORD = WEBDAV_PROPERTY_PREFIX + ".password";
	public static final String WEBDAV_PROPERTY_LOGIN = WEBDAV_PROPERTY_PREFIX + ".login";
	public static final String WEBDAV_PROPERTY_PORT = WEBDAV_PROPERTY_PREFIX + ".port";
	public static final String WEBDAV_PROPERTY_SECURE = WEBDAV_PROPERTY_PREFIX + ".secure";
	public static final String WEBDAV_PROPERTY_CACHE_ROOT = WEBDAV_PROPERTY_PREFIX + ".cache.root";
	
	/**
	 * Replaced only by the init methods, and only when the login, the password or the URL prefix
	 * differs from the previous call.
	 */
	private Sardine clientWebDav;
	/**
	 * Maps normalized paths to their WebDavEntry and folder keys to child lists, so repeated
	 * listings reuse the same entry objects.
	 */
	private ProviderCache<WebDavEntry> cache = new ProviderCache<WebDavEntry>();
	private String login;
	private String password;
	private String urlPrefix;
	/**
	 * Local folder under which downloadFile and cleanLocalData place the WebDav mirror.
	 */
	private String cacheRoot;
	
	/**
	 * Normalizes paths before they are used as cache keys, so different spellings of the same
	 * folder hit the same cache slot.
	 */
	static final PathFormater FORMATER = new PathFormater(WebDavEntry.SEPARATOR);

	/**
	 * Creates a new object.
	 */
	private WebDavProvider()
	{
	}

	/**
	 * The instance of this object.
	 * @return The instance of this object.
	 */
	public final static WebDavProvider getInstance()
	{
		return INSTANCE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ProviderEntry getFile(String folderPath, String fileId, View displayView)
	{
		// Adds a separator only when the folder lacks one: with a separator of "/", "/a" and "x"
		// give "/a/x", and "/a/" and "x" also give "/a/x".
		String filePath = folderPath + (folderPath.endsWith(WebDavEntry.SEPARATOR) ? "" : WebDavEntry.SEPARATOR) + fileId;
		return getFile(filePath, displayView);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ProviderEntry getFile(String filePath, View displayView)
	{
		String fileId = getName(filePath);
		String folderPath = getParent(filePath);

		// A cache hit returns at once without any network call; only a miss lists the parent
		// folder.
		ProviderEntry file = cache.getEntryFromCache(filePath);
		if (file == null && folderPath != null && fileId != null)
		{
			// Listing the parent fills the cache for every sibling as a side effect, so later
			// lookups in the same folder are served from the cache.
			ProviderEntry[] files = getFiles(folderPath, displayView);
			if (files != null && files.length > 0)
			{
				for (ProviderEntry curFile : files)
				{
					if (curFile != null)
					{
						String curId = curFile.getName();
						if (fileId.equals(curId))
						{
							file = curFile;
							break;
						}
					}
				}
			}
			else
			{
				// An empty parent listing falls back to listing the path itself; if that has
				// children, a directory entry is built whose size is the child count. When the
				// parent listing is not empty but no name matches, the method returns null.
				files = getFiles(filePath, displayView);
				if (files != null && files.length > 0)
				{
					file = new WebDavEntry(this, fileId, folderPath, true, files.length, filePath);
				}
			}
		}
		return file;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ProviderEntry[] getFiles(String folderPath, View displayView)
	{
		// The normalized key is computed from the caller's path before the loop below reassigns
		// folderPath, so the cache is both read and written under the same key.
		String folderKey = FORMATER.formatPath(folderPath);
		List<CachedProviderEntry<WebDavEntry>> childs = cache.getEntriesForFolderFromCache(folderKey);
		if (childs == null)
		{
			childs = new ArrayList<CachedProviderEntry<WebDavEntry>>();
			try
			{
				String uriToList = NetHelper.convertToValidFormatUrl(urlPrefix, folderPath);
				// Requests one level of the folder; a WebDAV listing of a collection includes the
				// collection itself, which the equality check below filters out.
				List<DavResource> resources = clientWebDav.list(uriToList);
				for (DavResource resource : resources)
				{
					URI uriResource = resource.getHref();
					String curFilePath = uriResource.toString();
					// Hrefs come back percent-encoded, so they are decoded before names are
					// extracted and compared with the local paths.
					curFilePath = URLDecoder.decode(curFilePath);
					boolean isDirectory = resource.isDirectory();
					String rawFilePath = curFilePath;
					// Servers may send absolute URLs or bare paths; getPath reduces both forms to
					// a path so that they compare equal.
					curFilePath = getPath(curFilePath);
					String fileName = getName(curFilePath);
					folderPath = FORMATER.formatPath(folderPath);
					curFilePath = FORMATER.formatPath(curFilePath);

					// Skips the entry that stands for the folder being listed, except at the root,
					// where every entry is kept.
					if (!curFilePath.equals(folderPath) || "/".equals(folderPath))
					{
						if (fileName.length() > 0)
						{
							WebDavEntry entry;
							
							// Lookup and insertion happen under the cache's lock so that two
							// concurrent listings cannot create two different entries for the same
							// path.
							Object lock = cache.getEntryForPathLock();
							synchronized (lock)
							{
								entry = cache.getEntryFromCache(curFilePath);
								if (entry == null)
								{
									// For an absolute href, the URI's undecoded path is also
									// handed to the entry, in addition to the decoded name and
									// folder.
									if (rawFilePath.startsWith(HTTP_PREFIX) || rawFilePath.startsWith(HTTPS_PREFIX))
									{
										entry = new WebDavEntry(this, fileName, folderPath, isDirectory, resource.getContentLength(), uriResource.getPath());
									}
									else
									{
										entry = new WebDavEntry(this, fileName, folderPath, isDirectory, resource.getContentLength());
									}
									cache.setEntryFromCache(curFilePath, entry);
								}
							} // End synchronized.
							
							childs.add(new CachedProviderEntry<WebDavEntry>(entry, curFilePath));
						}
					}
				}
				// The child list is stored only when the whole listing succeeded; after an
				// exception nothing is cached, so the next call queries the server again.
				cache.setEntriesForFolderFromCache(folderKey, childs);
			}
			catch (Throwable t)
			{
				String err = "Error while listing folder : " + folderPath + " in WebDav.";
				LOG.error(err, t);
				CoreHelper.showErrorToast(displayView, err, t);
			}
		}

		// On failure, whatever children were collected before the exception are returned, possibly
		// none.
		return childs.toArray(new CachedProviderEntry[0]);
	}

	private final static String getPath(String filePath)
	{
		String returnPath = WebDavEntry.SEPARATOR;
		if (filePath != null)
		{
			if (filePath.startsWith(HTTPS_PREFIX) || filePath.startsWith(HTTP_PREFIX))
			{
				if (filePath.startsWith(HTTPS_PREFIX))
				{
					filePath = filePath.substring(HTTPS_PREFIX.length());
				}
				else if (filePath.startsWith(HTTP_PREFIX))
				{
					filePath = filePath.substring(HTTP_PREFIX.length());
				}

				int index = filePath.indexOf(WebDavEntry.SEPARATOR);
				if (index != -1)
				{
					returnPath = filePath.substring(index);
				}
				else
				{
					returnPath = WebDavEntry.SEPARATOR;
				}
			}
			else
			{
				returnPath = filePath;
			}
		}
		return returnPath;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ProviderEntry[] getFiles(String folderPath, ProviderEntryFilter filter, View displayView)
	{
		List<ProviderEntry> filteredFiles = new ArrayList<ProviderEntry>();
		ProviderEntry[] files = getFiles(folderPath, displayView);
		if (files != null)
		{
			for (ProviderEntry file : files)
			{
				// The filter is called for every entry and must not be null.
				if (filter.accept(file))
				{
					filteredFiles.add(file);
				}
			}
		}
		return filteredFiles.toArray(new ProviderEntry[0]);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Type getType()
	{
		return Type.WEBDAV;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(Context context, PropertyProvider properties)
	{
		// A missing host falls back to localhost so that a URL can always be built.
		String host = properties.getString(WEBDAV_PROPERTY_HOST);
		if (host == null)
		{
			host = LOCALHOST;
		}

		boolean newSardine = false;
		String newLogin = properties.getString(WEBDAV_PROPERTY_LOGIN);
		// Each new value is compared with the stored field before that field is overwritten; a
		// change in either credential forces a new client.
		if (!CoreHelper.compare(login, newLogin))
		{
			newSardine = true;
		}
		login = newLogin;

		String newPassword = properties.getString(WEBDAV_PROPERTY_PASSWORD);
		if (newSardine || !CoreHelper.compare(password, newPassword))
		{
			newSardine = true;
		}
		password = newPassword;
		
		boolean secure = properties.getBoolean(WEBDAV_PROPERTY_SECURE, false);
		String portS = properties.getString(WEBDAV_PROPERTY_PORT);
		// An explicit port wins; otherwise the scheme picks 443 or 80.
		int port = getPort(portS, secure);
		cacheRoot = properties.getString(WEBDAV_PROPERTY_CACHE_ROOT);

		String url;
		if (secure)
		{
			url = HTTPS_PREFIX + host;
		}
		else
		{
			url = HTTP_PREFIX + host;
		}
		url += ":" + port;
		if (!url.equals(urlPrefix))
		{
			// Entries cached for the old server would point to the wrong host, so the whole cache
			// is dropped before the prefix changes.
			cache.clearCache();
			newSardine = true; // Reset the clientWebDav.
		}
		urlPrefix = url;

		if (newSardine)
		{
			if (secure)
			{
				// In secure mode the configured port becomes the client's SSL default and plain
				// HTTP keeps 80; in plain mode the configured port is the HTTP default and SSL
				// keeps 443.
				clientWebDav = new MySardineImpl(DEFAULT_HTTP_PORT, port, login, password);
			}
			else
			{
				clientWebDav = new MySardineImpl(port, DEFAULT_HTTPS_PORT, login, password);
			}
		}
	}
	
    /**
     * "8080" gives 8080, while null or "" gives 443 when secure and 80 otherwise. Text that is not
     * a number throws NumberFormatException, which reaches the caller of init.
     */
    private final static int getPort(String portS, boolean secure)
    {
		int port;
    	if (portS != null && portS.length() > 0)
		{
			port = Integer.parseInt(portS);
		}
		else if (secure)
		{
			port = DEFAULT_HTTPS_PORT;
		}
		else
		{
			port = DEFAULT_HTTP_PORT;
		}
    	return port;
    }
    
	/**
	 * Returns the parent with its trailing separator; with a separator of "/", "/a/b/c.jpg" gives
	 * "/a/b/" and "/a/b/" gives "/a/". "/a", "abc" and null give "/", because an index of 0 or -1
	 * does not count.
	 */
	private final static String getParent(String filePath)
	{
		String parent = WebDavEntry.SEPARATOR;
		if (filePath != null)
		{
			if (filePath.length() > 0 && filePath.endsWith(WebDavEntry.SEPARATOR))
			{
				filePath = filePath.substring(0, filePath.length() - 1);
			}

			int index = filePath.lastIndexOf(WebDavEntry.SEPARATOR);
			if (index > 0)
			{
				parent = filePath.substring(0, index + 1);
			}
		}

		return parent;
	}
	
	/**
	 * Returns the last segment, ignoring one trailing separator: "/a/b/" gives "b" and "/a/b"
	 * gives "b". An absolute URL is reduced to its URI path first. A string with no separator, an
	 * empty string, null or an unparsable URL leaves the result as the separator itself.
	 */
	private final static String getName(String filePath)
	{
		String name = WebDavEntry.SEPARATOR;
		if (filePath != null)
		{
			if (filePath.startsWith(HTTPS_PREFIX) || filePath.startsWith(HTTP_PREFIX))
			{
				try
				{
					URI uri = new URI(filePath);
					name = getName(uri.getPath());
				}
				catch (URISyntaxException e)
				{
					LOG.error("Unable to retrieve name of folder: " + filePath, e);
				}
			}
			else
			{
				if (filePath.length() > 0 && filePath.endsWith(WebDavEntry.SEPARATOR))
				{
					filePath = filePath.substring(0, filePath.length() - 1);
				}
	
				int index = filePath.lastIndexOf(WebDavEntry.SEPARATOR);
				if (index >= 0)
				{
					name = filePath.substring(index + 1);
				}
			}
		}

		return name;
	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved before the check. With
	 * root "/sd/c/WebDav", a remote path "/../x" resolves to "/sd/c/x" and throws, while the root
	 * itself or anything below it passes.
	 */
	private final static void checkInFolder(File folder, File file) throws IOException
	{
		String root = folder.getCanonicalPath();
		String target = file.getCanonicalPath();
		if (!target.equals(root) && !target.startsWith(root + File.separator))
		{
			throw new IOException("Path outside local folder: " + file.getPath());
		}
	}

	/**
	 * Shows errors by default and downloads under the configured cacheRoot.
	 */
	String downloadFile(WebDavEntry file, final ProgressDialog dialog, final LibraryProgressItem libraryItem)
	{
		return downloadFile(file, dialog, libraryItem, true);
	}
	
	String downloadFile(WebDavEntry file, final ProgressDialog dialog, final LibraryProgressItem libraryItem, boolean displayError)
	{
		return downloadFile(cacheRoot, file, dialog, libraryItem, displayError);
	}
	
	/**
	 * Mirrors the remote path under downloadRoot/WebDav and returns the local absolute path, or
	 * null on any failure.
	 */
	String downloadFile(String downloadRoot, WebDavEntry file, final ProgressDialog dialog, final LibraryProgressItem libraryItem, boolean displayError)
	{
		String returnFilePath = null;
		View currentView = null;
		if (libraryItem != null)
		{
			currentView = libraryItem.getBar();
		}
		String path = file.getPath();
		InputStream in = null;
		OutputStream out = null;
		File tempFile = null;
		// Forwards the entry's progress to whichever of the dialog and the library item were
		// given; either may be null.
		DownloadListener listener = new DownloadListener()
		{
			@Override
			public void updateProgress(int progress, int total)
			{
				if (dialog != null)
				{
					dialog.setMax(total);
					dialog.setProgress(progress);
				}
				if (libraryItem != null)
				{
					libraryItem.updateProgress(progress, total);
				}
			}
		};
		try
		{
			File webdavFolder = new File(downloadRoot + File.separator + WEBDAV_FOLDER);
			if (!webdavFolder.exists())
			{
				webdavFolder.mkdirs();
			}
			String parentFilePath = getParent(path);
			File parentFile = new File(webdavFolder, parentFilePath);
			// Both the parent folder and the final file are checked, so that a remote path cannot
			// place data outside the WebDav folder.
			checkInFolder(webdavFolder, parentFile);
			if (!parentFile.exists())
			{
				parentFile.mkdirs();
			}
			String fileName = getName(path);
			File returnFile = new File(parentFile, fileName);
			checkInFolder(webdavFolder, returnFile);
			tempFile = FileHelper.getTempFileForDownload(returnFile);

			// The listener is attached before the lock is taken, so a caller waiting on another
			// thread's download of the same entry also receives that download's progress.
			file.addDownloadListener(listener);
			long length = file.getSize();

			// Locking on the entry serializes downloads and temp-file cleanup for the same file; a
			// second caller waits and then usually finds a complete file and skips the transfer.
			synchronized (file)
			{
				// An existing local copy is reused only when its length equals the size reported
				// by the server; any other length triggers a fresh download.
				if (!FileHelper.exists(returnFile) || (returnFile.length() != length))
				{
					if (tempFile.exists())
					{
						tempFile.delete();
					}

					if (FileHelper.exists(returnFile))
					{
						returnFile.delete();
					}

					// Progress is reported as int; a size above Integer.MAX_VALUE wraps when cast.
					int length_i = (int)length;
					file.notifyDownloadProgress(0, length_i);
					String uriToList = NetHelper.convertToValidFormatUrl(urlPrefix, path);
					in = clientWebDav.get(uriToList);
					// Data goes to a temporary file first, so the final name holds either a
					// complete earlier copy or nothing while a transfer runs.
					out = new FileOutputStream(tempFile);
					byte buffer[] = new byte[BUFFER_SIZE];
					int read = 0;
					int totalRead = 0;
					// read returns -1 at the end of the stream; with a non-empty buffer it never
					// returns 0, so the loop ends only at the end of the data.
					while ((read = in.read(buffer)) > 0)
					{
						totalRead += read;
						file.notifyDownloadProgress(totalRead, length_i);
						out.write(buffer, 0, read);
					}
					out.close();
					in.close();
					// Only the rename exposes the new data under the final name; the path is
					// returned afterwards even if the rename fails.
					tempFile.renameTo(returnFile);
				}
				returnFilePath = returnFile.getAbsolutePath();
			}
		}
		catch (Throwable t)
		{
			String err = "Unable to download file: " + path + " from webdav.";
			LOG.error(err, t);
			if (displayError)
			{
				CoreHelper.showErrorToast(currentView, err, t);
			}
		}
		finally
		{
			// The listener is removed whatever the outcome, so a dialog is not updated by later
			// downloads of the same entry.
			file.removeDownloadListener(listener);

			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Throwable t)
				{
					LOG.error("Unable to close file.", t);
				}
			}
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (Throwable t)
				{
					LOG.error("Unable to close file.", t);
				}
			}
			// Taken under the entry's lock so that cleanup cannot delete a temp file that another
			// thread has just started writing for the same entry.
			synchronized (file)
			{
				if (tempFile != null && tempFile.exists())
				{
					tempFile.delete();
				}
			}
		}
		return returnFilePath;
	}
	
	/**
	 * Shows errors by default.
	 */
	byte[] downloadData(WebDavEntry file, final LibraryProgressItem libraryItem)
	{
		return downloadData(file, libraryItem, true);
	}
	
	/**
	 * Same transfer as downloadFile, but the content is held in memory and nothing on disk is read
	 * or written; returns null on failure.
	 */
	byte[] downloadData(WebDavEntry file, final LibraryProgressItem libraryItem, boolean displayError)
	{
		byte[] returnData = null;
		View currentView = null;
		if (libraryItem != null)
		{
			currentView = libraryItem.getBar();
		}
		String path = file.getPath();
		InputStream in = null;
		ByteArrayOutputStream out = null;
		DownloadListener listener = new DownloadListener()
		{

			@Override
			public void updateProgress(int progress, int total)
			{
				if (libraryItem != null)
				{
					libraryItem.updateProgress(progress, total);
				}
			}
		};
		try
		{
			file.addDownloadListener(listener);
			long length = file.getSize();

			// Shares the entry's lock with downloadFile, so a memory read and a disk download of
			// the same entry do not run at the same time.
			synchronized (file)
			{

				int length_i = (int)length;
				file.notifyDownloadProgress(0, length_i);
				String uriToList = NetHelper.convertToValidFormatUrl(urlPrefix, path);
				in = clientWebDav.get(uriToList);
				out = new ByteArrayOutputStream(JPG_BUFFER_SIZE); // Create a 50ko byte array by default.
				byte buffer[] = new byte[BUFFER_SIZE];
				int read = 0;
				int totalRead = 0;
				while ((read = in.read(buffer)) > 0)
				{
					totalRead += read;
					file.notifyDownloadProgress(totalRead, length_i);
					out.write(buffer, 0, read);
				}
				// Bytes are copied out before the streams are closed; closing a
				// ByteArrayOutputStream does not discard its buffer.
				returnData = out.toByteArray();
				out.close();
				in.close();
			}
		}
		catch (Throwable t)
		{
			String err = "Unable to download file: " + path + " from webdav.";
			LOG.error(err, t);
			if (displayError)
			{
				CoreHelper.showErrorToast(currentView, err, t);
			}
		}
		finally
		{
			file.removeDownloadListener(listener);

			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Throwable t)
				{
					LOG.error("Unable to close file.", t);
				}
			}
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (Throwable t)
				{
					LOG.error("Unable to close file.", t);
				}
			}
		}
		return returnData;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void saveProperties(Intent intentView, ProviderEntry entry, SharedPreferences prefs)
	{
		// Copies the connection settings from the intent extras into the preferences under the
		// same keys.
		String host = intentView.getStringExtra(WEBDAV_PROPERTY_HOST);
		String login = intentView.getStringExtra(WEBDAV_PROPERTY_LOGIN);
		String password = intentView.getStringExtra(WEBDAV_PROPERTY_PASSWORD);
		String cache = intentView.getStringExtra(WEBDAV_PROPERTY_CACHE_ROOT);
		boolean secure = intentView.getBooleanExtra(WEBDAV_PROPERTY_SECURE, false);
		String port = intentView.getStringExtra(WEBDAV_PROPERTY_PORT);

		// Saves the value.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(WEBDAV_PROPERTY_CACHE_ROOT, cache);
		editor.putString(WEBDAV_PROPERTY_HOST, host);
		editor.putString(WEBDAV_PROPERTY_LOGIN, login);
		editor.putString(WEBDAV_PROPERTY_PASSWORD, password);
		editor.putBoolean(WEBDAV_PROPERTY_SECURE, secure);
		editor.putString(WEBDAV_PROPERTY_PORT, port);
		if (entry != null)
		{
			// Only the entry's parent folder is stored, URI-encoded, as the folder to reopen.
			String filePath = entry.getParent();
			filePath = Uri.encode(filePath);
			editor.putString(WEBDAV_PROPERTY_PATH, filePath);
		}
		// commit writes synchronously, so the settings are on disk when this method returns.
		editor.commit();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(Context context, String encodedProperties, SharedPreferences pref)
	{
		if (encodedProperties != null)
		{
			// Expects exactly the six fields written by getExtra, in its order: host, port, login,
			// password, cache root and secure flag. Any other count leaves every setting
			// unchanged.
			String[] splitted = encodedProperties.split(" ");

			if (splitted != null && splitted.length == 6)
			{
				String host = HistoryInfo.decodeExtra(splitted[0]);
				String portS = HistoryInfo.decodeExtra(splitted[1]);
				boolean newSardine = false;
				String newLogin = HistoryInfo.decodeExtra(splitted[2]);
				if (!CoreHelper.compare(login, newLogin))
				{
					newSardine = true;
				}
				login = newLogin;

				String newPassword = HistoryInfo.decodeExtra(splitted[3]);
				if (newSardine || !CoreHelper.compare(password, newPassword))
				{
					newSardine = true;
				}
				password = newPassword;
				cacheRoot = HistoryInfo.decodeExtra(splitted[4]);
				boolean secure = Boolean.valueOf(HistoryInfo.decodeExtra(splitted[5]));

				// The port is resolved after the secure flag has been read, since the default
				// depends on it.
				int port = getPort(portS, secure);

				String url;
				if (secure)
				{
					url = HTTPS_PREFIX + host;
				}
				else
				{
					url = HTTP_PREFIX + host;
				}
				url += ":" + port;
				if (!url.equals(urlPrefix))
				{
					cache.clearCache();
					newSardine = true; // Reset the clientWebDav.
				}
				urlPrefix = url;

				if (newSardine)
				{
					if (secure)
					{
						clientWebDav = new MySardineImpl(DEFAULT_HTTP_PORT, port, login, password);
					}
					else
					{
						clientWebDav = new MySardineImpl(port, DEFAULT_HTTPS_PORT, login, password);
					}
				}

				if (pref != null)
				{
					SharedPreferences.Editor edit = pref.edit();
					edit.putString(WEBDAV_PROPERTY_CACHE_ROOT, cacheRoot);
					edit.putString(WEBDAV_PROPERTY_HOST, host);
					edit.putString(WEBDAV_PROPERTY_LOGIN, login);
					edit.putString(WEBDAV_PROPERTY_PASSWORD, password);
					edit.putBoolean(WEBDAV_PROPERTY_SECURE, secure);
					// The resolved port is written back, so a blank port is stored as "80" or
					// "443" from then on.
					edit.putString(WEBDAV_PROPERTY_PORT, Integer.toString(port));
					edit.commit();
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void saveProperties(final SharedPreferences pref, final HistoryInfo info)
	{
		// Stores the same encoded string that the six-field init reads back.
		String properties = getExtra(pref);
		info.setExtra(properties);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getExtra(final SharedPreferences pref)
	{
		String host = pref.getString(WEBDAV_PROPERTY_HOST, null);
		String port = pref.getString(WEBDAV_PROPERTY_PORT, null);
		String login = pref.getString(WEBDAV_PROPERTY_LOGIN, null);
		String password = pref.getString(WEBDAV_PROPERTY_PASSWORD, null);
		String cache = pref.getString(WEBDAV_PROPERTY_CACHE_ROOT, null);
		boolean secure = pref.getBoolean(WEBDAV_PROPERTY_SECURE, false);
		
		// Fields are joined by single spaces in the order the six-field init expects; a field
		// whose encoded form contains a space would change the count and make that init ignore the
		// string.
		StringBuilder builder = new StringBuilder(HistoryInfo.encodeExtra(host));
		builder.append(" ").append(HistoryInfo.encodeExtra(port));
		builder.append(" ").append(HistoryInfo.encodeExtra(login));
		builder.append(" ").append(HistoryInfo.encodeExtra(password));
		builder.append(" ").append(HistoryInfo.encodeExtra(cache));
		builder.append(" ").append(HistoryInfo.encodeExtra(String.valueOf(secure)));
		return builder.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void saveProperties(final SharedPreferences pref, final Intent intentView)
	{
		// Reverse of the intent-to-preferences copy above; the stored folder path is not put in
		// the intent.
		String host = pref.getString(WEBDAV_PROPERTY_HOST, null);
		String login = pref.getString(WEBDAV_PROPERTY_LOGIN, null);
		String password = pref.getString(WEBDAV_PROPERTY_PASSWORD, null);
		String cache = pref.getString(WEBDAV_PROPERTY_CACHE_ROOT, null);
		String port = pref.getString(WEBDAV_PROPERTY_PORT, null);
		boolean secure = pref.getBoolean(WEBDAV_PROPERTY_SECURE, false);

		// Saves the value in intent.
		intentView.putExtra(WEBDAV_PROPERTY_CACHE_ROOT, cache);
		intentView.putExtra(WEBDAV_PROPERTY_HOST, host);
		intentView.putExtra(WEBDAV_PROPERTY_LOGIN, login);
		intentView.putExtra(WEBDAV_PROPERTY_PASSWORD, password);
		intentView.putExtra(WEBDAV_PROPERTY_PORT, port);
		intentView.putExtra(WEBDAV_PROPERTY_SECURE, secure);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void cleanLocalData(ProviderEntry file)
	{
		// Rebuilds the same local layout as downloadFile and deletes the mirrored file and its
		// temp file. Any missing folders are created first, and failures are only logged.
		try
		{
			String path = file.getPath();
			// The root is joined with WebDavEntry.SEPARATOR, whereas downloadFile uses
			// File.separator.
			File root = new File(cacheRoot + WebDavEntry.SEPARATOR + WEBDAV_FOLDER);
			if (!root.exists())
			{
				root.mkdirs();
			}
			String parentFilePath = getParent(path);
			File parentFile = new File(root, parentFilePath);
			checkInFolder(root, parentFile);
			if (!parentFile.exists())
			{
				parentFile.mkdirs();
			}
			String fileName = getName(path);
			File returnFile = new File(parentFile, fileName);
			checkInFolder(root, returnFile);
			File tempFile = FileHelper.getTempFileForDownload(returnFile);
			if (returnFile.exists())
			{
				returnFile.delete();
			}
			if (tempFile.exists())
			{
				tempFile.delete();
			}
		}
		catch (Throwable t)
		{
			LOG.error("Unable to delete local file for entry : " + file.getPath(), t);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isLocal()
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clearFolderCache()
	{
		// Drops all cached entries and listings, so the next getFiles call queries the server
		// again.
		if (cache != null)
		{
			cache.clearCache();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clean(Context context)
	{

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void preLoad(Activity activity)
	{

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getRoot()
	{
		return ROOT;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDbPath(String currentPath, String path)
	{
		// Joins with the platform file separator, adding one only when missing: "/a" and "b" give
		// "/a/b", and "/a/" and "b" give "/a/b".
		return currentPath + (currentPath.endsWith(File.separator) ? "" : File.separator) + path;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDbFileId(String currentPath, String fileId)
	{
		// Same joining as getDbPath, applied to a file id.
		return currentPath + (currentPath.endsWith(File.separator) ? "" : File.separator) + fileId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isHierarchical()
	{
		return true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean shouldSortEntriesInBrowser()
	{
		return true;
	}
	
	/**
	 * Client used for every WebDAV request; it adjusts how SSL connections and authentication are
	 * set up.
	 */
	private final class MySardineImpl extends SardineImpl
	{
		public MySardineImpl(int defaultPort, int defaultSslPort, String username, String password)
		{
			super(defaultPort, defaultSslPort, username, password);
		}
		
		@Override
		protected SSLSocketFactory createDefaultSecureSocketFactory()
		{
			// Builds the factory from TrustAllStrategy and AllowAllHostnameVerifier; if
			// construction throws, the library's default factory is used instead.
			SSLSocketFactory result;
			try
			{
				result = new SSLSocketFactory(new TrustAllStrategy(), new AllowAllHostnameVerifier());
			}
			catch(Exception e)
			{
				LOG.error("Unable to create SSLSocketFactory, will use default one", e);
				result = SSLSocketFactory.getSocketFactory();
			}
			return result;
		}
		
		@Override
		protected AbstractHttpClient createDefaultClient(int defaultPort, int defaultSslPort, ProxySelector proxySelector)
		{
			// Keeps the client built by Sardine and changes only its authentication preference.
			AbstractHttpClient client = super.createDefaultClient(defaultPort, defaultSslPort, proxySelector);
			List<String> authtypes = new ArrayList<String>();
			authtypes.add("NTLM");
			authtypes.add("Digest");
			authtypes.add("Basic");
			// When a server offers several schemes, the client tries them in this order: NTLM,
			// then Digest, then Basic.
			client.getParams().setParameter("http.auth.target-scheme-pref", authtypes);
			return client;
		}
	}
	
}

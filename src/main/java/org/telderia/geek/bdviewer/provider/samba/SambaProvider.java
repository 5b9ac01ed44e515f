/*
 * Presents SMB shares as a browsable provider through jcifs. getFile and getFiles build SmbFile
 * objects against a URL prefix that carries domain, credentials, host and port, wrap them in
 * SambaEntry, and keep them in a shared ProviderCache keyed by path. Settings come either from a
 * PropertyProvider or from a space-separated history extra. Each init rebuilds the prefix and
 * clears the cache when it changes, so an init must run before any lookup. Downloads either mirror
 * a remote file under cacheRoot/Samba through a temporary file or read it fully into memory,
 * reporting progress through listeners registered on the entry.
 */
package org.telderia.geek.bdviewer.provider.samba;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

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

public final class SambaProvider implements Provider {

   private static final Logger LOG = LoggerBuilder.getLogger(SambaProvider.class.getName());

   /**
    * Sole instance; the constructor is private, so getInstance is the only way to reach the
    * provider and its cache.
    */
   private static final SambaProvider INSTANCE = new SambaProvider();

   /**
    * Subfolder of the download root under which remote paths are mirrored locally.
    */
   private static final String SAMBA_FOLDER = "Samba";

   private static final String URL_PREFIX = "smb://";

   private static final String ROOT = "/";

   private static final String DOMAIN_SEPARATOR = ";";

   private static final String LOGIN_HOST_SEPARATOR = "@";

   private static final String LOGIN_PASSWORD_SEPARATOR = ":";

   /**
    * Milliseconds (one minute) applied as both connect and read timeout on every SmbFile this
    * class creates or lists.
    */
   private static final int TIMEOUT = 60000;

   /**
    * Chunk size of both copy loops; each chunk read triggers one progress notification.
    */
   private static final int BUFFER_SIZE = 1024 * 10; // 10Ko

   /**
    * Every setting key carries the class name as prefix, and the same keys are used for
    * PropertyProvider, SharedPreferences and Intent extras.
    */
   public static final String SAMBA_PROPERTY_PREFIX = SambaProvider.class.getName();

   public static final String SAMBA_PROPERTY_HOST = SAMBA_PROPERTY_PREFIX + ".host";

   public static final String SAMBA_PROPERTY_DOMAIN = SAMBA_PROPERTY_PREFIX + ".domain";

   public static final String SAMBA_PROPERTY_PASSWORD = SAMBA_PROPERTY_PREFIX + ".password";

   public static final String SAMBA_PROPERTY_LOGIN = SAMBA_PROPERTY_PREFIX + ".login";

   public static final String SAMBA_PROPERTY_PORT = SAMBA_PROPERTY_PREFIX + ".port";

   public static final String SAMBA_PROPERTY_CACHE_ROOT = SAMBA_PROPERTY_PREFIX + ".cache.root";

   /**
    * Joins a parent path and a child name with the entry separator; getFile and getFiles both use
    * it so their cache keys match.
    */
   static final PathFormater FORMATER = new PathFormater(SambaEntry.SEPARATOR);

   /**
    * True only when login and password are both null or empty. Lookups then pass an explicit
    * NtlmPasswordAuthentication built with an empty domain and null user and password.
    */
   private boolean anonymous = false;

   /**
    * Local folder that downloadFile and cleanLocalData mirror into; null until an init runs.
    */
   private String cacheRoot;

   /**
    * Null until the first init, so that first init always clears the cache, since equals(null) is
    * false.
    */
   private String urlPrefix;

   /**
    * Shared by getFile and getFiles: one map of entries by path, one of folder listings by parent.
    */
   private ProviderCache<SambaEntry> cache = new ProviderCache<SambaEntry>();

   private SambaProvider() {
      super();
   }

   public static final Provider getInstance() {
      return INSTANCE;
   }

   @Override
   public ProviderEntry getFile(String parent, String name, View view) {
      return getFile(FORMATER.formatPath(parent, name), view);
   }

   @Override
   public ProviderEntry getFile(String path, View view) {
      // First lookup without the lock; a hit avoids any network access.
      SambaEntry entry = cache.getEntryFromCache(path);

      if (entry == null) {
         try {
            SmbFile file = null;

            if (anonymous) {
               NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication("", null, null);
               // The two-argument SmbFile resolves path against the prefix URL, so path is
               // relative to the configured host.
               file = new SmbFile(this.urlPrefix, path, auth);
            } else {
               file = new SmbFile(this.urlPrefix, path);
            }
            // Timeouts must be set before exists(), which is the first call that reaches the
            // server.
            file.setConnectTimeout(TIMEOUT);
            file.setReadTimeout(TIMEOUT);

            // Only existing remote files are cached; a missing path returns null and nothing is
            // stored, so the next call asks the server again.
            if (file.exists()) {
               synchronized (this.cache.getEntryForPathLock()) {
                  // Re-read under the lock so that two threads racing on the same path store one
                  // SambaEntry; the later thread reuses the first one.
                  entry = this.cache.getEntryFromCache(path);
                  if (entry == null) {
                     entry = new SambaEntry(this, file);
                     this.cache.setEntryFromCache(path, entry);
                  }
               }
            }
         } catch (final Exception e) {
            // Any failure, such as a bad URL or an unreachable host, is logged and toasted, and
            // the method returns null.
            SambaProvider.LOG.error("Unable to create samba file : " + path, e);
            CoreHelper.showErrorToast(view, "Unable to create samba file : " + path, e);
         }
      }

      return entry;
   }

   @Override
   public ProviderEntry[] getFiles(String parent, View view) {
      // A cached listing for this parent is returned as is, without contacting the server.
      List<CachedProviderEntry<SambaEntry>> entries = this.cache.getEntriesForFolderFromCache(parent);

      if (entries == null) {
         entries = new ArrayList<CachedProviderEntry<SambaEntry>>();

         try {
            SmbFile file = null;

            // parent may already be a full URL beginning with the prefix; it is then used whole,
            // otherwise it is resolved against the prefix.
            if (parent.startsWith(this.urlPrefix)) {
               if (anonymous) {
                  NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication("", null, null);
                  file = new SmbFile(parent, auth);
               } else {
                  file = new SmbFile(parent);
               }
            } else {
               if (anonymous) {
                  NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication("", null, null);
                  file = new SmbFile(this.urlPrefix, parent, auth);
               } else {
                  file = new SmbFile(this.urlPrefix, parent);
               }
            }
            file.setConnectTimeout(TIMEOUT);
            file.setReadTimeout(TIMEOUT);

            SmbFile[] files = file.listFiles();

            // A null listing is treated as an empty folder.
            int size = files != null ? files.length : 0;

            for (int i = 0; i < size; i++) {
               SambaEntry entry = null;

               String path = null;

               // Same lock as getFile, so a child found both by listing and by direct lookup maps
               // to one SambaEntry.
               synchronized (cache.getEntryForPathLock()) {
                  file = files[i];
                  file.setConnectTimeout(TIMEOUT);
                  file.setReadTimeout(TIMEOUT);

                  // Key built like getFile(parent, name), so a later direct lookup of this child
                  // hits the cache.
                  path = FORMATER.formatPath(parent, file.getName());
                  entry = this.cache.getEntryFromCache(path);
                  if (entry == null) {
                     entry = new SambaEntry(this, file);
                     this.cache.setEntryFromCache(path, entry);
                  }
               }

               entries.add(new CachedProviderEntry<SambaEntry>(entry, path));
            }
            // The listing is stored only after every child has been processed. On a failure the
            // children gathered so far are still returned but not cached, so the next call lists
            // again.
            this.cache.setEntriesForFolderFromCache(parent, entries);
         } catch (Throwable e) {
            SambaProvider.LOG.error("Unable to list samba files in : " + parent, e);
            CoreHelper.showErrorToast(view, "Unable to list samba files in : " + parent, e);
         }
      }

      // Never null: an empty array when the listing failed before any child was added.
      return entries.toArray(new CachedProviderEntry[0]);
   }

   @Override
   public ProviderEntry[] getFiles(String parent, ProviderEntryFilter filter, View view) {
      List<ProviderEntry> list = new ArrayList<ProviderEntry>();

      // Goes through getFiles, so filtered views share the cached listing; the filter only selects
      // from it.
      ProviderEntry[] allEntries = getFiles(parent, view);

      if (allEntries != null) {
         for (ProviderEntry entry : allEntries) {
            if (filter.accept(entry)) {
               list.add(entry);
            }
         }
      }

      return list.toArray(new ProviderEntry[0]);
   }

   @Override
   public Type getType() {
      return Type.SAMBA;
   }

   @Override
   public void init(Context context, PropertyProvider propertyProvider) {
      String login = propertyProvider.getString(SAMBA_PROPERTY_LOGIN);
      String password = propertyProvider.getString(SAMBA_PROPERTY_PASSWORD);
      String host = propertyProvider.getString(SAMBA_PROPERTY_HOST);
      String port = propertyProvider.getString(SAMBA_PROPERTY_PORT);
      String domain = propertyProvider.getString(SAMBA_PROPERTY_DOMAIN);

      // Cached paths were resolved against the old prefix, so they are dropped whenever host,
      // port, domain or credentials change.
      String newUrlPrefix = buildPrefix(login, password, host, port, domain);
      if (!newUrlPrefix.equals(this.urlPrefix)) {
         this.cache.clearCache();
      }
      this.urlPrefix = newUrlPrefix;

      anonymous = ((login == null || login.length() == 0) && (password == null || password.length() == 0));

      this.cacheRoot = propertyProvider.getString(SAMBA_PROPERTY_CACHE_ROOT);
   }

   private static final String buildPrefix(String login, String password, String host, String port, String domain) {
      StringBuffer urlBuffer = new StringBuffer(URL_PREFIX);

      if (domain != null && domain.length() > 0) {
         urlBuffer.append(domain).append(DOMAIN_SEPARATOR);
      }

      if (login != null && login.length() > 0) {
         urlBuffer.append(login);
         // The password is written only when a login is present; a password without a login leaves
         // no credentials in the URL.
         if (password != null && password.length() > 0) {
            urlBuffer.append(LOGIN_PASSWORD_SEPARATOR);
            // URL-encoding keeps characters such as @, : or ; inside the password from being read
            // as URL separators; a space becomes +.
            String passwordToUse = URLEncoder.encode(password);
            urlBuffer.append(passwordToUse);
         }
      }

      if (login != null && login.length() > 0) {
         urlBuffer.append(LOGIN_HOST_SEPARATOR);
      }
      urlBuffer.append(host);

      if (port != null && port.length() > 0) {
         urlBuffer.append(":").append(port);
      }

      return urlBuffer.toString();
   }

   private String getParent(String filePath) {
      String parent = SambaEntry.SEPARATOR;

      if (filePath != null) {
         if (filePath.length() > 0 && filePath.endsWith(SambaEntry.SEPARATOR)) {
            filePath = filePath.substring(0, filePath.length() - 1);
         }
         int index = filePath.lastIndexOf(SambaEntry.SEPARATOR);
         if (index > 0) {
            parent = filePath.substring(0, index + 1);
         }

         if (parent.startsWith(this.urlPrefix)) {
            parent = parent.substring(this.urlPrefix.length());
         }
      }

      return parent;
   }

   /**
    * Last path element without a trailing separator: with / as separator, /share/dir/ gives dir.
    * When the path holds no separator at all, the separator itself is returned rather than the
    * path.
    */
   private static final String getName(String filePath) {
      String name = SambaEntry.SEPARATOR;

      if (filePath != null) {
         if (filePath.length() > 0 && filePath.endsWith(SambaEntry.SEPARATOR)) {
            filePath = filePath.substring(0, filePath.length() - 1);
         }
         int index = filePath.lastIndexOf(SambaEntry.SEPARATOR);
         if (index >= 0) {
            name = filePath.substring(index + 1);
         }
      }

      return name;
   }

   /**
    * Mirrors the entry to downloadFolder/Samba/parent/name and returns its absolute path, or null
    * on failure. A local copy whose length equals the remote size is reused without any network
    * read.
    */
   public String downloadFile(String downloadFolder, final SambaEntry file, final ProgressDialog dialog,
            final LibraryProgressItem progress, final boolean displayError) {
      String localPath = null;
      // Error toasts are anchored on the progress bar, or on no view when there is no progress
      // item.
      View displayedView = progress != null ? progress.getBar() : null;

      SmbFileInputStream inputStream = null;
      FileOutputStream outputStream = null;
      File tempFile = null;

      // Registered on the entry, so progress sent through file.notifyDownloadProgress reaches the
      // dialog and the library item; it is removed again in finally.
      final DownloadListener downloadListener = new DownloadListener() {
         @Override
         public void updateProgress(int downloaded, int total) {
            if (dialog != null) {
               dialog.setMax(total);
               dialog.setProgress(downloaded);
            }
            if (progress != null) {
               progress.updateProgress(downloaded, total);
            }
         }
      };

      try {
         file.addDownloadListener(downloadListener);

         File sambaFile = new File(downloadFolder + File.separator + SAMBA_FOLDER);
         if (!sambaFile.exists()) {
            sambaFile.mkdirs();
         }

         final String filePath = file.getPath();
         final String parent = getParent(filePath);
         final File sambaParentFile = new File(sambaFile, parent);
         if (!sambaParentFile.exists()) {
            sambaParentFile.mkdirs();
         }

         final String name = getName(filePath);
         final File responseFile = new File(sambaParentFile, name);

         tempFile = FileHelper.getTempFileForDownload(responseFile);

         // The entry lock serialises downloads of the same entry. A second caller waits, then sees
         // a complete copy of matching length and skips the copy.
         synchronized (file) {
            // A missing copy or a length different from the remote size counts as stale or
            // truncated; both temp and target are deleted before copying again.
            if (!FileHelper.exists(responseFile) || responseFile.length() != file.getSize()) {
               // Remove partial file
               if (tempFile.exists()) {
                  tempFile.delete();
               }

               // Remove complete file if exists
               if (FileHelper.exists(responseFile)) {
                  responseFile.delete();
               }

               // Sending 0 first resets progress displays before any bytes arrive.
               int size = (int) file.getSize();
               file.notifyDownloadProgress(0, size);
               inputStream = new SmbFileInputStream(file.getSmbFile());
               outputStream = new FileOutputStream(tempFile);

               int count = 0;
               int read = 0;
               byte[] buf = new byte[BUFFER_SIZE];

               // read returns -1 at end of stream, which ends the loop; each chunk is counted
               // before the listeners are told.
               while ((read = inputStream.read(buf)) > 0) {
                  count += read;
                  file.notifyDownloadProgress(count, size);
                  outputStream.write(buf, 0, read);
               }

               // Closed before the rename so that every byte is on disk when the file appears
               // under its final name.
               outputStream.close();
               inputStream.close();

               // The final name only ever holds a finished copy; an interrupted download leaves
               // just the temp file, which finally removes.
               tempFile.renameTo(responseFile);
            }
         }

         // Set both after a fresh download and when an existing copy was reused.
         localPath = responseFile.getAbsolutePath();
      } catch (Throwable e) {
         String message = "Unable to download file:" + file.getPath() + " from samba.";
         LOG.error(message, e);
         if (displayError) {
            CoreHelper.showErrorToast(displayedView, message, e);
         }
      } finally {
         file.removeDownloadListener(downloadListener);
         if (inputStream != null) {
            try {
               inputStream.close();
            } catch (Throwable ee) {
               LOG.error("Unable to close file.", ee);
            }
         }
         if (outputStream != null) {
            try {
               outputStream.close();
            } catch (Throwable ee) {
               LOG.error("Unable to close file.", ee);
            }
         }
         // Under the entry lock, so this cannot run while another call writes the same temp file.
         // After a successful rename the temp file is gone and nothing is deleted.
         synchronized (file) {
            // Remove partial file
            if (tempFile != null && tempFile.exists()) {
               tempFile.delete();
            }
         }
      }

      return localPath;
   }

   public byte[] downloadData(final SambaEntry file, LibraryProgressItem progress) {
       // Shorthand that shows an error toast on failure.
       return downloadData(file, progress, true);
   }

   /**
    * Reads the whole remote file into memory on every call, without using or writing the local
    * mirror; returns null on failure. The entry lock keeps it from interleaving with downloadFile
    * on the same entry.
    */
   public byte[] downloadData(final SambaEntry file, final LibraryProgressItem progress, final boolean displayError) {
      byte[] data = null;
      View displayedView = progress != null ? progress.getBar() : null;

      SmbFileInputStream inputStream = null;
      ByteArrayOutputStream outputStream = null;

      final DownloadListener downloadListener = new DownloadListener() {
         @Override
         public void updateProgress(int downloaded, int total) {
            if (progress != null) {
               progress.updateProgress(downloaded, total);
            }
         }
      };

      try {
         file.addDownloadListener(downloadListener);

         synchronized (file) {
            int size = (int) file.getSize();
            file.notifyDownloadProgress(0, size);
            inputStream = new SmbFileInputStream(file.getSmbFile());
            // The argument is only the initial capacity; the stream grows as needed.
            outputStream = new ByteArrayOutputStream(JPG_BUFFER_SIZE);
            int count = 0;
            int read = 0;
            byte[] buf = new byte[BUFFER_SIZE];

            while ((read = inputStream.read(buf)) > 0) {
               count += read;
               file.notifyDownloadProgress(count, size);
               outputStream.write(buf, 0, read);
            }
            // Captured before the streams are closed; data stays null if any read throws.
            data = outputStream.toByteArray();
            outputStream.close();
            inputStream.close();
         }
      } catch (Throwable e) {
         String message = "Unable to download file:" + file.getPath() + " from samba.";
         LOG.error(message, e);
         if (displayError) {
            CoreHelper.showErrorToast(displayedView, message, e);
         }
      } finally {
         file.removeDownloadListener(downloadListener);
         if (inputStream != null) {
            try {
               inputStream.close();
            } catch (Throwable ee) {
               LOG.error("Unable to close file.", ee);
            }
         }
         if (outputStream != null) {
            try {
               outputStream.close();
            } catch (Throwable ee) {
               LOG.error("Unable to close file.", ee);
            }
         }
      }

      return data;
   }

   public String downloadFile(SambaEntry file, final ProgressDialog dialog, final LibraryProgressItem progress) {
      // Both shorthands download into the cacheRoot set by the last init; this one shows errors.
      return downloadFile(this.cacheRoot, file, dialog, progress, true);
   }

   public String downloadFile(SambaEntry file, final ProgressDialog dialog, final LibraryProgressItem progress,
            final boolean displayError) {
      return downloadFile(this.cacheRoot, file, dialog, progress, displayError);
   }

   @Override
   public void saveProperties(Intent intent, ProviderEntry file, SharedPreferences preferences) {
      String host = intent.getStringExtra(SAMBA_PROPERTY_HOST);
      String domain = intent.getStringExtra(SAMBA_PROPERTY_DOMAIN);
      String login = intent.getStringExtra(SAMBA_PROPERTY_LOGIN);
      String password = intent.getStringExtra(SAMBA_PROPERTY_PASSWORD);
      String cacheRoot = intent.getStringExtra(SAMBA_PROPERTY_CACHE_ROOT);
      String port = intent.getStringExtra(SAMBA_PROPERTY_PORT);

      SharedPreferences.Editor propertyEditor = preferences.edit();
      propertyEditor.putString(SAMBA_PROPERTY_CACHE_ROOT, cacheRoot);
      propertyEditor.putString(SAMBA_PROPERTY_HOST, host);
      propertyEditor.putString(SAMBA_PROPERTY_DOMAIN, domain);
      propertyEditor.putString(SAMBA_PROPERTY_LOGIN, login);
      propertyEditor.putString(SAMBA_PROPERTY_PASSWORD, password);
      propertyEditor.putString(SAMBA_PROPERTY_PORT, port);
      propertyEditor.commit();
   }

   @Override
   public void init(Context context, String extra, SharedPreferences preferences) {
      if (extra != null) {
         String[] params = extra.split(" ");

         if (params != null && (params.length == 5 || params.length == 6)) {
            String host = HistoryInfo.decodeExtra(params[0]);
            String port = HistoryInfo.decodeExtra(params[1]);
            String login = HistoryInfo.decodeExtra(params[2]);
            String password = HistoryInfo.decodeExtra(params[3]);
            String domain = null;
            // Five fields are accepted for extras without a domain; the domain then stays null.
            if (params.length == 6) {
               domain = HistoryInfo.decodeExtra(params[5]);
            }

            String newUrlPrefix = buildPrefix(login, password, host, port, domain);
            if (!newUrlPrefix.equals(this.urlPrefix)) {
               this.cache.clearCache();
            }
            this.urlPrefix = newUrlPrefix;

            anonymous = ((login == null || login.length() == 0) && (password == null || password.length() == 0));

            // cacheRoot is the fifth field, after the credentials and before the domain.
            this.cacheRoot = HistoryInfo.decodeExtra(params[4]);

            // The restored settings also become the saved preferences, so a later getExtra or init
            // from PropertyProvider sees them.
            if (preferences != null) {
               SharedPreferences.Editor propertyEditor = preferences.edit();
               propertyEditor.putString(SAMBA_PROPERTY_CACHE_ROOT, cacheRoot);
               propertyEditor.putString(SAMBA_PROPERTY_HOST, host);
               propertyEditor.putString(SAMBA_PROPERTY_DOMAIN, domain);
               propertyEditor.putString(SAMBA_PROPERTY_LOGIN, login);
               propertyEditor.putString(SAMBA_PROPERTY_PASSWORD, password);
               propertyEditor.putString(SAMBA_PROPERTY_PORT, port);
               propertyEditor.commit();
            }
         }
      }
   }

   @Override
   public void saveProperties(SharedPreferences preferences, HistoryInfo historyInfo) {
      // Stores the current preferences in the history entry in the same form that the extra-based
      // init reads back.
      String extra = getExtra(preferences);
      historyInfo.setExtra(extra);
   }

   @Override
   public String getExtra(SharedPreferences preferences) {
      String server = preferences.getString(SAMBA_PROPERTY_HOST, null);
      String port = preferences.getString(SAMBA_PROPERTY_PORT, null);
      String login = preferences.getString(SAMBA_PROPERTY_LOGIN, null);
      String password = preferences.getString(SAMBA_PROPERTY_PASSWORD, null);
      String cacheRoot = preferences.getString(SAMBA_PROPERTY_CACHE_ROOT, null);
      String domain = preferences.getString(SAMBA_PROPERTY_DOMAIN, null);

      StringBuilder builder = new StringBuilder(HistoryInfo.encodeExtra(server));
      builder.append(" ").append(HistoryInfo.encodeExtra(port));
      builder.append(" ").append(HistoryInfo.encodeExtra(login));
      builder.append(" ").append(HistoryInfo.encodeExtra(password));
      builder.append(" ").append(HistoryInfo.encodeExtra(cacheRoot));
      builder.append(" ").append(HistoryInfo.encodeExtra(domain));

      return builder.toString();
   }

   @Override
   public void saveProperties(SharedPreferences preferences, Intent intent) {
      String host = preferences.getString(SAMBA_PROPERTY_HOST, null);
      String domain = preferences.getString(SAMBA_PROPERTY_DOMAIN, null);
      String login = preferences.getString(SAMBA_PROPERTY_LOGIN, null);
      String password = preferences.getString(SAMBA_PROPERTY_PASSWORD, null);
      String cacheRoot = preferences.getString(SAMBA_PROPERTY_CACHE_ROOT, null);
      String port = preferences.getString(SAMBA_PROPERTY_PORT, null);

      intent.putExtra(SAMBA_PROPERTY_CACHE_ROOT, cacheRoot);
      intent.putExtra(SAMBA_PROPERTY_HOST, host);
      intent.putExtra(SAMBA_PROPERTY_DOMAIN, domain);
      intent.putExtra(SAMBA_PROPERTY_LOGIN, login);
      intent.putExtra(SAMBA_PROPERTY_PASSWORD, password);
      intent.putExtra(SAMBA_PROPERTY_PORT, port);
   }

   @Override
   public void cleanLocalData(ProviderEntry entry) {
      try {
         File sambaFile = new File(this.cacheRoot + SambaEntry.SEPARATOR + SAMBA_FOLDER);
         if (!sambaFile.exists()) {
            sambaFile.mkdirs();
         }

         final String filePath = entry.getPath();
         final String parent = getParent(filePath);
         final File sambaParentFile = new File(sambaFile, parent);
         if (!sambaParentFile.exists()) {
            sambaParentFile.mkdirs();
         }

         final String name = getName(filePath);
         final File responseFile = new File(sambaParentFile, name);
         File tempFile = FileHelper.getTempFileForDownload(responseFile);

         if (responseFile.exists()) {
            responseFile.delete();
         }

         if (tempFile.exists()) {
            tempFile.delete();
         }
      } catch (Throwable th) {
         LOG.error("Unable to delete local file for entry : " + entry.getPath(), th);
      }
   }

   @Override
   public boolean isLocal() {
      return false;
   }

   @Override
   public void clearFolderCache() {
      // Drops every cached entry and listing, so the next lookups go back to the server.
      if (this.cache != null) {
         cache.clearCache();
      }
   }

   @Override
   public String getRoot() {
      return ROOT;
   }

   @Override
   public String getDbPath(String currentFolderPath, String compressedArchiveName) {
      StringBuilder builder = new StringBuilder(currentFolderPath);
      // Adds File.separator only when missing: /share/dir plus a.cbz and /share/dir/ plus a.cbz
      // both give /share/dir/a.cbz when the separator is /.
      builder.append(currentFolderPath.endsWith(File.separator) ? "" : File.separator).append(compressedArchiveName);
      return builder.toString();
   }

   @Override
   public String getDbFileId(String currentFolderPath, String fileId) {
      StringBuilder builder = new StringBuilder(currentFolderPath);
      // Same joining rule as getDbPath, applied to a file id.
      builder.append(currentFolderPath.endsWith(File.separator) ? "" : File.separator).append(fileId);
      return builder.toString();
   }

   @Override
   public boolean isHierarchical() {
      return true;
   }

   /**
    * Nothing to prepare; each lookup and download opens its own SmbFile.
    */
   @Override
   public void preLoad(Activity activity) {
      // Do nothing
   }

   /**
    * Nothing to release; this class keeps no open connection between calls.
    */
   @Override
   public void clean(Context context) {
      // Do nothing
   }

   @Override
   public boolean shouldSortEntriesInBrowser() {
      return true;
   }

}

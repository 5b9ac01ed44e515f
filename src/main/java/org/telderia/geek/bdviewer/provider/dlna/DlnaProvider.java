/*
 * A single shared provider that browses and downloads files from one UPnP/DLNA media server
 * through the Cling library. preLoad binds an Android UPnP service and listens for wifi changes,
 * and either init method sets the selected server's display name and the local cache root.
 * getFiles finds the device whose display string equals that name, runs a ContentDirectory Browse
 * on the folder's object id and waits for the asynchronous answer, filling a ProviderCache keyed
 * by formatted paths; getFile reuses that cache or lists the parent folder. downloadFile copies an
 * entry's URL into cacheRoot/Dlna through a temp file, downloadData reads it into memory, and
 * clean undoes what preLoad set up.
 */
package org.telderia.geek.bdviewer.provider.dlna;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.contentdirectory.callback.Browse;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.SortCriterion;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;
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
import org.telderia.geek.bdviewer.provider.dlna.driver.CustomAndroidUpnpServiceImpl;
import org.telderia.geek.bdviewer.provider.property.PropertyProvider;

/**
 * Provider for UPNP devices.
 * 
 */
public final class DlnaProvider implements Provider {

  /** Buffer size for copying data. */
  private static final int BUFFER_SIZE = 10240;
  /** Name of ContentDirectory Upnp service. */
  private static final String CONTENT_DIRECTORY_SERVICE_NAME = "ContentDirectory";
  /** Sub folder for dlna cache. */
  private static final String DLNA_FOLDER = "Dlna";

  /** Logger. */
  private final static Logger LOG = LoggerBuilder.getLogger(DlnaProvider.class.getName());
  /** Unique instance of provider. */
  private final static DlnaProvider INSTANCE = new DlnaProvider();
  /** Property prefix for this provider. */
  public final static String DLNA_PROPERTY_PREFIX = DlnaProvider.class.getName();
  /** Property for dlna host. */
  public final static String DLNA_PROPERTY_HOST = DLNA_PROPERTY_PREFIX + ".host";
  /** Property for dlna cache root. */
  public final static String DLNA_PROPERTY_CACHE_ROOT = DLNA_PROPERTY_PREFIX + ".cache.root";
  /** Represents root. */
  final static String ROOT = "/";
  /** Path formater. */
  final static PathFormater FORMATER = new PathFormater(DlnaEntry.SEPARATOR);

  /** Provider cache. */
  private ProviderCache<DlnaEntry> cache = new ProviderCache<DlnaEntry>();
  /** Current host. */
  private String server;
  /** Local cache root. */
  private String cacheRoot;
  /** Current UpnpService. */
  private AndroidUpnpService service = null;
  /** Current upnp service connection. */
  private ServiceConnection serviceConnection = null;
  /** Current Activity for the service. */
  private Activity serviceActivity = null;
  /** Wait maximum delay for service. */
  private final static long SERVICE_WAIT_MAX_DELAY = 30000;
  /** Wait step for service. */
  private final static long SERVICE_WAIT_STEP = 250;
  /** Broadcast receiver for wifi state change. */
  private BroadcastReceiver receiver = new BroadcastReceiver() {
    // Reacts only to wifi state changes: when wifi comes back, a new search refills the device
    // registry; when it goes off, cached listings are dropped so they are browsed again later.
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("android.net.wifi.WIFI_STATE_CHANGED")) {
        int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
        switch (state) {
          case WifiManager.WIFI_STATE_ENABLED:
            // The service stays null until the binding made in preLoad has connected, so a wifi
            // event that arrives before then triggers no search.
            if (service !=null){
            service.getControlPoint().search();
            }
            break;
          case WifiManager.WIFI_STATE_DISABLED:
            clearFolderCache();
            break;
          default:
            break;
        }
      }
    }
  };

  /**
   * Private constructor.
   */
  private DlnaProvider() {
    super();
  }

  /**
   * @return the unique instance of DlnaProvider
   */
  public final static DlnaProvider getInstance() {
    return INSTANCE;
  }

  /**
   * {@inheritDoc}
   */
  public void init(final Context context, final PropertyProvider propertyProvider) {
    // The cache is cleared only when a non-null host differs from the current one; a null host
    // keeps the cache but still resets server to null.
    String newServer = propertyProvider.getString(DLNA_PROPERTY_HOST);
    if (newServer != null && !newServer.equals(server)) {
      cache.clearCache();
    }
    server = newServer;
    cacheRoot = propertyProvider.getString(DLNA_PROPERTY_CACHE_ROOT);
  }

  /**
   * {@inheritDoc}
   */
  public void preLoad(final Activity activity) {
    // Receiver and service binding are set up only from API level 15 upward; below that, service
    // stays null and getDevice finds no device.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
      try {
        // A failed registration is logged and does not stop the service binding below.
        activity.registerReceiver(receiver, filter);
      } catch (Exception e) {
        LOG.error("Unable to register receiver", e);
      }
      // Binding happens once: a later preLoad while a connection or service exists does not rebind
      // and keeps the first activity, which clean uses to unbind, although the receiver is
      // registered again on each call.
      if (serviceConnection == null && service == null) {
        serviceActivity = activity;
        serviceConnection = new ServiceConnection() {
          // Stores the binder as the UPnP service and starts a device search, so the registry
          // fills before getDevice looks for the selected server.
          public void onServiceConnected(ComponentName className, IBinder service) {
            DlnaProvider.this.service = (AndroidUpnpService) service;
            try {
              DlnaProvider.this.service.getControlPoint().search();
            } catch (Exception e) {
              LOG.error("Unable to search upnp devices", e);
            }
          }

          // Clearing the service makes getDevice wait again until a new connection arrives.
          public void onServiceDisconnected(ComponentName className) {
            DlnaProvider.this.service = null;
          }
        };
        try {
          // BIND_AUTO_CREATE starts the custom UPnP service if it is not running yet.
          activity
              .bindService(new Intent(activity, CustomAndroidUpnpServiceImpl.class), serviceConnection,
                  Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
          LOG.error("Unable to bind service", e);
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public void init(final Context context, final String extra, final SharedPreferences preferences) {
    // The extra has the form written by getExtra: two encoded values separated by one space, host
    // first and cache root second; any other shape is ignored and leaves the current settings
    // unchanged.
    if (extra != null) {
      String[] extras = extra.split(" ");
      if (extras != null && extras.length == 2) {
        String newServer = HistoryInfo.decodeExtra(extras[0]);
        // As in the property-based init, switching to another non-null host invalidates the cached
        // listings of the previous server.
        if (newServer != null && !newServer.equals(server)) {
          cache.clearCache();
        }
        server = newServer;
        cacheRoot = HistoryInfo.decodeExtra(extras[1]);
        // The decoded values are written back so that getExtra and saveProperties later return the
        // settings restored from history.
        if (preferences != null) {
          SharedPreferences.Editor propertyEditor = preferences.edit();
          propertyEditor.putString(DLNA_PROPERTY_CACHE_ROOT, cacheRoot);
          propertyEditor.putString(DLNA_PROPERTY_HOST, server);
          propertyEditor.commit();
        }
      }
    }
  }

  /**
   * @return the current device to work with according to the selected one.
   */
  private Device getDevice() {
    // Returns null when no server is selected, the service never connects, or no registered device
    // has a matching display string.
    Device result = null;
    if (null != server) {
      long retryDelay = 0;
      // Polls for the binding from preLoad in SERVICE_WAIT_STEP steps up to
      // SERVICE_WAIT_MAX_DELAY, so at most 120 sleeps of 250 ms, blocking the caller for up to 30
      // seconds.
      while (service == null && SERVICE_WAIT_MAX_DELAY > retryDelay) {
        retryDelay += SERVICE_WAIT_STEP;
        try {
          Thread.sleep(SERVICE_WAIT_STEP);
        } catch (InterruptedException e) {
          // Restore the interrupted status
          Thread.currentThread().interrupt();
        }
      }
      if (service != null) {
        // The first registry device whose display string equals the stored server name is chosen.
        Collection<Device> devices = service.getRegistry().getDevices();
        Iterator<Device> iterator = devices.iterator();
        while (iterator.hasNext()) {
          Device device = iterator.next();
          String displayString = device.getDisplayString();
          if (server.equals(displayString)) {
            result = device;
            break;
          }
        }
      }
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  public ProviderEntry getFile(final String parent, final String name, final View view) {
    // Builds the full path from parent and name and looks it up like any other path.
    String path = UpnpUrlHelper.getPath(parent, name);
    return getFile(path, view);
  }

  /**
   * {@inheritDoc}
   */
  public DlnaEntry getFile(final String path, final View view) {
    DlnaEntry result = null;
    // The root has no DIDL object behind it, so it is created directly and never cached.
    if (ROOT.equals(path)) {
      result = new DlnaEntry(this, null, ROOT);
    } else {
      // With "/" as separator, "/Music/Album/" gives name "Album" and parent "/Music/".
      String name = getName(path);
      String parent = getParent(path);
      parent = FORMATER.formatPath(parent);
      result = cache.getEntryFromCache(path);
      // On a cache miss the parent folder is listed, which also fills the cache; since listing a
      // non-root folder needs that folder's own entry, an uncached deep path browses each ancestor
      // from the root down.
      if ((result == null) && (parent != null) && (name != null)) {
        // Try in parent folder cache
        CachedProviderEntry<DlnaEntry>[] files = getFiles(parent, view);
        if (files != null) {
          for (CachedProviderEntry<DlnaEntry> entryFromParent : files) {
            if (entryFromParent != null) {
              String entryName = entryFromParent.getName();
              DlnaEntry wrapped = entryFromParent.getWrapped();
              // Entries are matched by display name, so when siblings share a name the first one
              // in the listing wins.
              if (name.equals(entryName)) {
                result = wrapped;
                break;
              }
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  public CachedProviderEntry<DlnaEntry>[] getFiles(final String parent, final View view) {
    // Folder listings are cached under the formatted parent path, which is the key used again when
    // a listing is stored.
    String cacheID = FORMATER.formatPath(parent);
    List<CachedProviderEntry<DlnaEntry>> entries = cache.getEntriesForFolderFromCache(cacheID);
    if (entries == null) {
      final List<CachedProviderEntry<DlnaEntry>> finalEntries = new ArrayList<CachedProviderEntry<DlnaEntry>>();
      // Set when Browse has answered: the answer may come before the wait below
      final boolean[] answered = new boolean[1];
      // Set when Browse has failed: the listing must not be cached
      final boolean[] failed = new boolean[1];
      // May block for up to 30 seconds while the UPnP service binds.
      Device device = getDevice();
      String objectId = null;
      Service findService = null;
      if (device != null) {
        Service[] services = device.getServices();
        for (Service service : services) {
          // The first service whose type is ContentDirectory is used for browsing.
          if (CONTENT_DIRECTORY_SERVICE_NAME.equals(service.getServiceType().getType())) {
            findService = service;
            break;
          }
        }
        // The root folder is browsed with object id "0", the root container of a ContentDirectory;
        // any other folder uses the DIDL id of its own entry, found through getFile.
        if (ROOT.equals(UpnpUrlHelper.extractPath(parent))) {
          objectId = "0";
        } else {
          DlnaEntry parentEntry = getFile(parent, view);
          if (parentEntry != null) {
            objectId = parentEntry.getDIDLObjectId();
          }
        }
        if ((findService != null) && (objectId != null)) {
          // Asks for the direct children of objectId with all properties ("*"), starting at index
          // 0, sorted by dc:title in ascending order.
          service.getControlPoint().execute(
              new Browse(findService, objectId, BrowseFlag.DIRECT_CHILDREN, "*", 0, null, new SortCriterion(true,
                  "dc:title")) {
                @Override
                public void received(ActionInvocation paramActionInvocation, DIDLContent didl) {
                  // Runs on a Cling thread; holding the cache's path lock keeps the entry map
                  // consistent with other users of that lock while the whole answer is added.
                  synchronized (cache.getEntryForPathLock()) {
                    List<Container> containers = didl.getContainers();
                    for (DIDLObject container : containers) {
                      // Containers are added before items, so folders come first in the listing,
                      // each group in the order the server returned it.
                      DlnaEntry entry = new DlnaEntry(DlnaProvider.this, container, parent);
                      String path = entry.getPath();
                      // Paths are formatted before being used as cache keys so getFile and
                      // getFiles look them up under the same form.
                      path = FORMATER.formatPath(path);
                      finalEntries.add(new CachedProviderEntry<DlnaEntry>(entry, path));
                      cache.setEntryFromCache(path, entry);
                    }
                    List<Item> items = didl.getItems();
                    for (DIDLObject item : items) {
                      DlnaEntry entry = new DlnaEntry(DlnaProvider.this, item, parent);
                      String path = entry.getPath();
                      path = FORMATER.formatPath(path);
                      finalEntries.add(new CachedProviderEntry<DlnaEntry>(entry, path));
                      cache.setEntryFromCache(path, entry);
                    }
                    // The flag is set under the finalEntries monitor so the waiting thread sees it
                    // even when the answer arrives before the wait starts.
                    synchronized (finalEntries) {
                      answered[0] = true;
                      finalEntries.notifyAll();
                    }
                  }
                }

                @Override
                public void updateStatus(Status paramStatus) {
                  // Not used
                }

                @Override
                public void failure(ActionInvocation paramActionInvocation, UpnpResponse paramUpnpResponse,
                    String paramString) {
                  // A failure sets both flags, which wakes the waiter at once and keeps the empty
                  // listing out of the cache so the next call browses again.
                  LOG.error("Unable to browse upnp folder: " + paramString, null);
                  synchronized (finalEntries) {
                    failed[0] = true;
                    answered[0] = true;
                    finalEntries.notifyAll();
                  }
                }
              });
          // Waits at most 60 seconds; after a timeout answered is still false and whatever was
          // received so far is returned without being cached.
          synchronized (finalEntries) {
            try {
              if (!answered[0]) {
                finalEntries.wait(60 * 1000);
              }
            } catch (InterruptedException e) {
              // Restore the interrupted status
              Thread.currentThread().interrupt();
            }
          }
          // Only complete, successful listings are stored, so a failed or timed-out browse is
          // retried on the next call.
          synchronized (finalEntries) {
            if (answered[0] && !failed[0]) {
              cache.setEntriesForFolderFromCache(cacheID, finalEntries);
            }
          }
          entries = finalEntries;
        }
      }
    }
    // Returns null when there is no device, no ContentDirectory service or no object id for the
    // parent; otherwise an array, possibly empty.
    return entries != null ? (CachedProviderEntry<DlnaEntry>[]) entries.toArray(new CachedProviderEntry<?>[0]) : null;
  }

  /**
   * {@inheritDoc}
   */
  public ProviderEntry[] getFiles(final String parent, final ProviderEntryFilter filter, final View view) {
    // Unlike getFiles(parent, view), this returns an empty array rather than null when the folder
    // cannot be listed.
    List<ProviderEntry> entries = new ArrayList<ProviderEntry>();
    ProviderEntry[] files = getFiles(parent, view);
    if (files != null) {
      for (ProviderEntry file : files) {
        if (filter.accept(file)) {
          entries.add(file);
        }
      }
    }
    return entries.toArray(new ProviderEntry[0]);
  }

  /**
   * {@inheritDoc}
   */
  public Type getType() {
    return Type.UPNP;
  }

  /**
   * {@inheritDoc}
   */
  public void saveProperties(final Intent intent, final ProviderEntry file, final SharedPreferences preferences) {
    // Copies host and cache root from the intent extras into preferences; missing extras are
    // stored as null.
    String host = intent.getStringExtra(DLNA_PROPERTY_HOST);
    String cacheRoot = intent.getStringExtra(DLNA_PROPERTY_CACHE_ROOT);
    SharedPreferences.Editor propertyEditor = preferences.edit();
    propertyEditor.putString(DLNA_PROPERTY_CACHE_ROOT, cacheRoot);
    propertyEditor.putString(DLNA_PROPERTY_HOST, host);
    propertyEditor.commit();
  }

  /**
   * {@inheritDoc}
   */
  public void saveProperties(final SharedPreferences preferences, final HistoryInfo historyInfo) {
    // The history extra uses the same format that init(context, extra, preferences) parses back.
    String extra = getExtra(preferences);
    historyInfo.setExtra(extra);
  }

  /**
   * {@inheritDoc}
   */
  public void saveProperties(final SharedPreferences preferences, final Intent intent) {
    String host = preferences.getString(DLNA_PROPERTY_HOST, null);
    String cacheRoot = preferences.getString(DLNA_PROPERTY_CACHE_ROOT, null);
    intent.putExtra(DLNA_PROPERTY_HOST, host);
    intent.putExtra(DLNA_PROPERTY_CACHE_ROOT, cacheRoot);
  }

  /**
   * {@inheritDoc}
   */
  public String getExtra(final SharedPreferences preferences) {
    // Each value is encoded separately and joined with one space; init splits on " " and expects
    // exactly two parts, so the round trip works only when the encoded values contain no space.
    String host = preferences.getString(DLNA_PROPERTY_HOST, null);
    String cacheRoot = preferences.getString(DLNA_PROPERTY_CACHE_ROOT, null);
    StringBuilder result = new StringBuilder(HistoryInfo.encodeExtra(host));
    result.append(" ").append(HistoryInfo.encodeExtra(cacheRoot));
    return result.toString();
  }

  /**
   * {@inheritDoc}
   */
  public void cleanLocalData(final ProviderEntry entry) {
    // Rebuilds the local path that a download would use under cacheRoot/Dlna and deletes both the
    // cached file and any leftover temp file; any failure, including a path outside the root, is
    // only logged.
    try {
      String filePath = entry.getPath();
      File rootFile = new File(cacheRoot + DlnaEntry.SEPARATOR + DLNA_FOLDER);
      if (!rootFile.exists()) {
        rootFile.mkdirs();
      }
      String parent = getParent(filePath);
      File dlnaFile = new File(rootFile, parent);
      String name = getName(filePath);
      File responseFile = new File(dlnaFile, name);
      // Both checks run before the entry's folder is created, so a path resolving outside the root
      // throws before anything is created or deleted there.
      checkInside(rootFile, dlnaFile, filePath);
      checkInside(rootFile, responseFile, filePath);
      if (!dlnaFile.exists()) {
        dlnaFile.mkdirs();
      }
      // A partial download can leave the temp file behind, so it is removed together with the
      // finished file.
      File tempFile = FileHelper.getTempFileForDownload(responseFile);
      if (responseFile.exists()) {
        responseFile.delete();
      }
      if (tempFile.exists()) {
        tempFile.delete();
      }
    } catch (Throwable e) {
      LOG.error("Unable to delete local file for entry : " + entry.getPath(), e);
    }
  }

  /**
   * {@inheritDoc}
   */
  public boolean isLocal() {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  public void clearFolderCache() {
    // Also called from the wifi receiver when wifi is turned off, dropping both folder listings
    // and single entries.
    if (cache != null) {
      cache.clearCache();
    }
  }

  /**
   * {@inheritDoc}
   */
  public String getRoot() {
    // Paths on this provider start from "/", the same value getFile treats as the root.
    return ROOT;
  }

  /**
   * {@inheritDoc}
   */
  public String getDbPath(final String currentFolderPath, final String compressedArchiveName) {
    // Return folder/path/archive.zip
    return new StringBuilder().append(currentFolderPath)
        .append(currentFolderPath.endsWith(File.separator) ? "" : File.separator).append(compressedArchiveName)
        .toString();
  }

  /**
   * {@inheritDoc}
   */
  public String getDbFileId(final String currentFolderPath, final String fileId) {
    // Return folder/path/fileId
    return new StringBuilder().append(currentFolderPath)
        .append(currentFolderPath.endsWith(File.separator) ? "" : File.separator).append(fileId).toString();
  }

  /**
   * Ensures that a local file stays under the given root folder.
   * 
   * @param root
   *          the root folder.
   * @param file
   *          the local file.
   * @param filePath
   *          the entry path.
   * @throws IOException
   *           if the file is not located under the root folder.
   */
  private static void checkInside(final File root, final File file, final String filePath) throws IOException {
    // Canonical paths resolve ".." and symbolic links; the prefix ends with a separator so that,
    // for a root "/a/Dlna", the path "/a/Dlna2/x" is rejected while "/a/Dlna/x" is accepted.
    String rootPath = root.getCanonicalPath();
    String path = file.getCanonicalPath();
    String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
    // The root itself is allowed, which happens when an entry lies directly under "/" and its
    // parent maps to the root folder.
    if (!path.equals(rootPath) && !path.startsWith(prefix)) {
      throw new IOException("Invalid local path for entry: " + filePath);
    }
  }

  /**
   * @param filePath
   *          current file path.
   * @return the parent for current file
   */
  private final static String getParent(final String filePath) {
    // Keeps the trailing separator: "/Music/Album/a.jpg" gives "/Music/Album/", while "/Music/"
    // gives the separator itself because the only separator left sits at index 0; null also gives
    // the separator.
    String result = DlnaEntry.SEPARATOR;
    if (filePath != null) {
      String parent = filePath;
      if (parent.length() > 0 && parent.endsWith(DlnaEntry.SEPARATOR)) {
        parent = parent.substring(0, parent.length() - 1);
      }
      int index = parent.lastIndexOf(DlnaEntry.SEPARATOR);
      if (index > 0) {
        result = parent.substring(0, index + 1);
      }
    }
    return result;
  }

  /**
   * @param filePath
   *          current file path.
   * @return the name for current file
   */
  private final static String getName(final String filePath) {
    // Returns the last segment without its trailing separator: "/Music/" gives "Music", a path
    // with no separator is returned whole, and null gives the separator.
    String result = DlnaEntry.SEPARATOR;
    if (filePath != null) {
      String parent = filePath;
      if (parent.length() > 0 && parent.endsWith(DlnaEntry.SEPARATOR)) {
        parent = parent.substring(0, parent.length() - 1);
      }
      int index = parent.lastIndexOf(DlnaEntry.SEPARATOR);
      if (index >= 0) {
        result = parent.substring(index + 1);
      }
    }
    return result;
  }

  /**
   * Download file entry.
   * 
   * @param entry
   *          the entry to download.
   * @param dialog
   *          the progress dialog.
   * @param progress
   *          the progress item.
   * @return the local file path.
   */
  String downloadFile(final DlnaEntry entry, final ProgressDialog dialog, final LibraryProgressItem progress) {
    // Errors are shown to the user by default.
    return downloadFile(entry, dialog, progress, true);
  }

  /**
   * Download file entry.
   * 
   * @param entry
   *          the entry to download.
   * @param dialog
   *          the progress dialog.
   * @param progress
   *          the progress item.
   * @param displayError
   *          true to display error in toast if an error occurs, false otherwise.
   * @return the local file path.
   */
  String downloadFile(final DlnaEntry entry, final ProgressDialog dialog, final LibraryProgressItem progress,
      final boolean displayError) {
    // Downloads go to the configured cache root, the same folder that cleanLocalData cleans.
    return downloadFile(cacheRoot, entry, dialog, progress, displayError);
  }

  /**
   * Download file entry.
   * 
   * @param downloadfolder
   *          the target download folder.
   * @param entry
   *          the entry to download.
   * @param dialog
   *          the progress dialog.
   * @param progress
   *          the progress item.
   * @param displayError
   *          true to display error in toast if an error occurs, false otherwise.
   * @return the local file path.
   */
  String downloadFile(final String downloadfolder, final DlnaEntry entry, final ProgressDialog dialog,
      final LibraryProgressItem progress, final boolean displayError) {
    // Display error in bar
    View displayedView = null;
    // Errors are shown on the progress bar's view when a progress item is given, otherwise without
    // a view.
    if (progress != null) {
      displayedView = progress.getBar();
    }
    String result = null;
    String filePath = entry.getPath();
    InputStream inputStream = null;
    OutputStream outputStream = null;
    File tempFile = null;
    // The listener forwards the entry's progress to the dialog and the progress item; it is
    // registered only for this call and removed in the finally block.
    DownloadListener downloadListener = new DownloadListener() {
      @Override
      public void updateProgress(final int was, final int length) {
        if (dialog != null) {
          dialog.setMax(length);
          dialog.setProgress(was);
        }
        if (progress != null) {
          progress.updateProgress(was, length);
        }
      }
    };
    try {
      // Local copies follow the layout downloadfolder/Dlna/<parent path>/<name>.
      File rootFile = new File(downloadfolder + File.separator + DLNA_FOLDER + File.separator);
      if (!rootFile.exists()) {
        rootFile.mkdirs();
      }
      String parent = getParent(filePath);
      File dlnaFile = new File(rootFile, parent);
      // The target folder is checked before it is created, and the file itself after its final
      // name is known.
      checkInside(rootFile, dlnaFile, filePath);
      String name = getName(filePath);
      String extension = CoreHelper.getFileExtension(name);
      String urlPath = entry.getUrl();
      // A name without an extension takes the extension of the URL, appended after a dot, so the
      // local file keeps a usable file type.
      if (extension == null || extension.length() == 0) {
        extension = CoreHelper.getFileExtension(urlPath);
        // Append the extension found in the url
        name = name + "." + extension;
      }
      File responseFile = new File(dlnaFile, name);
      checkInside(rootFile, responseFile, filePath);
      if (!dlnaFile.exists()) {
        dlnaFile.mkdirs();
      }
      // Data is written to a temp file and renamed only after the whole stream was read, so an
      // interrupted transfer never leaves a file at the final path.
      tempFile = FileHelper.getTempFileForDownload(responseFile);
      entry.addDownloadListener(downloadListener);
      // We try to load cache and verify integrity
      // Verify size
      long entrySize = entry.getSize();
      // Locking on the entry makes concurrent downloads of the same entry run one after another;
      // the second one finds a complete file and skips the network.
      synchronized (entry) {
        // A cached copy is reused only if it exists and its length equals the entry's size;
        // otherwise both the old copy and any temp file are removed and the file is fetched again.
        if (!FileHelper.exists(responseFile) || responseFile.length() != entrySize) {
          if (tempFile.exists()) {
            tempFile.delete();
          }
          if (FileHelper.exists(responseFile)) {
            responseFile.delete();
          }
          int size = (int) entrySize;
          // Update progress dialog
          entry.notifyDownloadProgress(0, size);
          URL url = new URL(urlPath);
          HttpURLConnection conn = (HttpURLConnection) url.openConnection();
          // Connect and read each time out after 60 seconds.
          conn.setReadTimeout(60000 /* milliseconds */);
          conn.setConnectTimeout(60000 /* milliseconds */);
          conn.setRequestMethod("GET");
          conn.setDoInput(true);
          // Starts the query
          conn.connect();
          // Retrieve stream
          inputStream = conn.getInputStream();
          outputStream = new FileOutputStream(tempFile);
          byte[] buf = new byte[BUFFER_SIZE];
          // Retrieve content
          int total = 0;
          int len;
          // The loop ends when read returns -1 at the end of the stream, or 0.
          while ((len = inputStream.read(buf)) > 0) {
            total += len;
            entry.notifyDownloadProgress(total, size);
            // Write file out
            outputStream.write(buf, 0, len);
          }
          // Streams are closed and nulled before the rename so the finally block does not close
          // them twice.
          outputStream.close();
          outputStream = null;
          inputStream.close();
          inputStream = null;
          // Rename temp file
          tempFile.renameTo(responseFile);
        }
        // Set both after a fresh download and on a cache hit; it stays null if anything above
        // throws.
        result = responseFile.getAbsolutePath();
      }
    } catch (Throwable e) {
      // Any error, including a path outside the cache root, is logged, optionally shown, and leads
      // to a null result.
      String error = "Unable to download file: " + filePath + " from Dlna.";
      LOG.error(error, e);
      if (displayError) {
        CoreHelper.showErrorToast(displayedView, error, e);
      }
    } finally {
      // Clean
      entry.removeDownloadListener(downloadListener);
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (Throwable e) {
          LOG.error("Unable to close file.", e);
        }
      }
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (Throwable e) {
          LOG.error("Unable to close file.", e);
        }
      }
      // The temp file is removed under the entry lock so this cleanup does not run while another
      // download of the same entry is writing to it; after a successful rename it no longer
      // exists.
      synchronized (entry) {
        if ((tempFile != null) && tempFile.exists()) {
          tempFile.delete();
        }
      }
    }
    return result;
  }

  /**
   * Download file data.
   * 
   * @param entry
   *          the entry to download.
   * @param progress
   *          the progress item.
   * @return the data.
   */
  byte[] downloadData(final DlnaEntry entry, final LibraryProgressItem progress) {
    return downloadData(entry, progress, true);
  }

  /**
   * Download file data.
   * 
   * @param entry
   *          the entry to download.
   * @param progress
   *          the progress item.
   * @param displayError
   *          true to display error in toast if an error occurs, false otherwise.
   * @return the data.
   */
  byte[] downloadData(final DlnaEntry entry, final LibraryProgressItem progress, final boolean displayError) {
    // Display error in bar
    View displayedView = null;
    // Same flow as downloadFile but into memory: there is no local cache, so every call fetches
    // the data again.
    if (progress != null) {
      displayedView = progress.getBar();
    }
    byte[] data = null;
    String filePath = entry.getPath();
    ByteArrayOutputStream outputStream = null;
    InputStream inputStream = null;
    DownloadListener downloadListener = new DownloadListener() {
      @Override
      public void updateProgress(final int was, final int length) {
        if (progress != null) {
          progress.updateProgress(was, length);
        }
      }
    };
    try {
      String name = getName(filePath);
      String extension = CoreHelper.getFileExtension(name);
      String urlPath = entry.getUrl();
      if (extension == null || extension.length() == 0) {
        extension = CoreHelper.getFileExtension(urlPath);
        new StringBuilder().append(name).append(".").append(extension).toString();
      }
      // Progress goes only to the progress item here; the listener is removed again in the finally
      // block.
      entry.addDownloadListener(downloadListener);
      long entrySize = entry.getSize();
      // We retrieve data
      synchronized (entry) {
        int size = (int) entrySize;
        // Update progress dialog
        entry.notifyDownloadProgress(0, size);
        URL url = new URL(urlPath);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Same 60-second connect and read timeouts as downloadFile.
        conn.setReadTimeout(60000 /* milliseconds */);
        conn.setConnectTimeout(60000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Starts the query
        conn.connect();
        // Retrieve stream
        inputStream = conn.getInputStream();
        outputStream = new ByteArrayOutputStream(JPG_BUFFER_SIZE);
        byte[] buf = new byte[BUFFER_SIZE];
        // Retrieve content
        int total = 0;
        int len;
        while ((len = inputStream.read(buf)) > 0) {
          total += len;
          entry.notifyDownloadProgress(total, size);
          // Write data out
          outputStream.write(buf, 0, len);
        }
        // The bytes are taken before the streams close; on any error data stays null.
        data = outputStream.toByteArray();
        outputStream.close();
        outputStream = null;
        inputStream.close();
        inputStream = null;
      }
    } catch (Throwable e) {
      // Any error is logged, optionally shown on the progress bar, and leads to a null result.
      String error = "Unable to download file: " + filePath + " from Dlna.";
      LOG.error(error, e);
      if (displayError) {
        CoreHelper.showErrorToast(displayedView, error, e);
      }
    } finally {
      // Clean
      entry.removeDownloadListener(downloadListener);
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (Throwable e) {
          LOG.error("Unable to close file.", e);
        }
      }
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (Throwable e) {
          LOG.error("Unable to close file.", e);
        }
      }
    }
    return data;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isHierarchical() {
    // Entries form a folder tree below the root, browsed level by level.
    return true;
  }

  /**
   * Cleans properties. {@inheritDoc}
   */
  public void clean(final Context context) {
    // Mirrors the API level check in preLoad; clears the selected server, drops the service
    // reference at once, and unregisters the receiver and unbinds through the activity stored by
    // preLoad, so a later preLoad can bind again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
      if (server != null) {
        server = null;
      }
      service = null;
      if (serviceActivity != null) {
        try {
          serviceActivity.unregisterReceiver(receiver);
        } catch (Exception e) {
          LOG.error("Unable to unregister receiver", e);
        }
        if (serviceConnection != null) {
          try {
            serviceActivity.unbindService(serviceConnection);
          } catch (Exception e) {
            LOG.error("Unable to unbind service", e);
          }
          serviceConnection = null;
        }
        serviceActivity = null;
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean shouldSortEntriesInBrowser() {
    // Listings are also sorted by the browser, on top of the server's sort by title.
    return true;
  }
}

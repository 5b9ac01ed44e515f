package org.telderia.geek.bdviewer.provider.webdav;

import android.app.ProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

/**
 * Represents an entry on a WebDAV server.
 */
public final class WebDavEntry
    implements ProviderEntry {

  /** Separator for path on the server. */
  public static final String SEPARATOR = File.separator;
  /** Current directory. */
  public static final String CURRENT = ".";

  /** Instance of the classes we need to notify. */
  private final List<DownloadListener> downloadListeners = Collections.synchronizedList(new ArrayList<DownloadListener>());

  /** Name of the file. */
  private String name;
  /** Parent of the file. */
  private String parent;
  /** Path of the file. */
  private String path;
  /** Is it a folder ?. */
  private boolean isFolder;
  /** Size of the file. */
  private long size;

  /** The provider. */
  private final WebDavProvider provider;

  /**
   * Constructor of the class.
   * 
   * @param name the name
   * @param parent the parent
   * @param isFolder is it a folder
   * @param path the path
   * @param size the size of the file
   * @param provider the provider
   */
  public WebDavEntry(WebDavProvider provider, String name, String parent, boolean isFolder, long size, String path) {
    super();
    this.name = name;
    this.parent = parent;
    this.isFolder = isFolder;
    this.path = path;
    this.size = size;
    this.provider = provider;
  }

  /**
   * Constructor of the class.
   * 
   * @param name the name
   * @param parent the parent
   * @param isFolder is it a folder
   * @param size the size of the file
   */
  public WebDavEntry(WebDavProvider provider, String name, String parent, boolean isFolder, long size) {
    // Joins parent and name with exactly one separator, and a folder path always ends with one.
    // Folder "vol1" under "/comics" gives "/comics/vol1/"; file "a.cbz" under "/comics/" gives
    // "/comics/a.cbz". The parent must not be null.
    this(provider, name, parent, isFolder, size,
        parent + (parent.endsWith(SEPARATOR) ? "" : SEPARATOR) + name + (isFolder && !name.endsWith(SEPARATOR) ? SEPARATOR : ""));
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public String getName() {
    return name;
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public String getParent() {
    return parent;
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public String getPath() {
    return path;
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public boolean isFile() {
    return !isFolder;
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public boolean isFolder() {
    return isFolder;
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public int compareTo(ProviderEntry another) {
    // Entries are ordered by full path, ignoring case. The trailing separator on folders affects
    // the order: "/a/b.cbz" sorts before "/a/b/" because '.' precedes '/'.
    return getPath().compareToIgnoreCase(another.getPath());
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public void download(String cacheDir, ProgressDialog progress) {
    this.provider.downloadFile(cacheDir, this, progress, null, true);
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public String getLocalPath() {
    // The cast picks the LibraryProgressItem overload. A bare null would be ambiguous with
    // getLocalPath(ProgressDialog).
    return this.getLocalPath((LibraryProgressItem) null);
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public String getLocalPath(ProgressDialog progress) {
    return this.provider.downloadFile(this, progress, null);
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public String getLocalPath(LibraryProgressItem libraryProgress) {
    return this.provider.downloadFile(this, null, libraryProgress);
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public String getLocalPathForThumbnail() {
    return this.getLocalPathForThumbnail(null);
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public String getLocalPathForThumbnail(LibraryProgressItem libraryProgress) {
    // The false flag sets this fetch apart from the full download made by getLocalPath.
    return this.provider.downloadFile(this, null, libraryProgress, false);
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public String getLocalPathForCover() {
    // A cover is fetched exactly like a thumbnail.
    return this.getLocalPathForThumbnail();
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public String getLocalPathForCover(LibraryProgressItem libraryProgress) {
    return this.getLocalPathForThumbnail(libraryProgress);
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public String getPrettyPath() {
    return getPath();
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public long getSize() {
    // Folders always report 0, whatever size was passed to the constructor.
    return (isFile() ? this.size : 0);
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public void cleanLocalData() {
    this.provider.cleanLocalData(this);
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public boolean isLocal() {
    // WebDAV entries are always remote and are reached only through provider downloads.
    return false;
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public void addDownloadListener(DownloadListener listener) {
    this.downloadListeners.add(listener);
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public void removeDownloadListener(DownloadListener listener) {
    this.downloadListeners.remove(listener);
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public void notifyDownloadProgress(int currentSize, int totalSize) {
    // Listeners are called on a snapshot, so a listener can remove itself during a callback
    // without a ConcurrentModificationException. The copy is taken under the synchronized list's
    // lock.
    List<DownloadListener> list = new ArrayList<DownloadListener>(this.downloadListeners);
    for (DownloadListener listener : list) {
      listener.updateProgress(currentSize, totalSize);
    }
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public String getId() {
    // The id is the bare name. Cache entries are keyed by parent as the module and by name as the
    // id.
    return this.getName();
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public String getCacheModule() {
    return this.getParent();
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public String getCacheId() {
    return this.getName();
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public boolean isStream() {
    // Entries are never streamed. Content is always fetched through the provider's download
    // methods.
    return false;
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public void close() {
    // Nothing
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public byte[] getLocalData(LibraryProgressItem libraryProgress) {
    return this.provider.downloadData(this, libraryProgress);
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public byte[] getLocalDataForThumbnail(LibraryProgressItem libraryProgress) {
    return this.provider.downloadData(this, libraryProgress, false);
  }

}

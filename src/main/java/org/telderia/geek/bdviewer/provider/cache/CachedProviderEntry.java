/*
 * Wraps a provider entry so it can sit in a folder listing of the provider cache while remembering
 * the path it was cached under. Every ProviderEntry method forwards unchanged to the wrapped
 * entry, so callers see the same name, paths, size, downloads and listeners as the original. Only
 * getCachePath and getWrapped are added. ProviderCache reads getCachePath when it evicts a folder
 * listing, to drop the matching single-entry slot.
 */
package org.telderia.geek.bdviewer.provider.cache;

import android.app.ProgressDialog;

import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

/**
 * Entry in the provider's cache.
 *
 * @param <T> The class of the cached element.
 */
public final class CachedProviderEntry<T extends ProviderEntry> implements ProviderEntry {

	/**
	 * The entry that all interface calls forward to. It is fixed at construction and returned with
	 * its own type by getWrapped, for code that needs provider-specific methods.
	 */
	private final T entry;
	/**
	 * Key under which the wrapped entry may also be held in ProviderCache's per-path map. It is
	 * package-visible and non-final, so code in this package can change it after construction.
	 */
	String cachePath;

	/**
	 * Constructor.
	 * @param entry
	 */
	public CachedProviderEntry(T entry, String path) {
		this.entry = entry;
		this.cachePath = path;
	}

	public T getWrapped() {
		return this.entry;
	}

	@Override
	public int compareTo(ProviderEntry another) {
		// Ordering comes entirely from the wrapped entry, so a wrapper sorts where its entry
		// would.
		return this.entry.compareTo(another);
	}

	@Override
	public String getPath() {
		return this.entry.getPath();
	}

	@Override
	public String getPrettyPath() {
		return this.entry.getPrettyPath();
	}

	@Override
	public String getName() {
		return this.entry.getName();
	}

	@Override
	public String getParent() {
		return this.entry.getParent();
	}

	@Override
	public boolean isFolder() {
		return this.entry.isFolder();
	}

	@Override
	public boolean isFile() {
		return this.entry.isFile();
	}

	/**
	 * Downloads and local-path lookups run on the wrapped entry, so the resulting files and
	 * progress reporting are those of the original.
	 */
	@Override
	public void download(String downloadFolder, ProgressDialog pd) {
		this.entry.download(downloadFolder, pd);
	}

	@Override
	public String getLocalPath() {
		return this.entry.getLocalPath();
	}

	@Override
	public String getLocalPath(ProgressDialog pd) {
		return this.entry.getLocalPath(pd);
	}

	@Override
	public String getLocalPath(LibraryProgressItem pb) {
		return this.entry.getLocalPath(pb);
	}

	@Override
	public String getLocalPathForThumbnail() {
		return this.entry.getLocalPathForThumbnail();
	}

	@Override
	public String getLocalPathForThumbnail(LibraryProgressItem pb) {
		return this.entry.getLocalPathForThumbnail(pb);
	}

	@Override
	public String getLocalPathForCover() {
		return this.entry.getLocalPathForCover();
	}

	@Override
	public String getLocalPathForCover(LibraryProgressItem pb) {
		return this.entry.getLocalPathForCover(pb);
	}

	@Override
	public long getSize() {
		return this.entry.getSize();
	}

	public String getCachePath() {
		return this.cachePath;
	}

	@Override
	public void cleanLocalData() {
		this.entry.cleanLocalData();
	}

	@Override
	public boolean isLocal() {
		return this.entry.isLocal();
	}

	@Override
	public void addDownloadListener(DownloadListener listener) {
		// Listeners are registered on the wrapped entry, so progress notified through either
		// object reaches the same listeners.
		this.entry.addDownloadListener(listener);
	}

	@Override
	public void removeDownloadListener(DownloadListener listener) {
		this.entry.removeDownloadListener(listener);
	}

	@Override
	public void notifyDownloadProgress(int current, int total) {
		this.entry.notifyDownloadProgress(current, total);
	}

	@Override
	public String getId() {
		return this.entry.getId();
	}

	@Override
	public String getCacheModule() {
		return this.entry.getCacheModule();
	}

	@Override
	public String getCacheId() {
		return this.entry.getCacheId();
	}

	@Override
	public void close() {
		this.entry.close();
	}

	@Override
	public boolean isStream() {
		return this.entry.isStream();
	}

	@Override
	public byte[] getLocalData(LibraryProgressItem pb) {
		return this.entry.getLocalData(pb);
	}

	@Override
	public byte[] getLocalDataForThumbnail(LibraryProgressItem pb) {
		return this.entry.getLocalDataForThumbnail(pb);
	}

}

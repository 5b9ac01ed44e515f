package org.telderia.geek.bdviewer.provider.cache;

import java.util.List;

import org.telderia.geek.bdviewer.provider.ProviderEntry;

/**
 * Entry list in the provider's cache.
 *
 */
public final class CachedProviderEntryList {

	private final List<ProviderEntry> entryList;
	private final long timestamp;

	/**
	 * Constructor.
	 * @param entryList
	 */
	public CachedProviderEntryList(List<ProviderEntry> entryList) {
		// Kept as given, not copied, so later changes by the caller show through.
		this.entryList = entryList;
		// Wall-clock milliseconds at construction, never refreshed.
		this.timestamp = System.currentTimeMillis();
	}

	/**
	 * @return the entryList
	 */
	public List<ProviderEntry> getEntryList() {
		return entryList;
	}

	/**
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

}

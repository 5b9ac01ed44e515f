/*
 * Holds two synchronized, insertion-ordered maps for a provider: single entries by path, and
 * wrapped folder listings by folder path. Only the folder map is capped, at CACHE_MAX_SIZE. When
 * it grows past that cap, the oldest listings are dropped, and each of their entries' cache paths
 * is removed from the path map too.
 */
package org.telderia.geek.bdviewer.provider.cache;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.telderia.geek.bdviewer.provider.ProviderEntry;

/**
 * Cache for provider.
 *
 */
public final class ProviderCache<T extends ProviderEntry> {

	private static final int CACHE_MAX_SIZE = 20;

	private Map<String, T> entryForPathCache = Collections.synchronizedMap(new LinkedHashMap<String, T>(50));
	private Map<String, List<CachedProviderEntry<T>>> entryListForFolderCache = Collections.synchronizedMap(new LinkedHashMap<String, List<CachedProviderEntry<T>>>(CACHE_MAX_SIZE));

	public T getEntryFromCache(String path) {
		return entryForPathCache.get(path);
	}

	public void setEntryFromCache(String path, T entry) {
		this.entryForPathCache.put(path, entry);
	}
	
	public List<CachedProviderEntry<T>> getEntriesForFolderFromCache(String path) {
		return entryListForFolderCache.get(path);
	}

	public void setEntriesForFolderFromCache(String path,  List<CachedProviderEntry<T>> entries) {
		entryListForFolderCache.put(path, entries);
		
		// Check cache max size
		int loop = entryListForFolderCache.size() - CACHE_MAX_SIZE;
		// With 22 listings the loop runs twice, each time taking the first key in insertion order,
		// which is the oldest put. Re-putting an existing folder keeps its old position.
		synchronized(entryListForFolderCache) {
			for (int i = 0; i < loop; i++) {
				String key = entryListForFolderCache.keySet().iterator().next();
				List<CachedProviderEntry<T>> elementsToRemove = entryListForFolderCache.remove(key);
				if (elementsToRemove != null) {
					for (CachedProviderEntry<T> current: elementsToRemove) {
						synchronized(current) {
							String cachePath = current.getCachePath();
							entryForPathCache.remove(cachePath);
						}
					}
				}
			}
		}		
	}
	
	public void clearCache() {
		this.entryForPathCache.clear();
		this.entryListForFolderCache.clear();
	}
	
	/**
	 * Returns the synchronized map itself, which is its own mutex, so a caller holding a lock on
	 * it blocks every other call on the path map.
	 */
	public Object getEntryForPathLock() {
		return this.entryForPathCache;
	}
}

/*
 * Exposes the local filesystem as a Provider through one shared instance. Lookups build a
 * java.io.File from the given path, and the two wrap helpers turn files that exist into FileEntry
 * objects, returning null or skipping the rest. Listings come from File.listFiles, optionally
 * through a FileFilterWrapper that adapts the ProviderEntryFilter so each file is filtered during
 * listing. Most lifecycle, cache and property hooks do nothing since files are read in place, and
 * getDbPath and getDbFileId join a folder and a name with the platform separator.
 */
package org.telderia.geek.bdviewer.provider.file;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.telderia.geek.bdviewer.core.history.HistoryInfo;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.property.PropertyProvider;

/**
 * This provider matches local file.
 * 
 */
public final class FileProvider implements Provider {

	/** Here is stored the root source folder. */
	public static final String SOURCE_ROOT = "/";

	/** The SD card source folder. */
	@SuppressLint("SdCardPath")
	public static final String SOURCE_CARTE_SD = "/sdcard";

	/** The default root. */
	private static final String ROOT = "/";

	/**
	 * Created eagerly at class load; the private constructor keeps it the only instance.
	 */
	private static final FileProvider INSTANCE = new FileProvider();

	/** The file property prefix. */
	public static final String FILE_PROPERTY_PREFIX = FileProvider.class.getName();

	/** The file property key for the cache root. */
	public static final String FILE_PROPERTY_CACHE_ROOT = FILE_PROPERTY_PREFIX + ".cache.root";

	/**
	 * Return the single instance of the FileProvider.
	 * 
	 * @return the unique instance
	 */
	public static final FileProvider getInstance() {
		return INSTANCE;
	}

	private FileProvider() {
		// can not be instantiated
	}

	@Override
	public ProviderEntry getFile(String pathName, String pathChild, View progress) {
		// The progress view is not used; the result is null when the resolved file does not exist.
		File file = new File(pathName, pathChild);
		return wrap(file);
	}

	@Override
	public ProviderEntry getFile(String pathName, View progress) {
		File file = new File(pathName);
		return wrap(file);
	}

	@Override
	public ProviderEntry[] getFiles(String pathName, View progress) {
		File file = new File(pathName);
		// listFiles returns null for a path that is not a directory or on an I/O error; wrap turns
		// that into an empty array.
		File[] files = file.listFiles();
		return wrap(files);
	}

	@Override
	public ProviderEntry[] getFiles(String pathName, ProviderEntryFilter filter, View progress) {
		File file = new File(pathName);
		File[] files = file.listFiles(new FileFilterWrapper(filter));
		return wrap(files);
	}

	/**
	 * Keeps only files that exist at wrap time, so the result can be shorter than the listing,
	 * e.g. a file removed after listFiles is dropped.
	 */
	private static final ProviderEntry[] wrap(File... files) {
		int length = 0;
		if (files != null) {
			length = files.length;
		}
		List<ProviderEntry> list = new ArrayList<ProviderEntry>(length);
		for (int loop = 0; loop < length; loop++) {
			File file = files[loop];
			if (file.exists()) {
				list.add(new FileEntry(file));
			}
		}
		// The zero-length array only gives toArray the element type; it allocates a correctly
		// sized array.
		return list.toArray(new ProviderEntry[0]);
	}

	private static final ProviderEntry wrap(File file) {
		ProviderEntry entry = null;
		// Returns null instead of an entry for a missing path, so callers of getFile must check
		// for null.
		if (file.exists()) {
			entry = new FileEntry(file);
		}
		return entry;
	}

	@Override
	public String getRoot() {
		return ROOT;
	}

	@Override
	public Type getType() {
		return Type.FILE;
	}

	@Override
	public void init(Context context, PropertyProvider provider) {
		// nothing to init
	}

	@Override
	public void saveProperties(Intent intent, ProviderEntry file, SharedPreferences prefs) {
		// nothing to save
	}

	@Override
	public void init(Context context, String propertiesFile, SharedPreferences prefs) {
		// nothing to init
	}

	@Override
	public void saveProperties(SharedPreferences prefs, HistoryInfo info) {
		// Stores the string from getExtra in the history info; getExtra ignores prefs and returns
		// a fixed value.
		String extra = getExtra(prefs);
		info.setExtra(extra);
	}

	@Override
	public void saveProperties(SharedPreferences prefs, Intent intent) {
		// nothing to save
	}

	@Override
	public void cleanLocalData(ProviderEntry entry) {
		// no local cache
	}

	@Override
	public boolean isLocal() {
		return true;
	}

	@Override
	public void clearFolderCache() {
		// no local cache
	}

	@Override
	public void preLoad(Activity context) {
		// nothing to do
	}

	@Override
	public void clean(Context context) {
		// nothing to do
	}

	@Override
	public String getDbPath(String currentFolderPath, String path) {
		// Adds a separator only when absent: "/sdcard/comics" with "a.cbz" and "/sdcard/comics/"
		// with "a.cbz" both give "/sdcard/comics/a.cbz".
		String result = currentFolderPath;
		if (!currentFolderPath.endsWith(File.separator)) {
			result += File.separator;
		}
		result += path;

		return result;
	}

	@Override
	@SuppressWarnings("javadoc")
	public boolean isHierarchical() {
		return true;
	}

	@Override
	@SuppressWarnings("javadoc")
	public String getExtra(SharedPreferences prefs) {
		return "???";
	}

	@Override
	@SuppressWarnings("javadoc")
	public boolean shouldSortEntriesInBrowser() {
		return true;
	}

	@Override
	public String getDbFileId(String currentFolderPath, String name) {
		// Same joining as getDbPath, so a file's id equals its full path.
		String result = currentFolderPath;
		if (!currentFolderPath.endsWith(File.separator)) {
			result += File.separator;
		}

		result += name;
		return result;
	}
}

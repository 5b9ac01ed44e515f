package org.telderia.geek.bdviewer.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.telderia.geek.bdviewer.core.history.HistoryInfo;
import org.telderia.geek.bdviewer.provider.property.PropertyProvider;

/**
 * Interface to handle all providers
 * 
 */
public interface Provider {

	/**
	 * Separator to save directory,files...
	 */
	String UNIQUE_SEPARATOR = "-C_V-";

	/**
	 * Time to wait between two provider download checks
	 */
	long PROVIDER_DOWNLOAD_WAIT_STEP = 500;

	/**
	 * Max time to wait the end of a download during a provider actions
	 */
	long PROVIDER_DOWNLOAD_WAIT_TIMEOUT = 5000;

	/**
	 * Buffer size to read data from jpg file
	 */
	int JPG_BUFFER_SIZE = 50000;

	/**
	 * Type of the provider
	 */
	enum Type {
		/**
		 * File
		 */
		FILE,

		/**
		 * Webdav
		 */
		WEBDAV,

		/**
		 * Samba
		 */
		SAMBA,

		/**
		 * SFTP
		 */
		SFTP,

		/**
		 * FTP
		 */
		FTP,

		/**
		 * Google drive
		 */
		DRIVE,

		/**
		 * Universal Plug And Play
		 */
		UPNP,

		/**
		 * OPDS
		 */
		OPDS,
		
		/**
		 * Ubooquity
		 */
		UBOOQUITY, 
		
		/**
		 * Dropbox
		 */
		DROPBOX, 
		
		/**
		 * SkyDrive
		 */
		SKYDRIVE;

		/**
		 * Type used when none is given; ProviderFactory maps every value to a provider instance.
		 */
		public static final Type DEFAULT = FILE;
	}

	/**
	 * Init data for the provider
	 * 
	 * @param context
	 *            Current context
	 * @param root
	 *            Root of the provider to access folders/files for the provider
	 * @param shareprefs
	 *            Preferences in which we should store necessary informations to
	 *            retrieve the root file of this provider
	 */
	void init(Context context, String root, SharedPreferences shareprefs);

	/**
	 * Init data for the provider
	 * 
	 * @param context
	 * @param provider
	 */
	void init(Context context, PropertyProvider provider);

	/**
	 * Get the root directory of the provider.
	 * 
	 * @return Root of the provider
	 */
	String getRoot();

	/**
	 * Return all informations to determine file on the provider (for a comic
	 * history for example).<br/>
	 * This string should contains all informations to construct the file on the
	 * provider: path, folder, etc.
	 * 
	 * @param folder
	 *            Folder of the file to retrieve informations
	 * @param name
	 *            Name of the file to retrieve informations
	 * @return Complete path to retrieve the file on the disk during next
	 *         session
	 */
	String getDbPath(String folder, String name);

	/**
	 * Get the id of a file.<br/>
	 * The id should be unique and used to save information like history, etc
	 * 
	 * @param folder
	 *            Folder of the file to retrieve information
	 * @param name
	 *            Name of the file to retrieve information
	 * @return Id of the file
	 */
	String getDbFileId(String folder, String name);

	/**
	 * Get extra to identify a provider (used to retrieve cover of provider)
	 * 
	 * @param sharedprefs
	 *            Preferences to retrieve extra information from
	 * @return Extra information to retrieve the provider favorites
	 */
	String getExtra(SharedPreferences sharedprefs);

	/**
	 * Get type of the Provider
	 * 
	 * @return Type of the provider
	 */
	Type getType();

	/**
	 * Test if provider is a local or a remote one
	 * 
	 * @return True if provider is linked to the local device
	 */
	boolean isLocal();

	/**
	 * Get files and folders for the given root
	 * 
	 * @param root
	 *            of folder, file list to get
	 * @param activity
	 *            Current activity
	 * @return Array containing files and folders in the root folder
	 */
	ProviderEntry[] getFiles(String root, View activity);

	/**
	 * Get files and folders for the given root
	 * 
	 * @param root
	 *            of folder, file list to get
	 * @param filter
	 *            Filter
	 * @param activity
	 *            Current activity
	 * @return Array containing files and folders in the root folder
	 */
	ProviderEntry[] getFiles(String root, ProviderEntryFilter filter,
			View activity);

	/**
	 * Get a file from the provider
	 * 
	 * @param root
	 *            Name of file to get
	 * @param activity
	 *            Current activity
	 * @return File
	 */
	ProviderEntry getFile(String root, View activity);

	/**
	 * Get a file from the provider
	 * 
	 * @param root
	 *            Root of file to get
	 * @param name
	 *            Name of file to get
	 * @param activity
	 *            Current activity
	 * @return File
	 */
	ProviderEntry getFile(String root, String name, View activity);

	/**
	 * Clear cache for folders
	 */
	void clearFolderCache();

	/**
	 * Preload necessary informations for provider
	 * 
	 * @param activity
	 *            Current activity
	 */
	void preLoad(Activity activity);

	/**
	 * Free necessary data for provider
	 */
	void clean(Context context);

	/**
	 * Test if provider is able to handle file hierarchy
	 * 
	 * @return True if provider is hierarchical
	 */
	boolean isHierarchical();

	/**
	 * Save properties into SharedPreference to browse next time the same file
	 * 
	 * @param editorPrefs
	 *            Shared preference editor
	 * @param historyInfo
	 *            History information to save
	 */
	void saveProperties(SharedPreferences editorPrefs,
			HistoryInfo historyInfo);

	/**
	 * Save properties into SharedPreference to browse next time the same file
	 * 
	 * @param editorPrefs
	 *            Shared preference editor
	 * @param intent
	 *            Intent from which we want to save properties when quitting the
	 *            application
	 */
	void saveProperties(SharedPreferences editorPrefs, Intent intent);

	/**
	 * Save properties into an Intent and an EditorPrefs
	 * 
	 * @param outSave
	 *            Intent to fill with properties
	 * @param entry
	 *            Current file opened
	 * @param editorPrefs
	 *            Editor
	 */
	void saveProperties(Intent outSave, ProviderEntry entry, SharedPreferences editorPrefs);

	/**
	 * Test if entries should be displayed as Alphabetical order in the browser
	 * 
	 * @return True if sort needed
	 */
	boolean shouldSortEntriesInBrowser();

	/**
	 * Clean local of cached data for an entry
	 * 
	 * @param entry
	 *            Entry to remove catched data
	 */
	void cleanLocalData(ProviderEntry entry);
}

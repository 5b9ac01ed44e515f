/*
 * Single SkyDrive provider that lists remote folders through SkydriveHelper and downloads file
 * contents either into a local cache folder or into memory. Lookups by id and folder listings go
 * through a ProviderCache, so each remote id is represented by one shared SkydriveEntry; this
 * matters because downloads lock on that entry object. One of the init methods must set cacheRoot
 * before the cache-root download overloads or cleanLocalData are used. getExtra stores cacheRoot
 * for the history, and the string init restores it. File downloads stream into a temp file, then
 * rename it to cacheRoot/SkyDrive/parentId/name, reporting progress through the entry's listeners.
 */
package org.telderia.geek.bdviewer.provider.skydrive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.access.SkydriveHelper;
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
import org.telderia.geek.bdviewer.provider.skydrive.data.SkyDriveObject;

public final class SkydriveProvider implements Provider {
	
	private static final Logger     LOG                = LoggerBuilder.getLogger (SkydriveProvider.class.getName ()); 
	/**
	 * Created eagerly; the private constructor keeps this the only instance, so every entry refers
	 * back to the same cache.
	 */
	private static final SkydriveProvider INSTANCE     = new SkydriveProvider ();
	private static final String           ROOT         = "/me/skydrive";
	/**
	 * Subfolder of the cache root holding all SkyDrive downloads; SkydriveEntry also reports it as
	 * its cache module.
	 */
	static final         String           SKYDRIVE_FOLDER  = "SkyDrive";
	/**
	 * Read chunk of 10 * 1024 = 10240 bytes for both file and in-memory downloads.
	 */
	private static final int              BUFFER_SIZE      = 10 * 1024;
	static final         PathFormater     FORMATER          = new PathFormater (SkydriveEntry.SEPARATOR);
                                                        	
    private String                    cacheRoot;
    /*
     * Cache of entries and folder listings, in order to accelerate
     * the display and avoid listing the content of skydrive too many times
     */
    private ProviderCache<SkydriveEntry> cache = new ProviderCache<SkydriveEntry> ();
	
	private SkydriveProvider () {
		super ();
	}
	
	public final static Provider getInstance () {
		return INSTANCE;
	}
	
	@SuppressWarnings ("synthetic-access")
	@Override
	public ProviderEntry getFile (String  parent, 
			                      String  name, 
			                      View    view) {
		ProviderEntry ret = null;
		
		// "../" or a null name means navigating upward, so the parent is resolved instead. An
		// unknown name also falls back to the parent.
		if (name != null && ! ("../".equals (name))) {
			ret = getFile (name, view);
			if (ret == null) {
				ret = getFile (parent, view);
			}
		}
		else {
			ret = getFile (parent, view);
		}
		
		return ret;
	}
	
	@Override
	public ProviderEntry getFile (String  filePath, 
			                      View    view) {
		SkydriveEntry entry = null;
		
		// First check in cache
		entry = this.cache.getEntryFromCache (filePath);
		
		if (entry == null) {
			try {
				// The remote lookup runs outside the lock so a slow network call does not block
				// other threads; the check repeated inside the lock keeps one entry per path.
				SkyDriveObject existingEntry = SkydriveHelper.find (filePath);

				if (existingEntry != null) {
					// Lock entry for path
					synchronized (this.cache.getEntryForPathLock ()) {
						// Check again in case another thread
						// created the entry while it was locked
						entry = this.cache.getEntryFromCache (filePath);
						
						if (entry == null) {
							entry = new SkydriveEntry (this, existingEntry);
							// Add this entry in cache
							this.cache.setEntryFromCache (filePath, entry);
						}
					}
				}
			}
			catch (Exception e) {
				// Unable to get the file. 
				String error = "Unable to get skydrive file : " + filePath;
				// On failure the error is logged and toasted, and null is returned.
				LOG.error (error, e);
				CoreHelper.showErrorToast (view, 
				                           error, 
				                           e);
			}
		}
		
		return entry;
	}
	
	@SuppressWarnings ("synthetic-access")
	@Override
	public ProviderEntry[] getFiles (String  folder, 
			                         View    view) {
		// A cached listing is returned as is and is not refreshed from SkyDrive until the cache is
		// cleared.
		List<CachedProviderEntry<SkydriveEntry>> skydriveFiles = this.cache.getEntriesForFolderFromCache (folder);
		
		if (skydriveFiles == null) {
			skydriveFiles = new ArrayList<CachedProviderEntry<SkydriveEntry>> ();
            
			try {
			    ArrayList<SkyDriveObject> fileList = SkydriveHelper.list (folder);
			    
			    for (SkyDriveObject file : fileList) {
			    	if (file != null) {
			    		// Entries are keyed by remote id, the same key getFile uses, so an entry
			    		// reached by listing and one fetched by id are the same object.
			    		String        path  = file.getId ();
			    		SkydriveEntry entry = null; 
			    		
			    		// Lock entry for path
			    		synchronized (this.cache.getEntryForPathLock ()) {
			    			entry = this.cache.getEntryFromCache (path);
			    			
			    			if (entry == null) {
			    				entry = new SkydriveEntry (this, file);
			    				this.cache.setEntryFromCache (path, entry);
			    			}
			    		}
			    		
			    		skydriveFiles.add (new CachedProviderEntry<SkydriveEntry> (entry, path));
			    	}
			    }
			}
			catch (Throwable e) {
				// Unable to access to the directory
				String error = "Unable to list skydrive files in : " + folder;
				LOG.error (error, e);
				CoreHelper.showErrorToast (view, 
				                           error, 
				                           e);
				// Returns the entries gathered before the error without caching the partial list,
				// so the next call lists the folder again.
				return skydriveFiles.toArray (new CachedProviderEntry [0]);
			}
			
	        // Set to cache
			this.cache.setEntriesForFolderFromCache (folder, skydriveFiles);
		}
		
		return skydriveFiles.toArray (new CachedProviderEntry [0]);
	}
	
	@Override
	public ProviderEntry[] getFiles (String               folder, 
			                         ProviderEntryFilter  filter, 
			                         View                 view) {
		List<ProviderEntry> list     = new ArrayList<ProviderEntry> ();
		ProviderEntry []    provEnts = getFiles (folder, view);
		
		if (provEnts != null) {
			for (ProviderEntry ent : provEnts) {
				// The filter must not be null; entries are kept in listing order.
				if (filter.accept (ent)) {
					list.add (ent);
				}
			}
		}
		
		return list.toArray (new ProviderEntry [0]);
	}
	
	@Override
	public Type getType () {
		return Type.SKYDRIVE;
	}
	
	@Override
	public void init (Context         context, 
			          PropertyProvider propertyProvider) {		
		// Takes the cache root from the application properties; the string-based init can replace
		// it later.
		this.cacheRoot = propertyProvider.getString (ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH);
	}

	private String getParent (String filePath) {
		String parent = SkydriveEntry.SEPARATOR;
		
		if (filePath != null) {
			File file = new File (filePath);
			
			parent = file.getParent ();
		}		
		return parent;
	}

	/**
	 * Canonical paths resolve ".." and links before comparing. The added separator stops a sibling
	 * such as /c/SkyDrive2 from passing for base /c/SkyDrive.
	 */
	private static boolean isInside (File base, File file) throws IOException {
		String basePath = base.getCanonicalPath ();
		String filePath = file.getCanonicalPath ();
		String prefix   = basePath.endsWith (File.separator) ? basePath : basePath + File.separator;
		
		return filePath.startsWith (prefix);
	}

	private final static String getName (String filePath) {
		String name = SkydriveEntry.SEPARATOR;
		
		if (filePath != null) {
			File file = new File (filePath);
			
			name = file.getName ();
		}		
		return name;
	}

	/**
	 * Returns the absolute path of the local copy, or null if anything fails. The file is
	 * downloaded only when no local file of the expected size exists.
	 */
	public String downloadFile (String              downloadFolder, 
			             final SkydriveEntry file, 
			             final ProgressDialog dialog,
			             final LibraryProgressItem progress,
			             boolean showError) {
		String           path       = null;
		FileOutputStream fos        = null;
		// Error toasts are anchored on the progress bar's view; when only a dialog is given, the
		// view passed is null.
		View             displayedView = progress != null ? progress.getBar () : null;
		File tempFile = null;
		
		// Set listener in order to update the progress
		DownloadListener listener = new DownloadListener () {				
			@Override
			public void updateProgress (int current, 
					                    int total) {
				if (dialog != null) {
					dialog.setMax (total);
					dialog.setProgress (current);
				}
				if (progress != null) {
					progress.updateProgress (current, total);
				}
			}
		};
 		
		try {
			file.addDownloadListener (listener);
			
   			File skyDriveDirectory = new File (downloadFolder + File.separator + SKYDRIVE_FOLDER);

   			if (! skyDriveDirectory.exists ()) {
   				skyDriveDirectory.mkdirs ();
   			}
            // Extract name of the file
            String name   = file.getName ();
            // Extract parent folder
            String parent = file.getParent ();
            
   			// The parent is the remote parent id, so files are grouped by their folder's id under
   			// the SkyDrive folder.
   			File parentSkydriveDirectory = new File (skyDriveDirectory, parent);
   			
    		// Compute path
    		File outputFile = new File (parentSkydriveDirectory, name);
    		
    		// Name and parent come from remote data; this check runs before mkdirs, so no folder
    		// or file is created outside the SkyDrive folder.
    		if (! isInside (skyDriveDirectory, outputFile)) {
    			throw new IOException ("Local path is outside of the cache folder: " + outputFile.getPath ());
    		}
    		
            // Create folder if not exists
   			if (! parentSkydriveDirectory.exists ()) {
   			    parentSkydriveDirectory.mkdirs ();
   			}
            // Compute temp path
            tempFile = FileHelper.getTempFileForDownload (outputFile);
            
            // Locks on the entry, so two threads fetching the same entry run one after the other
            // and the second finds the finished file. A local file counts as complete only if its
            // length equals the remote size; otherwise it and any leftover temp file are deleted
            // and the file is fetched again.
            synchronized (file) {       	
    			// Check if file already exists
    			if (FileHelper.exists (outputFile) && outputFile.length () == file.getSize ()) {
    				// Local file exists => return it
    				path = outputFile.getAbsolutePath ();
    			}
    			else {
        			// Check is temp file exists
    				if (tempFile.exists ()) {
    					// Delete temp file
    					tempFile.delete ();
    				}		
    				if (FileHelper.exists (outputFile)) {
    					// Delete local file
    					outputFile.delete ();
    				}
    				
    				// Progress counts are ints, so the long size is cast for the listeners.
    				int total = (int) file.getSize ();
    				
    				// Set progress
    				file.notifyDownloadProgress (0, total);

    				// Download file
    				String url = file.getSkydriveFile ().getSource ();
    				// Streams from the source URL given by the SkyDrive object.
    				InputStream is = new URL(url).openStream();
  					fos = new FileOutputStream (tempFile);
   								
					// Write stream in file
    				byte[] data = new byte [BUFFER_SIZE];
					int nbRead;
					int read = 0;
							
					// read returns -1 at end of stream; the loop also stops on a zero-length read.
					while ((nbRead = is.read (data)) > 0) {
						read += nbRead;

						// Set progress
						file.notifyDownloadProgress (read, total);
									
						// Write on stream
						fos.write (data, 0, nbRead);
					}
									
					// The stream is closed before the rename so that all written bytes are in the
					// temp file when it is renamed.
					fos.close ();
					is.close ();
					
					// Rename temp file
					tempFile.renameTo (outputFile);
    		        
					path = outputFile.getAbsolutePath ();
    			}
    		}
		}
		catch (Throwable e) {
			// Unable to download the file
			String error = "Unable to download file:" + file.getPath () + " from skydrive.";
			LOG.error (error, e);
			if (showError) {
			    CoreHelper.showErrorToast (displayedView, 
                                           error, 
                                           e);
			}
			
		}		
		finally {
			// Removed in all cases so this call's dialog or progress item gets no further updates
			// from later downloads of the same entry.
			file.removeDownloadListener (listener);
			
			if (fos != null) {
				try {
					// Covers the failure path, where the stream was opened but not closed in the
					// try block.
					fos.close ();
				}
				catch (Throwable tE) {
					LOG.error ("Unable to close file.", tE);
				}
			}
			// Delete temp file
            synchronized (file) {
			    // Deleted under the entry lock so this cleanup cannot remove a temp file another
			    // thread is still writing; after a successful rename no temp file is left.
			    if (tempFile != null && tempFile.exists ()) {
				    tempFile.delete ();
			    }
            }
		}		
		
		// File could be null
		return path; 
	}
	
	public String downloadFile (SkydriveEntry   file, 
			             ProgressDialog  dialog,
			             LibraryProgressItem progress) {
		// Uses the cacheRoot set by init, with error toasts on.
		return downloadFile (this.cacheRoot, file, dialog, progress, true);
	}
	
    public String downloadFile (SkydriveEntry file, 
                         ProgressDialog dialog,
                         LibraryProgressItem progress,
                         boolean displayError) {
        return downloadFile (this.cacheRoot, file, dialog, progress, displayError);
    }
	
	public byte[] downloadData (final SkydriveEntry file,
	                     final LibraryProgressItem progress) {
	    // Error toasts are on by default.
	    return downloadData (file, progress, true);
	}
	
	public byte[] downloadData (final SkydriveEntry file,
			             final LibraryProgressItem progress,
	                     boolean showError) {
		byte[]           data       = null;
		ByteArrayOutputStream baos        = null;
		View             displayedView = progress != null ? progress.getBar () : null;
		
		// Set listener in order to update the progress
		DownloadListener listener = new DownloadListener () {				
			@Override
			public void updateProgress (int current, 
					                    int total) {
				if (progress != null) {
					progress.updateProgress (current, total);
				}
			}
		};
 		
		try {
			file.addDownloadListener (listener);
			
            // The same per-entry lock as the file download, so in-memory and on-disk fetches of
            // one entry never overlap.
            synchronized (file) {       	
    				int total = (int) file.getSize ();
    				
    				// Set progress
    				file.notifyDownloadProgress (0, total);

    				// Download file
    				String url = file.getSkydriveFile ().getSource ();
    				InputStream is = new URL(url).openStream();
    				// Only the starting capacity; the buffer grows as data is written.
    				baos           = new ByteArrayOutputStream (JPG_BUFFER_SIZE); 
   								
					// Write stream in buffer
    				byte[] buffer = new byte [BUFFER_SIZE];
					int nbRead;
					int read = 0;
							
					while ((nbRead = is.read (buffer)) > 0) {
						read += nbRead;

						// Set progress
						file.notifyDownloadProgress (read, total);
									
						// Write on stream
						baos.write (buffer, 0, nbRead);
					}
                    
					// The whole file is held in memory; nothing is written to the cache folder.
					data = baos.toByteArray ();
					baos.close ();
					is.close ();
    		}
		}
		catch (Throwable e) {
			// Unable to download the file
			String error = "Unable to download file:" + file.getPath () + " from skydrive.";
			LOG.error (error, e);
			if (showError) {
			    CoreHelper.showErrorToast (displayedView, 
			                               error, 
			                               e);
			}
		}		
		finally {
			file.removeDownloadListener (listener);
			
			if (baos != null) {
				try {
					baos.close ();
				}
				catch (Throwable tE) {
					LOG.error ("Unable to close file.", tE);
				}
			}
		}		
		
		// Data could be null
		return data; 
	}
	@Override
	public void saveProperties (Intent              intent, 
		                        ProviderEntry       file, 
		                        SharedPreferences   preferences) {
		// Nothing to do here
	}

	@Override
	public void init (Context         context, 
			          String          extra, 
			          SharedPreferences sharedPreferences) {
		String path = null;

		if (extra != null) {
			// Only an extra with no space gives exactly one part; any other extra leaves cacheRoot
			// unchanged.
			String [] tab = extra.split (" ");
			
			if (tab != null && tab.length == 1) {
				path = tab [0];
				
				// Decode special characters
				path = HistoryInfo.decodeExtra (path);
				
				// Restores the cache root that getExtra encoded.
				this.cacheRoot = path;
			}
		}
	}

	@Override
	public void saveProperties (SharedPreferences preferences, 
			                    HistoryInfo       historyInfo) {		
		String extra = getExtra (preferences);
		historyInfo.setExtra (extra);
	}

	@Override
	public String getExtra (SharedPreferences preferences) {
		// The extra is just the encoded cacheRoot, read back by init(Context, String,
		// SharedPreferences).
		StringBuilder builder = new StringBuilder (HistoryInfo.encodeExtra (this.cacheRoot));

		return builder.toString ();
	}

	@Override
	public void saveProperties (SharedPreferences preferences, 
			                    Intent            intent) {
		// Nothing to do here		
	}

	@Override
	public boolean shouldSortEntriesInBrowser () {
		return true;
	}

	@Override
	public void cleanLocalData (ProviderEntry file) {
		try {
            // Get id of file
			String id = file.getPath ();
			// The local path is built from the entry's id directly under the SkyDrive folder of
			// cacheRoot.
			File skydriveDirectory = new File (this.cacheRoot + SkydriveEntry.SEPARATOR + SKYDRIVE_FOLDER);

   			if (! skydriveDirectory.exists ()) {
   				skydriveDirectory.mkdirs ();
   			}
            
   			// Compute local path
   			File outputFile = new File (skydriveDirectory, id);
   			
   			// The id is remote data, so the same containment check is applied before anything is
   			// deleted.
   			if (! isInside (skydriveDirectory, outputFile)) {
   				throw new IOException ("Local path is outside of the cache folder: " + outputFile.getPath ());
   			}
                                                       
            // Create temp file name
            File tmpFile  = FileHelper.getTempFileForDownload (outputFile);
            
			// Delete file
			if (outputFile.exists ()) {
			    outputFile.delete ();
			}
	        // Delete temp file
			if (tmpFile.exists ()) {
			    tmpFile.delete ();
			}
		}
		catch (Throwable e) {
			// Failures are only logged; the caller gets no error.
			LOG.error ("Unable to delete local file for entry : " + file.getPath (), e);
		}

	}

	@Override
	public boolean isHierarchical () {
		return false;
	}

	@Override
	public String getRoot () {
		return ROOT;
	}

	@Override
	public boolean isLocal () {
		return false;
	}

	@Override
	public void clean (Context context) {
		// Nothing to do here
	}
	
	@Override
	public void clearFolderCache () {
		if (this.cache != null) {
			this.cache.clearCache ();
		}
	}

	@Override
	public String getDbPath (String  basePath, 
			                 String  filePath) {
	    // Nothing to do
        return filePath;
	}
	
    @Override
    public String getDbFileId (String currentFolderPath, String fileId) {
        // Remote ids are used unchanged as database file ids.
        return fileId;
    }

    @Override
    public void preLoad (Activity activity) {
        // Refreshes the SkyDrive client ahead of use.
        SkydriveHelper.refreshClient (activity);
    }
	
}

/*
 * Wraps one SkyDriveObject as a ProviderEntry. Name, parent, id and size are read from that
 * object, and every download is handed to the owning SkydriveProvider. During a download the
 * provider registers a DownloadListener on the entry and calls notifyDownloadProgress as bytes
 * arrive, which passes the counts on to each registered listener. Most accessors return null,
 * false or 0 when the wrapped object is null, and nothing local is opened, so close has no work.
 */
package org.telderia.geek.bdviewer.provider.skydrive;

import android.app.ProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.skydrive.data.SkyDriveObject;

public final class SkydriveEntry implements ProviderEntry {

	private static final Logger LOG                 = LoggerBuilder.getLogger (SkydriveEntry.class.getName ()); 
    public static final  String SEPARATOR           = File.separator;    
	
    /**
     * Synchronized because the provider adds and removes listeners around downloads that may run
     * on different threads while progress is being reported.
     */
    private final List<DownloadListener>    downloadListeners = Collections.synchronizedList (new ArrayList<DownloadListener> ());
    private SkyDriveObject                  file;
    private SkydriveProvider                provider;
	
	public SkydriveEntry (SkydriveProvider provider, 
			              SkyDriveObject   file) {
		this.file     = file;
		this.provider = provider;
	}

	@Override
	public void download (String          downloadFolder, 
			              ProgressDialog  dialog) {
		if (this.file != null) {
			// Passing true makes the provider show an error toast if the download fails; the
			// thumbnail paths pass false instead.
			this.provider.downloadFile (downloadFolder, this, dialog, null, true);
		}
	}

	@Override
	public String getLocalPath() {
		// The cast picks the LibraryProgressItem overload; a bare null would match both the
		// ProgressDialog and LibraryProgressItem overloads and not compile.
		return getLocalPath ((LibraryProgressItem) null);  
	}

	@Override
	public String getLocalPath (ProgressDialog dialog) {
		String path = null;
		if (this.file != null) {
   		    path = this.provider.downloadFile (this, dialog, null);
		}
		return path;
	}

	@Override
	public String getLocalPath (LibraryProgressItem progress) {
		String path = null;
		if (this.file != null) {
			path = this.provider.downloadFile (this, null, progress);
		}
		return path;
	}
	
	@Override
	public String getLocalPathForThumbnail () {
		return getLocalPathForThumbnail ((LibraryProgressItem) null); 
	}

	@Override
	public String getLocalPathForThumbnail (LibraryProgressItem progress) {
		String path = null;
		if (this.file != null) {
			// Downloads the whole file like getLocalPath, but with error toasts turned off, so a
			// failure is only logged and null is returned.
			path = this.provider.downloadFile (this, null, progress, false);
		}
		return path;
	}	
	
	@Override
    public String getLocalPathForCover () {
        // Covers reuse the thumbnail download: the full file, with no error toast.
        return getLocalPathForThumbnail ();
    }

    @Override
    public String getLocalPathForCover (LibraryProgressItem progress) {
        return getLocalPathForThumbnail (progress);
    }
	
	@Override
	public String getName () {
		String name = null;
		if (this.file != null) {
			name = this.file.getName ();
		}
		return name;
	}

	@Override
	public String getParent () {
		String parent = null;
		if (this.file != null) {
			parent = this.file.getParentId ();
		}
		return parent;
	}

	@Override
	public String getPath () {
		String path = null;
		if (this.file != null) {
			// The "path" of a SkyDrive entry is its remote id, not a slash-separated path; the
			// provider also uses this id as the cache key in getFiles.
			path = this.file.getId ();
		}
		return path;
	}

	@Override
	public boolean isFile () {
		return this.file != null ? this.file.isFile () 
				                 : false;
	}

	@Override
	public boolean isFolder () {
		return this.file != null ? this.file.isFolder () 
                                 : false;		
	}
	
	@Override
	public int compareTo (ProviderEntry another) {
		String path = this.getPath ();
		
		// Orders entries by id, ignoring case; an entry without an id sorts after the other entry.
		return path != null ? path.compareToIgnoreCase (another.getPath ()) 
				            : 1;
	}

	@Override
	public String getPrettyPath () {
		String path = null;
		if (this.file != null) {
			path = this.file.getName ();
		}
		return path;
	}
	
	@Override
	public long getSize () {
		// Folders, and entries without an object, report size 0.
		return this.file != null && this.isFile () ? this.file.getSize ()
				                                   : 0;
	}
	
	public SkyDriveObject getSkydriveFile () {
		return this.file;
	}
	
	@Override
	public void cleanLocalData () {
		this.provider.cleanLocalData (this);
	}
	
	@Override
	public boolean isLocal () {
		return false;
	}

	@Override
	public void addDownloadListener (DownloadListener listener) {
		this.downloadListeners.add (listener);
	}
	
	@Override
	public void removeDownloadListener (DownloadListener listener) {
		this.downloadListeners.remove (listener);
	}
	
	@Override
	public void notifyDownloadProgress (int current,
			                            int total) {
	    // Copies the listeners first, so a listener may add or remove listeners during the loop
	    // without breaking the iteration.
	    List<DownloadListener> toNotify = new ArrayList<DownloadListener> (this.downloadListeners);
		
	    for (DownloadListener listener : toNotify) {
			listener.updateProgress (current, total);
		}
	}
	
	@Override
	public String getId () {
		return this.file.getId ();	
	}

	@Override
	public String getCacheModule () {
		return SkydriveProvider.SKYDRIVE_FOLDER;
	}
	
	@Override
	public String getCacheId () {
		return getId () + "@" + getName ();
	}
	
	@Override
    public void close () {
        // Nothing to do here
    }
	
	@Override
	public boolean isStream () {
		return false;
	}
	
	@Override
	public byte[] getLocalData (LibraryProgressItem progress) {
		byte[] data = null;
		
		if (this.file != null) {
			data = this.provider.downloadData (this, progress);
		}
		return data;
	}
	
	@Override
	public byte[] getLocalDataForThumbnail (LibraryProgressItem progress) {
		byte[] data = null;
		
		if (this.file != null) {
			// Same in-memory download as getLocalData, but failures are only logged, with no
			// toast.
			data = this.provider.downloadData (this, progress, false);
		}
		return data;
	}
}

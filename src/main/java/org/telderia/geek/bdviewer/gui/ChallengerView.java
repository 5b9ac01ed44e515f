package org.telderia.geek.bdviewer.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;

import org.telderia.geek.bdviewer.gui.action.Action;
import org.telderia.geek.bdviewer.library.db.Bookmark;
import org.telderia.geek.bdviewer.library.db.Recent;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

/**
 * Common challenger view interface for comic display.
 */
public interface ChallengerView {

	/**
	 * Delay between 2 successive comic refresh.
	 */
	public static long DELAY_BETWEEN_COMIC_UPDATE=25;

	/**
	 * Start the view.
	 */
	public void start();
	
	/**
	* Open a comic. Comic is described by its {@link Provider} and its {@link ProviderEntry}
	 * @param provider
	 * @param container
	 */
	public void open(Provider provider,ProviderEntry container,String containerType,SharedPreferences preference,boolean createFirstPage,WindowManager windowManager);

	/**
	 * Close currently displayed comic and deleted associated resources.
	 */
	public void clear();
	
	/**
	 * Stop the view.
	 */
	public void stop();
	
	/**
	 * Restart the view gracefully after a stop.
	 */
	public void restart();
	
	/**
	 * Stop immediately all running tasks.
	 */
	public void stopAll();

	/**
	 * Must be called when the view go on pause.
	 */
	public void pause();

	/**
	 * Must be called when the view resume from a pause state.
	 */
	public void resume();

	/**
	 * @return <code>true</code> if the view can use a file cache.
	 */
	public boolean isFileCacheActive();

	/**
	 * Returns the menu resource id for this view before the view display.
	 */
	public int getMenuResourceId();

	/**
	 * Set default page.
	 */
	public void setDefaultPage();

	/**
	 * @return an {@link Action}. This {@link Action} will be executed when back
	 *         key is pressed.
	 */
	public Action getBackKeyAction();

	/**
	 * @return the associated view
	 */
	public View getView();

	/**
	 * Prepare the options menu before its display.
	 * @param menu
	 */
	public void prepareOptionsMenu(Menu menu);

	/**
	 * Prepare view before the display of the gallery.
	 */
	public void prepareShowGallery();
	
	/**
	 * Prepare view before the gallery is hidden.
	 */
	public void prepareHideGallery();

	/**
	 * @return a gallery View. Returns <code>null</code> if no gallery view is
	 *         available.
	 */
	public View getGalleryView();

	/**
	 * On key down event
	 * @param keyCode
	 * @param event
	 */
	public abstract boolean onKeyDown(int keyCode, KeyEvent event);

	/**
	 * On key up event
	 * @param keyCode
	 * @param event
	 */
	public abstract boolean onKeyUp(int keyCode, KeyEvent event);

	/**
	 * Update current configuration from all needs
	 * @param configuration
	 */
	public abstract void updateConfiguration(Configuration configuration);

	/**
	 * Apply a preference option.
	 * @param preference the generic shared preference
	 * @param override
	 * @param key the key to apply
	 */
	public abstract void applyOption(SharedPreferences preference,
			boolean override, int key);
	
	/**
	 * Unlike the other members, this one has no documented contract. Callers can rely only on its
	 * name and its void, parameterless signature.
	 */
	public abstract void refreshActions();

	/**
	 * Load comic view default preference.
	 * @param preference
	 * @param restore
	 * @param withLoad
	 * @param windowManager
 	 */
	public void loadPreference(SharedPreferences preference,boolean restore,boolean withLoad,WindowManager windowManager);

	/**
	 * Preload preference settings in the main thread (just after the load or
	 * before the UI update).
	 * 
	 * @param preference
	 * @param currentDisplayLeftToRight
	 * @param windowManager
	 */
	public abstract void loadPreferenceInMainThreadBefore(SharedPreferences preference,
			boolean currentDisplayLeftToRight, WindowManager windowManager);
	
	/**
	 * Load preference settings in the main thread (just after the load, after
	 * the UI update)
	 * 
	 * @param preference
	 * @param currentDisplayLeftToRight
	 * @param windowManager
	 */
	public abstract void loadPreferenceInMainThreadAfter(SharedPreferences preference,
			boolean currentDisplayLeftToRight, WindowManager windowManager);
	
	/**
	 * Returns a {@link Dialog} allowing to update colors and save changes into
	 * preference.
	 * 
	 * @param activity
	 * @param layoutInflater
	 * @param preference
	 */
	public abstract Dialog getUpdateColorDialog(Activity activity, LayoutInflater layoutInflater, SharedPreferences preference);

	/**
	 * Set the current auto refresh on library pause
	 * @param libraryAutoRefresh
	 */
	public abstract void setLibraryAutoRefresh(boolean libraryAutoRefresh);

	/**
	 * Returns the recent entry of this comic view
	 */
	public Recent getRecent();

	/**
	 * Returns the current bookmark or <code>null</code>
	 */
	public Bookmark getCurrentBookmark();

	/**
	 * Returns the the current folder id.
	 * @return <code>-1L</code> if no comic is loaded. Otherwise returns the folder id.
	 */
	public long getCurrentCollectionId();

	/**
	 * Returns the the current comic id.
	 * @return <code>-1L</code> if no comic is loaded. Otherwise returns the comic id.
	 */
	public long getCurrentComicId();

	/**
	 * Returns the the next comic id.
	 * @return <code>-1L</code> if no comic is loaded. Otherwise returns the comic id.
	 */
	public long getNextIssueId(long folderId,String relativePath);

	/**
	 * Returns the the previous comic id.
	 * @return <code>-1L</code> if no comic is loaded. Otherwise returns the comic id.
	 */
	public long getPreviousIssueId(long folderId,String relativePath);

	
	/**
	 * Returns <code>true</code> if a document has been loaded.
	 */
	public boolean isDocumentLoaded();
	
}

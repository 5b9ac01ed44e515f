/*
 * Keeps one reader view at a time inside the given ViewGroup and forwards lifecycle, key, menu,
 * gallery and option calls to it. getView picks a book view for entries whose name ends in ".epub"
 * and an image view otherwise, creating it lazily, then swaps it in through switchTo. switchTo
 * clears, stops and detaches the old view and drops the cached field that pointed to it. Most
 * forwarding methods do nothing, or return -1, null or false, while no view is current.
 * getFileToManage rebuilds the entry to reopen from stored preferences, preferring temporary keys
 * over persistent ones.
 */
package org.telderia.geek.bdviewer.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.gui.action.Action;
import org.telderia.geek.bdviewer.gui.action.ActionRepository;
import org.telderia.geek.bdviewer.gui.option.ComicViewDisplay;
import org.telderia.geek.bdviewer.gui.option.DefaultViewBackKeyAction;
import org.telderia.geek.bdviewer.gui.option.HardwareAcceleration;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderFactory;
import org.telderia.geek.bdviewer.provider.property.PropertyProvider;
import org.telderia.geek.bdviewer.provider.property.PropertyProviderFactory;

public final class ViewSwitcher {

    /**
     * Activity used as context for the inflater and provider, and registered as page, overview,
     * gallery and last-page listener on the views built here.
     */
    private final ChallengerViewer viewer;

    /**
     * Cached views: after a switch, switchTo sets the field of the view being left to null, so a
     * later request builds a fresh instance.
     */
    private ChallengerImageView imageView;
    private BookView bookView;

    /**
     * Null until the first getView call.
     */
    private ChallengerView currentView;

    private final ViewGroup viewGroup;

    /**
     * Back-key action of the default view, read from preferences in the constructor or replaced by
     * the setter.
     */
    private Action backKeyAction;

    public ViewSwitcher(final ChallengerViewer viewer, final ViewGroup viewGroup) {
	this.viewer = viewer;
	this.viewGroup = viewGroup;
	// The stored option name is mapped to its enum constant, and that constant's id is looked up
	// in ActionRepository; getAction returns null when no registered action has the id, so
	// backKeyAction can stay null.
	final SharedPreferences pref = Preference.getPreference(viewer);
	final String backKeyActionValue = pref
		.getString(
			ChallengerViewer.PROPERTY_HOME_VIEW_ACTION_BACK_KEY,
			DefaultViewBackKeyAction.DEFAULT.name());
	if (backKeyActionValue != null) {
	    final DefaultViewBackKeyAction backKeyActionOption = DefaultViewBackKeyAction
		    .valueOf(backKeyActionValue);
	    final Action.ID backKeyActionId = backKeyActionOption.getId();
	    backKeyAction = ActionRepository.getAction(backKeyActionId);
	}
    }

    public void dispatchKeyEvent(final KeyEvent event) {
    }

    public void setDefaultViewBackKeyAction(final Action action) {
	this.backKeyAction = action;
    }

    public ChallengerView getCurrentView() {
	return currentView;
    }

    public ChallengerView open(final Provider provider, final ProviderEntry file, final String compressedArchivePath,
	    final SharedPreferences preferences, final boolean autoloadMode,final  WindowManager windowManager) {
	// getView attaches and switches to the right view before that view opens the entry.
	final ChallengerView view = getView(file,preferences);
	view.open(provider, file, compressedArchivePath, preferences, autoloadMode, windowManager);
	return view;
    }

    public void hideGallery() {
	if (currentView != null) {
	    // The view is told first, and only then is its gallery removed from the group.
	    currentView.prepareHideGallery();
	    final View galleryView = currentView.getGalleryView();
	    if (galleryView != null) {

		viewGroup.removeView(galleryView);
	    }
	}
    }

    public void showGallery() {
	if (currentView != null) {
	    currentView.prepareShowGallery();
	    final View galleryView = currentView.getGalleryView();
	    if (galleryView != null) {
		final ViewParent parentView = galleryView.getParent();
		// The gallery is added only when it has no parent, because ViewGroup.addView throws
		// IllegalStateException for a child that is already attached.
		if (parentView == null) {
		    viewGroup.addView(galleryView);
		}
	    }
	}
    }

    public View getGalleryView() {
	return currentView != null ? currentView.getGalleryView() : null;
    }

    public Dialog getUpdateColorDialog(final Activity activity, final LayoutInflater inflater,
	    final SharedPreferences preferences) {
	return currentView != null ? currentView.getUpdateColorDialog(activity, inflater, preferences) : null;
    }

    public long getPreviousIssueId(final long currentId, final String order) {
	return currentView != null ? currentView.getPreviousIssueId(currentId, order) : -1;
    }

    public long getNextIssueId(final long currentId, final String order) {
	return currentView != null ? currentView.getNextIssueId(currentId, order) : -1;
    }

    /**
     * Example: "Tome1.EPUB" is lowercased to "tome1.epub" and gets the book view, while a null
     * entry or "a.cbz" gets the image view; the chosen view refreshes its actions and then becomes
     * current.
     */
    public ChallengerView getView(final ProviderEntry file, final SharedPreferences preferences) {
	final String name = file != null ? file.getName() : null;
	final ChallengerView view;
	if (name != null && name.toLowerCase().endsWith(".epub")) {
	    view = getBookView(preferences);
	} else {
	    view = getImageView(preferences);
	}
	view.refreshActions();
	switchTo(view);
	return view;
    }

    public ProviderEntry getFileToManage(final SharedPreferences preferences) {

	// The provider type is read from the temporary key first, then from the persistent key; an
	// unparsable value falls back to DEFAULT.
	String providerTypeStrValue = preferences.getString(ChallengerViewer.PROPERTY_PROVIDER_TEMP, null);
	if (providerTypeStrValue == null) {
	    providerTypeStrValue = preferences.getString(ChallengerViewer.PROPERTY_PROVIDER, Provider.Type.DEFAULT.name());
	}
	Provider.Type providerType;
	try {
	    providerType = Provider.Type.valueOf(providerTypeStrValue);
	} catch (final Exception e) {
	    providerType = Provider.Type.DEFAULT;
	}
	final Provider provider = ProviderFactory.getProvider(providerType);
	final PropertyProvider propertyProvider = PropertyProviderFactory.getProvider(preferences);
	provider.init(viewer, propertyProvider);
	// Entry id order: temporary archive name, then persistent archive name (only when neither the
	// temporary archive name nor the temporary file id is set), then temporary file id, then
	// persistent file id. For example, a set temporary file id with no temporary archive name
	// skips the persistent archive name.
	String entryId = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_TEMP_NAME, null);
	if (entryId == null && preferences.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_TEMP_ID, null) == null) {
	    entryId = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, null);
	}
	if (entryId == null) {
	    entryId = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_TEMP_ID, null);
	    if (entryId == null) {
		entryId = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, null);
	    }
	}
	String currentFilePath = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_TEMP_FOLDER, null);
	if (currentFilePath == null) {
	    currentFilePath = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_FOLDER, null);
	}
	final ProviderEntry file;
	// Without a stored folder no entry is returned; otherwise the current view's Android view,
	// when there is one, is handed to the provider.
	if (currentFilePath != null) {

	    file = provider.getFile(currentFilePath, entryId, currentView != null ? currentView.getView() : null);
	} else {
	    file = null;
	}
	return file;

    }

    public int getMenuResourceId() {
	int menuId = -1;
	if (currentView != null) {
	    menuId = currentView.getMenuResourceId();
	}
	return menuId;
    }

    public void prepareOptionsMenu(final Menu menu) {
	if (currentView != null) {
	    currentView.prepareOptionsMenu(menu);
	}

    }

    /**
     * Switching to the view that is already current only reassigns the field. Otherwise the old
     * view is cleared and stopped, and the new one takes the old one's child index so sibling
     * order is kept. For example, an old view at index 0 with a gallery at index 1 leaves the new
     * view at index 0.
     */
    private void switchTo(final ChallengerView view) {
	if (view != currentView) {
	    int index = -1;
	    if (currentView != null) {
		currentView.clear();
		currentView.stopAll();
		if (imageView == currentView) {
		    imageView = null;
		}
		if (bookView == currentView) {
		    bookView = null;
		}
		index = viewGroup.indexOfChild(currentView.getView());
		viewGroup.removeView(currentView.getView());
	    }

	    final View newView = view.getView();
	    final ViewParent parentView = newView.getParent();
	    // A new view that already has a parent is not added again.
	    if (parentView == null) {
		if (index != -1) {
		    viewGroup.addView(newView, index);
		} else {
		    viewGroup.addView(newView);
		}
	    }
	}
	currentView = view;
    }

    /**
     * Calls getView, so it switches views as a side effect. It returns true when a different
     * instance becomes current, which includes an image view rebuilt for a new display mode.
     */
    public boolean hasChanged(final ProviderEntry entry, final SharedPreferences preferences) {

	final ChallengerView oldView = currentView;
	final ChallengerView currentView = getView(entry, preferences);
	return oldView != currentView;

    }

    /**
     * Inflated from the layout on first use and reused until switchTo drops it; layer type and
     * listeners are set before start.
     */
    private BookView getBookView(final SharedPreferences preferences) {
	if (bookView == null) {
	    final LayoutInflater inflater = (LayoutInflater) viewer.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    final View bookViewTmp = inflater.inflate(R.layout.book_view, null);
	    bookView = (BookView) bookViewTmp.findViewById(R.id.bookView);
	    setHardwareAcceleration(preferences, bookView);
	    bookView.setPageListener(viewer);
	    bookView.setOverviewController(viewer);
	    bookView.start();
	}
	return bookView;
    }

    /**
     * An unknown stored name falls back to DEFAULT; any mode other than SOFTWARE or HARDWARE
     * leaves the layer type unchanged.
     */
    private void setHardwareAcceleration(final SharedPreferences preferences, final View view) {
	final String hardwareAccelerationString = preferences.getString(
		ChallengerViewer.PROPERTY_HARDWARE_ACCELERATION, HardwareAcceleration.DEFAULT.name());
	HardwareAcceleration hardwareAcceleration;
	try {
	    hardwareAcceleration = HardwareAcceleration.valueOf(hardwareAccelerationString);
	} catch (final Exception e) {
	    hardwareAcceleration = HardwareAcceleration.DEFAULT;
	}
	switch (hardwareAcceleration) {
	case SOFTWARE:
	    view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    break;
	case HARDWARE:
	    view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
	    break;
	}
    }

    private ChallengerView getImageView(final SharedPreferences preferences) {
	// An unparsable display mode falls back to DEFAULT before it is compared with the mode of the
	// cached view.
	final String viewDisplayModeString = preferences.getString(ChallengerViewer.PROPERTY_COMIC_VIEW_DISPLAY_MODE,
		ComicViewDisplay.DEFAULT.name());
	ComicViewDisplay displayMode;
	try {
	    displayMode = ComicViewDisplay.valueOf(viewDisplayModeString);
	} catch (final Exception e) {
	    displayMode = ComicViewDisplay.DEFAULT;
	}
	// Recreate the view when the display mode option has changed
	if (imageView == null || imageView.getComicDisplayMode() != displayMode) {
	    imageView = createComicView(preferences);
	    imageView.start();
	}

	return imageView;
    }

    private ChallengerImageView createComicView(final SharedPreferences preference) {

	final String viewDisplayModeString = preference.getString(ChallengerViewer.PROPERTY_COMIC_VIEW_DISPLAY_MODE,
		ComicViewDisplay.DEFAULT.name());
	ComicViewDisplay displayMode;
	try {
	    displayMode = ComicViewDisplay.valueOf(viewDisplayModeString);
	} catch (final Exception e) {
	    displayMode = ComicViewDisplay.DEFAULT;
	}
	final ChallengerImageView view;

	// SIMPLE builds a SimpleImageView; every other mode builds a MultipleImageView.
	switch (displayMode) {
	case SIMPLE:
	    view = new SimpleImageView(viewer, preference);
	    break;
	default:
	    view = new MultipleImageView(viewer, preference);
	}
	// View.setLayerType exists only from API level 11 (Honeycomb), so the layer type is set only
	// on those versions.
	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	  setHardwareAcceleration(preference, view.getView());
	}

	viewer.initGalleryListener(view);
	view.setLastPageListener(viewer);

	return view;
    }

    /**
     * Back-key action of the current view, as opposed to the default-view action returned by the
     * next method.
     */
    public Action getBackKeyAction() {
	return currentView != null ? currentView.getBackKeyAction() : null;
    }

    public Action getDefaultViewBackKeyAction() {
	return backKeyAction;
    }

    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
	return currentView != null ? currentView.onKeyUp(keyCode, event) : false;
    }

    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

	return currentView != null ? currentView.onKeyDown(keyCode, event) : false;
    }

    public void onConfigurationChanged(final Configuration newConfig) {
	if (currentView != null) {
	    currentView.updateConfiguration(newConfig);
	}

    }

    /**
     * Forwards an option change; nothing happens while no view is current.
     */
    public void applyOption(final SharedPreferences preference, final boolean forceReload, final int optionId) {
	if (currentView != null) {
	    currentView.applyOption(preference, forceReload, optionId);
	}
    }

    public void pause() {
	if (currentView != null) {
	    currentView.pause();
	}
    }

    public void resume() {
	if (currentView != null) {
	    currentView.resume();
	}

    }

    public void stop() {
	if (currentView != null) {
	    currentView.stop();
	}
    }

    public void start() {

	if (currentView != null) {
	    currentView.start();
	}
    }

    public void restart() {

	if (currentView != null) {
	    currentView.restart();
	}
    }

}

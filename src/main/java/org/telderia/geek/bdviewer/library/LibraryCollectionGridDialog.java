/*
 * Shows the comic library as a grid of collection covers and handles everything done from it:
 * loading, read filtering, sorting, title search, per-collection actions, provider refreshes, and
 * returning a chosen comic to the caller. Loading runs on InitLibraryThread, which onPrepareDialog
 * starts. It builds comicGroups from the database or a shared cache, derives filteredGroups
 * through filterComics and sortComics, and installs a LibraryCollectionGridAdapter on the UI
 * thread. The refresh threads write providers' content to the database, then call clean and
 * initLibrary to rebuild the grid. refreshThreadRunning stops a second load from starting while
 * one runs, and every database use goes through getDbHelper so a helper closed on exit is fetched
 * and opened again.
 */
package org.telderia.geek.bdviewer.library;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnActionExpandListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.SearchView.OnSuggestionListener;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.access.DriveHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.thread.CustomThread;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.gui.ActivityProgressDialog;
import org.telderia.geek.bdviewer.gui.CustomActivity;
import org.telderia.geek.bdviewer.gui.QuitableActivity;
import org.telderia.geek.bdviewer.gui.action.Action;
import org.telderia.geek.bdviewer.gui.action.DefaultBackKeyAction;
import org.telderia.geek.bdviewer.gui.action.DisplayOptionAction;
import org.telderia.geek.bdviewer.gui.action.NoActionAction;
import org.telderia.geek.bdviewer.gui.action.QuitAction;
import org.telderia.geek.bdviewer.gui.action.SetHomeViewAction;
import org.telderia.geek.bdviewer.gui.action.SoftQuitAction;
import org.telderia.geek.bdviewer.gui.option.CoverGeneration;
import org.telderia.geek.bdviewer.gui.option.DefaultViewTheme;
import org.telderia.geek.bdviewer.gui.option.LibraryBackKeyAction;
import org.telderia.geek.bdviewer.gui.option.LibraryCollectionGrouping;
import org.telderia.geek.bdviewer.gui.option.LibraryCoverSize;
import org.telderia.geek.bdviewer.gui.option.LibraryDisplay;
import org.telderia.geek.bdviewer.gui.option.LibraryFilterMode;
import org.telderia.geek.bdviewer.gui.option.LibrarySortMode;
import org.telderia.geek.bdviewer.gui.option.OptionDialog;
import org.telderia.geek.bdviewer.gui.option.OptionPreference;
import org.telderia.geek.bdviewer.library.db.Collection;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.Library;
import org.telderia.geek.bdviewer.library.db.RefreshLibraryBackgroundThread;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.db.LibraryProviderHelper;
import org.telderia.geek.bdviewer.library.gui.CollectionComic;
import org.telderia.geek.bdviewer.library.gui.CollectionComicRead;
import org.telderia.geek.bdviewer.library.gui.ComicGroup;
import org.telderia.geek.bdviewer.library.gui.ComicItem;
import org.telderia.geek.bdviewer.library.gui.LibraryCollectionGridAdapter;
import org.telderia.geek.bdviewer.library.gui.LibraryList;
import org.telderia.geek.bdviewer.library.gui.action.LibraryItemAction;
import org.telderia.geek.bdviewer.library.gui.action.LibraryItemActionManager;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressDialog;
import org.telderia.geek.bdviewer.library.gui.sort.ComicGroupComicCreationDateComparator;
import org.telderia.geek.bdviewer.library.gui.sort.ComicGroupCreationDateComparator;
import org.telderia.geek.bdviewer.library.gui.sort.ComicGroupTitleComparator;
import org.telderia.geek.bdviewer.library.gui.sort.ComicItemTitleComparator;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderFactory;
import org.telderia.geek.bdviewer.provider.ubooquity.UbooquityProvider;

/**
 * Implements QuitableActivity so the configurable back-key actions can call quit, softQuit,
 * displayOption, defaultBack and switchToDefaultView on it. The result code set before each of
 * those exits tells the calling activity what to do next.
 */
public final class LibraryCollectionGridDialog extends CustomActivity implements QuitableActivity {

	private static final Logger LOG = LoggerBuilder
			.getLogger(LibraryCollectionGridDialog.class.getName());

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult. The
	 * library-list screen, the comic grid and the option screen each use their own code.
	 */
	private static final int REQUEST_ADD_LIBRARY = 0;

	private static final int REQUEST_DISPLAY_COMIC = 1;

	private static final int REQUEST_OPTION = 2;

	/**
	 * Multiplies the display's shorter side before dividing by the cover size to get the column
	 * width. For example, a 1080-pixel side times this ratio gives about 967.5, and a cover size
	 * of 4.0 then yields a column width of 241 pixels after the int cast.
	 */
	private static final float PADDING_RATIO = 0.8958333f;

	/**
	 * Sub-folder of the image cache folder that the refresh threads pass to cover generation.
	 */
	private static final String COVER_FOLDER = "cover";

	/**
	 * Bundle keys shared by the code that shows a dialog and by onCreateDialog and
	 * onPrepareDialog, which read the same keys back from the parameter bundle.
	 */
	private static final String COLLECTION_IDS_KEY = "collection";

	private static final String LIBRARY_ID_KEY = "library";

	private static final String COVER_SIZE = "coverSize";

	/**
	 * Name of the title column in the suggestion cursor. The suggestion adapter maps it to text1,
	 * and filterComics fills it with matching titles.
	 */
	private static final String TITLE_COLUMN = "title";

	/**
	 * Static, and assigned in onCreate from a string resource with a trailing space so that
	 * InitLibraryThread can append a library name directly.
	 */
	private static String LOADING_ITEM_MSG;

	/**
	 * Dialog ids passed to CoreHelper.showDialog. CHECK_EMPTY and NO_CHECK build the same progress
	 * dialog. They differ only in that CHECK_EMPTY makes the loader open the library list when no
	 * group was found.
	 */
	public static final int DIALOG_PROGRESS_CHECK_EMPTY = 1;

	public static final int DIALOG_PROGRESS_NO_CHECK = 2;

	public static final int DIALOG_ACTION_OPTION = 3;

	public static final int DIALOG_REFRESH_ONLINE_PROGRESS = 4;

	public static final int DIALOG_REFRESH_LOCAL_PROGRESS = 5;

	public static final int DIALOG_REFRESH_ALL_PROGRESS = 6;

	/**
	 * Shared comparator instances, one normal and one inverted for each criterion. sortComics and
	 * the sort menu choose among them by LibrarySortMode.
	 */
	private static final Comparator<ComicGroup> GROUP_CREATION_DATE_COMPARATOR = new ComicGroupCreationDateComparator(
			false);

	private static final Comparator<ComicGroup> GROUP_CREATION_DATE_COMPARATOR_INVERTED = new ComicGroupCreationDateComparator(
			true);

	private static final Comparator<ComicGroup> GROUP_LAST_COMIC_CREATION_DATE_COMPARATOR = new ComicGroupComicCreationDateComparator(
			false);

	private static final Comparator<ComicGroup> GROUP_LAST_COMIC_CREATION_DATE_COMPARATOR_INVERTED = new ComicGroupComicCreationDateComparator(
			true);

	private static final Comparator<ComicGroup> GROUP_TITLE_COMPARATOR = new ComicGroupTitleComparator(
			false);

	private static final Comparator<ComicGroup> GROUP_TITLE_COMPARATOR_INVERTED = new ComicGroupTitleComparator(
			true);
	
	/**
	 * Orders the comics inside a group. It is used after each group is loaded and when a refreshed
	 * comic list is merged into the adapter.
	 */
	private static final Comparator<ComicItem> ITEM_TITLE_COMPARATOR = new ComicItemTitleComparator(
			false);

	/**
	 * Every loaded group, before filtering. It is null until the first load. clean replaces it
	 * with an empty list only when the cache is not in use.
	 */
	private List<ComicGroup> comicGroups;

	/**
	 * The groups on screen, after the read filter, the search query and sorting. The click
	 * listeners index into it by grid position, so it must be the list the current adapter was
	 * built from.
	 */
	private List<ComicGroup> filteredGroups;

	/**
	 * Maps an upper-cased first letter to the grid position of the first group whose title starts
	 * with it. It is filled only for alphabetical sorting, and it is read by quickScroll and
	 * grayedOutInvalidQuickAccess.
	 */
	private Map<String, Integer> quickAccess = new HashMap<String, Integer>();

	/**
	 * Guards the lazy fetch of dbHelper, because the worker threads call getDbHelper as well as
	 * the UI thread.
	 */
	private Object dbHelperLock = new Object();

	/**
	 * initLibrary sets this before a load is shown, and InitLibraryThread resets it in its finally
	 * block. While it is true, another initLibrary call only makes the grid visible again.
	 */
	private AtomicBoolean refreshThreadRunning = new AtomicBoolean(false);
	
	private static final int EXIT_WARN_DURATION = 3000;
	
	/**
	 * Null until the first load reads the preference. After that, the sort and filter menus
	 * overwrite these fields for the life of the activity without writing the preference back.
	 */
	private LibrarySortMode sortMode = null;
	
	private LibraryFilterMode filterMode = null;
	
	private SimpleCursorAdapter suggestionAdapter;
	
	/**
	 * The last search text seen by onQueryTextChange. It is null before the first change, and it
	 * lets a longer query be matched within the current results only.
	 */
	private String currentQuery;
	
	/**
	 * Comic and collection to open once loading ends, taken from the launching intent. Both are
	 * reset to -1 after that comic grid is started, so a later reload does not open it again.
	 */
	private long comicId = -1;
	
	private long collectionId = -1;
	
	/**
	 * Menu item id from the intent when a library must be added at once. When it is set, a
	 * cancelled result leaves this activity instead of showing the grid.
	 */
	private int autoAddLibraryType = -1;

	/**
	 * Starts one warning period in the past, so the first softQuit shows the warning toast rather
	 * than quitting.
	 */
	private long lastBackTimestamp = System.currentTimeMillis()
			- EXIT_WARN_DURATION;

	private Toast closeMessageToast = null;
	
	private Action backKeyAction = null;

	private LibraryDBHelper dbHelper;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Cancelled is the default result. It is replaced only when a comic is chosen or when an
		// option, quit or home path sets its own code.
		setResult(RESULT_CANCELED, intent);

		LOADING_ITEM_MSG = ChallengerViewer.getContext().getString(
				R.string.library_menu_load_message)
				+ " ";
		
		// setting content
		setContentView(R.layout.library_grid);

		// These listeners are set again each time a sort or filter change inflates the layout
		// anew, because the inflation replaces the grid view.
		GridView gridview = (GridView) findViewById(R.id.gridview);
		gridview.setOnItemClickListener(new ClickListener());
		gridview.setOnItemLongClickListener(new LongClickListener());

		// The colorful theme tints the action bar. A stored theme name that is not a
		// DefaultViewTheme constant throws in valueOf and falls back to DEFAULT.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			SharedPreferences preference = Preference.getPreference(this);
			String themeString = preference.getString(
					ChallengerViewer.PROPERTY_DEFAULT_VIEW_THEME,
					DefaultViewTheme.DEFAULT.name());

			DefaultViewTheme theme;
			try {
				theme = DefaultViewTheme.valueOf(DefaultViewTheme.class,
						themeString);
			} catch (Exception e) {
				theme = DefaultViewTheme.DEFAULT;
			}
			if (theme == DefaultViewTheme.COLORFUL) {
				ActionBar actionBar = getActionBar();
				if (actionBar != null) {
					actionBar.setBackgroundDrawable(new ColorDrawable(
							getResources().getColor(
									R.color.summer_menu_library)));
					actionBar.setDisplayShowTitleEnabled(false);
					actionBar.setDisplayShowTitleEnabled(true);
				}
			}
		}

		initBackKeyAction();

		autoAddLibraryType = -1;
		String filePath = null;
		String providerName = null;

		// set up the search adapter
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The suggestion adapter starts with no cursor. filterComics swaps in a new
			// MatrixCursor of matching titles on every query change.
			String[] from = new String[] { TITLE_COLUMN };
			int[] to = new int[] { android.R.id.text1 };
			suggestionAdapter = new SimpleCursorAdapter(this,
	                android.R.layout.simple_list_item_1, null, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		}
		
        Bundle extras = intent.getExtras();
        // Extras are read only on a fresh start. When the activity is recreated from saved state,
        // the comic to open and the add-library triggers are not replayed.
        if (extras != null && savedInstanceState == null) {
			comicId = extras.getLong("comic", -1);
			collectionId = extras.getLong("collection", -1);
			autoAddLibraryType = extras.getInt("triggerLibraryType", -1);
			filePath = extras.getString("triggerLibraryPath");
			providerName = extras.getString("triggerLibraryProvider");
        }

        // Opens the database early and stops background auto refresh. onDestroy starts auto
        // refresh again when the activity finishes.
        getDbHelper();
        RefreshLibraryBackgroundThread.stopAutoRefresh();
        
		// There are three start paths. A path plus a provider forwards them to LibraryList to add
		// that library. A menu id replays that add-library menu item. Otherwise the grid loads.
		// The first two paths load the grid only when LibraryList returns RESULT_OK.
		if (filePath != null && providerName != null) {
			Intent libraryListIntent = new Intent(this, LibraryList.class);
			libraryListIntent.putExtra("triggerLibraryPath", filePath);
			libraryListIntent.putExtra("triggerLibraryProvider",
					providerName);
			startActivityForResult(libraryListIntent,
					REQUEST_ADD_LIBRARY);
		} else if (autoAddLibraryType != -1){
			onOptionsItemSelected(autoAddLibraryType);
		} else {
			initLibrary();
		}
    }
	
	/**
	 * Maps the stored back-key preference to the Action that onBackPressed starts. It runs again
	 * after the option screen returns, so a changed preference takes effect without a restart. A
	 * null backKeyAction makes onBackPressed use defaultBack.
	 */
	public void initBackKeyAction() {
		SharedPreferences pref = Preference.getPreference(this);
		// Back key management
		String backKeyActionValue = pref.getString(
				ChallengerViewer.PROPERTY_LIBRARY_ACTION_BACK_KEY,
				LibraryBackKeyAction.DEFAULT.name());
		if (backKeyActionValue != null) {
			LibraryBackKeyAction backKeyActionOption;

			backKeyActionOption = LibraryBackKeyAction
					.valueOf(backKeyActionValue);

			switch (backKeyActionOption) {
			case DEFAULT_BACK:
				backKeyAction = new DefaultBackKeyAction(this);
				break;
			case DISPLAY_OPTION:
				backKeyAction = new DisplayOptionAction(this);
				break;
			case NO:
				backKeyAction = new NoActionAction();
				break;
			case QUIT:
				backKeyAction = new QuitAction(this);
				break;
			case SOFT_QUIT:
				backKeyAction = new SoftQuitAction(this);
				break;
			case SET_DEFAULT_VIEW:
				backKeyAction = new SetHomeViewAction(this);
				break;

			default:
				backKeyAction = null;
			}
		}
	}

	/**
	 * Receives a letter view whose tag is a key of quickAccess, and scrolls the grid to the first
	 * group for that letter. A letter with no group does nothing.
	 */
	public void quickScroll(View v) {
		final GridView gridview = (GridView) findViewById(R.id.gridview);
		String alphabet = (String) v.getTag();
		Integer index = quickAccess.get(alphabet);
		if (index != null) {
			gridview.setSelection(index);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Auto refresh restarts only when the activity is really finishing, not when it is
		// destroyed for recreation. collectionId is passed as it stands, which is -1 after a
		// requested comic was opened.
		if (isFinishing()) {
			// The library is left: refresh it in background
			RefreshLibraryBackgroundThread.startAutoRefresh(this, collectionId);
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Reopens the database, which defaultBack or a chosen comic may have closed. The library
		// is reloaded only if no groups are present.
		getDbHelper();
		
		// reload the library if nothing is loaded yet
		if (comicGroups == null || comicGroups.isEmpty()) {
			initLibrary();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected boolean isOverlayedTitle() {
		return false;
	}

	/**
	 * compareAndSet claims the single load slot, and InitLibraryThread frees it. The stored
	 * cover-size float is mapped to a LibraryCoverSize, or to DEFAULT if that fails. The size goes
	 * into the dialog bundle because onPrepareDialog, not this method, starts the loader thread.
	 */
	private void initLibrary() {
		if (refreshThreadRunning.compareAndSet(false, true)) {
			final SharedPreferences preferences = Preference
					.getPreference(this);
			float f = preferences.getFloat(
					ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE,
					LibraryCoverSize.DEFAULT.getSize());
			LibraryCoverSize coverSize;
			try {
				coverSize = LibraryCoverSize.get(f);
			} catch (Exception e1) {
				coverSize = LibraryCoverSize.DEFAULT;
			}
			Bundle param = new Bundle();
			param.putFloat(COVER_SIZE, coverSize.getSize());
			CoreHelper.showDialog(this, DIALOG_PROGRESS_NO_CHECK, param);
		} else {
			// A load is already running, so only the grid's visibility is restored. The grid may
			// have been hidden while a requested comic was being opened.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GridView gridview = (GridView) findViewById(R.id.gridview);
					gridview.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	
	/**
	 * Sorts the list in place with the comparator for sortMode. Switching on a null enum throws,
	 * so InitLibraryThread resolves sortMode before its first call. A null list is left unchanged.
	 */
	private void sortComics(final List<ComicGroup> newComicGroups) {
		if (newComicGroups != null) {
			switch (sortMode) {
			case ALPHA:
				Collections.sort(newComicGroups, GROUP_TITLE_COMPARATOR);
				break;
			case INVERT_ALPHA:
				Collections.sort(newComicGroups, GROUP_TITLE_COMPARATOR_INVERTED);
				break;
			case CREATION:
				Collections.sort(newComicGroups, GROUP_CREATION_DATE_COMPARATOR);
				break;
			case INVERT_CREATION:
				Collections.sort(newComicGroups, GROUP_CREATION_DATE_COMPARATOR_INVERTED);
				break;
			case REFRESHED:
				Collections.sort(newComicGroups,
						GROUP_LAST_COMIC_CREATION_DATE_COMPARATOR);
				break;
			case INVERT_REFRESHED:
				Collections.sort(newComicGroups,
						GROUP_LAST_COMIC_CREATION_DATE_COMPARATOR_INVERTED);
				break;
			}
		}
	}

	/**
	 * ALL returns the input list itself, not a copy. The read modes build a new list of the groups
	 * whose isAlreadyRead matches. A null input gives an empty list, except under ALL, where null
	 * is returned. Any other mode yields an empty list.
	 */
	private List<ComicGroup> filterComics(List<ComicGroup> newComicGroups) {
		List<ComicGroup> newFilteredGroups;
		switch (filterMode) {
		case ALL:
			newFilteredGroups = newComicGroups;
			break;
		case ONLY_NOT_READ:
			if (newComicGroups != null) {
				newFilteredGroups = new ArrayList<ComicGroup>();
				for (ComicGroup group : newComicGroups) {
					if (! group.isAlreadyRead()) {
						newFilteredGroups.add(group);
					}
				}
			} else {
				newFilteredGroups = new ArrayList<ComicGroup>();
			}
			break;
		case ONLY_READ:
			if (newComicGroups != null) {
				newFilteredGroups = new ArrayList<ComicGroup>();
				for (ComicGroup group : newComicGroups) {
					if (group.isAlreadyRead()) {
						newFilteredGroups.add(group);
					}
				}
			} else {
				newFilteredGroups = new ArrayList<ComicGroup>();
			}
			break;
		default:
			newFilteredGroups = new ArrayList<ComicGroup>();
			break;
		}
		return newFilteredGroups;
	}
	
	/**
	 * Without the cache, each group releases its resources and the master list is replaced. With
	 * the cache, the groups are kept because the next load may reuse the cached list. In both
	 * cases the grid's adapter is closed and detached, even when nothing was loaded.
	 */
	private void clean() {
		if (comicGroups != null) {
			if (! LibraryCacheHelper.isUseCache()) {
				for (ComicGroup group : comicGroups) {
					group.clean();
				}
				comicGroups = new ArrayList<ComicGroup>();
			}
			filteredGroups = new ArrayList<ComicGroup>();
			quickAccess.clear();
		}

		GridView gridview = (GridView) findViewById(R.id.gridview);
		closeAdapter(gridview);
		gridview.setAdapter(null);
	}

	/**
	 * Builds a dialog for an id. The load and refresh dialogs are only laid out here and get their
	 * worker threads in onPrepareDialog. DIALOG_ACTION_OPTION is shown as soon as it is built and
	 * is removed when used or cancelled, so each long press builds it again for the new ids.
	 */
	@Override
	protected Dialog onCreateDialog(final int id, Bundle bundle) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_PROGRESS_CHECK_EMPTY:
		case DIALOG_PROGRESS_NO_CHECK:
		{
			ProgressDialog progressDialog = new ActivityProgressDialog(this);
			progressDialog
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog
					.setTitle(R.string.library_menu_add_message);
			progressDialog.setMessage("");
			dialog = progressDialog;
		}
		break;
		case DIALOG_ACTION_OPTION:
		{
			// Only the first id is used to find the library, and so the provider type that decides
			// which actions are offered.
			final long[] actionCollectionIds = bundle.getLongArray(COLLECTION_IDS_KEY);
			if (actionCollectionIds != null && actionCollectionIds.length > 0) {
				Collection collection = getDbHelper().findCollection(actionCollectionIds[0]);
				Library library = getDbHelper().findLibrary(collection.getLibraryId());

				if (library != null) {
					// Deleting files is offered if at least one of the collections is an existing,
					// writable folder. The first such folder ends the search.
					boolean fileReadOnly = true;
					for (long actionCollectionId : actionCollectionIds) {
						Collection currentCollection = dbHelper.findCollection(actionCollectionId);
						if (currentCollection != null) {
							String collectionPath = currentCollection.getPath();
							File collectionFolder = new File(collectionPath);
	
							if (collectionFolder.exists() && collectionFolder.canWrite()) {
								fileReadOnly = false;
								break;
							}
						}
					}
					
					final LibraryItemActionManager actionManager = new LibraryItemActionManager(this);
				
					// Marking a collection updates the database and the adapter for each id, then
					// notifies the adapter once, so the grid redraws a single time.
					actionManager.add(new LibraryItemAction(
							R.string.collection_action_mark_all_read,
							new Runnable() {
								@Override
								public void run() {
									final GridView gridview = (GridView) findViewById(R.id.gridview);
									final LibraryCollectionGridAdapter adapter = (LibraryCollectionGridAdapter) gridview
											.getAdapter();
									for (long actionCollectionId : actionCollectionIds) {
										getDbHelper().updateCollectionRead(actionCollectionId, true);
										adapter.setRead(actionCollectionId, true);
									}
									adapter.notifyDataSetChanged();
								}
							}));

					actionManager.add(new LibraryItemAction(
							R.string.collection_action_mark_all_not_read,
							new Runnable() {
								@Override
								public void run() {
									final GridView gridview = (GridView) findViewById(R.id.gridview);
									final LibraryCollectionGridAdapter adapter = (LibraryCollectionGridAdapter) gridview
											.getAdapter();
									for (long actionCollectionId : actionCollectionIds) {
										getDbHelper().updateCollectionRead(actionCollectionId, false);
										adapter.setRead(actionCollectionId, false);
									}
									adapter.notifyDataSetChanged();
								}
							}));

					actionManager.add(new LibraryItemAction(
							R.string.library_action_refresh,
							new Runnable() {
								@Override
								public void run() {
									// The refresh action picks the dialog that has a download bar
									// for non-local providers. The library id and the collection
									// ids reach onPrepareDialog through the bundle, and
									// onPrepareDialog starts InsertComicsHierarchyInDBThread.
									if (actionCollectionIds != null && actionCollectionIds.length > 0) {
										Bundle param = new Bundle();
										long collectionId = actionCollectionIds[0];
										Collection collection = dbHelper.findCollection(collectionId);
										if (collection != null) {
											long libraryId = collection.getLibraryId();
											Library library = dbHelper.findLibrary(libraryId);
											if (library != null) {
												param.putLong(LIBRARY_ID_KEY, libraryId);
												param.putLongArray(COLLECTION_IDS_KEY, actionCollectionIds);
												Provider.Type providerType = library.getProviderType();
												Provider provider = ProviderFactory.getProvider(providerType);
												if (provider.isLocal()) {
													CoreHelper.showDialog(LibraryCollectionGridDialog.this,
															DIALOG_REFRESH_LOCAL_PROGRESS, param);
												} else {
													CoreHelper.showDialog(LibraryCollectionGridDialog.this,
															DIALOG_REFRESH_ONLINE_PROGRESS, param);
												}
											}
										}
									}
								}
							}));
					// Download is offered for every provider type except FILE.
					if (library.getProviderType() != Provider.Type.FILE) {
						actionManager.add(new LibraryItemAction(
								R.string.collection_action_download,
								new Runnable() {
									@Override
									public void run() {
										GridView gridview = (GridView) findViewById(R.id.gridview);
										getDbHelper().downloadCollection(
												LibraryCollectionGridDialog.this, actionCollectionIds,
												gridview);
									}
								}));
					}
				
					// Unlike the delete action below, this action makes no deleteCollectionFiles
					// call. It only drops the collections from the database and the grid.
					actionManager.add(new LibraryItemAction(
							R.string.library_action_remove,
							new Runnable() {
								@Override
								public void run() {
									final GridView gridview = (GridView) findViewById(R.id.gridview);
									LibraryCollectionGridAdapter adapter = (LibraryCollectionGridAdapter) gridview
											.getAdapter();
									for (long actionCollectionId : actionCollectionIds) {
										getDbHelper().deleteCollection(actionCollectionId);
										adapter.removeCollection(actionCollectionId);
									}
									adapter.notifyDataSetChanged();
								}
							}));

					if (!fileReadOnly) {
						actionManager.add(new LibraryItemAction(
								R.string.collection_action_delete, new Runnable() {
									@Override
									public void run() {
										final GridView gridview = (GridView) findViewById(R.id.gridview);
										// Runs only for the positive button. A missing folder, or
										// a file deletion that fails, shows a toast, but the
										// database entry and the grid item are removed either way.
										DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
									        @Override
									        public void onClick(DialogInterface dialog, int which) {
									            switch (which){
									            case DialogInterface.BUTTON_POSITIVE:
									    			LibraryCollectionGridAdapter adapter = (LibraryCollectionGridAdapter) gridview
									    					.getAdapter();
									    			for (long actionCollectionId : actionCollectionIds) {
										    			Collection collection = getDbHelper().findCollection(actionCollectionId);
										    			if (collection != null) {
										    				String collectionPath = collection.getPath();
										    				File collectionFolder = new File(collectionPath);
															if (collectionFolder.exists()) {
																boolean deleted = getDbHelper()
																		.deleteCollectionFiles(
																				actionCollectionId);
																if (!deleted) {
																	CoreHelper.showErrorToast(
																			gridview,
																			"Collection "
																					+ collection
																							.getName()
																					+ " was not correctly deleted !");
																}
															} else {
																CoreHelper.showErrorToast(
																		gridview,
																		"Collection "
																				+ collection
																						.getName()
																				+ " does not exist");
															}
										    			}
														getDbHelper().deleteCollection(actionCollectionId);
														adapter.removeCollection(actionCollectionId);
									    			}
									    			adapter.notifyDataSetChanged();
									                break;
									            }
									        }
									    };

									    AlertDialog.Builder builder = new AlertDialog.Builder(LibraryCollectionGridDialog.this);
									    builder.setMessage(R.string.confirmation).setPositiveButton(R.string.yes,
									    		dialogClickListener).setNegativeButton(R.string.no, dialogClickListener).show();
									}
								}));
					}

					// show() is called here, so the dialog is already visible when it is returned.
					// Each choice removes the dialog before running its action.
					dialog = new AlertDialog.Builder(this)
						.setItems(actionManager.getTitles(),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											removeDialog(DIALOG_ACTION_OPTION);
											actionManager.doAction(which);
										}
									})
						.setOnCancelListener(new OnCancelListener() {
									@Override
									public void onCancel(
											DialogInterface dialog) {
										removeDialog(DIALOG_ACTION_OPTION);
									}
								}).show();
				} else {
					dialog = null;
				}
			} else {
				dialog = null;
			}
		}
		break;
		// Only the layout and the initial indeterminate state are set here. onPrepareDialog wraps
		// the same dialog in its own LibraryProgressDialog for the worker thread.
		case DIALOG_REFRESH_ONLINE_PROGRESS:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View progressLayout = inflater.inflate(
					R.layout.library_import_progress_with_download, null);
			builder.setView(progressLayout);
			dialog = builder.create();

			LibraryProgressDialog refreshDialog = new LibraryProgressDialog(
					this, progressLayout);
			refreshDialog.setGlobalIndeterminate(true);
			refreshDialog.updateGlobalHeader("");
			refreshDialog.setDownloadIndeterminate(true);
			// Touching outside the dialog does not close it. Only the cancel button or the back
			// key stops the refresh, through the listeners set in onPrepareDialog.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setTitle(R.string.library_menu_search_message);
		}
		break;
		case DIALOG_REFRESH_LOCAL_PROGRESS:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View progressLayout = inflater.inflate(
					R.layout.library_import_progress, null);
			builder.setView(progressLayout);
			dialog = builder.create();

			LibraryProgressDialog refreshDialog = new LibraryProgressDialog(
					this, progressLayout);
			refreshDialog.setGlobalIndeterminate(true);
			refreshDialog.updateGlobalHeader("");
			refreshDialog.setDownloadIndeterminate(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setTitle(R.string.library_menu_search_message);
		}
		break;
		case DIALOG_REFRESH_ALL_PROGRESS:
		{
			// The layout with a download bar is used only when at least one network library
			// exists. For example, a device with only local folders gets the plain progress
			// layout.
			List<Library> listOfNetworkLibrary = getDbHelper().listOfNetworkLibrary(true);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View progressLayout = inflater.inflate(
					((listOfNetworkLibrary != null) && (listOfNetworkLibrary
							.size() > 0)) ? R.layout.library_import_progress_with_download
							: R.layout.library_import_progress, null);
			builder.setView(progressLayout);
			dialog = builder.create();

			LibraryProgressDialog refreshDialog = new LibraryProgressDialog(
					this, progressLayout);
			refreshDialog.setGlobalIndeterminate(true);
			refreshDialog.updateGlobalHeader("");
			refreshDialog.setDownloadIndeterminate(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setTitle(R.string.library_menu_search_message);
		}
		break;
		}
		return dialog;
	}

	/**
	 * A new worker thread starts every time one of these dialogs is shown. Calling showDialog
	 * twice for a refresh therefore starts two scans.
	 */
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog, Bundle param) {
		super.onPrepareDialog(id, dialog, param);
		boolean checkEmpty = false;
		switch (id) {
		case DIALOG_PROGRESS_CHECK_EMPTY:
			// Deliberately falls through into the NO_CHECK case, so both ids share one setup and
			// differ only in checkEmpty.
			checkEmpty = true;
		case DIALOG_PROGRESS_NO_CHECK:
		{
			final ProgressDialog progressDialog = (ProgressDialog) dialog;
			final float coverSize = param.getFloat(COVER_SIZE);
			progressDialog.setIndeterminate(true);
			final InitLibraryThread initLibraryThread = new InitLibraryThread(
					checkEmpty, coverSize);

			progressDialog
					.setTitle(R.string.library_menu_add_message);
			// Cancelling interrupts the loader. The loader checks its interrupt flag after each
			// collection and then keeps the groups built so far.
			dialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					initLibraryThread.interrupt();
				}

			});
			initLibraryThread.setDialog(progressDialog);
			initLibraryThread.start();
		}
		break;
		case DIALOG_REFRESH_ONLINE_PROGRESS:
		case DIALOG_REFRESH_LOCAL_PROGRESS:
		{
			// refresh the hierarchy
			long libraryToRefreshId = param.getLong(LIBRARY_ID_KEY);
			// The provider is initialised here with the library's stored extra settings before the
			// refresh thread starts.
			long[] collectionToRefreshIds = param.getLongArray(COLLECTION_IDS_KEY);
			Library libraryToRefresh = getDbHelper().findLibrary(
					libraryToRefreshId);
			Provider provider = ProviderFactory
					.getProvider(libraryToRefresh.getProviderType());
			SharedPreferences preferences = Preference
					.getPreference(LibraryCollectionGridDialog.this);
			provider.init(LibraryCollectionGridDialog.this,
					libraryToRefresh.getProviderExtra(), preferences);

			// Passes inTransaction false and cleanOldEntries true. Each comic is written as soon
			// as it is read, and entries older than the refresh start are removed after each
			// collection that completes.
			final InsertComicsHierarchyInDBThread refreshComicsHierarchyInDBThread = new InsertComicsHierarchyInDBThread(
					false, true, libraryToRefresh.getProviderType().name(),
					libraryToRefresh.getPath(), libraryToRefreshId,
					collectionToRefreshIds, id);
			dialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					refreshComicsHierarchyInDBThread.interrupt();
					removeDialog(id);
				}
			});

			// The cancel button is looked up in the inflated progress layout, so both refresh
			// layouts need a view with the id fdButtonCancel.
			Button cancelButton = (Button) dialog
					.findViewById(R.id.fdButtonCancel);
			cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					refreshComicsHierarchyInDBThread.interrupt();
					removeDialog(id);
				}
			});

			LibraryProgressDialog refreshDialog = new LibraryProgressDialog(
					LibraryCollectionGridDialog.this, dialog);
			refreshComicsHierarchyInDBThread.setProgressBar(dialog,
					refreshDialog);
			refreshComicsHierarchyInDBThread.start();
		}
		break;
		case DIALOG_REFRESH_ALL_PROGRESS:
		{
			// refresh the all hierarchies including online
			final RefreshAllHierarchyInDBThread refreshAllHierarchyInDBThread = new RefreshAllHierarchyInDBThread(
					false, true, id);
			// The cancel listener and the button both interrupt the scan and remove the dialog.
			// The thread then skips the cleanup and the grid rebuild.
			dialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					refreshAllHierarchyInDBThread.interrupt();
					removeDialog(id);
				}
			});

			Button cancelButton = (Button) dialog
					.findViewById(R.id.fdButtonCancel);
			cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					refreshAllHierarchyInDBThread.interrupt();
					removeDialog(id);
				}
			});

			LibraryProgressDialog refreshDialog = new LibraryProgressDialog(
					LibraryCollectionGridDialog.this, dialog);
			refreshAllHierarchyInDBThread.setProgressBar(dialog, refreshDialog);
			refreshAllHierarchyInDBThread.start();
		}
		break;
		}
	}

	/**
	 * Loads the libraries into comic groups and fills the grid
	 */
	private final class InitLibraryThread extends CustomThread {

		/**
		 * True when the dialog was shown as DIALOG_PROGRESS_CHECK_EMPTY. It decides which dialog
		 * id to remove, and whether an empty result opens LibraryList.
		 */
		private final boolean checkEmpty;

		/**
		 * Cover-size divisor read from the dialog bundle. It sets the column width and the cover
		 * height below.
		 */
		private final float coverSize;

		private ProgressDialog dialog;

		private InitLibraryThread(boolean checkEmpty, float coverSize) {
			this.checkEmpty = checkEmpty;
			this.coverSize = coverSize;
		}

		/**
		 * Must be called before start, because run updates this dialog's progress and later reads
		 * its owner activity.
		 */
		private void setDialog(ProgressDialog dialog) {
			this.dialog = dialog;
		}

		@SuppressLint("NewApi")
		@Override
		public void run() {
			try {
				final GridView gridview = (GridView) findViewById(R.id.gridview);
				runOnUiThread(new Runnable() {
					public void run() {
						gridview.setFastScrollEnabled(true);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							gridview.setFastScrollAlwaysVisible(true);
						}
					}
				});

				List<ComicGroup> newComicGroups = new ArrayList<ComicGroup>();

				final SharedPreferences preferences = Preference
						.getPreference(LibraryCollectionGridDialog.this);
				
				String libraryCollectionGroupingString = preferences.getString(
						ChallengerViewer.PROPERTY_LIBRARY_COLLECTION_GROUPING,
						LibraryCollectionGrouping.DEFAULT.name());

				LibraryCollectionGrouping libraryCollectionGrouping;
				try {
					libraryCollectionGrouping = LibraryCollectionGrouping
							.valueOf(libraryCollectionGroupingString);
				} catch (Exception e1) {
					libraryCollectionGrouping = LibraryCollectionGrouping.DEFAULT;
				}

				// The database is read only when caching is off or nothing is cached yet.
				// Otherwise the cached groups are reused after their stored read status is
				// cleared.
				if (!LibraryCacheHelper.isUseCache() ||
						LibraryCacheHelper.getComicGroupsCache() == null) {
					boolean interrupted = false;
					List<Library> libraries = getDbHelper().listOfLibrary(true);
					for (Library library : libraries) {
						Provider.Type providerType = library.getProviderType();
						String providerExtra = library.getProviderExtra();
						List<Collection> collections = getDbHelper()
								.listOfCollection(library);
	
						// Collections may be merged according to the grouping preference, so one
						// entry in the list can carry several collection ids.
						collections = LibraryProviderHelper
								.groupingCollection(libraryCollectionGrouping,
										library, collections);
	
						// Progress is reset for each library, and the maximum is that library's
						// collection count. For example, 12 collections go from 0/12 to 12/12, one
						// step per group.
						dialog.setIndeterminate(false);
						dialog.setProgress(0);
						dialog.setMax(collections.size());
	
						final String libraryName = library.getName();
						LibraryCollectionGridDialog.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialog.setMessage(LOADING_ITEM_MSG
										+ libraryName);
							}
						});

						for (Collection collection : collections) {
							List<Comic> comics = getDbHelper()
									.listOfComic(collection);
							int itemCount = comics.size();
							Date creationDate = collection.getCreationDate();
							List<Long> collectionIds = collection
									.getCollectionIds();
							// Each collection becomes one group. All of its collection ids are
							// kept, so that a click opens every merged collection together.
							ComicGroup group = new ComicGroup(collectionIds,
									collection.getName(), itemCount,
									creationDate);
							newComicGroups.add(group);
							
							for (Comic comic : comics) {
								long currentComicId = comic.getComicId();
								int currentPageIndex = comic.getCurrentPageIndex();
								int pageCount = comic.getPageCount();
								Date itemCreationDate = comic.getCreationDate();
								String pageToLoad = comic.getCurrentPage();
								String firstPage = comic.getFirstPage();
								boolean bookmarked = getDbHelper().hasBookmark(currentComicId);
								// A comic never opened has no current page, so its cover uses the
								// first page.
								if (pageToLoad == null) {
									pageToLoad = firstPage;
								}
	
								ComicItem comicItem = new ComicItem(currentComicId,
										comic.getName(),
										comic.getPath(), pageToLoad, firstPage,
										currentPageIndex, pageCount, providerType,
										providerExtra, itemCreationDate,
										comic.isAlreadyRead(), bookmarked);
								group.addComic(comicItem);
							}
							
							group.sort(ITEM_TITLE_COMPARATOR);
							dialog.incrementProgressBy(1);
							// The inner check stops the current library after the group in
							// progress is finished. The outer check then skips any remaining
							// libraries.
							if (isInterrupted()) {
								interrupted = true;
								break;
							}
						}
						
						if (isInterrupted()) {
							interrupted = true;
							break;
						}
					}
					// After a cancel, the partial groups are still shown, but only a complete pass
					// is stored in the cache.
					comicGroups = newComicGroups;
					if (! interrupted) {
						LibraryCacheHelper.setComicGroupsCache(newComicGroups);
					}
				} else {
					LibraryCacheHelper.clearReadStatus();
					comicGroups = LibraryCacheHelper.getComicGroupsCache();
					newComicGroups = comicGroups;
				}
	
				Display display = ((WindowManager) LibraryCollectionGridDialog.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				// For example, a 720x1280 display with a cover size of 3.0 gives 720 ×
				// PADDING_RATIO = 645, then 645 / 3 = 215 pixels per column.
				final int coverWidth = (int) ((Math.min(display.getWidth(), display.getHeight()) * PADDING_RATIO) / coverSize);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						gridview.setColumnWidth(coverWidth);
					}
				});
				// Covers use a 2:3 width-to-height ratio with integer division. A width of 215
				// gives 3 × 215 / 2 = 322.
				final int coverHeight = 3 * coverWidth / 2;
				
				// The preference is read only the first time. A filter chosen from the menu later
				// survives reloads.
				if (filterMode == null) {
					String filterModeString = preferences.getString(
							ChallengerViewer.PROPERTY_LIBRARY_FILTER_MODE,
							LibraryFilterMode.DEFAULT.name());

					try {
						filterMode = LibraryFilterMode.valueOf(filterModeString);
					} catch (Exception e1) {
						filterMode = LibraryFilterMode.DEFAULT;
					}
				}

				filteredGroups = filterComics(newComicGroups);

				if (sortMode == null) {
					String sortModeString = preferences.getString(
							ChallengerViewer.PROPERTY_LIBRARY_SORT_MODE,
							LibrarySortMode.DEFAULT.name());
					
					try {
						sortMode = LibrarySortMode.valueOf(sortModeString);
					} catch (Exception e1) {
						sortMode = LibrarySortMode.DEFAULT;
					}
				}

				sortComics(filteredGroups);
				final LibraryCollectionGridAdapter adapter = new LibraryCollectionGridAdapter(
						LibraryCollectionGridDialog.this, filteredGroups,
						coverWidth, coverHeight);

				// The letter index is built only for alphabetical orders, because positions found
				// by first letter are meaningful only then.
				if (sortMode == LibrarySortMode.ALPHA || sortMode == LibrarySortMode.INVERT_ALPHA) {
					generateQuickAccessMap(filteredGroups);
				}
				
				// if we should display a comic
				final int selectedCollectionIndexFinal;
				final int selectedComicIndexFinal;
				final ComicGroup selectedComicGroupFinal;
				// Searches filteredGroups for the group that holds collectionId, then for comicId
				// inside it. The outer loop stops at the first matching group even when the comic
				// is not there. In that case both indexes stay -1 and nothing is opened.
				int selectedCollectionIndex = -1;
				int selectedComicIndex = -1;
				ComicGroup selectedComicGroup = null;
				
				// if we should select a specific comic in order to read it
				if (collectionId != -1 && comicId != -1) {
					int size = filteredGroups.size();
					for (int i = 0; i < size; i ++) {
						selectedComicGroup = filteredGroups.get(i);
						if (selectedComicGroup != null) {
							List<Long> collectionIds = selectedComicGroup.getCollectionIds();
							if (collectionIds != null && collectionIds.contains(collectionId)) {
								int comicCount = selectedComicGroup.getComicCount();
								for (int j = 0; j < comicCount; j ++) {
									ComicItem comic = selectedComicGroup.getComic(j);
									if (comic != null && comic.getComicId() == comicId) {
										selectedCollectionIndex = i;
										selectedComicIndex = j;
										break;
									}
								}
								break;
							}
						}
					}
				}
				selectedCollectionIndexFinal = selectedCollectionIndex;
				selectedComicIndexFinal = selectedComicIndex;
				selectedComicGroupFinal = selectedComicGroup;

				LibraryCollectionGridDialog.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The letter index must be greyed on the UI thread, because it changes
						// views of the current layout.
						if (sortMode == LibrarySortMode.ALPHA || sortMode == LibrarySortMode.INVERT_ALPHA) {
							grayedOutInvalidQuickAccess();
						}
						
						// The grid stays hidden while the comic grid opens on top.
						// onActivityResult or initLibrary makes it visible again.
						if (selectedCollectionIndexFinal != -1 && selectedComicIndexFinal != -1) {
							gridview.setVisibility(View.INVISIBLE);
						}
						
						closeAdapter(gridview);
						gridview.setAdapter(adapter);
						
						try {
							// if we should display a comic
							if (selectedCollectionIndexFinal != -1 && selectedComicIndexFinal != -1) {
								// Scrolls to the group, then opens its comic grid with all of the
								// group's collection ids and the comic to show.
								gridview.setSelection(selectedCollectionIndexFinal);

								Intent comicsIntent = new Intent(
										LibraryCollectionGridDialog.this,
										LibraryComicGridDialog.class);
								List<Long> collectionIds = selectedComicGroupFinal
										.getCollectionIds();
								long[] collectionIdArray = CoreHelper
										.convertToArray(collectionIds);
								comicsIntent.putExtra("collectionId", collectionIdArray);
								comicsIntent.putExtra("comic", comicId);
								// Cleared so that a later reload, or the auto refresh started in
								// onDestroy, no longer targets this comic.
								comicId = -1;
								collectionId = -1;
								startActivityForResult(comicsIntent,
										REQUEST_DISPLAY_COMIC);
							}
						} catch (Exception e) {
							LOG.error("Unable to select current comics", e);
						}
					}
				});

				// Removes the progress dialog under the id it was shown with. A dialog with no
				// owner activity is left in place.
				Activity activity = dialog.getOwnerActivity();
				if (activity != null) {
					if (checkEmpty) {
						activity.removeDialog(DIALOG_PROGRESS_CHECK_EMPTY);
					} else {
						activity.removeDialog(DIALOG_PROGRESS_NO_CHECK);
					}
				}
				// Opens library management only for the CHECK_EMPTY variant, and only when loading
				// found no group at all.
				if (checkEmpty
						&& (newComicGroups == null || newComicGroups.isEmpty())) {
					Intent manageLibraryIntent = new Intent(
							LibraryCollectionGridDialog.this, LibraryList.class);
					startActivityForResult(manageLibraryIntent, REQUEST_ADD_LIBRARY);
				}
			} finally {
				// Frees the load slot even when loading throws, so a later initLibrary can start a
				// new load.
				refreshThreadRunning.compareAndSet(true, false);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.library_menu, menu);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			final MenuItem searchMenuItem = menu.findItem(R.id.search);
			final SearchView searchView = (SearchView) searchMenuItem.getActionView();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				searchMenuItem.setOnActionExpandListener(new OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						return true;
					}
	
					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						// Collapsing the search view clears the query. This fires
						// onQueryTextChange with empty text and rebuilds the grid without a
						// search.
						if (currentQuery != null && item.getItemId() == R.id.search) {
							searchView.setQuery("", true);
							searchView.clearFocus();
						}
						return true;
					}
				});
			}

			searchView.setSuggestionsAdapter(suggestionAdapter);
			searchView.setOnSuggestionListener(new OnSuggestionListener() {
				@Override
				public boolean onSuggestionSelect(int position) {
					return false;
				}

				@Override
				public boolean onSuggestionClick(int position) {
					// Add clicked text to search box
					CursorAdapter ca = searchView.getSuggestionsAdapter();
					// Column 1 is the title column, since column 0 holds _ID. Putting the title in
					// the box without submitting triggers onQueryTextChange.
					Cursor cursor = (Cursor) ca.getItem(position);
					String title = cursor.getString(1);
					searchView.setQuery(title, false);
					searchView.clearFocus();
					return true;
				}
				
			});
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					return false;
				}
	
				@Override
				public boolean onQueryTextChange(String query) {
					// Skips the empty-text event that arrives before any search was made.
					if (currentQuery != null || query.length() != 0) {
						List<ComicGroup> queryResultGroups;
						
						// When the new text extends the previous one, searching the current
						// results is enough, because any group matching the longer prefix also
						// matched the shorter one. Otherwise the search restarts from all groups
						// after the read filter. For example, "ba" after "b" narrows, and "b"
						// after "ba" restarts.
						if (currentQuery != null && query.startsWith(currentQuery) && ! query.equals(currentQuery)) {
							queryResultGroups = filterComics(filteredGroups, query);
						} else {
							queryResultGroups = filterComics(filterComics(comicGroups), query);
						}
						
						currentQuery = query;
						sortComics(queryResultGroups);
						filteredGroups = queryResultGroups;
						// update grid adapter
						updateGridAdapter();
					}
					return true;
				}
			});
		}
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The add-library items are shown only where their provider can work. One depends on a
		// static activation flag, one on a service availability check, and one on API level
		// ICE_CREAM_SANDWICH_MR1 or newer.
		menu.findItem(R.id.add_library_ubooquity).setVisible(UbooquityProvider.ACTIVATED);
		menu.findItem(R.id.add_library_drive).setVisible(
				DriveHelper.isGoogleDriveServiceAvailable(this));
		menu.findItem(R.id.add_library_upnp).setVisible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		// Uses the Action chosen by initBackKeyAction. With no action, the common cleanup and back
		// handling in defaultBack run.
		if (backKeyAction != null) {
			backKeyAction.start();
		} else {
			defaultBack();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		int itemId = item.getItemId();
		consumed = onOptionsItemSelected(itemId);

		return consumed;
	}

	/**
	 * Shared by the menu, by onCreate's add-library trigger and by displayOption, so it takes a
	 * raw item id and reports whether the id was handled.
	 */
	private boolean onOptionsItemSelected(int itemId) {
		boolean consumed = false;
		switch (itemId) {
		case R.id.add_library_file:
		case R.id.add_library_webdav:
		case R.id.add_library_samba:
		case R.id.add_library_sftp:
		case R.id.add_library_ftp:
		case R.id.add_library_dropbox:
		case R.id.add_library_skydrive:
		case R.id.add_library_opds:
		case R.id.add_library_ubooquity:
		case R.id.add_library_upnp:
		case R.id.add_library_drive:
		{
			// build intent
			Intent libraryListIntent = new Intent(this, LibraryList.class);
			// The menu id tells LibraryList which kind of library to add. A RESULT_OK answer then
			// reloads the grid in onActivityResult.
			libraryListIntent.putExtra("triggerMenuItem", itemId);
			startActivityForResult(libraryListIntent, REQUEST_ADD_LIBRARY);
			consumed = true;
		}
		break;
		case R.id.refresh_library:
		{
			CoreHelper.showDialog(this, DIALOG_REFRESH_ALL_PROGRESS);
			consumed = true;
		}
		break;
		case R.id.sort_library:
		{
			// The cover dimensions are computed once when the sort menu opens, and the choice
			// handler then uses the captured values.
			Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			final SharedPreferences preferences = Preference
					.getPreference(this);
			float f = preferences.getFloat(
					ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE,
					LibraryCoverSize.DEFAULT.getSize());
			LibraryCoverSize coverSize;
			try {
				coverSize = LibraryCoverSize.get(f);
			} catch (Exception e1) {
				coverSize = LibraryCoverSize.DEFAULT;
			}
			final int coverWidth = (int) ((Math.min(
					display.getWidth(), display.getHeight()) * PADDING_RATIO) / coverSize
					.getSize());
			final int coverHeight = 3 * coverWidth / 2;
			int actionIds;
			actionIds = R.array.library_sort_options;
			new AlertDialog.Builder(this).setItems(
					actionIds, new DialogInterface.OnClickListener() {
						@SuppressLint("NewApi")
						public void onClick(DialogInterface dialog,
								int which) {
							// Choices follow the order of the library_sort_options array, matched
							// by index from 0 to 5. Each choice sorts filteredGroups in place and
							// inflates the layout again, which replaces the grid view. It then
							// sets the listeners again and installs a new adapter.
							switch (which) {
							case 0:
							{
								sortMode = LibrarySortMode.ALPHA;
								Collections.sort(filteredGroups,
									GROUP_TITLE_COMPARATOR);
								final LibraryCollectionGridAdapter adapter = new LibraryCollectionGridAdapter(
										LibraryCollectionGridDialog.this,
										filteredGroups, coverWidth,
										coverHeight);
								
								// Only ascending alphabetical order with no active search keeps
								// the layout with the letter index, along with the quick-access
								// map and fast scrolling.
								if (currentQuery == null || currentQuery.length() == 0) {
									setContentView(R.layout.library_grid);
								} else {
									setContentView(R.layout.library_grid_no_quick_access);
								}

								final GridView gridview = (GridView) findViewById(R.id.gridview);
								runOnUiThread(new Runnable() {
									public void run() {
										gridview.setColumnWidth(coverWidth);
									}
								});
								gridview.setOnItemClickListener(new ClickListener());
								gridview.setOnItemLongClickListener(new LongClickListener());

								generateQuickAccessMap(filteredGroups);
								grayedOutInvalidQuickAccess();

								closeAdapter(gridview);
								gridview.setFastScrollEnabled(true);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									gridview.setFastScrollAlwaysVisible(true);
								}
								gridview.setAdapter(adapter);
							}
							break;
							case 1:
							{
								sortMode = LibrarySortMode.INVERT_ALPHA;
								Collections.sort(filteredGroups,
									GROUP_TITLE_COMPARATOR_INVERTED);
								final LibraryCollectionGridAdapter adapter = new LibraryCollectionGridAdapter(
										LibraryCollectionGridDialog.this,
										filteredGroups, coverWidth,
										coverHeight);
								
								// Inverted alphabetical order uses the layout without the letter
								// index and turns fast scrolling off, as do the date orders below.
								setContentView(R.layout.library_grid_no_quick_access);

								final GridView gridview = (GridView) findViewById(R.id.gridview);
								runOnUiThread(new Runnable() {
									public void run() {
										gridview.setColumnWidth(coverWidth);
									}
								});
								gridview.setOnItemClickListener(new ClickListener());
								gridview.setOnItemLongClickListener(new LongClickListener());
								
								closeAdapter(gridview);
								gridview.setFastScrollEnabled(false);
								gridview.setAdapter(adapter);
							}
							break;
							case 2:
							{
								sortMode = LibrarySortMode.CREATION;
								Collections.sort(filteredGroups,
										GROUP_CREATION_DATE_COMPARATOR);
								final LibraryCollectionGridAdapter adapter = new LibraryCollectionGridAdapter(
										LibraryCollectionGridDialog.this,
										filteredGroups, coverWidth,
										coverHeight);

								setContentView(R.layout.library_grid_no_quick_access);

								final GridView gridview = (GridView) findViewById(R.id.gridview);
								runOnUiThread(new Runnable() {
									public void run() {
										gridview.setColumnWidth(coverWidth);
									}
								});
								gridview.setOnItemClickListener(new ClickListener());
								gridview.setOnItemLongClickListener(new LongClickListener());

								closeAdapter(gridview);
								gridview.setFastScrollEnabled(false);
								gridview.setAdapter(adapter);
							}
							break;
							case 3:
							{
								sortMode = LibrarySortMode.INVERT_CREATION;
								Collections.sort(filteredGroups,
										GROUP_CREATION_DATE_COMPARATOR_INVERTED);
								final LibraryCollectionGridAdapter adapter = new LibraryCollectionGridAdapter(
										LibraryCollectionGridDialog.this,
										filteredGroups, coverWidth,
										coverHeight);

								setContentView(R.layout.library_grid_no_quick_access);

								final GridView gridview = (GridView) findViewById(R.id.gridview);
								runOnUiThread(new Runnable() {
									public void run() {
										gridview.setColumnWidth(coverWidth);
									}
								});
								gridview.setOnItemClickListener(new ClickListener());
								gridview.setOnItemLongClickListener(new LongClickListener());

								closeAdapter(gridview);
								gridview.setFastScrollEnabled(false);
								gridview.setAdapter(adapter);
							}
							break;
							case 4:
							{
								sortMode = LibrarySortMode.REFRESHED;
								Collections.sort(filteredGroups,
										GROUP_LAST_COMIC_CREATION_DATE_COMPARATOR);
								final LibraryCollectionGridAdapter adapter = new LibraryCollectionGridAdapter(
										LibraryCollectionGridDialog.this,
										filteredGroups, coverWidth,
										coverHeight);

								setContentView(R.layout.library_grid_no_quick_access);

								final GridView gridview = (GridView) findViewById(R.id.gridview);
								runOnUiThread(new Runnable() {
									public void run() {
										gridview.setColumnWidth(coverWidth);
									}
								});
								gridview.setOnItemClickListener(new ClickListener());
								gridview.setOnItemLongClickListener(new LongClickListener());

								closeAdapter(gridview);
								gridview.setFastScrollEnabled(false);
								gridview.setAdapter(adapter);								
							}
							break;
							case 5:
							{
								sortMode = LibrarySortMode.INVERT_REFRESHED;
								Collections.sort(filteredGroups,
										GROUP_LAST_COMIC_CREATION_DATE_COMPARATOR_INVERTED);
								final LibraryCollectionGridAdapter adapter = new LibraryCollectionGridAdapter(
										LibraryCollectionGridDialog.this,
										filteredGroups, coverWidth,
										coverHeight);

								setContentView(R.layout.library_grid_no_quick_access);

								final GridView gridview = (GridView) findViewById(R.id.gridview);
								runOnUiThread(new Runnable() {
									public void run() {
										gridview.setColumnWidth(coverWidth);
									}
								});
								gridview.setOnItemClickListener(new ClickListener());
								gridview.setOnItemLongClickListener(new LongClickListener());

								closeAdapter(gridview);
								gridview.setFastScrollEnabled(false);
								gridview.setAdapter(adapter);								
							}
							break;
							}
						}

					}).show();
			consumed = true;
			break;
		}
		case R.id.filter_library:
		{
			int actionIds;
			actionIds = R.array.library_filter_options;
			new AlertDialog.Builder(this).setItems(
					actionIds,
					new DialogInterface.OnClickListener() {
						@SuppressLint("NewApi")
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Each choice filters from the full comicGroups without the search
							// query, then sorts and rebuilds the grid.
							switch (which) {
							case 0:
							{
								filterMode = LibraryFilterMode.ALL;
								filteredGroups = filterComics(comicGroups);
							}
							break;
							case 1:
							{
								filterMode = LibraryFilterMode.ONLY_NOT_READ;
								filteredGroups = filterComics(comicGroups);
							}
							break;
							case 2:
							{
								filterMode = LibraryFilterMode.ONLY_READ;
								filteredGroups = filterComics(comicGroups);
							}
							break;
							}
							sortComics(filteredGroups);
							// update grid adapter
							updateGridAdapter();
						}

					}).show();
			consumed = true;
			break;
		}
		case R.id.manage_library:
		{
			Intent manageLibraryIntent = new Intent(this, LibraryList.class);
			startActivityForResult(manageLibraryIntent, REQUEST_ADD_LIBRARY);
			consumed = true;
		}
		break;
		case R.id.option_option:
		{
			Intent openOptionIntent;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				openOptionIntent = new Intent(this, OptionPreference.class);
			} else {
				openOptionIntent = new Intent(this, OptionDialog.class);
			}
			
			// Sets the option-changed result before opening the options, so the caller receives it
			// even if this activity ends without setting another result.
			setResult(ChallengerViewer.RESULT_OPTION_CHANGED, getIntent());
			startActivityForResult(openOptionIntent, REQUEST_OPTION);
			consumed = true;
		}
		break;
		case R.id.home_view:
			switchToDefaultView();
			consumed = true;
			break;
		case R.id.quitter:
			quit();
			consumed = true;
			break;
		}
		return consumed;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Dispatches on the result code first, then on the request code. RESULT_MODIFIED comes
		// from the comic grid when comics were deleted or changed.
		switch (resultCode) {
			case RESULT_OK:
			{
				switch (requestCode) {
				case REQUEST_ADD_LIBRARY:
					// After a library is added or managed, the database is reopened, the old
					// groups and adapter are released, and the library reloads.
					getDbHelper();
					clean();
					initLibrary();
					break;
				case REQUEST_OPTION:
				{
					// retrieve preferences
					final SharedPreferences preferences = Preference
							.getPreference(LibraryCollectionGridDialog.this);

					// Reloads the back-key action, which may have changed on the option screen.
					initBackKeyAction();

					String displaytString = preferences.getString(
							ChallengerViewer.PROPERTY_LIBRARY_DISPLAY_MODE,
							LibraryDisplay.DEFAULT.name());
					LibraryDisplay libraryDisplay;
					try {
						libraryDisplay = LibraryDisplay.valueOf(displaytString);
					} catch (Exception e) {
						libraryDisplay = LibraryDisplay.DEFAULT;
					}

					// Leaving grid display ends this activity with RESULT_LIBRARY_CHANGED, which
					// tells the caller that the library display mode changed.
					if (libraryDisplay != LibraryDisplay.GRID) {
						setResult(ChallengerViewer.RESULT_LIBRARY_CHANGED);
						defaultBack();
					}
				}
					break;
				case REQUEST_DISPLAY_COMIC:
				{
					// Copies the chosen page, the archive path and the provider from the comic
					// grid's result into this activity's own intent. It saves the provider's
					// properties, releases the grid, the groups and the database, and finishes
					// with RESULT_OK and that intent.
					Intent intent = getIntent();
					String pageToLoad = data.getStringExtra("RESULT_PATH");
					intent.putExtra("RESULT_PATH", pageToLoad);
					String compressedArchivePath = data.getStringExtra("COMPRESSED_ARCHIVE_PATH");
					intent.putExtra("COMPRESSED_ARCHIVE_PATH", compressedArchivePath);
					String providerName = data.getStringExtra("DIALOG_PROVIDER");
					Provider.Type providerType;
					try {
						// A provider name that is not a Provider.Type constant falls back to
						// DEFAULT.
						providerType = Provider.Type.valueOf(providerName);
					} catch (Exception e) {
						providerType = Provider.Type.DEFAULT;
					}
					String providerExtra = data.getStringExtra("providerExtra");
					intent.putExtra("DIALOG_PROVIDER", providerName);
					Provider provider = ProviderFactory.getProvider(providerType);
					SharedPreferences preferences = Preference
							.getPreference(LibraryCollectionGridDialog.this);
					provider.init(LibraryCollectionGridDialog.this, providerExtra, preferences);
					provider.saveProperties(preferences, intent);
					GridView gridview = (GridView) findViewById(R.id.gridview);
					// clean resources
					closeAdapter(gridview);
					clean();
					// cleaning old autoload properties
					ChallengerViewer.cleanAutoloadProperties(preferences);
					setResult(Activity.RESULT_OK, getIntent());
					if (dbHelper != null) {
						try {
							dbHelper.close();
						} catch (Throwable t) {
							LOG.error("Error while closing db.", t);
						}
						dbHelper = null;
					}
					finish();
				}
					break;
				default:
					break;
				}
			}
			break;
			case RESULT_CANCELED:
			{
				// A cancelled add-library trigger leaves the activity instead of showing an empty
				// grid.
				if (autoAddLibraryType != -1) {
					defaultBack();
				} else {
					// With groups loaded, only the collections named in the extras are updated in
					// the adapter, instead of the whole library being reloaded.
					if (comicGroups != null && ! comicGroups.isEmpty()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								GridView gridview = (GridView) findViewById(R.id.gridview);
								LibraryCollectionGridAdapter adapter = (LibraryCollectionGridAdapter) gridview
										.getAdapter();
								if (adapter != null) {
									// modifiedComics is read as an Object array and copied into a
									// typed array by Arrays.copyOf, which checks each element's
									// type as it copies.
									Object[] modifiedObjects = (Object[]) data
											.getSerializableExtra("modifiedComics");
									if (modifiedObjects != null) {
										CollectionComicRead[] modifiedComicsId = Arrays
												.copyOf(modifiedObjects,
														modifiedObjects.length,
														CollectionComicRead[].class);

										for (CollectionComicRead modifiedComic : modifiedComicsId) {
											long collectionId = modifiedComic
													.getCollectionId();
											long comicId = modifiedComic
													.getComicId();
											adapter.setComicRead(collectionId,
													comicId,
													modifiedComic.isRead());
											// The collection's summarised read status is cleared
											// after each comic change, so the adapter works it out
											// again from its comics.
											adapter.clearReadStatus(collectionId);
										}
									}
									
									long[] collectionIds = data
											.getLongArrayExtra("collectionId");

									if (collectionIds != null) {
										for (long collectionId : collectionIds) {
											adapter.clearReadStatus(collectionId);
										}
									}

									adapter.notifyDataSetChanged();
								}

								gridview.setVisibility(View.VISIBLE);
							}
						});
					} else {
						// Nothing is loaded. With no libraries left the activity closes; otherwise
						// loading starts.
						getDbHelper();
						List<Library> listOfLibrary = dbHelper.listOfLibrary(true);
						if (listOfLibrary == null || listOfLibrary.isEmpty()) {
							defaultBack();
						} else {
							initLibrary();
						}
					}
				}
			}
			break;
			case LibraryComicGridDialog.RESULT_MODIFIED:
			{
				if (comicGroups != null && ! comicGroups.isEmpty()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							GridView gridview = (GridView) findViewById(R.id.gridview);
							LibraryCollectionGridAdapter adapter = (LibraryCollectionGridAdapter) gridview
									.getAdapter();
							if (adapter != null) {
								Object[] deletedObjects = (Object[]) data
										.getSerializableExtra("deletedComics");
								if (deletedObjects != null) {
									CollectionComic[] deletedComicsId = Arrays
											.copyOf(deletedObjects,
													deletedObjects.length,
													CollectionComic[].class);
									
									for (CollectionComic deletedComic : deletedComicsId) {
										adapter.removeComic(
												deletedComic
														.getCollectionId(),
												deletedComic.getComicId());
									}
								}
								
								Object[] modifiedObjects = (Object[]) data
										.getSerializableExtra("modifiedComics");
								if (modifiedObjects != null) {
									CollectionComicRead[] modifiedComicsId = Arrays
											.copyOf(modifiedObjects,
													modifiedObjects.length,
													CollectionComicRead[].class);

									for (CollectionComicRead modifiedComic : modifiedComicsId) {
										long collectionId = modifiedComic
												.getCollectionId();
										long comicId = modifiedComic
												.getComicId();
										adapter.setComicRead(collectionId,
												comicId,
												modifiedComic.isRead());
										adapter.clearReadStatus(collectionId);
									}
								}
								
								long[] collectionIds = data
										.getLongArrayExtra("collectionId");
								
								if (collectionIds != null) {
									boolean refreshed = data
											.getBooleanExtra("refreshedComics",
													false);
									// Refreshed comics are read again from the database for those
									// collections and merged into the adapter, sorted by title.
									if (refreshed) {
										List<Comic> comics = getDbHelper().listOfComic(collectionIds);
										adapter.updateComicsList(comics, ITEM_TITLE_COMPARATOR, getDbHelper());
									}
									
									for (long collectionId : collectionIds) {
										adapter.clearReadStatus(collectionId);
									}
								}
								
								adapter.notifyDataSetChanged();
							}
							
							gridview.setVisibility(View.VISIBLE);
						}
					});
				} else {
					getDbHelper();
					List<Library> listOfLibrary = dbHelper.listOfLibrary(true);
					if (listOfLibrary == null || listOfLibrary.isEmpty()) {
						defaultBack();
					} else {
						initLibrary();
					}
				}
			}
			break;
		}
	}
	
	/**
	 * Takes the shared LibraryDBHelper lazily under dbHelperLock and calls open on every use. A
	 * helper that was closed and nulled by defaultBack or a chosen comic is fetched again this
	 * way.
	 */
	private LibraryDBHelper getDbHelper() {
		synchronized (dbHelperLock) {
			LibraryDBHelper result = dbHelper;
			if (result == null) {
				result = LibraryDBHelper.getInstance();
				dbHelper = result;
			}
			result.open();
			
			return result;
		}
	}

	/**
	 * Scans every library through its provider and writes libraries, collections and comics to the
	 * database. It removes entries older than the scan, then rebuilds the grid unless interrupted.
	 */
	private final class RefreshAllHierarchyInDBThread extends CustomThread {

		/**
		 * When true, the scan runs inside a database transaction that is marked successful only
		 * for work that was not interrupted. The caller here passes false.
		 */
		private final boolean inTransaction;

		private final boolean cleanOldEntries;

		private LibraryProgressDialog progress;

		private Dialog progressDialog;

		private int dialogId;

		public RefreshAllHierarchyInDBThread(boolean inTransaction,
				boolean cleanOldEntries, int dialogId) {
			this.inTransaction = inTransaction;
			this.cleanOldEntries = cleanOldEntries;
			this.dialogId = dialogId;
		}

		/**
		 * Must be called before start, because run drives both the dialog's title and the progress
		 * bars from the first collection on.
		 */
		public void setProgressBar(Dialog progressDialog,
				LibraryProgressDialog progress) {
			this.progressDialog = progressDialog;
			this.progress = progress;
		}

		@Override
		public void run() {
			// Taken before scanning, and passed to getComics and cleanLibrary as the start time of
			// this refresh.
			final long refreshStartDate = System.currentTimeMillis();
			SQLiteDatabase database = getDbHelper().getDatabase();
			if (inTransaction) {
				database.beginTransaction();
			}
			try {
				// all comics
				final SharedPreferences preferences = Preference
						.getPreference(LibraryCollectionGridDialog.this);
				// The cover folder and the cover generation mode are read once per run. An unknown
				// stored mode falls back to DEFAULT.
				File cacheDir = AbstractChallengerImageView.getCacheFolder(
						LibraryCollectionGridDialog.this, preferences);
				File coverFolder = new File(cacheDir, COVER_FOLDER);
				CoverGeneration coverGenerationMode;
				try {
					String coverGenerationModeString = preferences.getString(
							ChallengerViewer.PROPERTY_LIBRARY_COVER_GENERATION_MODE,
							CoverGeneration.DEFAULT.name());
					coverGenerationMode = CoverGeneration
							.valueOf(coverGenerationModeString);
				} catch (Exception e) {
					coverGenerationMode = CoverGeneration.DEFAULT;
				}
				List<Library> libraries = getDbHelper().listOfLibrary(true);
				for (Library library : libraries) {
					if (isInterrupted()) {
						break;
					}
					Provider.Type providerType = library.getProviderType();
					Provider provider = ProviderFactory
							.getProvider(providerType);
					provider.init(LibraryCollectionGridDialog.this,
							library.getProviderExtra(), preferences);
	
					// The library's refresh date is updated and saved before its collections are
					// listed from the provider.
					library.setRefreshDate(System.currentTimeMillis());
					getDbHelper().insertLibrary(library);
	
					List<Collection> collections = LibraryProviderHelper
							.getCollections(library,
									LibraryCollectionGridDialog.this,
									LibraryCollectionGridDialog.this, this.progress);
					for (Collection collection : collections) {
						if (isInterrupted()) {
							break;
						}
						if (collection != null) {
							LibraryCollectionGridDialog.this
									.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											progressDialog
													.setTitle(R.string.library_menu_add_message);
										}
									});
							// The global bar shows 0 of 1, then 1 of 1 for each collection, since
							// collectionIndex stays 0. The current bar counts comics, for example
							// 3 of 10 after the third insert.
							this.progress
									.updateGlobalProgress(
													0,
													1);
							this.progress
									.setGlobalIndeterminate(false);
							this.progress.setDownloadIndeterminate(false);
							// reset current & download progression
							this.progress.updateCurrentProgress(0);
							this.progress.updateDownloadProgress(0);
							int collectionIndex = 0;
							this.progress
									.updateGlobalHeader(collection.getName());
							collection.setRefreshDate(System
									.currentTimeMillis());
							getDbHelper().insertCollection(collection);
							List<Comic> comics = LibraryProviderHelper
									.getComics(library, collection,
											LibraryCollectionGridDialog.this,
											LibraryCollectionGridDialog.this,
											refreshStartDate,
											coverFolder, coverGenerationMode,
											this.progress);
							if (!comics.isEmpty()) {
								int comicCount = comics.size();
								int comicIndex = 0;
								for (Comic comic : comics) {
									if (isInterrupted()) {
										break;
									}
									this.progress
											.updateCurrentHeader(comic
													.getName());
									this.progress
											.updateDownloadHeader(comic
													.getName());
									this.progress
											.updateDownloadProgress(0);
									getDbHelper()
											.insertComic(
													comic,
													provider,
													LibraryCollectionGridDialog.this,
													coverFolder,
													coverGenerationMode,
													this.progress
															.getDownloadProgressBar());
									comicIndex += 1;
									this.progress
											.updateCurrentProgress(
													comicIndex,
													comicCount);
								}
							}
							this.progress
									.updateGlobalProgress(
													collectionIndex + 1,
													1);
							// Runs only after a complete collection. An empty comic list removes
							// the collection. Otherwise cleanLibrary runs for it with the start
							// time. The first collection id identifies the collection, and a
							// collection with no id gets no cleanup.
							if (!isInterrupted() && this.cleanOldEntries) {
								List<Long> collectionIds = collection
										.getCollectionIds();
								long currentCollectionId = collectionIds.size() > 0 ? collectionIds
										.get(0) : -1;
								if (currentCollectionId != -1) {
									if (comics.isEmpty()) {
										getDbHelper().deleteCollection(
												currentCollectionId);
									} else {
										getDbHelper().cleanLibrary(
												library.getId(),
												currentCollectionId,
												refreshStartDate);
									}
								}
							}
						}
					}
					// After all of a library's collections, cleanLibrary also runs at library
					// level with the same start time, unless the scan was interrupted.
					if (!isInterrupted() && this.cleanOldEntries) {
						getDbHelper().cleanLibrary(
								library.getId(), refreshStartDate);
					}
					if (!isInterrupted() && this.inTransaction) {
						database.setTransactionSuccessful();
					}
				}
			} finally {
				if (this.inTransaction) {
					database.endTransaction();
				}
			}

			// The dialog is removed even after a cancel. Only an uninterrupted scan releases the
			// grid and reloads it on the UI thread.
			LibraryCollectionGridDialog.this.removeDialog(dialogId);
			if (!isInterrupted()) {
				LibraryCollectionGridDialog.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						clean();
						initLibrary();
					}
				});

			}
		}
	}

	/**
	 * Refreshes the given collections of one library. When selectedLibraryId is -1, it first
	 * builds a new Library from the provider entry found at filePath. The grid is rebuilt
	 * afterwards unless the thread is interrupted.
	 */
	private final class InsertComicsHierarchyInDBThread extends CustomThread {

		private final boolean inTransaction;

		private final boolean cleanOldEntries;

		/**
		 * Name of a Provider.Type. run maps an unknown name to DEFAULT.
		 */
		private final String providerName;

		private final String filePath;

		private final long[] selectedCollectionIds;
		
		private final long selectedLibraryId;

		private LibraryProgressDialog progress;

		private Dialog progressDialog;

		private int dialogId;

		public InsertComicsHierarchyInDBThread(boolean inTransaction,
				boolean cleanOldEntries, String providerName, String filePath,
				long selectedLibraryId, long[] selectedCollectionIds,
				int dialogId) {
			this.inTransaction = inTransaction;
			this.cleanOldEntries = cleanOldEntries;
			this.providerName = providerName;
			this.filePath = filePath;
			this.selectedLibraryId = selectedLibraryId;
			this.selectedCollectionIds = selectedCollectionIds;
			this.dialogId = dialogId;
		}

		public void setProgressBar(Dialog progressDialog,
				LibraryProgressDialog progress) {
			this.progressDialog = progressDialog;
			this.progress = progress;
		}

		@Override
		public void run() {
			final long refreshStartDate = System.currentTimeMillis();
			Provider.Type providerType;
			try {
				providerType = Provider.Type.valueOf(this.providerName);
			} catch (Exception e) {
				providerType = Provider.Type.DEFAULT;
			}
			Provider provider = ProviderFactory.getProvider(providerType);
			// Reset cache
			provider.clearFolderCache();
			// The provider resolves filePath with the grid as its view context.
			GridView gridview = (GridView) findViewById(R.id.gridview);
			ProviderEntry file = provider.getFile(this.filePath, gridview);
			// If we found the file
			if (file != null && file.isFolder()) {
				// Only an entry that exists and is a folder is scanned. Otherwise the dialog
				// closes with a not-found toast.
				SQLiteDatabase database = getDbHelper().getDatabase();
				if (this.inTransaction) {
					database.beginTransaction();
				}
				try {
					// all comics
					final SharedPreferences preferences = Preference
							.getPreference(LibraryCollectionGridDialog.this);
					File cacheDir = AbstractChallengerImageView
							.getCacheFolder(LibraryCollectionGridDialog.this,
									preferences);
					File coverFolder = new File(cacheDir, COVER_FOLDER);
					CoverGeneration coverGenerationMode;
					try {
						String coverGenerationModeString = preferences
								.getString(
										ChallengerViewer.PROPERTY_LIBRARY_COVER_GENERATION_MODE,
										CoverGeneration.DEFAULT.name());
						coverGenerationMode = CoverGeneration
								.valueOf(coverGenerationModeString);
					} catch (Exception e) {
						coverGenerationMode = CoverGeneration.DEFAULT;
					}

					Library library;
					// -1 builds a new Library from the entry's name and paths with the provider's
					// current extra. Otherwise the stored library gets a new refresh date.
					// insertLibrary saves the library in both cases.
					if (selectedLibraryId == -1) {
						String providerExtra = provider.getExtra(preferences);
						library = new Library(providerType, providerExtra,
								file.getName(), file.getPath(),
								file.getPrettyPath(), true);
					} else {
						library = getDbHelper().findLibrary(selectedLibraryId);
						library.setRefreshDate(System.currentTimeMillis());
					}
					getDbHelper().insertLibrary(library);

					// Collections that are no longer in the database are skipped without touching
					// the progress bars.
					for (long selectedCollectionId : selectedCollectionIds) {
						Collection collection = getDbHelper().findCollection(
								selectedCollectionId);
						if (collection != null) {
							LibraryCollectionGridDialog.this
									.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											progressDialog
													.setTitle(R.string.library_menu_add_message);
										}
									});
							this.progress
									.updateGlobalProgress(
													0,
													1);
							this.progress
									.setGlobalIndeterminate(false);
							this.progress.setDownloadIndeterminate(false);
							// reset current & download progression
							this.progress.updateCurrentProgress(0);
							this.progress.updateDownloadProgress(0);
							int collectionIndex = 0;
							this.progress
									.updateGlobalHeader(collection.getName());
							collection.setRefreshDate(System
									.currentTimeMillis());
							getDbHelper().insertCollection(collection);
							List<Comic> comics = LibraryProviderHelper
									.getComics(library, collection,
											LibraryCollectionGridDialog.this,
											LibraryCollectionGridDialog.this,
											refreshStartDate,
											coverFolder, coverGenerationMode,
											this.progress);
							if (!comics.isEmpty()) {
								int comicCount = comics.size();
								int comicIndex = 0;
								for (Comic comic : comics) {
									if (isInterrupted()) {
										break;
									}
									this.progress
											.updateCurrentHeader(comic
													.getName());
									this.progress
											.updateDownloadHeader(comic
													.getName());
									this.progress
											.updateDownloadProgress(0);
									getDbHelper()
											.insertComic(
													comic,
													provider,
													LibraryCollectionGridDialog.this,
													coverFolder,
													coverGenerationMode,
													this.progress
															.getDownloadProgressBar());
									comicIndex += 1;
									this.progress
											.updateCurrentProgress(
													comicIndex,
													comicCount);
								}
							}
							this.progress
									.updateGlobalProgress(
													collectionIndex + 1,
													1);
							// Cleanup needs an existing library and a real collection id, so a
							// newly built library is never pruned here.
							if (!isInterrupted()
									&& this.cleanOldEntries
									&& selectedLibraryId != -1
									&& selectedCollectionId != -1) {
								if (comics.isEmpty()) {
									getDbHelper().deleteCollection(
											selectedCollectionId);
								} else {
									getDbHelper().cleanLibrary(
											selectedLibraryId,
											selectedCollectionId,
											refreshStartDate);
								}
							}
						}
					}
					
					if (!isInterrupted() && this.inTransaction) {
						database.setTransactionSuccessful();
					}
				} finally {
					if (this.inTransaction) {
						database.endTransaction();
					}
				}

				LibraryCollectionGridDialog.this.removeDialog(dialogId);
				if (!isInterrupted()) {
					LibraryCollectionGridDialog.this
							.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									clean();
									initLibrary();
								}
							});

				}
			} else {
				LibraryCollectionGridDialog.this.removeDialog(dialogId);
				CoreHelper.showErrorToast(gridview, getString(R.string.library_folder_not_found_message));
			}
		}
	}

	/**
	 * Releases the current adapter's resources before it is replaced or the activity leaves. A
	 * grid with no adapter is left unchanged.
	 */
	private void closeAdapter(GridView gridview) {
		LibraryCollectionGridAdapter adapter = (LibraryCollectionGridAdapter) gridview
				.getAdapter();
		if (adapter != null) {
			adapter.close();
		}
	}

	/**
	 * Opens the comic grid for the clicked group, passing all of its collection ids.
	 */
	private final class ClickListener implements
			AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// filteredGroups is read once into a local, so a reassignment by a search or a reload
			// cannot change the list between the bounds check and the get.
			List<ComicGroup> tempFilteredGroups = filteredGroups;
			if (tempFilteredGroups != null && position >= 0 && position < tempFilteredGroups.size()) {
				ComicGroup group = tempFilteredGroups.get(position);
	
				Intent comicsIntent = new Intent(LibraryCollectionGridDialog.this,
						LibraryComicGridDialog.class);
				List<Long> collectionIds = group.getCollectionIds();
				long[] collectionIdArray = CoreHelper
						.convertToArray(collectionIds);
				comicsIntent.putExtra("collectionId", collectionIdArray);
				startActivityForResult(comicsIntent,
						REQUEST_DISPLAY_COMIC);
			}
		}
	}

	/**
	 * Shows the action dialog for the pressed group's collection ids. Returning true consumes the
	 * press, so no normal click follows it.
	 */
	private final class LongClickListener implements
			AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v,
				int position, long id) {
			ComicGroup group = filteredGroups.get(position);

			final Bundle param = new Bundle();
			List<Long> collectionIds = group.getCollectionIds();
			long[] collectionIdArray = CoreHelper
					.convertToArray(collectionIds);
			param.putLongArray(COLLECTION_IDS_KEY, collectionIdArray);

			CoreHelper.showDialog(LibraryCollectionGridDialog.this,
						DIALOG_ACTION_OPTION, param);
			return true;
		}
	}

	private void generateQuickAccessMap(List<ComicGroup> newComicGroups) {
		if (newComicGroups != null) {
			// entries of a previous list would point to wrong positions
			quickAccess.clear();
			// The index counts every group, including those with an empty or null title, so stored
			// positions match grid positions. For example, titles "alpha", "Avatar" and "Bone"
			// give A→0 and B→2, and "Avatar" adds nothing because A is already set.
			int index = 0;
			for (ComicGroup group : newComicGroups) {
				String title = group.getTitle();
				if (title != null && title.length() > 0) {
					String letter = title.substring(0, 1);
					letter = letter.toUpperCase();
					if (quickAccess.get(letter) == null) {
						quickAccess.put(letter, index);
					}
				}
				index++;
			}
		}
	}

	/**
	 * Disables each index child whose tag has no entry in quickAccess. It never enables a view,
	 * and it does nothing when the current layout has no index.
	 */
	private void grayedOutInvalidQuickAccess() {
		LinearLayout indexedView = (LinearLayout) findViewById(R.id.library_indexed);

		if (indexedView != null) {
			int indexedViewCount = indexedView.getChildCount();
			for (int i = 0; i < indexedViewCount; i++) {
				View textView = indexedView.getChildAt(i);

				if (textView != null) {
					String tag = (String) textView.getTag();

					if (quickAccess.get(tag) == null) {
						textView.setEnabled(false);
					}
				}
			}
		}
	}

	@Override
	public void quit() {
		// RESULT_MUST_EXIT tells the caller to exit as well, after the common cleanup in
		// defaultBack.
		setResult(ChallengerViewer.RESULT_MUST_EXIT, getIntent());
		defaultBack();
	}

	@Override
	public void softQuit() {
		// A second call within EXIT_WARN_DURATION quits. Otherwise the time is recorded and a
		// toast, created once and reused, is shown. For example, calls at 0 and 2500 ms quit,
		// while calls at 0 and 3500 ms show the warning twice.
		if ((System.currentTimeMillis() - lastBackTimestamp) < EXIT_WARN_DURATION) {
			quit();
		} else {
			lastBackTimestamp = System.currentTimeMillis();
			if (closeMessageToast == null) {
				closeMessageToast = Toast.makeText(this,
						R.string.exit_warn, Toast.LENGTH_SHORT);
			}
			closeMessageToast.show();
		}
	}

	@Override
	public void displayOption() {
		// Goes through the option menu handler, which also sets the option-changed result.
		onOptionsItemSelected(R.id.option_option);
	}

	@Override
	public void defaultBack() {
		// Common exit path. It closes the adapter, releases the groups, closes the database and
		// nulls the field so getDbHelper fetches it again, then runs the platform's back handling,
		// which finishes the activity.
		GridView gridview = (GridView) findViewById(R.id.gridview);
		// clean resources
		closeAdapter(gridview);
		clean();
		if (dbHelper != null) {
			try {
				dbHelper.close();
			} catch (Throwable t) {
				LOG.error("Error while exiting app.", t);
			}
			dbHelper = null;
		}
		super.onBackPressed();
	}

	@Override
	public void switchToDefaultView() {
		// RESULT_SWITCH_TO_HOME asks the caller to show its home view.
		setResult(ChallengerViewer.RESULT_SWITCH_TO_HOME, getIntent());
		defaultBack();
	}
	
	/**
	 * Keeps the groups whose lower-cased title starts with the lower-cased query. For queries of
	 * two or more characters, it also collects matching titles as suggestions, except a title
	 * equal to the query. For example, "ba" over Batman, Bone and Bamboo keeps two groups and
	 * suggests bamboo, then batman.
	 */
	private List<ComicGroup> filterComics(final List<ComicGroup> newComicGroups,
			String query) {
		List<ComicGroup> result;

		boolean searchSuggestions = query != null && query.length() > 1;
		
		String s = query.toLowerCase();
		MatrixCursor c = new MatrixCursor(new String[] { BaseColumns._ID, TITLE_COLUMN }); 
		// The TreeSet drops duplicate titles and orders the suggestions alphabetically before they
		// become cursor rows.
		TreeSet<String> titles = new TreeSet<String>();

		if (s == null || s.length() == 0) {
			// An empty query returns the input list itself, and the suggestion cursor stays empty.
			result = newComicGroups;
		} else {
			if (newComicGroups != null) {
				List<ComicGroup> filtered = new ArrayList<ComicGroup>();
				for (ComicGroup group : newComicGroups) {
					String title = group.getTitle();
					if (title != null) {
						title = title.toLowerCase();
					}
					if (title != null && title.startsWith(s)) {
						if (searchSuggestions && ! title.equals(s)) {
							titles.add(title);
						}
						filtered.add(group);
					}
				}
				// Suggestion row ids are numbered from 0 in title order.
				if (searchSuggestions) {
					int suggestionIndex = 0;
					for (String title : titles) {
						c.addRow(new Object[] { suggestionIndex ++, title });
					}
				}
				result = filtered;
			} else {
				result = new ArrayList<ComicGroup>();
			}
		}

		// change the cursor
		suggestionAdapter.changeCursor(c);

		return result;
	}

	/**
	 * Rebuilds the grid after a search or a filter change. It recomputes the cover size, inflates
	 * the layout with or without the letter index, sets the listeners again and installs a new
	 * adapter over filteredGroups.
	 */
	private void updateGridAdapter() {
		final SharedPreferences preferences = Preference.getPreference(this);
		float f = preferences.getFloat(
				ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE,
				LibraryCoverSize.DEFAULT.getSize());
		LibraryCoverSize coverSize;
		try {
			coverSize = LibraryCoverSize.get(f);
		} catch (Exception e1) {
			coverSize = LibraryCoverSize.DEFAULT;
		}
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		final int coverWidth2 = (int) ((Math.min(display.getWidth(), display.getHeight()) * PADDING_RATIO) / coverSize.getSize());
		final int coverHeight2 = 3 * coverWidth2 / 2;
		final LibraryCollectionGridAdapter adapter = new LibraryCollectionGridAdapter(
				this, filteredGroups, coverWidth2,
				coverHeight2);

		// The letter index is used for either alphabetical order, and only while no search text is
		// active.
		boolean indexed = (sortMode == LibrarySortMode.ALPHA || sortMode == LibrarySortMode.INVERT_ALPHA)
							&& (currentQuery == null || currentQuery
									.length() == 0);
		if (indexed) {
			setContentView(R.layout.library_grid);
		} else {
			setContentView(R.layout.library_grid_no_quick_access);
		}

		final GridView gridview = (GridView) findViewById(R.id.gridview);
		// runOnUiThread runs the action at once when called on the UI thread, which is the case
		// for the menu and search callbacks that reach this method.
		runOnUiThread(new Runnable() {
			public void run() {
				gridview.setColumnWidth(coverWidth2);
			}
		});
		gridview.setOnItemClickListener(new ClickListener());
		gridview.setOnItemLongClickListener(new LongClickListener());

		if (indexed) {
			generateQuickAccessMap(filteredGroups);
			grayedOutInvalidQuickAccess();
		}

		closeAdapter(gridview);
		if (indexed) {
			gridview.setFastScrollEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				gridview.setFastScrollAlwaysVisible(true);
			}
		} else {
			gridview.setFastScrollEnabled(false);
		}
		gridview.setAdapter(adapter);
	}
}

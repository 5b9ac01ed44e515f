/*
 * Shows the comic library as an expandable list: each group is one collection, or several merged
 * ones, and each child is a comic read from the library database. onCreate either forwards a
 * trigger to LibraryList, replays a menu choice, or calls initLibrary. initLibrary shows a
 * progress dialog whose onPrepareDialog starts InitLibraryThread; that thread builds comicGroups,
 * derives filteredGroups with filterMode and sortMode, and installs an ExpandableLibraryAdapter on
 * the UI thread. Search, sort and filter menus rebuild filteredGroups and the adapter. Long-clicks
 * open action dialogs, the refresh threads rescan providers into the database and then reload, and
 * choosing a comic resolves its file in the background and finishes with RESULT_OK. dbHelper is
 * shared with the worker threads through dbHelperLock, and refreshThreadRunning allows only one
 * load at a time.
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
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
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
import org.telderia.geek.bdviewer.core.AsyncTaskWithProgressLoop;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.access.DriveHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.thread.CustomThread;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.gui.ActivityProgressDialog;
import org.telderia.geek.bdviewer.gui.CustomExpandableListActivity;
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
import org.telderia.geek.bdviewer.gui.option.LibraryAutoLoad;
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
import org.telderia.geek.bdviewer.library.gui.ComicGroup;
import org.telderia.geek.bdviewer.library.gui.ComicItem;
import org.telderia.geek.bdviewer.library.gui.ExpandableLibraryAdapter;
import org.telderia.geek.bdviewer.library.gui.LibraryList;
import org.telderia.geek.bdviewer.library.gui.action.LibraryItemAction;
import org.telderia.geek.bdviewer.library.gui.action.LibraryItemActionManager;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressDialog;
import org.telderia.geek.bdviewer.library.gui.sort.ComicGroupComicCreationDateComparator;
import org.telderia.geek.bdviewer.library.gui.sort.ComicGroupCreationDateComparator;
import org.telderia.geek.bdviewer.library.gui.sort.ComicGroupTitleComparator;
import org.telderia.geek.bdviewer.library.gui.sort.ComicItemDateComparator;
import org.telderia.geek.bdviewer.library.gui.sort.ComicItemTitleComparator;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderFactory;
import org.telderia.geek.bdviewer.provider.ubooquity.UbooquityProvider;

public final class LibraryDialog extends CustomExpandableListActivity implements AdapterView.OnItemLongClickListener, QuitableActivity {

	/**
	 * Ids of the managed dialogs: onCreateDialog builds each one and onPrepareDialog starts its
	 * work. Ids 1 and 2 share one progress branch and differ only in whether an empty result opens
	 * LibraryList afterwards.
	 */
	public static final int DIALOG_COLLECTION_ACTION_OPTION = 3;
	public static final int DIALOG_COMIC_ACTION_OPTION = 4;
	public static final int DIALOG_REFRESH_ONLINE_PROGRESS = 5;
	public static final int DIALOG_PROGRESS_CHECK_EMPTY = 1;
	public static final int DIALOG_PROGRESS_NO_CHECK = 2;
	public static final int DIALOG_REFRESH_LOCAL_PROGRESS = 6;
	/**
	 * Request code for LibraryList, used both to add and to manage libraries; a RESULT_OK answer
	 * cleans the list and reloads it.
	 */
	private static final int REQUEST_ADD_LIBRARY = 0;
	public static final int DIALOG_REFRESH_ALL_PROGRESS = 7;
	/**
	 * Column name shared by the suggestion MatrixCursor built in filterComics and the
	 * SimpleCursorAdapter that maps it to text1. It is column 1, after BaseColumns._ID, which is
	 * why onSuggestionClick reads index 1.
	 */
	private static final String TITLE_COLUMN = "title";
	private static final int REQUEST_OPTION = 1;
	private static List<ComicGroup> comicGroupsCache = null;
	/**
	 * Bundle key that carries the resolved cover size float from initLibrary to the progress
	 * branch of onPrepareDialog.
	 */
	private static final String COVER_SIZE = "coverSize";
	/**
	 * Sub-folder of the image cache folder that the refresh threads pass as the target for cover
	 * files.
	 */
	private static final String COVER_FOLDER = "cover";
	/**
	 * Set in every onCreate from a string resource plus a trailing space; InitLibraryThread
	 * appends the current library name to it for the progress message.
	 */
	private static String LOADING_ITEM_MSG = null;
	private static final Logger LOG = LoggerBuilder.getLogger(CustomExpandableListActivity.class.getName());
	private static final int REQUEST_BOOKMARK = 2;
	/**
	 * Key reused for intent extras (a single long) and for collection action bundles (a long array
	 * of merged collection ids).
	 */
	public static final String COLLECTION_ID_KEY = "collection";
	public static final String COMIC_ID_KEY = "comic";

	/**
	 * Full list from the last load, before any read filter or search. It is rebuilt by
	 * InitLibraryThread and replaced by an empty list in clean when caching is off.
	 */
	private List<ComicGroup> comicGroups;

	private LibraryDBHelper dbHelper;
	private String currentQuery;
	/**
	 * Groups the adapter currently shows. Group and child positions from list callbacks index into
	 * this list, so it must stay the same list the adapter was built with.
	 */
	private List<ComicGroup> filteredGroups;
	/**
	 * Upper-case first letter to the index of the first group in filteredGroups that starts with
	 * it. It is filled only in alphabetical modes and read by quickScroll and
	 * grayedOutInvalidQuickAccess.
	 */
	private Map<String, Integer> quickAccess = new HashMap<String, Integer>();
	/**
	 * Created only on Honeycomb and later, with no cursor yet; filterComics swaps in a fresh
	 * suggestion cursor on every search change.
	 */
	private SimpleCursorAdapter suggestionAdapter;
	/**
	 * Group comparators; the constructor flag selects the reversed order. sortGroups and the sort
	 * dialog pick among them by LibrarySortMode.
	 */
	private final Comparator<ComicGroup> GROUP_CREATION_DATE_COMPARATOR = new ComicGroupCreationDateComparator(false);
	private final Comparator<ComicGroup> GROUP_CREATION_DATE_COMPARATOR_INVERTED = new ComicGroupCreationDateComparator(true);
	private final Comparator<ComicGroup> GROUP_TITLE_COMPARATOR = new ComicGroupTitleComparator(false);
	private final Comparator<ComicGroup> GROUP_TITLE_COMPARATOR_INVERTED = new ComicGroupTitleComparator(true);
	private static final Comparator<ComicGroup> GROUP_LAST_COMIC_CREATION_DATE_COMPARATOR = new ComicGroupComicCreationDateComparator(false);
	private static final Comparator<ComicGroup> GROUP_LAST_COMIC_CREATION_DATE_COMPARATOR_INVERTED = new ComicGroupComicCreationDateComparator(true);
	
	/**
	 * Comparators for the comics inside one group, chosen by sortComics and the sort dialog.
	 */
	private final Comparator<ComicItem> ITEM_DATE_COMPARATOR = new ComicItemDateComparator(false);
	private final Comparator<ComicItem> ITEM_DATE_COMPARATOR_INVERTED = new ComicItemDateComparator(true);
	private final Comparator<ComicItem> ITEM_TITLE_COMPARATOR = new ComicItemTitleComparator(false);
	private final Comparator<ComicItem> ITEM_TITLE_COMPARATOR_INVERTED = new ComicItemTitleComparator(true);
	
	private static List<ComicGroup> filteredGroupsCache = null;
	/**
	 * Guards the lazy creation and opening of dbHelper, since the UI thread and the worker threads
	 * all call getDbHelper.
	 */
	private Object dbHelperLock = new Object();
	/**
	 * Set by initLibrary with compareAndSet and cleared in InitLibraryThread's finally block, so a
	 * second load request is ignored while one is running.
	 */
	private AtomicBoolean refreshThreadRunning = new AtomicBoolean(false);
	/**
	 * Both stay null until InitLibraryThread first reads them from preferences; the sort and
	 * filter menus overwrite them afterwards. sortGroups, sortComics and the filters switch on
	 * them, so they must be set before those run.
	 */
	private LibrarySortMode sortMode = null;
	private LibraryFilterMode filterMode = null;
	/**
	 * Comic and collection to reveal after loading, taken from the launch extras.
	 * InitLibraryThread resets both to -1 once the row is selected, so a later reload does not
	 * jump back to it.
	 */
	private long comicId = -1;
	private long collectionId = -1;
	/**
	 * Menu item id passed in the launch extras. It is replayed through onOptionsItemSelected, and
	 * a cancelled child activity then closes this screen.
	 */
	private int autoAddLibraryType = -1;
	
	/**
	 * Starts EXIT_WARN_DURATION in the past, so the first softQuit always shows the warning: a
	 * press 500 ms after construction measures 3500 ms, which is not below 3000.
	 */
	private long lastBackTimestamp = System.currentTimeMillis() - EXIT_WARN_DURATION;
	private Toast closeMessageToast = null;
	/**
	 * Action run by the back key, rebuilt from preferences by initBackKeyAction; when null,
	 * onBackPressed falls back to defaultBack.
	 */
	private Action backKeyAction = null;
	private static final String LIBRARY_ID_KEY = "library";
	private static final int EXIT_WARN_DURATION = 3000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    final Intent intent = getIntent();
	    // Reports cancel by default, so leaving without choosing a comic returns RESULT_CANCELED;
	    // later paths overwrite this with their own result.
	    setResult(Activity.RESULT_CANCELED, intent);
		LOADING_ITEM_MSG = ChallengerViewer.getContext().getString(R.string.library_menu_load_message) + " ";
		
	    setContentView(R.layout.library);
	    
		// With the colorful theme, the action bar gets the library color. An unknown stored theme
		// name falls back to DEFAULT instead of failing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			SharedPreferences preference = Preference.getPreference(this);
			String themeString = preference.getString(ChallengerViewer.PROPERTY_DEFAULT_VIEW_THEME, DefaultViewTheme.DEFAULT.name());
			DefaultViewTheme theme;
			try {
				theme = DefaultViewTheme.valueOf(DefaultViewTheme.class, themeString);
			} catch (Exception e) {
				theme = DefaultViewTheme.DEFAULT;
			}
			if (theme == DefaultViewTheme.COLORFUL) {
				ActionBar actionBar = this.getActionBar();
				if (actionBar != null) {
					actionBar.setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.summer_menu_library)));
					actionBar.setDisplayShowTitleEnabled(false);
					actionBar.setDisplayShowTitleEnabled(true);
				}
			}
		}
		
		initBackKeyAction();
		
		
		
		autoAddLibraryType = -1;
		
		// The suggestion adapter starts with no cursor. FLAG_REGISTER_CONTENT_OBSERVER lets it
		// follow changes of the cursor it is later given.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			String[] from = new String[] { TITLE_COLUMN };
			int[] to = new int[] { android.R.id.text1 };
			this.suggestionAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		}

		 String filePath = null;
		 String providerName = null;
	    
	    // The trigger path and provider must both be present to forward to LibraryList;
	    // triggerLibraryType is a menu item id, and -1 means none.
	    Bundle extras = intent.getExtras();

	    if (extras != null) {
	    	this.comicId = extras.getLong(COMIC_ID_KEY, -1);
			this.collectionId = extras.getLong(COLLECTION_ID_KEY, -1);
			
			this.autoAddLibraryType = extras.getInt("triggerLibraryType", -1);
			filePath = extras.getString("triggerLibraryPath");
			providerName = extras.getString("triggerLibraryProvider");
	    }
	    // Opens the database before any dialog or thread needs it.
	    getDbHelper();
	    // Automatic background refresh is stopped while this screen is in use and restarted by
	    // onDestroy when it finishes.
	    RefreshLibraryBackgroundThread.stopAutoRefresh();
	    initListener();
		// Exactly one start path runs. A path and provider pair opens LibraryList to add that
		// folder, a menu id replays that menu choice, and otherwise the library loads directly;
		// the first two reload later through onActivityResult.
		if (filePath != null && providerName != null) {
			Intent libraryListIntent = new Intent(this, LibraryList.class);
			
			libraryListIntent.putExtra("triggerLibraryPath", filePath);
			libraryListIntent.putExtra("triggerLibraryProvider", providerName);
			
			this.startActivityForResult(libraryListIntent, REQUEST_ADD_LIBRARY);
		} else if (autoAddLibraryType != -1) {
			onOptionsItemSelected(autoAddLibraryType);
		} else {
			initLibrary();
		}
	}

	/**
	 * Maps the stored back-key option name to the Action that onBackPressed runs; each known value
	 * makes its own Action, and the default branch leaves null so defaultBack is used.
	 */
	public void initBackKeyAction() {
		SharedPreferences pref = Preference.getPreference(this);
		String backKeyActionValue = pref.getString(ChallengerViewer.PROPERTY_LIBRARY_ACTION_BACK_KEY, LibraryBackKeyAction.DEFAULT.name());
		LibraryBackKeyAction backKeyActionOption;
		if (backKeyActionValue != null) {
			backKeyActionOption = LibraryBackKeyAction.valueOf(backKeyActionValue);
		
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
				break;
			}
		}
	}

	/**
	 * Long clicks go to onItemLongClick on this activity; plain child clicks arrive through
	 * onChildClick.
	 */
	private void initListener() {
		final ExpandableListView view = getExpandableListView();
		view.setOnItemLongClickListener(this);
	}
	
	/**
	 * Receives an index view whose tag is a letter and scrolls so that the first group starting
	 * with that letter is at the top. A letter with no entry in quickAccess does nothing.
	 */
	public void quickScroll(View v) {
		ExpandableListView expandableListView = getExpandableListView();
		String alphabet = (String) v.getTag();
		Integer index = quickAccess.get(alphabet);
		if (index != null) {
			expandableListView.setSelectionFromTop(index, 0);
		}
	}
	
	/**
	 * The id argument is a packed expandable-list position. A child opens the comic action dialog
	 * for that comic id. A group opens the collection action dialog with every collection id
	 * merged into the group, so all merged collections are acted on together. Returning true
	 * consumes the event.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		int type = ExpandableListView.getPackedPositionType(id);
        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            int groupId = ExpandableListView.getPackedPositionGroup(id);
            int itemId = ExpandableListView.getPackedPositionChild(id);
            
            ComicItem item = this.filteredGroups.get(groupId).getComic(itemId);
            Bundle param = new Bundle();
            param.putLong(COMIC_ID_KEY, item.getComicId());
            CoreHelper.showDialog(LibraryDialog.this, DIALOG_COMIC_ACTION_OPTION, param);
        } else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            int groupId = ExpandableListView.getPackedPositionGroup(id);
            ComicGroup group = this.filteredGroups.get(groupId);
            Bundle param = new Bundle();

			List<Long> collectionIds = group.getCollectionIds();
			long[] collectionIdArray = CoreHelper.convertToArray(collectionIds);
            param.putLongArray(COLLECTION_ID_KEY, collectionIdArray);
            CoreHelper.showDialog(LibraryDialog.this, DIALOG_COLLECTION_ACTION_OPTION, param);
		}
		
		return true;
	}

	
	/**
	 * isFinishing separates a real exit from a rotation or other recreation, so background refresh
	 * restarts only when the library screen is actually left.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isFinishing()) {
			// The library is left: refresh it in background
			RefreshLibraryBackgroundThread.startAutoRefresh(this, collectionId);
		}
	}

	/**
	 * Coming back from another activity reopens the database but reloads only when nothing is
	 * loaded, so the current list and scroll position are kept.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		getDbHelper();
		if (comicGroups == null || comicGroups.isEmpty()) {
			initLibrary();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * compareAndSet lets only one load start. The flag stays true until InitLibraryThread
	 * finishes, so further calls in the meantime do nothing. An unknown stored cover size falls
	 * back to DEFAULT.
	 */
	private void initLibrary() {
		if (refreshThreadRunning.compareAndSet(false, true)) {
			Bundle param = new Bundle();
			SharedPreferences preferences = Preference.getPreference(this);
			float coverSizeSetting = preferences.getFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE, LibraryCoverSize.DEFAULT.getSize());
			LibraryCoverSize coverSize;
			try {
				coverSize = LibraryCoverSize.get(coverSizeSetting);
			} catch (Exception e) {
				coverSize = LibraryCoverSize.DEFAULT;
			}
			param.putFloat(COVER_SIZE, coverSize.getSize());
			// The cover size travels in the bundle to onPrepareDialog, which starts
			// InitLibraryThread with it.
			CoreHelper.showDialog(LibraryDialog.this, DIALOG_PROGRESS_NO_CHECK, param);
		}
	}

	/**
	 * Sorts the given list in place with the group comparator for the current sortMode; a null
	 * list is left alone. sortMode must not be null, because switching on a null enum throws
	 * NullPointerException.
	 */
	private void sortGroups(List<ComicGroup> newComicGroups) {
		if (newComicGroups != null) {
			switch (this.sortMode) {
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
				Collections.sort(newComicGroups, GROUP_LAST_COMIC_CREATION_DATE_COMPARATOR);
				break;
			case INVERT_REFRESHED:
				Collections.sort(newComicGroups, GROUP_LAST_COMIC_CREATION_DATE_COMPARATOR_INVERTED);
				break;
			default:
			}
		}
	}

	/**
	 * ALL returns the very list passed in, not a copy, so sorting the result also reorders
	 * comicGroups. The read modes build a new list keeping groups whose isAlreadyRead matches. A
	 * null input, or an unmatched mode, gives an empty list.
	 */
	private List<ComicGroup> filterGroup(List<ComicGroup> newComicGroups) {
		List<ComicGroup> list;
		switch(filterMode) {
		case ALL:
			list = newComicGroups;
			break;
		case ONLY_NOT_READ:
			if (newComicGroups != null) {
				list = new ArrayList<ComicGroup>();
				for (ComicGroup group : newComicGroups) {
					if (!group.isAlreadyRead()) {
						list.add(group);
					}
				}
			} else {
				list = new ArrayList<ComicGroup>();
			}
			break;
		case ONLY_READ:
			if (newComicGroups != null) {
				list = new ArrayList<ComicGroup>();
				for (ComicGroup group : newComicGroups) {
					if (group.isAlreadyRead()) {
						list.add(group);
					}
				}
			} else {
				list = new ArrayList<ComicGroup>();
			}
			break;
		default:
			list = new ArrayList<ComicGroup>();
		}

		return list;
	}

	/**
	 * Sorts the comics inside one group in place. The two refreshed modes reuse the date
	 * comparators, since comics are ordered only by title or date here.
	 */
	private void sortComics(ComicGroup newComicGroup) {
		switch (this.sortMode) {
		case ALPHA:
			newComicGroup.sort(ITEM_TITLE_COMPARATOR);
			break;
		case INVERT_ALPHA:
			newComicGroup.sort(ITEM_TITLE_COMPARATOR_INVERTED);
			break;
		case CREATION:
			newComicGroup.sort(ITEM_DATE_COMPARATOR);
			break;
		case INVERT_CREATION:
			newComicGroup.sort(ITEM_DATE_COMPARATOR_INVERTED);
			break;
		case REFRESHED:
			newComicGroup.sort(ITEM_DATE_COMPARATOR);
			break;
		case INVERT_REFRESHED:
			newComicGroup.sort(ITEM_DATE_COMPARATOR_INVERTED);
			break;
		default:
		}
	}

	/**
	 * Same rules as filterGroup, applied to database comics: ALL passes the list through unchanged
	 * and the read modes copy the matching comics. InitLibraryThread applies it per collection,
	 * after the group's item count has been taken from the unfiltered list.
	 */
	private List<Comic> filterComics(List<Comic> newComicItems) {
		List<Comic> list;
		switch(filterMode) {
		case ALL:
			list = newComicItems;
			break;
		case ONLY_NOT_READ:
			if (newComicItems != null) {
				list = new ArrayList<Comic>();
				for (Comic item : newComicItems) {
					if (!item.isAlreadyRead()) {
						list.add(item);
					}
				}
			} else {
				list = new ArrayList<Comic>();
			}
			break;
		case ONLY_READ:
			if (newComicItems != null) {
				list = new ArrayList<Comic>();
				for (Comic comic : newComicItems) {
					if (comic.isAlreadyRead()) {
						list.add(comic);
					}
				}
			} else {
				list = new ArrayList<Comic>();
			}
			break;
		default:
			list = new ArrayList<Comic>();
		}

		return list;
	}

	
	/**
	 * With caching on, comicGroups is kept so the next InitLibraryThread can reuse the cache; with
	 * it off, each group is cleaned and the list is emptied. The current adapter is closed and
	 * detached in every case.
	 */
	private void clean() {
		if (this.comicGroups != null) {
			if (!LibraryCacheHelper.isUseCache()) {
				for (ComicGroup group : this.comicGroups) {
					group.clean();
				}
				this.comicGroups = new ArrayList<ComicGroup>();
			}
			this.filteredGroups = new ArrayList<ComicGroup>();
			this.quickAccess.clear();
		}
		ExpandableListAdapter listAdapter = getExpandableListAdapter();
		closeAdapter(listAdapter);
		setListAdapter(null);
	}
	/**
	 * Records, for each upper-case first letter, the first group index that starts with it. For
	 * titles alpha, Beta, bravo the map is A to 0 and B to 1, because bravo finds B already taken.
	 * Empty or null titles are skipped but still advance the index.
	 */
	private void generateQuickAccessMap(List<ComicGroup> newComicGroups) {
		quickAccess.clear();
		if (newComicGroups != null) {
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
	 * Disables every index letter in the library_indexed layout that has no group. It only ever
	 * disables views, so it relies on a freshly inflated layout for letters that become valid
	 * again.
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
	
	/**
	 * Android builds a managed dialog here once per id and reuses it until removeDialog is called.
	 * The action dialogs below call removeDialog before acting, so the next long-click rebuilds
	 * them with the new bundle.
	 */
	@Override
	protected Dialog onCreateDialog(final int id, Bundle bundle) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_PROGRESS_CHECK_EMPTY:
		case DIALOG_PROGRESS_NO_CHECK:
			// Only the empty horizontal progress shell is built here; onPrepareDialog attaches a
			// fresh InitLibraryThread on every show.
			ProgressDialog progressDialog = new ActivityProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			
			progressDialog.setTitle(R.string.library_menu_add_message);
			progressDialog.setMessage("");
			dialog = progressDialog;
			break;

		case DIALOG_COLLECTION_ACTION_OPTION:
			// The first collection id decides the library and therefore which actions apply;
			// nothing is shown if that library is not found.
			final long[] actionCollectionIds = bundle.getLongArray(COLLECTION_ID_KEY);
			
			if (actionCollectionIds != null && actionCollectionIds.length > 0) {
				Collection collection = getDbHelper().findCollection(actionCollectionIds[0]);
				final Library library = getDbHelper().findLibrary(collection.getLibraryId());
				if (library != null) {
					// Delete is offered as soon as one merged collection folder exists and is
					// writable. For ids 5 and 9, where folder 5 is missing and folder 9 is
					// writable, the loop stops at 9 and delete is offered.
					boolean fileReadOnly = true;
					for (long actionCollectionId : actionCollectionIds) {
						Collection currentCollection = this.dbHelper.findCollection(actionCollectionId);
						if (currentCollection != null) {
							String collectionPath = currentCollection.getPath();
						    File collectionFolder = new File(collectionPath);
						    if (collectionFolder.exists() && collectionFolder.canWrite()) {
						    	fileReadOnly = false;
						    	break;
						    }
						}
					}
					
					// The manager keeps actions in the order they are added. The dialog lists its
					// titles, and the clicked index runs the matching Runnable.
					final LibraryItemActionManager actionManager = new LibraryItemActionManager(this);

					// Each read-state change is written to the database and mirrored in the
					// adapter, so the list updates without a reload.
					actionManager.add(new LibraryItemAction(R.string.collection_action_mark_all_read, new Runnable() {
						@Override
						public void run() {
							ExpandableLibraryAdapter adapter = (ExpandableLibraryAdapter) getExpandableListView().getExpandableListAdapter();
							for (long actionCollectionId : actionCollectionIds) {
								getDbHelper().updateCollectionRead(actionCollectionId, true);
								adapter.setCollectionAlreadyRead(actionCollectionId, true);
							}
							
							adapter.notifyDataSetChanged();
						}
					}));
					actionManager.add(new LibraryItemAction(R.string.collection_action_mark_all_not_read, new Runnable() {
						@Override
						public void run() {
							ExpandableLibraryAdapter adapter = (ExpandableLibraryAdapter) getExpandableListView().getExpandableListAdapter();
							for (long actionCollectionId : actionCollectionIds) {
								getDbHelper().updateCollectionRead(actionCollectionId, false);
								adapter.setCollectionAlreadyRead(actionCollectionId, false);
							}
							adapter.notifyDataSetChanged();
						}
					}));
					// Refresh uses only the first merged collection. A local provider gets the
					// plain progress layout and a remote one the layout with a download bar; both
					// start InsertComicsHierarchyInDBThread in onPrepareDialog.
					actionManager.add(new LibraryItemAction(R.string.library_action_refresh, new Runnable() {
						@Override
						public void run() {
							if (actionCollectionIds != null && actionCollectionIds.length > 0) {
								Bundle param = new Bundle();
								long collectionId = actionCollectionIds[0];
								Collection collection = dbHelper.findCollection(collectionId);
								if (collection != null) {
									long libraryId = collection.getLibraryId();
									Library library = dbHelper.findLibrary(libraryId);
									if (library != null) {
										param.putLong(LIBRARY_ID_KEY, libraryId);
										param.putLong(COLLECTION_ID_KEY, collectionId);
										Provider.Type providerType = library.getProviderType();
										Provider provider = ProviderFactory.getProvider(providerType);
										if (provider.isLocal()) {
											CoreHelper.showDialog(LibraryDialog.this, DIALOG_REFRESH_LOCAL_PROGRESS, param);
										} else {
											CoreHelper.showDialog(LibraryDialog.this, DIALOG_REFRESH_ONLINE_PROGRESS, param);
										}
									}
								}
							}
						}
					}));
					// Download is offered only for libraries whose provider is not the local file
					// provider.
					if (library.getProviderType() != Provider.Type.FILE) {
						actionManager.add(new LibraryItemAction(R.string.collection_action_download, new Runnable() {
							@Override
							public void run() {
								ExpandableListView listView = getExpandableListView();
								getDbHelper().downloadCollection(LibraryDialog.this, actionCollectionIds, listView);
							}
							}));
					}
					// Removes the collections through deleteCollection only; the delete action
					// below also calls deleteCollectionFiles.
					actionManager.add(new LibraryItemAction(R.string.library_action_remove, new Runnable() {
						@Override
						public void run() {
							ExpandableLibraryAdapter adapter = (ExpandableLibraryAdapter) getExpandableListView().getExpandableListAdapter();
							for (long actionCollectionId : actionCollectionIds) {
								getDbHelper().deleteCollection(actionCollectionId);
								adapter.removeCollection(actionCollectionId);
							}
							
							adapter.notifyDataSetChanged();
						}
					}));
					if (!fileReadOnly) {
						actionManager.add(new LibraryItemAction(R.string.collection_action_delete, new Runnable() {
							@Override
							public void run() {
								// On yes, each collection's files are deleted when its folder
								// exists. The adapter row is dropped only when deletion succeeds,
								// a toast reports a failure or a missing folder, and the database
								// entry is deleted in every case.
								DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											ExpandableLibraryAdapter adapter = (ExpandableLibraryAdapter) getExpandableListView().getExpandableListAdapter();
											for (long actionCollectionId : actionCollectionIds) {
												Collection collection = getDbHelper().findCollection(actionCollectionId);
												if (collection != null) {
													String collectionPath = collection.getPath();
												    File collectionFolder = new File(collectionPath);
												    
												    if (collectionFolder.exists()) {
												    	    boolean deleted = getDbHelper().deleteCollectionFiles(actionCollectionId);
												    	    if (!deleted) {
													    	    CoreHelper.showErrorToast(getExpandableListView(), "Collection " + collection.getName() + " was not correctly deleted !");
												    	    } else {
												    	    	adapter.removeCollection(actionCollectionId);
												    	    }
												    } else {
												    	CoreHelper.showErrorToast(getExpandableListView(), "Collection " + collection.getName() + " does not exist");
												    }
												}
												getDbHelper().deleteCollection(actionCollectionId);
											}
											adapter.notifyDataSetChanged();
										    break;

										case DialogInterface.BUTTON_NEGATIVE:
										    //No button clicked
										    break;
										}
									}
								};

								AlertDialog.Builder builder = new AlertDialog.Builder(LibraryDialog.this);
								builder.setMessage(R.string.confirmation).setPositiveButton(R.string.yes, dialogClickListener).setNegativeButton(R.string.no, dialogClickListener).show();
							}
							}));
					}
					
					// removeDialog runs before the action so the cached dialog, built for this
					// bundle's ids, is never reused for another selection.
					dialog = new AlertDialog.Builder(this).setItems(actionManager.getTitles(), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(DIALOG_COLLECTION_ACTION_OPTION);
							actionManager.doAction(which);
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
			                removeDialog(DIALOG_COLLECTION_ACTION_OPTION);
						}
					}).show();
				}
			}
			break;
			
			
		case DIALOG_COMIC_ACTION_OPTION:
			// The comic must still exist in the database; otherwise no dialog is built and null is
			// returned.
			final long actionComicId = bundle.getLong(COMIC_ID_KEY);
			final Comic actionComic = getDbHelper().findComic(actionComicId);
			if (actionComic != null) {
				final Library library = getDbHelper().findLibrary(actionComic.getLibraryId());
				
				// Only file-provider comics whose path exists and is writable get the delete
				// action; comics from other providers are treated as read-only.
				boolean fileReadOnly = true;
				if (library.getProviderType() == Provider.Type.FILE) {
					String comicPath = getDbHelper().findComic(actionComicId).getPath();
				    
				    File comicFolder = new File(comicPath);
				    if (comicFolder.exists() && comicFolder.canWrite()) {
				    	fileReadOnly = false;
				    }
				}
				
				final LibraryItemActionManager actionManager = new LibraryItemActionManager(this);
			    // A single toggle is shown, with its label picked from the comic's current read
			    // state.
			    if (actionComic.isAlreadyRead()) {
			    	actionManager.add(new LibraryItemAction(R.string.comic_action_mark_not_read, new Runnable() {
				    	@Override
				    	public void run() {
				    	ExpandableLibraryAdapter adapter = (ExpandableLibraryAdapter) getExpandableListView().getExpandableListAdapter();
				    	getDbHelper().updateComicRead(actionComicId, false);
				    	adapter.setComicAlreadyRead(actionComic.getCollectionId(), actionComicId, false);
				    	adapter.notifyDataSetChanged();
				    	}
				    	}));
			    } else {
					actionManager.add(new LibraryItemAction(R.string.comic_action_mark_read, new Runnable() {
			    	 	@Override
						public void run() {
							ExpandableLibraryAdapter adapter = (ExpandableLibraryAdapter) getExpandableListView().getExpandableListAdapter();
							getDbHelper().updateComicRead(actionComicId, true);
							adapter.setComicAlreadyRead(actionComic.getCollectionId(), actionComicId, true);
							adapter.notifyDataSetChanged();
						}
					}));
				}
				
				// Sorts the collection's comics in their natural order and marks each one read
				// until it reaches the chosen comic. For c1, c2, c3 with c3 chosen, c1 and c2 are
				// marked. With c1 chosen the loop stops at once, modified stays false and the
				// adapter is not notified.
				actionManager.add(new LibraryItemAction(R.string.comic_action_mark_previous_read, new Runnable() {
					@Override
					public void run() {
						ExpandableLibraryAdapter adapter = (ExpandableLibraryAdapter) getExpandableListView().getExpandableListAdapter();
						boolean modified = false;
						long collectionId = actionComic.getCollectionId();
						Collection collection = getDbHelper().findCollection(collectionId);
						
						if (collection != null) {
							List<Comic> listOfComic = getDbHelper().listOfComic(collection);
							if (listOfComic != null && listOfComic.size() > 0) {
								Collections.sort(listOfComic);
								for (Comic currentComic : listOfComic) {
									long currentComicId = currentComic.getComicId();
									if (currentComic != null && currentComicId != actionComicId) {
										getDbHelper().updateComicRead(currentComicId, true);
										adapter.setComicAlreadyRead(currentComic.getCollectionId(), currentComicId, true);
										modified = true;
									} else {
										break;
									}
								}
							}
						}
						
						if (modified) {
							adapter.notifyDataSetChanged();
						}
					}
					}));
				// Offered only when the comic has a bookmark; the REQUEST_BOOKMARK result is
				// passed straight to the caller in onActivityResult.
				if (getDbHelper().hasBookmark(actionComicId)) {
					actionManager.add(new LibraryItemAction(R.string.menu_bookmark, new Runnable() {
						@Override
						public void run() {
							Intent openBookmarkIntent = new Intent(LibraryDialog.this, LibraryBookmarkGridDialog.class);
							openBookmarkIntent.putExtra(COMIC_ID_KEY, actionComicId);
							LibraryDialog.this.startActivityForResult(openBookmarkIntent, REQUEST_BOOKMARK);
						}
					}));
				}
				actionManager.add(new LibraryItemAction(R.string.comic_action_create_shortcut, new Runnable() {
					@Override
					public void run() {
						// The shortcut uses the stored cover bitmap, the comic and its provider
						// type.
						Bitmap cover = getDbHelper().findComicCover(actionComicId);
						CoreHelper.createComicShortcut(getApplicationContext(), actionComic, library.getProviderType(), cover);
					}
				}));
				
				if (library.getProviderType() != Provider.Type.FILE) {
					actionManager.add(new LibraryItemAction(R.string.collection_action_download, new Runnable() {
						@Override
						public void run() {
							ExpandableListView listView = getExpandableListView();
							getDbHelper().downloadComic(LibraryDialog.this, actionComicId, listView);
						}
						}));
				}
				
				// Removes only the database entry and the adapter row; file deletion is the
				// separate confirmed action below.
				actionManager.add(new LibraryItemAction(R.string.library_action_remove, new Runnable() {
					@Override
					public void run() {
						ExpandableLibraryAdapter adapter = (ExpandableLibraryAdapter) getExpandableListView().getExpandableListAdapter();
						getDbHelper().deleteComic(actionComicId);
						adapter.removeComic(actionComic.getCollectionId(), actionComicId);
						adapter.notifyDataSetChanged();
					}
				}));
				if (!fileReadOnly) {
					actionManager.add(new LibraryItemAction(R.string.collection_action_delete, new Runnable() {
						@Override
						public void run() {
							// On yes, the comic's files are deleted if its path exists. The
							// adapter row goes only on success, and the database entry is deleted
							// whatever the file outcome.
							DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
								        ExpandableLibraryAdapter adapter = (ExpandableLibraryAdapter) getExpandableListView().getExpandableListAdapter();
								        Comic comic = getDbHelper().findComic(actionComicId);
									    String comicPath = comic.getPath();
									    
									    File comicFolder = new File(comicPath);
									    
									    if (comicFolder.exists()) {
										    boolean deleted = getDbHelper().deleteComicFiles(actionComicId);
										    if (!deleted) {
											    CoreHelper.showErrorToast(getExpandableListView(), "Comic " + comic.getName() + " was not correctly deleted !");
										    } else {
										    	adapter.removeComic(actionComic.getCollectionId(), actionComicId);
										    }
        								} else {
        									CoreHelper.showErrorToast(getExpandableListView(), "Comic " + comic.getName() + " does not exist");
        								}
										
								        getDbHelper().deleteComic(actionComicId);
								        adapter.notifyDataSetChanged();
								        break;

									case DialogInterface.BUTTON_NEGATIVE:
									    //No button clicked
									    break;
									}
								}
							};
	
							AlertDialog.Builder builder = new AlertDialog.Builder(LibraryDialog.this);
							builder.setMessage(R.string.confirmation).setPositiveButton(R.string.yes, dialogClickListener).setNegativeButton(R.string.no, dialogClickListener).show();
						}
						}));
				}
				
				dialog = new AlertDialog.Builder(this).setItems(actionManager.getTitles(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						removeDialog(DIALOG_COMIC_ACTION_OPTION);
						actionManager.doAction(which);
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
		                removeDialog(DIALOG_COMIC_ACTION_OPTION);
					}
				}).show();
			}
			break;
		// Remote refresh progress view with a download bar. The bars start indeterminate with an
		// empty header until InsertComicsHierarchyInDBThread reports real counts. Touching outside
		// does not cancel, so only back or the cancel button stops it.
		case DIALOG_REFRESH_ONLINE_PROGRESS:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View progressLayout = inflater.inflate(R.layout.library_import_progress_with_download, null);
			
			builder.setView(progressLayout);
			
			dialog = builder.create();
			
			LibraryProgressDialog refreshDialog = new LibraryProgressDialog(this, progressLayout);
			refreshDialog.setGlobalIndeterminate(true);
			refreshDialog.updateGlobalHeader("");
			refreshDialog.setDownloadIndeterminate(true);

			dialog.setCanceledOnTouchOutside(false);
			dialog.setTitle(R.string.library_menu_search_message);
			break;
		// Same setup as the remote case but with the layout without a download bar, for local
		// providers.
		case DIALOG_REFRESH_LOCAL_PROGRESS:
			AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
			
			LayoutInflater inflater3 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View progressLayout3 = inflater3.inflate(R.layout.library_import_progress, null);
			
			builder3.setView(progressLayout3);
			
			dialog = builder3.create();
			
			LibraryProgressDialog refreshDialog3 = new LibraryProgressDialog(this, progressLayout3);
			refreshDialog3.setGlobalIndeterminate(true);
			refreshDialog3.updateGlobalHeader("");
			refreshDialog3.setDownloadIndeterminate(true);

			dialog.setCanceledOnTouchOutside(false);
			dialog.setTitle(R.string.library_menu_search_message);
			break;
			
		// The download-bar layout is used when at least one network library exists, since only
		// those downloads report progress there.
		case DIALOG_REFRESH_ALL_PROGRESS:
			List<Library> listOfNetworkLibrary = getDbHelper().listOfNetworkLibrary(true);
			AlertDialog.Builder builder4 = new AlertDialog.Builder(this);
			
			LayoutInflater inflater4 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			int resource;
			if (listOfNetworkLibrary != null && listOfNetworkLibrary.size() > 0) {
				resource = R.layout.library_import_progress_with_download;
			} else {
				resource = R.layout.library_import_progress;
			}
			View progressLayout4 = inflater4.inflate(resource, null);
			builder4.setView(progressLayout4);
			
			dialog = builder4.create();
			
			LibraryProgressDialog refreshDialog4 = new LibraryProgressDialog(this, progressLayout4);
			refreshDialog4.setGlobalIndeterminate(true);
			refreshDialog4.updateGlobalHeader("");
			refreshDialog4.setDownloadIndeterminate(true);

			dialog.setCanceledOnTouchOutside(false);
			dialog.setTitle(R.string.library_menu_search_message);
			break;

		}
		return dialog;
	}

	/**
	 * Runs on every show of a managed dialog, so each show starts a new worker thread bound to
	 * that dialog.
	 */
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog, Bundle param) {
		super.onPrepareDialog(id, dialog, param);
		boolean checkEmpty = false;
		
		switch (id) {
		case DIALOG_REFRESH_LOCAL_PROGRESS:
		case DIALOG_REFRESH_ONLINE_PROGRESS:
			// The bundle must carry the library and collection ids from the refresh action. The
			// provider is initialised with the library's extras before the thread uses it.
			long libraryToRefreshId = param.getLong(LIBRARY_ID_KEY);
			long collectionToRefreshId = param.getLong(COLLECTION_ID_KEY);
			Library libraryToRefresh = getDbHelper().findLibrary(libraryToRefreshId);
			
			Provider provider = ProviderFactory.getProvider(libraryToRefresh.getProviderType());
			
			SharedPreferences preferences = Preference.getPreference(this);
			provider.init(this, libraryToRefresh.getProviderExtra(), preferences);
			// Arguments are no transaction and clean old entries; the dialog id lets the thread
			// remove its own dialog when done.
			final InsertComicsHierarchyInDBThread refreshComicsHierarchyInDBThread = new InsertComicsHierarchyInDBThread(false, true, libraryToRefresh.getProviderType()
					.name(), libraryToRefresh.getPath(), libraryToRefreshId, collectionToRefreshId, id);
			
			// Both cancel paths interrupt the thread, which checks isInterrupted between comics,
			// and remove the dialog so the next refresh builds a new one.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
	            	refreshComicsHierarchyInDBThread.interrupt();
	                removeDialog(id);
	            }
	        });
	        // The cancel button comes from the inflated progress layout, so both refresh layouts
	        // must contain fdButtonCancel.
	        Button cancelButton = (Button) dialog.findViewById(R.id.fdButtonCancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	refreshComicsHierarchyInDBThread.interrupt();
			        removeDialog(id);
			    }
			});
			// Binds progress updates to the views of the dialog now shown, not to the layout
			// object used in onCreateDialog.
			LibraryProgressDialog refreshDialog = new LibraryProgressDialog(this, dialog);
			refreshComicsHierarchyInDBThread.setProgressBar(dialog, refreshDialog);
			refreshComicsHierarchyInDBThread.start();
			break;
		case DIALOG_REFRESH_ALL_PROGRESS:
			// Refresh-all runs without a transaction and cleans entries older than its start time.
			final RefreshAllHierarchyInDBThread refreshAllHierarchyInDBThread = new RefreshAllHierarchyInDBThread(false, true, id);
			
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
	            	refreshAllHierarchyInDBThread.interrupt();
	                removeDialog(id);
	            }
	        });
	        Button cancelButton2 = (Button) dialog.findViewById(R.id.fdButtonCancel);
			cancelButton2.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	refreshAllHierarchyInDBThread.interrupt();
			        removeDialog(id);
			    }
			});
			LibraryProgressDialog refreshDialog2 = new LibraryProgressDialog(this, dialog);
			refreshAllHierarchyInDBThread.setProgressBar(dialog, refreshDialog2);
			refreshAllHierarchyInDBThread.start();
			break;
		// CHECK_EMPTY only sets its flag and then falls through into the shared progress setup
		// below.
		case DIALOG_PROGRESS_CHECK_EMPTY:
			checkEmpty = true;
		case DIALOG_PROGRESS_NO_CHECK:
			ProgressDialog progressDialog = (ProgressDialog) dialog;
			final float coverSize = param.getFloat(COVER_SIZE);
			
			progressDialog.setIndeterminate(true);

			// The cover size comes from the bundle prepared by initLibrary.
			final InitLibraryThread initLibraryThread = new InitLibraryThread(checkEmpty, coverSize);
			
			progressDialog.setTitle(R.string.library_menu_add_message);
			// Cancelling only interrupts. The thread stops at its next check, shows what it loaded
			// so far and removes the dialog itself.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
	            	initLibraryThread.interrupt();
	            }
	        });

			initLibraryThread.setDialog(progressDialog);
			initLibraryThread.start();
			break;
		}
	}
    /**
     * The search box exists only on Honeycomb and later; older devices get the plain menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.layout.library_menu, menu);
    	
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    	    final MenuItem searchMenuItem = menu.findItem(R.id.search);
    	    final SearchView searchView = (SearchView) searchMenuItem.getActionView();
    		
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    			searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
    				@Override
    				public boolean onMenuItemActionExpand(MenuItem item) {
    					return true;
    				}

    				// Collapsing the search view clears the query with submit, which runs
    				// onQueryTextChange with an empty string and restores the unsearched list.
    				@Override
    				public boolean onMenuItemActionCollapse(MenuItem item) {
		                if (LibraryDialog.this.currentQuery != null && item.getItemId() == R.id.search) {
		                    searchView.setQuery("", true);
		                    searchView.clearFocus();
		                }

    					return true;
    				}
    			});
			}
    		searchView.setSuggestionsAdapter(suggestionAdapter);
    		searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
    		    @Override
    		    public boolean onSuggestionSelect(int position) {
    		        return false;
    		    }

    		    @Override
    		    public boolean onSuggestionClick(int position) {

    		        // Column 1 of the suggestion cursor is the title; column 0 holds the row index
    		        // written by filterComics.
    		        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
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
    	            // An empty query with no earlier query does nothing. A query that extends the
    	            // previous one, such as ba then bat, narrows the already filtered groups.
    	            // Anything else, such as going back from bat to b, refilters from comicGroups
    	            // through the read filter first.
    	            if (LibraryDialog.this.currentQuery != null || query.length() != 0) {
    	            	final List<ComicGroup> queryResultGroups;
    	            	if (LibraryDialog.this.currentQuery != null && query.startsWith(LibraryDialog.this.currentQuery) && !query.equals(LibraryDialog.this.currentQuery)) {
    	            		queryResultGroups = filterComics(LibraryDialog.this.filteredGroups, query);
    	            	} else {
    	            		queryResultGroups = filterComics(filterGroup(LibraryDialog.this.comicGroups), query);
    	            	}
    	            	// The query is stored before updateListAdapter, which reads it to decide
    	            	// whether the letter index layout may be shown.
    	            	LibraryDialog.this.currentQuery = query;
    					sortGroups(queryResultGroups);
    	            	LibraryDialog.this.filteredGroups = queryResultGroups;
    	            	updateListAdapter();
    	            }
    	            return true;
    			}
    		});
    	}
        return true;
    }
    /**
     * Ubooquity entries show only when that provider is activated, Drive only when the service is
     * available, and UPnP only on Android 4.0.3 and later.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	menu.findItem(R.id.add_library_ubooquity).setVisible(UbooquityProvider.ACTIVATED);
    	menu.findItem(R.id.add_library_drive).setVisible(DriveHelper.isGoogleDriveServiceAvailable(this));
    	menu.findItem(R.id.add_library_upnp).setVisible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
    	
    	return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Runs the configured back-key Action; with none configured, defaultBack closes the screen.
     */
    @Override
    public void onBackPressed() {
    	if (backKeyAction != null) {
    		backKeyAction.start();
    	} else {
    		defaultBack();
    	}
    }
 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        return onOptionsItemSelected(itemId);
    }

	/**
	 * Takes a raw menu id so onCreate can replay a launch trigger without a MenuItem. Returns
	 * whether the id was handled.
	 */
	private boolean onOptionsItemSelected(int itemId) {
		boolean handled = false;
		Intent libraryListIntent;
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
			// Every add-library item opens LibraryList with the chosen menu id; a RESULT_OK answer
			// reloads the library.
			libraryListIntent = new Intent(this, LibraryList.class);
			libraryListIntent.putExtra("triggerMenuItem", itemId);
			this.startActivityForResult(libraryListIntent, REQUEST_ADD_LIBRARY);
			handled = true;
        	break;
        	
        case R.id.refresh_library:
        	CoreHelper.showDialog(LibraryDialog.this, DIALOG_REFRESH_ALL_PROGRESS);
        	handled = true;
        	break;
        	
        case R.id.sort_library:
			// Covers are sized from the shorter screen side divided by the cover size setting,
			// with a 3:2 height. For a 720x1280 screen and a setting of 3, covers are 240 wide and
			// 360 high.
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

			SharedPreferences preferences = Preference.getPreference(this);
			float coverSizeSetting = preferences.getFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE, LibraryCoverSize.DEFAULT.getSize());
			LibraryCoverSize coverSize;
			try {
				coverSize = LibraryCoverSize.get(coverSizeSetting);
			} catch (Exception e1) {
				coverSize = LibraryCoverSize.DEFAULT;
			}
			final int coverWidth = (int) (Math.min(display.getWidth(), display.getHeight()) / coverSize.getSize());
			final int coverHeight = (coverWidth * 3) / 2;
			
        	 int actionIds = R.array.library_sort_options;

			 new AlertDialog.Builder(this)
					 .setItems(actionIds, new DialogInterface.OnClickListener() {
                 @SuppressLint("NewApi")
				 public void onClick(DialogInterface dialog, int which) {
					 ExpandableListAdapter listAdapter;
					 ExpandableListView expandableListView;
					 ExpandableLibraryAdapter adapter;
					 List<ComicGroup> groups;
					 // which is the index into the library_sort_options array, in the order alpha,
					 // inverted alpha, creation, inverted creation, refreshed, inverted refreshed.
					 // Each case sorts filteredGroups and their comics in place, then swaps the
					 // layout and installs a new adapter.
					 switch (which) {
					 case 0:
						 sortMode = LibrarySortMode.ALPHA;
						 Collections.sort(filteredGroups, GROUP_TITLE_COMPARATOR);
						 for (ComicGroup group : filteredGroups) {
							 group.sort(ITEM_TITLE_COMPARATOR);
						 }
						 
						 // The letter index layout with always-visible fast scroll is used only
						 // for alphabetical order without an active search, because search results
						 // no longer match the full index.
						 if (LibraryDialog.this.currentQuery == null || LibraryDialog.this.currentQuery.length() == 0) {
							 setContentView(R.layout.library);
							
						 } else {
							 setContentView(R.layout.library_no_quick_access);
						 }
						 // setContentView replaced the list view, so it is fetched again before it
						 // is configured.
						 expandableListView = getExpandableListView();
						 expandableListView.setFastScrollEnabled(true);
						 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							 expandableListView.setFastScrollAlwaysVisible(true);
						 }
						 groups = filteredGroups;
						 adapter = new ExpandableLibraryAdapter(LibraryDialog.this, groups, coverWidth, coverHeight);
						 generateQuickAccessMap(LibraryDialog.this.filteredGroups);
						 grayedOutInvalidQuickAccess();
						 // The old adapter is closed before the new one is set, so its resources
						 // are released.
						 listAdapter = getExpandableListAdapter();
						 closeAdapter(listAdapter);
						 setListAdapter(adapter);
						 break;

					 case 1:
						 sortMode = LibrarySortMode.INVERT_ALPHA;
						 Collections.sort(filteredGroups, GROUP_TITLE_COMPARATOR_INVERTED);
						 for (ComicGroup group : filteredGroups) {
							 group.sort(ITEM_TITLE_COMPARATOR_INVERTED);
						 }
						 setContentView(R.layout.library_no_quick_access);
						 expandableListView = getExpandableListView();
						 expandableListView.setFastScrollEnabled(false);
						 groups = filteredGroups;
						 adapter = new ExpandableLibraryAdapter(LibraryDialog.this, groups, coverWidth, coverHeight);
						 listAdapter = getExpandableListAdapter();
						 closeAdapter(listAdapter);

						 setListAdapter(adapter);
						 break;

					 case 2:
						 sortMode = LibrarySortMode.CREATION;
						 Collections.sort(filteredGroups, GROUP_CREATION_DATE_COMPARATOR);
						 for (ComicGroup group : filteredGroups) {
						 	 group.sort(ITEM_DATE_COMPARATOR);
						 }
						 setContentView(R.layout.library_no_quick_access);
						 expandableListView = getExpandableListView();
						 expandableListView.setFastScrollEnabled(false);
						 groups = filteredGroups;
						 adapter = new ExpandableLibraryAdapter(LibraryDialog.this, groups, coverWidth, coverHeight);
						 listAdapter = getExpandableListAdapter();
						 closeAdapter(listAdapter);

						 setListAdapter(adapter);
						 break;
					 case 3:
						 sortMode = LibrarySortMode.INVERT_CREATION;
						 Collections.sort(filteredGroups, GROUP_CREATION_DATE_COMPARATOR_INVERTED);
						 for (ComicGroup group : filteredGroups) {
							 group.sort(ITEM_DATE_COMPARATOR_INVERTED);
						 }
						 setContentView(R.layout.library_no_quick_access);
						 expandableListView = getExpandableListView();
						 expandableListView.setFastScrollEnabled(false);
						 groups = filteredGroups;
						 adapter = new ExpandableLibraryAdapter(LibraryDialog.this, groups, coverWidth, coverHeight);
						 listAdapter = getExpandableListAdapter();
						 closeAdapter(listAdapter);

						 setListAdapter(adapter);
						 break;
					 case 4:
						 sortMode = LibrarySortMode.REFRESHED;
						 Collections.sort(filteredGroups, GROUP_LAST_COMIC_CREATION_DATE_COMPARATOR);
						 for (ComicGroup group : filteredGroups) {
							 group.sort(ITEM_DATE_COMPARATOR_INVERTED);
						 }
						 setContentView(R.layout.library_no_quick_access);
						 expandableListView = getExpandableListView();
						 expandableListView.setFastScrollEnabled(false);
						 groups = filteredGroups;
						 adapter = new ExpandableLibraryAdapter(LibraryDialog.this, groups, coverWidth, coverHeight);
						 listAdapter = getExpandableListAdapter();
						 closeAdapter(listAdapter);

						 setListAdapter(adapter);
						 break;
					 case 5:
						 sortMode = LibrarySortMode.INVERT_REFRESHED;
						 Collections.sort(filteredGroups, GROUP_LAST_COMIC_CREATION_DATE_COMPARATOR_INVERTED);
						 for (ComicGroup group : filteredGroups) {
							 group.sort(ITEM_DATE_COMPARATOR_INVERTED);
						 }
						 setContentView(R.layout.library_no_quick_access);
						 expandableListView = getExpandableListView();
						 expandableListView.setFastScrollEnabled(false);
						 groups = filteredGroups;
						 adapter = new ExpandableLibraryAdapter(LibraryDialog.this, groups, coverWidth, coverHeight);
						 listAdapter = getExpandableListAdapter();
						 closeAdapter(listAdapter);

						 setListAdapter(adapter);
						 break;
					 }
				 }
				 }).show();
        	handled = true;
            break;
            
        case R.id.filter_library:
        	int actionIds2 = R.array.library_filter_options;

			// which indexes library_filter_options: all, not read, read. The new list is built
			// from the full comicGroups, then sorted and shown.
			new AlertDialog.Builder(this).setItems(actionIds2, new DialogInterface.OnClickListener() {
                @SuppressLint("NewApi")
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case 0 :
							filterMode = LibraryFilterMode.ALL;
							filteredGroups = filterGroup(comicGroups);
							break;
						case 1 :
							filterMode = LibraryFilterMode.ONLY_NOT_READ;
							filteredGroups = filterGroup(comicGroups);
							break;
						case 2 :
							filterMode = LibraryFilterMode.ONLY_READ;
							filteredGroups = filterGroup(comicGroups);
							break;
					}
					
					sortGroups(filteredGroups);
					updateListAdapter();
				}
			}).show();
        	handled = true;
        	break;
        case R.id.manage_library:
			// Opens LibraryList without a trigger so libraries can be managed; a RESULT_OK answer
			// reloads everything.
			Intent manageLibraryIntent = new Intent(this, LibraryList.class);
			this.startActivityForResult(manageLibraryIntent, REQUEST_ADD_LIBRARY);
			handled = true;
        	break;
        case R.id.option_option:
			Intent openOptionIntent;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				openOptionIntent = new Intent(this, OptionPreference.class);
			} else {
				openOptionIntent = new Intent(this, OptionDialog.class);
			}
			// The option-changed result is set before the options screen opens, so the caller sees
			// it even if this screen later closes through back.
			setResult(ChallengerViewer.RESULT_OPTION_CHANGED, getIntent());
			this.startActivityForResult(openOptionIntent, REQUEST_OPTION);
			handled = true;
        	break;
        	
        case R.id.home_view:
			switchToDefaultView();
			handled = true;
        	break;
        case R.id.quitter:
			quit();
			handled = true;
        	break;
		}
		return handled;
	}
	
    /**
     * Only RESULT_OK answers act on the request code. A cancel after a launch-time trigger closes
     * this screen. Any other answer reloads when the list is empty, or leaves if no library exists
     * at all.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
    		switch(requestCode) {
    		case REQUEST_ADD_LIBRARY:
    			this.getDbHelper();
    			clean();
    			initLibrary();
    			break;
			case REQUEST_OPTION:
				SharedPreferences preferences = Preference.getPreference(this);
				 // The options screen may have changed the back-key choice, so the Action is
				 // rebuilt.
				 initBackKeyAction();
				
				String displayMode = preferences.getString(ChallengerViewer.PROPERTY_LIBRARY_DISPLAY_MODE, LibraryDisplay.DEFAULT.name());
				
				LibraryDisplay libraryDisplay;
				try {
					libraryDisplay = LibraryDisplay.valueOf(displayMode);
				} catch (Exception e) {
					libraryDisplay = LibraryDisplay.DEFAULT;
				}
				
				// Any display mode other than the list hands control back with
				// RESULT_LIBRARY_CHANGED, so the caller can open the other library view.
				if (libraryDisplay != LibraryDisplay.LIST) {
					setResult(ChallengerViewer.RESULT_LIBRARY_CHANGED);
					defaultBack();
				}
				break;
			case REQUEST_BOOKMARK:
				// The bookmark screen's result data is passed through unchanged and this screen
				// closes.
				setResult(Activity.RESULT_OK, data);
				finish();
				break;
    		}
        } else if (resultCode == Activity.RESULT_CANCELED && this.autoAddLibraryType != -1) {
    		defaultBack();
    	} else {
    		if (comicGroups == null || comicGroups.isEmpty()) {
    			this.getDbHelper();
    			List<Library> listOfLibrary = this.dbHelper.listOfLibrary(true);
    			if (listOfLibrary == null || listOfLibrary.isEmpty()) {
    				defaultBack();
    			} else {
    				initLibrary();
    			}
    		}
    	}
	}
    @Override
    public boolean onChildClick(final ExpandableListView parent, final View view, int groupPosition, int childPosition, long id) {
    	// Positions index filteredGroups, the list the current adapter was built from.
    	final ComicItem comic = filteredGroups.get(groupPosition).getComic(childPosition);
		
        final SharedPreferences preferences = Preference.getPreference(this);
        final String autoloadName = preferences.getString(ChallengerViewer.PROPERTY_LIBRARY_AUTOLOAD, LibraryAutoLoad.DEFAULT.name());
        
        // An unknown stored autoload name falls back to DEFAULT.
        LibraryAutoLoad autoload;
        try{
        	autoload = LibraryAutoLoad.valueOf(autoloadName);
        } catch (Exception e) {
        	autoload = LibraryAutoLoad.DEFAULT;
        }
        String comicPath = comic.getPath();
        final Provider.Type providerType = comic.getProviderType();
		final Provider provider = ProviderFactory.getProvider(providerType);
		// The provider is initialised with the comic's own extras before the background task uses
		// it.
		provider.init(this, comic.getProviderExtra(), preferences);
		final String comicPathFinal = comicPath;
		final LibraryAutoLoad autoloadFinal = autoload;
		
		// Create an AsyncTask call to open file 
		AsyncTaskWithProgressLoop<Void, Void, ProviderEntry> task = new AsyncTaskWithProgressLoop<Void, Void, ProviderEntry>(this, false) {
			private String compressedArchivePathInternal = null;
			@Override
			protected ProviderEntry doInBackground(Void... params) {
				ProviderEntry resultFile;
				final String compressedArchivePath;

				// Decides which path the provider opens and, when the comic is an archive, which
				// entry to start at. With autoload NOTHING the first page opens. A null saved page
				// opens the comic path itself.
				String pageToLoad = comic.getPageToLoad();
				String comicPathProvider;
				if (autoloadFinal == LibraryAutoLoad.NOTHING) {
					comicPathProvider = comic.getFirstPage();
					compressedArchivePath = null;
				} else {
					if (pageToLoad == null) {
						comicPathProvider = comicPathFinal;
						compressedArchivePath = null;
					} else if (provider.isHierarchical()) {
						if (pageToLoad.startsWith(comicPathFinal)) {
							comicPathProvider = pageToLoad;
							compressedArchivePath = null;
						} else {
							comicPathProvider = comicPathFinal;
							compressedArchivePath = pageToLoad;
						}
					} else {
						// Without hierarchy the provider is asked whether the comic path is a
						// file. A file means an archive with an inner start page; otherwise the
						// saved page is used as a path of its own.
						ProviderEntry entry = provider.getFile(comicPathFinal, view);
						if (entry != null && entry.isFile()) {
							comicPathProvider = comicPathFinal;
							compressedArchivePath = pageToLoad;
						} else {
							comicPathProvider = pageToLoad;
							compressedArchivePath = null;
						}
					}
					// For epub comics the saved page holds two integers separated by a space, book
					// index then position; 3 1200 stores index 3 and position 1200 in preferences.
					// Any other shape is ignored, and parse errors are logged.
					if (comicPathFinal.toLowerCase().endsWith(".epub") || comic.getTitle().toLowerCase().endsWith(".epub")) {
						String bookInfos = comic.getPageToLoad();
						if (bookInfos != null) {
							String[] infos = bookInfos.split(" ");
							if (infos.length == 2) {
								try {
									int bookIndex = Integer.parseInt(infos[0]);
									int bookPosition = Integer.parseInt(infos[1]);
									SharedPreferences.Editor propertyEditor = preferences.edit();
									propertyEditor.putInt(ChallengerViewer.PROPERTY_LIBRARY_BOOK_INDEX, bookIndex);
									propertyEditor.putInt(ChallengerViewer.PROPERTY_LIBRARY_BOOK_POSITION, bookPosition);
									propertyEditor.commit();
								} catch (Exception e) {
									LOG.error("Error while saving book paramters", e);
								}
							}
						}
					}
				}
				compressedArchivePathInternal = compressedArchivePath;
				// On non-hierarchical providers the comic entry is looked up again: a folder opens
				// the resolved page, a file is returned as it is, and a missing entry yields null.
				if (provider.isHierarchical() || autoloadFinal == LibraryAutoLoad.NOTHING) {
					resultFile = provider.getFile(comicPathProvider, null);
				} else {
					ProviderEntry entry = provider.getFile(comicPathFinal, null);
					if (entry != null) {
						if(entry.isFolder()) {
		                    resultFile = provider.getFile(comicPathProvider, null);
						} else {
							resultFile = entry;
						}
					} else {
						resultFile = null;
					}
				}
				
				return resultFile;
			}

			// Runs on the UI thread. A null file shows a not-found toast and stays on the list.
			// Otherwise the path, provider name, optional archive entry and provider properties go
			// onto the launching intent, the adapter and database are closed, and the activity
			// finishes with RESULT_OK.
			protected void onPostExecute(ProviderEntry file) {
				super.onPostExecute(file);
				if (file == null) {
					final String errorMessage = getString(R.string.library_file_not_found_message);
					CoreHelper.showErrorToast(view, errorMessage);
				} else {
					Intent intent = getIntent();
					if (compressedArchivePathInternal != null) {
						intent.putExtra("COMPRESSED_ARCHIVE_PATH", compressedArchivePathInternal);
					}
					intent.putExtra("RESULT_PATH", file.getPath());
					intent.putExtra("DIALOG_PROVIDER", providerType.name());
					provider.saveProperties(preferences, intent);
		            ExpandableListAdapter listAdapter = getExpandableListAdapter();
		            closeAdapter(listAdapter);

					if (dbHelper != null) {
						try {
							dbHelper.close();
						} catch(Throwable t) {
							LOG.error("Error while closing db.", t);
						}
						dbHelper = null;
					}
					ChallengerViewer.cleanAutoloadProperties(preferences);

					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		};
		task.execute();
		
        return true;
    }

	/**
	 * Takes the shared helper instance when the field is null and calls open on every access.
	 * After defaultBack or onChildClick null the field, the next call fetches and opens it again.
	 */
	private LibraryDBHelper getDbHelper() {
		synchronized (dbHelperLock) {
			LibraryDBHelper dbHelper = this.dbHelper;
			if (dbHelper == null) {
				dbHelper = LibraryDBHelper.getInstance();
				this.dbHelper = dbHelper;
			}

			dbHelper.open();
			return dbHelper;
		}
	}
	
	/**
	 * A null adapter is skipped; any other adapter must be an ExpandableLibraryAdapter, because of
	 * the cast.
	 */
	private void closeAdapter(ExpandableListAdapter listAdapter) {

		ExpandableLibraryAdapter adapter = (ExpandableLibraryAdapter) listAdapter;
		if (adapter != null) {
			adapter.close();
		}
	}
	
	@Override
	public void quit() {
		setResult(ChallengerViewer.RESULT_MUST_EXIT, getIntent());
		defaultBack();
	}
	
	/**
	 * Quits only when back is pressed twice within EXIT_WARN_DURATION. A press at t and another at
	 * t+2000 quits; one at t+4000 shows the toast again and restarts the window.
	 */
	@Override
	public void softQuit() {
		if (System.currentTimeMillis() - lastBackTimestamp < EXIT_WARN_DURATION) {
			quit();
		} else {
			lastBackTimestamp = System.currentTimeMillis();
			if (closeMessageToast == null) {
				closeMessageToast = Toast.makeText(this, R.string.exit_warn, Toast.LENGTH_SHORT);
			}
			closeMessageToast.show();
		}
	}
	
	@Override
	public void displayOption() {
		this.onOptionsItemSelected(R.id.option_option);
	}
	
	/**
	 * Releases the adapter, the group lists and the database, then calls the base back behaviour
	 * directly so the configured backKeyAction is not run again.
	 */
	@Override
	public void defaultBack() {
		ExpandableListAdapter listAdapter = getExpandableListAdapter();
        closeAdapter(listAdapter);
		clean();
		if (dbHelper != null) {
			try {
				dbHelper.close();
			} catch(Throwable t) {
				LOG.error("Error while closing db.", t);
			}
			dbHelper = null;
		}
		super.onBackPressed();
	}
	
	@Override
	public void switchToDefaultView() {
		setResult(ChallengerViewer.RESULT_SWITCH_TO_HOME, getIntent());
		defaultBack();
	}
	
	/**
	 * Keeps groups whose lower-cased title starts with the lower-cased query and refreshes the
	 * suggestion list. Query ba with titles Batman, Bane and ba keeps all three groups and
	 * suggests bane then batman, with ids 0 and 1. The TreeSet sorts and drops duplicate titles,
	 * and the exact match is not suggested.
	 */
	@SuppressLint("NewApi")
	private List<ComicGroup> filterComics(List<ComicGroup> newComicGroups, String query) {
    	final boolean searchSuggestions;
    	// Suggestions are collected only for queries of two or more characters, so a single letter
    	// filters without offering completions.
    	if (query != null && query.length() > 1) {
    		searchSuggestions = true;
    	} else {
    		searchSuggestions = false;
    	}

        List<ComicGroup> result;
        // query must not be null, since it is lower-cased before the null check. An empty query
        // returns the input list and leaves an empty suggestion cursor.
        query = query.toLowerCase();
        final MatrixCursor suggestions = new MatrixCursor(new String[] { BaseColumns._ID, TITLE_COLUMN });
        TreeSet<String> titles = new TreeSet<String>();
        if (query == null || query.length() == 0) {
        	result = newComicGroups;
        } else {
            if (newComicGroups != null) {
            	List<ComicGroup> filtered = new ArrayList<ComicGroup>();
	        	for (ComicGroup group: newComicGroups) {
	        		String title = group.getTitle();
	        		if (title != null) {
	        			title = title.toLowerCase();
	        		} else {
	        			title = null;
	        		}
	        		
	        		if (title != null && title.startsWith(query)) {
	        			if (searchSuggestions && !title.equals(query)) {
	            			titles.add(title);
	            		}
	        			filtered.add(group);
	        		}
	        	}
	        	
	        	if (searchSuggestions) {
					int index = 0;
					for (String title: titles) {
						suggestions.addRow(new Object[] { index++, title });
					}
				}
	        	result = filtered;
            } else {
            	result = new ArrayList<ComicGroup>();
            }
        }
        // The suggestion cursor is replaced on every call, empty when no suggestions were
        // collected.
        suggestionAdapter.changeCursor(suggestions);
        return result;
	}

	/**
	 * Rebuilds the display from filteredGroups. Each group's comics are sorted, the layout is
	 * chosen, and a new adapter with covers sized from the screen replaces the old one.
	 */
	private void updateListAdapter() {
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		SharedPreferences preferences = Preference.getPreference(this);
		float coverSizeSetting = preferences.getFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE, LibraryCoverSize.DEFAULT.getSize());
		LibraryCoverSize coverSize;
		try {
			coverSize = LibraryCoverSize.get(coverSizeSetting);
		} catch (Exception e) {
			coverSize = LibraryCoverSize.DEFAULT;
		}
		final int coverWidth = (int) (Math.min(display.getWidth(), display.getHeight()) / coverSize.getSize());
		final int coverHeight = (coverWidth * 3) / 2;
		
		for (ComicGroup group : this.filteredGroups) {
			sortComics(group);
		}

        // The indexed layout is used for either alphabetical mode, but not while a search query is
        // active.
        boolean indexed = (sortMode == LibrarySortMode.ALPHA || sortMode == LibrarySortMode.INVERT_ALPHA);
        if (currentQuery != null && currentQuery.length() != 0) {
        	indexed = false;
        }
        
        if (indexed) {
        	setContentView(R.layout.library);
        } else {
        	setContentView(R.layout.library_no_quick_access);
        }
		ExpandableListView expandableListView = getExpandableListView();
		if (indexed) {
			expandableListView.setFastScrollEnabled(true);
			 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				 expandableListView.setFastScrollAlwaysVisible(true);
			 }
		} else {
			expandableListView.setFastScrollEnabled(false);
		}
		
		// The quick-access map is regenerated only for the indexed layout, after setContentView,
		// so the letter views being greyed out are the new ones.
		ExpandableLibraryAdapter adapter = new ExpandableLibraryAdapter(this, this.filteredGroups, coverWidth, coverHeight);
		if (indexed) {
   		 generateQuickAccessMap(this.filteredGroups);
   		 	grayedOutInvalidQuickAccess();
   	 	}
		ExpandableListAdapter listAdapter = getExpandableListAdapter();
		closeAdapter(listAdapter);
		setListAdapter(adapter);
	}


	/**
	 * Background loader started from onPrepareDialog. It posts its progress and the final adapter
	 * to the UI thread, and always clears refreshThreadRunning when it ends.
	 */
	private final class InitLibraryThread extends CustomThread {
		private ProgressDialog dialog;
		private final boolean checkEmpty;
		private final float coverSize;

		private InitLibraryThread(boolean checkEmpty, float coverSize) {
			this.checkEmpty = checkEmpty;
			this.coverSize = coverSize;
		}

		private void setDialog(ProgressDialog dialog) {
			this.dialog = dialog;
		}

		/**
		 * Builds the groups from the database, or reuses the cache, applies filter and sort, and
		 * prepares the row to preselect. It then hands the adapter to the UI thread, removes its
		 * dialog and, when checkEmpty is set and nothing was found, opens LibraryList.
		 */
		@Override
		public void run() {
			try {
				final ExpandableListView listView = getExpandableListView();

				List<ComicGroup> newComicGroups = new ArrayList<ComicGroup>();
				SharedPreferences preferences = Preference.getPreference(LibraryDialog.this);
				String libraryCollectionGroupingString = preferences.getString(ChallengerViewer.PROPERTY_LIBRARY_COLLECTION_GROUPING,
						LibraryCollectionGrouping.DEFAULT.name());
				LibraryCollectionGrouping libraryCollectionGrouping;
				try {
					libraryCollectionGrouping = LibraryCollectionGrouping.valueOf(libraryCollectionGroupingString);
				} catch (Exception e1) {
					libraryCollectionGrouping = LibraryCollectionGrouping.DEFAULT;
				}

				// The filter and sort modes are read from preferences only while still null, so
				// choices made through the menus survive a reload.
				if (filterMode == null) {
					String filterModeString = preferences.getString(ChallengerViewer.PROPERTY_LIBRARY_FILTER_MODE, LibraryFilterMode.DEFAULT.name());
					try {
						filterMode = LibraryFilterMode.valueOf(filterModeString);
					} catch (Exception e1) {
						filterMode = LibraryFilterMode.DEFAULT;
					}
				}
				
				if (sortMode == null) {
					String sortModeString = preferences.getString(ChallengerViewer.PROPERTY_LIBRARY_SORT_MODE, LibrarySortMode.DEFAULT.name());
					try {
						sortMode = LibrarySortMode.valueOf(sortModeString);
					} catch (Exception e1) {
						sortMode = LibrarySortMode.DEFAULT;
					}
				}
				
				// The database is read when caching is off or the cache is empty; otherwise read
				// status is cleared in the cache and the cached groups are reused as comicGroups.
				if (!LibraryCacheHelper.isUseCache() || LibraryCacheHelper.getComicGroupsCache() == null) {
					boolean interrupted = false;
					List<Library> libraries = getDbHelper().listOfLibrary(true);
					for (Library library : libraries) {
						
						Provider.Type providerType = library.getProviderType();
						String providerExtra = library.getProviderExtra();
						List<Collection> collections = getDbHelper().listOfCollection(library);
						
						// Collections may be merged according to the grouping preference; a merged
						// collection carries several collection ids.
						collections = LibraryProviderHelper.groupingCollection(libraryCollectionGrouping, library, collections);

						// The progress bar is reset for each library and counts that library's
						// collections.
						final int collectionCount = collections.size();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialog.setIndeterminate(false);
								dialog.setProgress(0);
								dialog.setMax(collectionCount);
							}
						});
						final String libraryName = library.getName();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialog.setMessage(LOADING_ITEM_MSG + libraryName);
							}
						});
						for (Collection collection : collections) {

							List<Comic> comics = getDbHelper().listOfComic(collection);
							int itemCount = comics.size();
							Date creationDate = collection.getCreationDate();
							List<Long> collectionIds = collection.getCollectionIds();
							// The group's item count is the unfiltered number of comics, although
							// only comics passing filterComics are added to it.
							ComicGroup group = new ComicGroup(collectionIds, collection.getName(), itemCount, creationDate);
							newComicGroups.add(group);

							for (Comic comic : filterComics(comics)) {
								long currentComicId = comic.getComicId();
								int currentPageIndex = comic.getCurrentPageIndex();
								int pageCount = comic.getPageCount();
								Date itemCreationDate = comic.getCreationDate();
								String pageToLoad = comic.getCurrentPage();
								String firstPage = comic.getFirstPage();

								// A comic with no current page opens at its first page.
								if (pageToLoad == null) {
									pageToLoad = firstPage;
								}
								String collectionName = collection.getName();
								// For merged collections with the prefix option, the comic's own
								// collection name is looked up. A comic from the sub-collection
								// Vol 1 in a merged group is shown as Vol 1 - followed by its
								// name.
								if (collection.isGroupedCollection() && libraryCollectionGrouping == LibraryCollectionGrouping.YES_WITH_PREFIX) {
									long collectionId = comic.getCollectionId();
									Collection currentCollection = getDbHelper().findCollection(collectionId);
									if (currentCollection != null) {
										collectionName = currentCollection.getName();
									}
								}
								String s;
								// The prefix is added only when the group really merges more than
								// one collection.
								if (collectionIds.size() > 1 && libraryCollectionGrouping == LibraryCollectionGrouping.YES_WITH_PREFIX) {
									s = collectionName + " - " + comic.getName();
								} else {
									s = comic.getName();
								}
								boolean bookmarked = getDbHelper().hasBookmark(currentComicId);
								ComicItem comicItem = new ComicItem(comic.getComicId(), s, comic.getPath(), pageToLoad, firstPage, currentPageIndex, pageCount,
										providerType, providerExtra, itemCreationDate, comic.isAlreadyRead(), bookmarked);
								group.addComic(comicItem);
							}
							sortComics(group);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialog.incrementProgressBy(1);
								}
							});
							// Interruption is checked after each collection and each library. An
							// interrupted load still shows the partial groups but does not store
							// them in the cache.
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
					comicGroups = newComicGroups;
					if (!interrupted) {
						LibraryCacheHelper.setComicGroupsCache(newComicGroups);
					}
				} else {
					LibraryCacheHelper.clearReadStatus();
					newComicGroups = comicGroups = LibraryCacheHelper.getComicGroupsCache();
				}

				Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				// Cover dimensions follow the same rule as the sort menu, but use the cover size
				// passed in the bundle.
				int coverWidth = (int) (Math.min(display.getWidth(), display.getHeight()) / coverSize);
				final int coverHeight = (coverWidth * 3) / 2;

				filteredGroups = filterGroup(newComicGroups);
				sortGroups(filteredGroups);
				final ExpandableLibraryAdapter adapter = new ExpandableLibraryAdapter(LibraryDialog.this, filteredGroups, coverWidth, coverHeight);
				if (sortMode == LibrarySortMode.ALPHA || sortMode == LibrarySortMode.INVERT_ALPHA) {
					generateQuickAccessMap(filteredGroups);
				}
				int selectedCollectionIndex = -1;
				int selectedComicIndex = -1;
				// Preselection needs both ids. The scan stops at the first group containing the
				// collection id, and the indexes stay -1 if the comic is not among that group's
				// visible comics.
				if (LibraryDialog.this.collectionId != -1 && LibraryDialog.this.comicId != -1) {
					int size = filteredGroups.size();
					for (int i = 0; i < size; i++) {
						ComicGroup comicGroup = filteredGroups.get(i);
						if (comicGroup != null) {
							List<Long> collectionIds = comicGroup.getCollectionIds();
							if (collectionIds != null && collectionIds.contains(LibraryDialog.this.collectionId)) {
								int comicCount = comicGroup.getComicCount();
								for (int j = 0; j < comicCount; j++) {
									ComicItem comic = comicGroup.getComic(j);
									if (comic != null && comic.getComicId() == LibraryDialog.this.comicId) {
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
				final int selectedCollectionIndexFinal = selectedCollectionIndex;
				final int selectedComicIndexFinal = selectedComicIndex;
				// Adapter swap, expansion and selection touch views, so they run on the UI thread.
				// The ids are reset only after a successful selection.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (sortMode == LibrarySortMode.ALPHA || sortMode == LibrarySortMode.INVERT_ALPHA) {
							grayedOutInvalidQuickAccess();
						}

						ExpandableListAdapter listAdapter = getExpandableListAdapter();
						closeAdapter(listAdapter);
						listView.setAdapter(adapter);
						try {
							if (selectedCollectionIndexFinal != -1 && selectedComicIndexFinal != -1) {
								listView.expandGroup(selectedCollectionIndexFinal);
								listView.setSelectedChild(selectedCollectionIndexFinal, selectedComicIndexFinal, true);
								comicId = -1;
								collectionId = -1;
							}
						} catch (Exception e) {
							LOG.error("Unable to select current comics", e);
						}
					}
				});

				// The dialog is removed through its owner activity using the id matching
				// checkEmpty, so the next show rebuilds it and starts a new thread.
				Activity activity = dialog.getOwnerActivity();
				if (activity != null) {
					if (checkEmpty) {
						activity.removeDialog(DIALOG_PROGRESS_CHECK_EMPTY);
					} else {
						activity.removeDialog(DIALOG_PROGRESS_NO_CHECK);
					}
				}

				if (checkEmpty && (newComicGroups == null || newComicGroups.isEmpty())) {
					Intent manageLibraryIntent = new Intent(LibraryDialog.this, LibraryList.class);
					LibraryDialog.this.startActivityForResult(manageLibraryIntent, LibraryDialog.REQUEST_ADD_LIBRARY);
				}
			} finally {
				refreshThreadRunning.compareAndSet(true, false);
			}
		}
	}
	
	/**
	 * Rescans every library from its provider into the database, updating refresh dates and
	 * optionally removing entries not seen since refreshStartDate; on success it reloads the list.
	 */
	private final class RefreshAllHierarchyInDBThread extends CustomThread {
		private LibraryProgressDialog progress;
		private Dialog progressDialog;
		private final boolean inTransaction;
		private final boolean cleanOldEntries;
		private int dialogId;

		public RefreshAllHierarchyInDBThread(boolean inTransaction, boolean cleanOldEntries, int dialogId) {
			this.inTransaction = inTransaction;
			this.cleanOldEntries = cleanOldEntries;
			this.dialogId = dialogId;
		}

		public void setProgressBar(Dialog progressDialog, LibraryProgressDialog progress) {
			this.progressDialog = progressDialog;
			this.progress = progress;
		}

		/**
		 * refreshStartDate is taken before any insert, so anything written in this run is newer
		 * and survives cleanLibrary, while entries not touched are older and can be removed.
		 */
		@Override
		public void run() {
			long refreshStartDate = System.currentTimeMillis();

			SQLiteDatabase database = getDbHelper().getDatabase();
			
			if (inTransaction) {
				database.beginTransaction();
			}
			try {
				SharedPreferences preferences = Preference.getPreference(LibraryDialog.this);
				File cacheDir = AbstractChallengerImageView.getCacheFolder(LibraryDialog.this, preferences);
				File coverFolder = new File(cacheDir, COVER_FOLDER);
				CoverGeneration coverGenerationMode;
				try {
					String coverGenerationModeString = preferences.getString(ChallengerViewer.PROPERTY_LIBRARY_COVER_GENERATION_MODE,
							CoverGeneration.DEFAULT.name());
					coverGenerationMode = CoverGeneration.valueOf(coverGenerationModeString);
				} catch (Exception e) {
					coverGenerationMode = CoverGeneration.DEFAULT;
				}

				List<Library> libraries = getDbHelper().listOfLibrary(true);
				for (Library library : libraries) {
					if (isInterrupted()) {
						break;
					}
					Provider.Type providerType = library.getProviderType();

					// The library is written again with a new refresh date before its collections
					// are fetched from the provider.
					Provider provider = ProviderFactory.getProvider(providerType);
					provider.init(LibraryDialog.this, library.getProviderExtra(), preferences);
            		library.setRefreshDate(System.currentTimeMillis());
            		getDbHelper().insertLibrary(library);
            		
					List<Collection> collections = LibraryProviderHelper.getCollections(library, LibraryDialog.this, LibraryDialog.this, progress);
					for (Collection collection : collections) {
						if (isInterrupted()) {
							break;
						}
						if (collection != null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressDialog.setTitle(R.string.library_menu_add_message);
								}
							});
							// The global bar counts a single collection per step, so it shows 0
							// then 1 of 1 for each collection processed.
							final int collectionCount = 1;
				            progress.updateGlobalProgress(0, collectionCount);
				            progress.setGlobalIndeterminate(false);
				            progress.setDownloadIndeterminate(false);
				            progress.updateCurrentProgress(0);
				            progress.updateDownloadProgress(0);
				            int collectionIndex = 0;
				            progress.updateGlobalHeader(collection.getName());
							collection.setRefreshDate(System.currentTimeMillis());
							getDbHelper().insertCollection(collection);

							List<Comic> comics = LibraryProviderHelper.getComics(library, collection, LibraryDialog.this, LibraryDialog.this, refreshStartDate, coverFolder,
									coverGenerationMode, progress);

							// Each comic is inserted with cover generation. The current bar
							// advances per comic and the download bar restarts for each one.
							if (!comics.isEmpty()) {
								final int comicCount = comics.size();
								int comicIndex = 0;
								for (Comic comic : comics) {
									if (isInterrupted()) {
										break;
									}
									progress.updateCurrentHeader(comic.getName());
						            progress.updateDownloadHeader(comic.getName());
						            progress.updateDownloadProgress(0);
									getDbHelper().insertComic(comic, provider, LibraryDialog.this, coverFolder, coverGenerationMode,
											progress.getDownloadProgressBar());
									comicIndex++;
									progress.updateCurrentProgress(comicIndex, comicCount);
								}
	
							}
							collectionIndex++;
							progress.updateGlobalProgress(collectionIndex, collectionCount);

							if (!isInterrupted() && cleanOldEntries) {

								// Cleanup uses the collection's first id and is skipped when it
								// has none. A collection that now has no comics is deleted;
								// otherwise its entries older than refreshStartDate are cleaned.
								List<Long> collectionIds = collection.getCollectionIds();
								long currentCollectionId;
								if (collectionIds.size() > 0) {
									currentCollectionId = collectionIds.get(0);
								} else {
									currentCollectionId = -1;
								}

								if (currentCollectionId != -1) {
									if (comics.isEmpty()) {
										getDbHelper().deleteCollection(currentCollectionId);
									} else {
										getDbHelper().cleanLibrary(library.getId(), currentCollectionId, refreshStartDate);
									}
								}
							}
						}
					}

					// After all its collections, library-wide entries older than refreshStartDate
					// are cleaned, unless the run was interrupted.
					if (!isInterrupted() && cleanOldEntries) {
						getDbHelper().cleanLibrary(library.getId(), refreshStartDate);
					}
					if (!isInterrupted() && inTransaction) {
						database.setTransactionSuccessful();
					}
				}
			} finally {
				// A transaction, when used, is ended even if an exception escapes the loop.
				if (inTransaction) {
					database.endTransaction();
				}
			}
			
			// The dialog is removed in both outcomes; the list reloads only when the run was not
			// interrupted.
			removeDialog(dialogId);
			if (!isInterrupted()) {
				runOnUiThread(new Runnable() {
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
	 * Refreshes one collection of one library from its provider into the database, then reloads
	 * the list unless interrupted.
	 */
	private final class InsertComicsHierarchyInDBThread extends CustomThread {
		private LibraryProgressDialog progress;
		private final boolean inTransaction;
		private final boolean cleanOldEntries;
		private final String providerName;
		private final String filePath;
		private final long selectedLibraryId;
		private final long selectedCollectionId;
		private Dialog progressDialog;
		private int dialogId;

		public InsertComicsHierarchyInDBThread(boolean inTransaction, boolean cleanOldEntries, String providerName, String filePath, long selectedLibraryId,
				long selectedCollectionId, int dialogId) {
			this.inTransaction = inTransaction;
			this.cleanOldEntries = cleanOldEntries;
			this.providerName = providerName;
			this.filePath = filePath;
			this.selectedLibraryId = selectedLibraryId;
			this.selectedCollectionId = selectedCollectionId;
			this.dialogId = dialogId;
		}

		public void setProgressBar(Dialog progressDialog, LibraryProgressDialog progress) {
			this.progressDialog = progressDialog;
			this.progress = progress;
		}

		/**
		 * The provider name is stored as a string and an unknown one falls back to DEFAULT. The
		 * folder cache is cleared so the provider looks at the path again.
		 */
		@Override
		public void run() {
			long refreshStartDate = System.currentTimeMillis();
			Provider.Type providerType;
			try {
				providerType = Provider.Type.valueOf(providerName);
			} catch (Exception e) {
				providerType = Provider.Type.DEFAULT;
			}
			Provider provider = ProviderFactory.getProvider(providerType);
			provider.clearFolderCache();
			final GridView gridview = (GridView) findViewById(R.id.gridview);
			ProviderEntry file = provider.getFile(filePath, gridview);
			// Only an existing folder is processed; anything else removes the dialog and shows a
			// folder-not-found toast.
			if (file != null && file.isFolder()) {
				SQLiteDatabase database = getDbHelper().getDatabase();
				if (inTransaction) {
					database.beginTransaction();
				}
				try {
					SharedPreferences preferences = Preference.getPreference(LibraryDialog.this);
					File cacheDir = AbstractChallengerImageView.getCacheFolder(LibraryDialog.this, preferences);
					File coverFolder = new File(cacheDir, COVER_FOLDER);
					CoverGeneration coverGenerationMode;
					try {
						String coverGenerationModeString = preferences.getString(ChallengerViewer.PROPERTY_LIBRARY_COVER_GENERATION_MODE,
								CoverGeneration.DEFAULT.name());
						coverGenerationMode = CoverGeneration.valueOf(coverGenerationModeString);
					} catch (Exception e) {
						coverGenerationMode = CoverGeneration.DEFAULT;
					}
					final Library library;
					// A library id of -1 builds a new Library from the folder entry and the
					// provider extras; any other id reloads the stored library and stamps its
					// refresh date.
					if (selectedLibraryId == -1) {
						String providerExtra = provider.getExtra(preferences);
						library = new Library(providerType, providerExtra, file.getName(), file.getPath(), file.getPrettyPath(), true);
					} else {
						library = getDbHelper().findLibrary(selectedLibraryId);
						library.setRefreshDate(System.currentTimeMillis());
					}

					getDbHelper().insertLibrary(library);
					// The collection to refresh is looked up by the id from the refresh action and
					// written back with a new refresh date.
					Collection collection = getDbHelper().findCollection(selectedCollectionId);
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.setTitle(R.string.library_menu_add_message);
						}
					});
					
					// The global bar has a single step, since only one collection is refreshed.
					final int collectionCount = 1;
		            progress.updateGlobalProgress(0, collectionCount);
		            progress.setGlobalIndeterminate(false);
		            progress.setDownloadIndeterminate(false);
		            progress.updateCurrentProgress(0);
		            progress.updateDownloadProgress(0);
		            int collectionIndex = 0;
		            progress.updateGlobalHeader(collection.getName());
					collection.setRefreshDate(System.currentTimeMillis());
					getDbHelper().insertCollection(collection);

					List<Comic> comics = LibraryProviderHelper.getComics(library, collection, LibraryDialog.this, LibraryDialog.this, refreshStartDate, coverFolder,
							coverGenerationMode, progress);

					// Comics are inserted one by one, each with cover generation, with the
					// progress bars updated per comic; interruption stops the loop between comics.
					if (!comics.isEmpty()) {
						
						final int comicCount = comics.size();
						int comicIndex = 0;
						for (Comic comic : comics) {
							if (isInterrupted()) {
								break;
							}
							progress.updateCurrentHeader(comic.getName());
				            progress.updateDownloadHeader(comic.getName());
				            progress.updateDownloadProgress(0);
							getDbHelper().insertComic(comic, provider, LibraryDialog.this, coverFolder, coverGenerationMode,
									progress.getDownloadProgressBar());
							comicIndex++;
							progress.updateCurrentProgress(comicIndex, comicCount);
						}

					}
					collectionIndex++;
					progress.updateGlobalProgress(collectionIndex, collectionCount);

					// Cleanup needs both ids, runs only when not interrupted, and follows the same
					// rule as refresh-all: no comics deletes the collection, otherwise older
					// entries are cleaned.
					if (!isInterrupted() && cleanOldEntries && selectedLibraryId != -1 && selectedCollectionId != -1) {
						if (comics.isEmpty()) {
							getDbHelper().deleteCollection(selectedCollectionId);
						} else {
							getDbHelper().cleanLibrary(selectedLibraryId, selectedCollectionId, refreshStartDate);
						}
					}
					if (!isInterrupted() && inTransaction) {
						database.setTransactionSuccessful();
					}
				} finally {
					if (inTransaction) {
						database.endTransaction();
					}
				}
				
				// The dialog is removed, and the list is cleaned and reloaded on the UI thread
				// unless the thread was interrupted.
				removeDialog(dialogId);
				if (!isInterrupted()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							clean();
							initLibrary();
						}
					});
				}
			} else {
				removeDialog(dialogId);
				CoreHelper.showErrorToast(gridview, getString(R.string.library_folder_not_found_message));
			}
		}
	}
}

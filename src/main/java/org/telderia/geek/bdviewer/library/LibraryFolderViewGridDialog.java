/*
 * Shows the comic libraries as a folder tree in a grid. A background thread reads libraries,
 * collections and comics from the database into a node tree, and the grid shows the children of
 * the current node. Tapping a collection descends into it and back climbs to its parent. Tapping a
 * comic resolves the page to open, puts it in the result intent and finishes. Node lists pass
 * through the filter mode, an optional search query and the sort mode before an adapter is built.
 * Long presses open action dialogs, and refresh threads rescan providers into the database, then
 * reload the tree.
 */
package org.telderia.geek.bdviewer.library;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import org.telderia.geek.bdviewer.gui.option.LibraryAutoLoad;
import org.telderia.geek.bdviewer.gui.option.LibraryBackKeyAction;
import org.telderia.geek.bdviewer.gui.option.LibraryCoverSize;
import org.telderia.geek.bdviewer.gui.option.LibraryDisplay;
import org.telderia.geek.bdviewer.gui.option.LibraryFilterMode;
import org.telderia.geek.bdviewer.gui.option.LibrarySortMode;
import org.telderia.geek.bdviewer.gui.option.MixLibraryFolderItems;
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
import org.telderia.geek.bdviewer.library.gui.FolderViewCollectionNode;
import org.telderia.geek.bdviewer.library.gui.FolderViewNode;
import org.telderia.geek.bdviewer.library.gui.FolderViewNodeGridAdapter;
import org.telderia.geek.bdviewer.library.gui.FolderViewRootNode;
import org.telderia.geek.bdviewer.library.gui.LibraryList;
import org.telderia.geek.bdviewer.library.gui.action.LibraryItemAction;
import org.telderia.geek.bdviewer.library.gui.action.LibraryItemActionManager;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressDialog;
import org.telderia.geek.bdviewer.library.gui.sort.ComicGroupComicCreationDateComparator;
import org.telderia.geek.bdviewer.library.gui.sort.ComicGroupCreationDateComparator;
import org.telderia.geek.bdviewer.library.gui.sort.ComicGroupTitleComparator;
import org.telderia.geek.bdviewer.library.gui.sort.ComicItemDateComparator;
import org.telderia.geek.bdviewer.library.gui.sort.ComicItemTitleComparator;
import org.telderia.geek.bdviewer.library.gui.sort.FolderViewNodeComicCreationDateComparator;
import org.telderia.geek.bdviewer.library.gui.sort.FolderViewNodeCreationDateComparator;
import org.telderia.geek.bdviewer.library.gui.sort.FolderViewNodeTitleComparator;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderFactory;
import org.telderia.geek.bdviewer.provider.ubooquity.UbooquityProvider;

/**
 * The activity reports to its caller only through setResult codes and intent extras. Its
 * QuitableActivity methods (quit, softQuit, displayOption, defaultBack, switchToDefaultView) are
 * what the back-key Action objects, built with this activity, have available. Database work is
 * shared between the UI thread and several worker threads, all of which reach the helper through
 * getDbHelper.
 */
public final class LibraryFolderViewGridDialog extends CustomActivity implements QuitableActivity {

	private static final Logger LOG = LoggerBuilder.getLogger(LibraryFolderViewGridDialog.class.getName());

	/**
	 * Prefix for the progress message shown while a library loads. It is static, but it is filled
	 * again on every onCreate from a string resource plus a trailing space, and InitLibraryThread
	 * appends the library name to it.
	 */
	private static String LOADING_ITEM_MSG;

	/**
	 * Request codes for startActivityForResult. onActivityResult looks at them only when the
	 * result code is RESULT_OK; the other result codes are handled whatever the request was.
	 */
	private static final int REQUEST_ADD_LIBRARY = 0;
	private static final int REQUEST_DISPLAY_COMIC = 1;
	private static final int REQUEST_OPTION = 2;
	private static final int REQUEST_BOOKMARK = 3;

	/**
	 * Window in milliseconds within which a second soft-quit press really quits; see softQuit for
	 * a worked example.
	 */
	private static final int EXIT_WARN_DURATION = 3000;

	/**
	 * Ids of the managed dialogs. The two progress ids create the same dialog type and differ only
	 * in whether InitLibraryThread opens the library list when the loaded tree has no children.
	 */
	public static final int DIALOG_PROGRESS_CHECK_EMPTY = 1;
	public static final int DIALOG_PROGRESS_NO_CHECK = 2;
	public static final int DIALOG_COLLECTION_ACTION_OPTION = 3;
	public static final int DIALOG_COMIC_ACTION_OPTION = 4;
	public static final int DIALOG_REFRESH_ONLINE_PROGRESS = 5;
	public static final int DIALOG_REFRESH_LOCAL_PROGRESS = 6;
	public static final int DIALOG_REFRESH_ALL_PROGRESS = 7;

	/**
	 * Keys for bundles and extras. COLLECTION_IDS_KEY holds a single long in the launch intent but
	 * a long array in the dialog bundles built by LongClickListener.
	 */
	private static final String COLLECTION_IDS_KEY = "collection";
	private static final String COMIC_ID_KEY = "comic";
	private static final String LIBRARY_ID_KEY = "library";
	private static final String PATH_KEY = "path";

	/**
	 * Share of the shorter screen side that is divided by the cover size to get the column width;
	 * the same formula is repeated in setCurrentNode, the sort dialog and updateGridAdapter.
	 */
	private static final float PADDING_RATIO = 0.8958333f;

	private static final String COVER_SIZE = "coverSize";

	/**
	 * Column name shared by the suggestion cursors and by the SimpleCursorAdapter mapping that
	 * puts it into text1.
	 */
	private static final String TITLE_COLUMN = "title";

	/**
	 * Subfolder of the image cache folder that the refresh threads hand to the provider helper for
	 * covers.
	 */
	private static final String COVER_FOLDER = "cover";

	/**
	 * Unfiltered collection and comic children of the current node, replaced on every
	 * setCurrentNode. onRestart and the cancelled-result path treat both being null or empty as
	 * nothing loaded, and the search and filter code restart from them.
	 */
	private List<FolderViewNode> comicGroups;
	private List<FolderViewNode> comicItems;

	/**
	 * The lists actually handed to the grid adapter, after the filter mode, any search query and
	 * the sort mode were applied. In mixed mode they are merged into one list first by
	 * mixFolderViewNode.
	 */
	private List<FolderViewNode> filteredGroups;
	private List<FolderViewNode> filteredItems;

	/**
	 * currentNode is the folder on screen. root is the node InitLibraryThread built or took from
	 * the cache, possibly narrowed to a collection that is to be reopened.
	 */
	private FolderViewNode currentNode;
	private FolderViewNode root;

	/**
	 * Backs the search suggestions. It is created only on Honeycomb and later, the same condition
	 * under which onCreateOptionsMenu wires the SearchView that uses it.
	 */
	private SimpleCursorAdapter suggestionAdapter;

	/**
	 * Whole-node comparators, used only by sortMixedComics when groups and items share one list.
	 * Each pair differs only in the boolean passed to the constructor.
	 */
	private static final Comparator<FolderViewNode> FOLDER_CREATION_DATE_COMPARATOR = new FolderViewNodeCreationDateComparator(false);
	private static final Comparator<FolderViewNode> FOLDER_CREATION_DATE_COMPARATOR_INVERTED = new FolderViewNodeCreationDateComparator(true);
	private static final Comparator<FolderViewNode> FOLDER_LAST_COMIC_CREATION_DATE_COMPARATOR = new FolderViewNodeComicCreationDateComparator(false);
	private static final Comparator<FolderViewNode> FOLDER_LAST_COMIC_CREATION_DATE_COMPARATOR_INVERTED = new FolderViewNodeComicCreationDateComparator(true);
	private static final Comparator<FolderViewNode> FOLDER_TITLE_COMPARATOR = new FolderViewNodeTitleComparator(false);
	private static final Comparator<FolderViewNode> FOLDER_TITLE_COMPARATOR_INVERTED = new FolderViewNodeTitleComparator(true);

	/**
	 * Group and item comparators that ComparatorWrapper combines for the unmixed layout, where
	 * collections always sort before comics.
	 */
	private static final Comparator<ComicGroup> GROUP_CREATION_DATE_COMPARATOR = new ComicGroupCreationDateComparator(false);
	private static final Comparator<ComicGroup> GROUP_CREATION_DATE_COMPARATOR_INVERTED = new ComicGroupCreationDateComparator(true);
	private static final Comparator<ComicGroup> GROUP_LAST_COMIC_CREATION_DATE_COMPARATOR = new ComicGroupComicCreationDateComparator(false);
	private static final Comparator<ComicGroup> GROUP_LAST_COMIC_CREATION_DATE_COMPARATOR_INVERTED = new ComicGroupComicCreationDateComparator(true);
	private static final Comparator<ComicGroup> GROUP_TITLE_COMPARATOR = new ComicGroupTitleComparator(false);
	private static final Comparator<ComicGroup> GROUP_TITLE_COMPARATOR_INVERTED = new ComicGroupTitleComparator(true);

	private static final Comparator<ComicItem> ITEM_TITLE_COMPARATOR = new ComicItemTitleComparator(false);
	private static final Comparator<ComicItem> ITEM_DATE_COMPARATOR = new ComicItemDateComparator(false);
	private static final Comparator<ComicItem> ITEM_DATE_COMPARATOR_INVERTED = new ComicItemDateComparator(true);
	private static final Comparator<ComicItem> ITEM_TITLE_COMPARATOR_INVERTED = new ComicItemTitleComparator(true);

	/**
	 * Read and set under dbHelperLock in getDbHelper. defaultBack and the finishing paths close it
	 * and set it to null, so the next getDbHelper call fetches the instance again.
	 */
	private LibraryDBHelper dbHelper;
	private final Object dbHelperLock = new Object();

	/**
	 * Set by initLibrary and cleared in the finally block of InitLibraryThread.run, so a second
	 * initLibrary call during a load does nothing.
	 */
	private AtomicBoolean refreshThreadRunning = new AtomicBoolean(Boolean.FALSE);

	/**
	 * Null until setCurrentNode first reads the preference. After that the sort and filter dialogs
	 * change them for this activity only; nothing here writes them back to preferences.
	 */
	private LibrarySortMode sortMode = null;
	private LibraryFilterMode filterMode = null;
	private boolean mixItems = false;

	/**
	 * Last text seen by the search listener; null means no search text has been typed yet. A new
	 * query that extends it is filtered from the current result instead of from the full lists.
	 */
	private String currentQuery;

	/**
	 * Collection and comic to reopen at, -1 meaning none. They come from the launch extras or from
	 * the comic actions. InitLibraryThread uses them to choose the start node and the selected
	 * cover, then resets both to -1.
	 */
	private long comicId = -1;
	private long collectionId = -1;
	/**
	 * Path segments of a folder to reopen after a reload. The collection actions set it to the
	 * current node's path, and InitLibraryThread consumes it when collectionId is -1.
	 */
	private String[] selectedItemPath = null;

	/**
	 * First visible grid position of a folder, stored when the user enters a child, so
	 * onBackPressed can scroll back there. The entry of the folder being left is removed.
	 */
	private Map<FolderViewNode, Integer> previousScrollPositionIndexPerNode = new HashMap<FolderViewNode, Integer>();

	/**
	 * Menu item id from the launch extra, -1 when absent. When set, onCreate runs that menu
	 * action, and a cancelled result then leaves the activity directly.
	 */
	private int autoAddLibraryType = -1;

	/**
	 * Starts one full window in the past, so the very first soft quit shows the warning instead of
	 * quitting.
	 */
	private long lastBackTimestamp = System.currentTimeMillis() - EXIT_WARN_DURATION;

	private Toast closeMessageToast = null;

	/**
	 * Built by initBackKeyAction from the preference. Null makes a back press at top level fall
	 * through to defaultBack.
	 */
	private Action backKeyAction = null;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		// Cancelled is the default result. Leaving without opening a comic therefore reports
		// RESULT_CANCELED along with the launch intent.
		setResult(RESULT_CANCELED, intent);

		LOADING_ITEM_MSG = ChallengerViewer.getContext().getString(R.string.library_menu_load_message) + " ";

		setContentView(R.layout.library_grid_no_quick_access);

		GridView gridview = (GridView) findViewById(R.id.gridview);
		// The sort dialog later replaces the content view and has to attach both listeners again
		// to the new grid.
		gridview.setOnItemClickListener(new ClickListener(gridview));

		gridview.setOnItemLongClickListener(new LongClickListener());

		// On Honeycomb and later the COLORFUL theme paints the action bar. A theme name that
		// valueOf rejects falls back to DEFAULT.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			final SharedPreferences preference = Preference.getPreference(LibraryFolderViewGridDialog.this);
			final String themeString = preference.getString(ChallengerViewer.PROPERTY_DEFAULT_VIEW_THEME,
					DefaultViewTheme.DEFAULT.name());

			DefaultViewTheme theme;
			try {
				theme = DefaultViewTheme.valueOf(DefaultViewTheme.class, themeString);
			} catch (Exception e) {
				theme = DefaultViewTheme.DEFAULT;
			}
			if (theme == DefaultViewTheme.COLORFUL) {
				ActionBar actionBar = getActionBar();
				if (actionBar != null) {
					actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.summer_menu_library)));
					actionBar.setDisplayShowTitleEnabled(false);
					actionBar.setDisplayShowTitleEnabled(true);
				}
			}
		}

		initBackKeyAction();

		autoAddLibraryType = -1;
		String filePath = null;
		String providerName = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			final String[] from = new String[] { TITLE_COLUMN };
			final int[] to = new int[] { android.R.id.text1 };

			// The adapter starts without a cursor. The search filters later swap in MatrixCursors
			// through changeCursor.
			suggestionAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null, from, to,
					CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		}

		final Bundle extras = intent.getExtras();

		if (extras != null) {
			comicId = extras.getLong(COMIC_ID_KEY, -1);
			collectionId = extras.getLong(COLLECTION_IDS_KEY, -1);
			autoAddLibraryType = extras.getInt("triggerLibraryType", -1);
			filePath = extras.getString("triggerLibraryPath");
			providerName = extras.getString("triggerLibraryProvider");
		}

		// Opens the shared database before anything reads it. The background auto refresh is
		// stopped while the library is on screen, and onDestroy starts it again once the activity
		// finishes.
		getDbHelper();
		RefreshLibraryBackgroundThread.stopAutoRefresh();

		// There are three start paths. A path and a provider in the extras open the library list
		// to add that library. A menu item id runs that add action directly. Otherwise the library
		// tree is loaded.
		if (filePath != null && providerName != null) {
			Intent libraryListIntent = new Intent(this, LibraryList.class);
			libraryListIntent.putExtra("triggerLibraryPath", filePath);
			libraryListIntent.putExtra("triggerLibraryProvider", providerName);

			startActivityForResult(libraryListIntent, REQUEST_ADD_LIBRARY);
		} else if (autoAddLibraryType != -1) {
			// The extra holds a menu item id, so the private dispatcher treats it exactly like a
			// tap on that menu entry.
			this.onOptionsItemSelected(autoAddLibraryType);
		} else {
			initLibrary();
		}
	}

	/**
	 * Maps the back-key preference to an Action. It is called at creation and again when the
	 * options screen returns. The default branch leaves backKeyAction null, which onBackPressed
	 * handles with defaultBack.
	 */
	public void initBackKeyAction() {
		final SharedPreferences pref = Preference.getPreference(LibraryFolderViewGridDialog.this);
		final String backKeyActionValue = pref.getString(ChallengerViewer.PROPERTY_LIBRARY_ACTION_BACK_KEY,
				LibraryBackKeyAction.DEFAULT.name());
		if (backKeyActionValue != null) {
			LibraryBackKeyAction backKeyActionOption = LibraryBackKeyAction.valueOf(backKeyActionValue);
			switch (backKeyActionOption) {
			case NO:
				backKeyAction = new NoActionAction();
				break;
			case QUIT:
				backKeyAction = new QuitAction(this);
				break;
			case SOFT_QUIT:
				backKeyAction = new SoftQuitAction(this);
				break;
			case DISPLAY_OPTION:
				backKeyAction = new DisplayOptionAction(this);
				break;
			case DEFAULT_BACK:
				backKeyAction = new DefaultBackKeyAction(this);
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// isFinishing separates a real exit from a destruction the activity will come back from,
		// so the refresh restarts only when the library is left. collectionId is passed as it
		// stands at that moment.
		if (isFinishing()) {
			// The library is left: refresh it in background
			RefreshLibraryBackgroundThread.startAutoRefresh(this, collectionId);
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		getDbHelper();
		// A reload happens only when nothing is loaded. Returning to a filled grid keeps its
		// position, filter and search state.
		if ((comicGroups == null || comicGroups.isEmpty()) && (comicItems == null || comicItems.isEmpty())) {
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

	private void initLibrary() {
		// compareAndSet lets only one load run at a time. The cover size falls back to DEFAULT
		// when LibraryCoverSize.get rejects the stored float. It travels in the bundle to
		// onPrepareDialog, which starts the InitLibraryThread bound to this progress dialog.
		if (this.refreshThreadRunning.compareAndSet(false, true)) {
			final SharedPreferences preferences = Preference.getPreference(LibraryFolderViewGridDialog.this);

			final float coverSizeValue = preferences.getFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE,
					LibraryCoverSize.DEFAULT.getSize());
			LibraryCoverSize coverSize;
			try {
				coverSize = LibraryCoverSize.get(coverSizeValue);
			} catch (Exception e) {
				coverSize = LibraryCoverSize.DEFAULT;
			}
			final Bundle param = new Bundle();
			param.putFloat(COVER_SIZE, coverSize.getSize());
			CoreHelper.showDialog(this, DIALOG_PROGRESS_NO_CHECK, param);

		}
	}

	/**
	 * Reads the node from the adapter currently set on the grid, so the position is interpreted
	 * against whatever list that adapter was built with.
	 */
	private FolderViewNode getNode(final int position) {
		final GridView gridview = (GridView) findViewById(R.id.gridview);
		final ListAdapter adapter = gridview.getAdapter();
		final FolderViewNode node = (FolderViewNode) adapter.getItem(position);
		return node;
	}

	/**
	 * Makes node the displayed folder: it sets the title, refreshes the menu, takes the node's
	 * children, filters and sorts them, sizes the columns and installs a new adapter. It is called
	 * from InitLibraryThread as well as from the UI thread, so every view change is posted with
	 * runOnUiThread, which runs at once when already on the UI thread. node must not be null,
	 * because its children are read directly below the title step.
	 */
	private void setCurrentNode(final float coverSize, final FolderViewCollectionNode node) {
		final SharedPreferences preferences = Preference.getPreference(LibraryFolderViewGridDialog.this);
		final GridView gridview = (GridView) findViewById(R.id.gridview);

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (node != null && !node.isRoot()) {
					String title = node.getTitle();
					if (title != null) {
						setTitle(title);
					} else {
						setTitle(R.string.library_dialog);
					}
				} else {
					setTitle(R.string.library_dialog);
				}
			}
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					LibraryFolderViewGridDialog.this.invalidateOptionsMenu();
				}
			});
		}

		final List<FolderViewNode> newComicGroups = new ArrayList<FolderViewNode>();
		final List<FolderViewNode> newComicItems = new ArrayList<FolderViewNode>();

		// Each collection child has its own contents sorted by title here, whatever the sort mode
		// is. The mode applies only to this folder's list further down.
		Comparator<FolderViewNode> comparator = new ComparatorWrapper(GROUP_TITLE_COMPARATOR, ITEM_TITLE_COMPARATOR);
		List<FolderViewNode> comicChilds = node.getComicChilds();
		newComicItems.addAll(comicChilds);

		List<FolderViewNode> collectionChilds = node.getCollectionChilds();
		newComicGroups.addAll(collectionChilds);

		for (FolderViewNode child : newComicGroups) {
			child.sort(comparator);
		}

		// Read once from preferences. A stored name that valueOf rejects falls back to DEFAULT.
		if (filterMode == null) {
			final String filterModeString = preferences.getString(ChallengerViewer.PROPERTY_LIBRARY_FILTER_MODE,
					LibraryFilterMode.DEFAULT.name());
			try {
				filterMode = LibraryFilterMode.valueOf(filterModeString);
			} catch (Exception e1) {
				filterMode = LibraryFilterMode.DEFAULT;
			}
		}

		// New lists wrap the filter result, so later in-place sorting of filteredGroups never
		// reorders the list that the ALL filter returns unchanged.
		filteredGroups = new ArrayList<FolderViewNode>();
		List<FolderViewNode> filterResult = filterComicGroups(newComicGroups);
		if (filterResult != null) {
			filteredGroups.addAll(filterResult);
		}

		filteredItems = new ArrayList<FolderViewNode>();
		filterResult = filterComicItems(newComicItems);
		if (filterResult != null) {
			filteredItems.addAll(filterResult);
		}

		// For a 1080 by 1920 display and a cover size of 3: 1080 × 0.8958333 = 967.5, divided by 3
		// gives 322.5, and the cast truncates to 322. coverHeight below is 322 × 3 / 2 = 483.
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		final int coverWidth = (int) ((float) Math.min(display.getWidth(),
				display.getHeight())
				* PADDING_RATIO / coverSize);

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				gridview.setColumnWidth(coverWidth);
			}
		});

		final int coverHeight = coverWidth * 3 / 2;

		// The unfiltered lists are kept so that search and the filter dialog can start over from
		// them.
		comicGroups = newComicGroups;
		comicItems = newComicItems;

		if (sortMode == null) {
			final String sortModeString = preferences.getString(ChallengerViewer.PROPERTY_LIBRARY_SORT_MODE,
					LibrarySortMode.DEFAULT.name());
			try {
				sortMode = LibrarySortMode.valueOf(sortModeString);
			} catch (Exception e1) {
				sortMode = LibrarySortMode.DEFAULT;
			}
		}

		// The mix setting is read again on every call, so a change in the options screen applies
		// at the next folder change.
		mixItems = preferences.getBoolean(ChallengerViewer.PROPERTY_LIBRARY_FOLDER_MIX_ITEMS,
				MixLibraryFolderItems.DEFAULT.isMixItems());
		// In mixed mode groups and items are merged and sorted with the node comparators, and the
		// adapter gets an empty second list. Otherwise each list is sorted on its own with
		// ComparatorWrapper.
		if (mixItems) {
			final List<FolderViewNode> mixed = mixFolderViewNode();
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					FolderViewNodeGridAdapter adapter = new FolderViewNodeGridAdapter(LibraryFolderViewGridDialog.this, mixed,
							new ArrayList<FolderViewNode>(), coverWidth, coverHeight);
					// closeAdapter reads the adapter still attached to the grid, so it must run
					// before setAdapter replaces it.
					closeAdapter(gridview);
					gridview.setAdapter(adapter);
				}
			});
		} else {
			sortComics(filteredGroups);
			sortComics(filteredItems);

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					FolderViewNodeGridAdapter adapter = new FolderViewNodeGridAdapter(LibraryFolderViewGridDialog.this, filteredGroups,
							filteredItems, coverWidth, coverHeight);
					closeAdapter(gridview);
					gridview.setAdapter(adapter);
				}
			});
		}
		// Set last. onBackPressed, the refresh threads and the collection actions read it to find
		// the parent, the collections in view and the path to reopen.
		currentNode = node;
	}

	/**
	 * Copies the filtered groups and then the filtered items into one new list and sorts it with
	 * sortMixedComics. Null lists are skipped, so the result is never null.
	 */
	private List<FolderViewNode> mixFolderViewNode() {
		List<FolderViewNode> mixed = new ArrayList<FolderViewNode>();
		if (filteredGroups != null) {
			mixed.addAll(filteredGroups);
		}

		if (filteredItems != null) {
			mixed.addAll(filteredItems);
		}

		sortMixedComics(mixed);
		return mixed;
	}

	/**
	 * Sorts the given list in place by sortMode. A null list is ignored, and a mode without a case
	 * leaves the order unchanged. sortMode must already be set, because switching on a null enum
	 * throws.
	 */
	private void sortComics(List<FolderViewNode> newComicGroups) {
		if (newComicGroups != null) {
			switch (sortMode) {
			case ALPHA:
				Collections.sort(newComicGroups, new ComparatorWrapper(GROUP_TITLE_COMPARATOR, ITEM_TITLE_COMPARATOR));
				break;
			case INVERT_ALPHA:
				Collections.sort(newComicGroups, new ComparatorWrapper(GROUP_TITLE_COMPARATOR_INVERTED, ITEM_TITLE_COMPARATOR_INVERTED));
				break;
			case CREATION:
				Collections.sort(newComicGroups, new ComparatorWrapper(GROUP_CREATION_DATE_COMPARATOR, ITEM_DATE_COMPARATOR));
				break;
			case INVERT_CREATION:
				Collections.sort(newComicGroups, new ComparatorWrapper(GROUP_CREATION_DATE_COMPARATOR_INVERTED,
						ITEM_DATE_COMPARATOR_INVERTED));
				break;
			case REFRESHED:
				Collections.sort(newComicGroups, new ComparatorWrapper(GROUP_LAST_COMIC_CREATION_DATE_COMPARATOR, ITEM_DATE_COMPARATOR));
				break;
			case INVERT_REFRESHED:
				Collections.sort(newComicGroups, new ComparatorWrapper(GROUP_LAST_COMIC_CREATION_DATE_COMPARATOR_INVERTED,
						ITEM_DATE_COMPARATOR_INVERTED));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Same dispatch as sortComics, but with the node comparators, which rank groups and items
	 * together instead of putting collections first.
	 */
	private void sortMixedComics(List<FolderViewNode> newComicGroups) {
		if (newComicGroups != null) {
			switch (sortMode) {
			case ALPHA:
				Collections.sort(newComicGroups, FOLDER_TITLE_COMPARATOR);
				break;
			case INVERT_ALPHA:
				Collections.sort(newComicGroups, FOLDER_TITLE_COMPARATOR_INVERTED);
				break;
			case CREATION:
				Collections.sort(newComicGroups, FOLDER_CREATION_DATE_COMPARATOR);
				break;
			case INVERT_CREATION:
				Collections.sort(newComicGroups, FOLDER_CREATION_DATE_COMPARATOR_INVERTED);
				break;
			case REFRESHED:
				Collections.sort(newComicGroups, FOLDER_LAST_COMIC_CREATION_DATE_COMPARATOR);
				break;
			case INVERT_REFRESHED:
				Collections.sort(newComicGroups, FOLDER_LAST_COMIC_CREATION_DATE_COMPARATOR_INVERTED);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * ALL returns the very list it was given, not a copy. The read filters build a new list and
	 * map null input to an empty one, and any other mode yields an empty list. For example, with
	 * items A unread and B read, ONLY_NOT_READ returns [A] and ONLY_READ returns [B].
	 */
	private List<FolderViewNode> filterComicItems(List<FolderViewNode> newComicItems) {
		List<FolderViewNode> filtered;
		switch (filterMode) {
		case ALL:
			filtered = newComicItems;
			break;
		case ONLY_NOT_READ:
			if (newComicItems != null) {
				filtered = new ArrayList<FolderViewNode>();
				for (FolderViewNode item : newComicItems) {
					if (!item.isAlreadyRead()) {
						filtered.add(item);
					}
				}
			} else {
				filtered = new ArrayList<FolderViewNode>();
			}
			break;
		case ONLY_READ:
			if (newComicItems != null) {
				filtered = new ArrayList<FolderViewNode>();
				for (FolderViewNode group : newComicItems) {
					if (group.isAlreadyRead()) {
						filtered.add(group);
					}
				}
			} else {
				filtered = new ArrayList<FolderViewNode>();
			}
			break;
		default:
			filtered = new ArrayList<FolderViewNode>();
			break;
		}

		return filtered;
	}

	/**
	 * Same rules as filterComicItems, applied to collection nodes, whose own isAlreadyRead decides
	 * whether they pass.
	 */
	private List<FolderViewNode> filterComicGroups(List<FolderViewNode> newComicGroups) {
		List<FolderViewNode> filtered;
		switch (filterMode) {
		case ALL:
			filtered = newComicGroups;
			break;
		case ONLY_NOT_READ:
			if (newComicGroups != null) {
				filtered = new ArrayList<FolderViewNode>();
				for (FolderViewNode group : newComicGroups) {
					if (!group.isAlreadyRead()) {
						filtered.add(group);
					}
				}
			} else {
				filtered = new ArrayList<FolderViewNode>();
			}
			break;
		case ONLY_READ:
			if (newComicGroups != null) {
				filtered = new ArrayList<FolderViewNode>();
				for (FolderViewNode group : newComicGroups) {
					if (group.isAlreadyRead()) {
						filtered.add(group);
					}
				}
			} else {
				filtered = new ArrayList<FolderViewNode>();
			}
			break;
		default:
			filtered = new ArrayList<FolderViewNode>();
			break;
		}

		return filtered;
	}

	/**
	 * Drops the loaded tree from the screen. Each collection node is cleaned, the lists are
	 * replaced, the reopen targets are cleared, and the adapter is closed and detached. Callers
	 * follow it with initLibrary or leave the activity.
	 */
	private void clean() {

		if (comicGroups != null) {
			for (FolderViewNode group : comicGroups) {
				group.clean();
			}
			// Only non-null lists are replaced, so a grid that never loaded keeps null lists,
			// which onRestart treats the same as empty ones.
			comicGroups = new ArrayList<FolderViewNode>();
			this.filteredGroups = new ArrayList<FolderViewNode>();
		}

		if (comicItems != null) {
			comicItems = new ArrayList<FolderViewNode>();
			this.filteredItems = new ArrayList<FolderViewNode>();
		}

		this.comicId = -1;
		this.collectionId = -1;
		this.selectedItemPath = null;

		final GridView gridview = (GridView) findViewById(R.id.gridview);
		closeAdapter(gridview);

		gridview.setAdapter(null);
	}

	/**
	 * Builds the managed dialogs by id. Android caches a created dialog per id, so the action
	 * dialogs call removeDialog when an entry is chosen or they are cancelled; that way the next
	 * long press builds a new one from its own bundle. The progress dialogs get their per-use work
	 * in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id, final Bundle bundle) {
		final Dialog dialog;
		switch (id) {
		case DIALOG_PROGRESS_CHECK_EMPTY:
		case DIALOG_PROGRESS_NO_CHECK:
			// One horizontal progress dialog serves both load ids. InitLibraryThread switches it
			// from indeterminate to a count of collections per library.
			ProgressDialog progressDialog = new ActivityProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle(R.string.library_menu_add_message);
			progressDialog.setMessage("");
			dialog = progressDialog;
			break;

		case DIALOG_COLLECTION_ACTION_OPTION:
			// The bundle comes from LongClickListener. A missing or empty id array, or a library
			// that cannot be found, yields no dialog.
			final long[] actionCollectionIds = bundle.getLongArray(COLLECTION_IDS_KEY);
			if (actionCollectionIds == null || actionCollectionIds.length <= 0) {
				// on a un probleme on ferme
				dialog = null;
			} else {
				final long firstCollectionId = actionCollectionIds[0];
				// The library of the first collection decides which actions are offered, such as
				// download for providers other than FILE.
				final Collection collection = getDbHelper().findCollection(firstCollectionId);
				final Library library = getDbHelper().findLibrary(collection.getLibraryId());
				if (library == null) {
					// on a un probleme on ferme
					dialog = null;
				} else {
					// Delete is offered when at least one collection folder exists and is
					// writable, and the loop stops at the first such folder. For example, with ids
					// [4, 7] where only folder 7 is writable, fileReadOnly becomes false on the
					// second pass.
					boolean fileReadOnly = true;
					for (long actionCollectionId : actionCollectionIds) {
						final Collection currentCollection = dbHelper.findCollection(actionCollectionId);
						if (currentCollection != null) {
							final String collectionPath = currentCollection.getPath();
							final File collectionFolder = new File(collectionPath);
							if (collectionFolder.exists() && collectionFolder.canWrite()) {
								fileReadOnly = false;
								break;
							}
						}
					}

					// The dialog shows getTitles and passes the tapped index to doAction, so the
					// actions appear in the order they are added below.
					final LibraryItemActionManager actionManager = new LibraryItemActionManager(this);

					actionManager.add(new LibraryItemAction(R.string.collection_action_mark_all_read, new Runnable() {

						@Override
						public void run() {
							final GridView gridview = (GridView) findViewById(R.id.gridview);
							final FolderViewNodeGridAdapter adapter = (FolderViewNodeGridAdapter) gridview.getAdapter();
							for (long actionCollectionId : actionCollectionIds) {
								getDbHelper().updateCollectionRead(actionCollectionId, true);
								adapter.setCollectionAlreadyRead(actionCollectionId, true);
							}
							// Storing the current path lets a later reload reopen this folder
							// through InitLibraryThread.
							LibraryFolderViewGridDialog.this.selectedItemPath = currentNode.getPath();
							adapter.notifyDataSetChanged();
						}
					}));

					actionManager.add(new LibraryItemAction(R.string.collection_action_mark_all_not_read, new Runnable() {

						@Override
						public void run() {
							final GridView gridview = (GridView) findViewById(R.id.gridview);
							final FolderViewNodeGridAdapter adapter = (FolderViewNodeGridAdapter) gridview.getAdapter();
							for (long actionCollectionId : actionCollectionIds) {
								getDbHelper().updateCollectionRead(actionCollectionId, false);
								adapter.setCollectionAlreadyRead(actionCollectionId, false);
							}
							LibraryFolderViewGridDialog.this.selectedItemPath = currentNode.getPath();
							adapter.notifyDataSetChanged();
						}
					}));

					actionManager.add(new LibraryItemAction(R.string.library_action_refresh, new Runnable() {

						@Override
						public void run() {
							// Local providers get the plain progress layout and online ones the
							// layout with a download bar. Either dialog starts an
							// InsertComicsHierarchyInDBThread in onPrepareDialog, using the path
							// from the long press.
							if (actionCollectionIds != null && actionCollectionIds.length > 0) {
								final Bundle param = new Bundle();
								long firstCollectionId = actionCollectionIds[0];
								Collection collection = dbHelper.findCollection(firstCollectionId);
								if (collection != null) {
									long libraryId = collection.getLibraryId();
									Library library = dbHelper.findLibrary(libraryId);
									if (library != null) {
										param.putLong(LIBRARY_ID_KEY, libraryId);
										param.putLongArray(COLLECTION_IDS_KEY, actionCollectionIds);
										String path = bundle.getString(PATH_KEY);
										param.putString(PATH_KEY, path);

										Provider.Type providerType = library.getProviderType();
										Provider provider = ProviderFactory.getProvider(providerType);
										if (provider.isLocal()) {
											CoreHelper.showDialog(LibraryFolderViewGridDialog.this, DIALOG_REFRESH_LOCAL_PROGRESS, param);
										} else {
											CoreHelper.showDialog(LibraryFolderViewGridDialog.this, DIALOG_REFRESH_ONLINE_PROGRESS, param);
										}
									}
								}
							}
						}
					}));

					// Download is offered only for providers other than FILE.
					if (library.getProviderType() != Provider.Type.FILE) {
						actionManager.add(new LibraryItemAction(R.string.collection_action_download, new Runnable() {

							@Override
							public void run() {
								final GridView gridview = (GridView) findViewById(R.id.gridview);
								getDbHelper().downloadCollection(LibraryFolderViewGridDialog.this, actionCollectionIds, gridview);
							}
						}));
					}

					// Removes the collections from the database and the grid only; the files on
					// disk stay untouched.
					actionManager.add(new LibraryItemAction(R.string.library_action_remove, new Runnable() {

						@Override
						public void run() {
							final GridView gridview = (GridView) findViewById(R.id.gridview);
							final FolderViewNodeGridAdapter adapter = (FolderViewNodeGridAdapter) gridview.getAdapter();
							for (long actionCollectionId : actionCollectionIds) {
								getDbHelper().deleteCollection(actionCollectionId);
								adapter.removeCollection(actionCollectionId);
							}
							LibraryFolderViewGridDialog.this.selectedItemPath = currentNode.getPath();
							adapter.notifyDataSetChanged();
						}
					}));

					// Offered only when the folder check above found a writable collection folder,
					// and guarded by a yes/no confirmation.
					if (!fileReadOnly) {
						actionManager.add(new LibraryItemAction(R.string.collection_action_delete, new Runnable() {

							@Override
							public void run() {
								DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											final GridView gridview = (GridView) findViewById(R.id.gridview);
											final FolderViewNodeGridAdapter adapter = (FolderViewNodeGridAdapter) gridview.getAdapter();
											// Each collection's files are deleted, and its tile is
											// removed only when that succeeds; a missing folder
											// gives an error toast. The database entry is removed
											// in every case, even when the files stay.
											for (long actionCollectionId : actionCollectionIds) {
												final Collection collection = getDbHelper().findCollection(actionCollectionId);
												if (collection != null) {
													final String collectionPath = collection.getPath();
													final File collectionFolder = new File(collectionPath);
													if (collectionFolder.exists()) {
														boolean deleted = getDbHelper().deleteCollectionFiles(actionCollectionId);
														if (!deleted) {
															CoreHelper.showErrorToast(gridview,
																	"Collection " + collection.getName() + " was not correctly deleted !");
														} else {
															adapter.removeCollection(actionCollectionId);
														}
													} else {
														CoreHelper.showErrorToast(gridview, "Collection " + collection.getName()
																+ " does not exist");
													}
												}
												getDbHelper().deleteCollection(actionCollectionId);
											}
											LibraryFolderViewGridDialog.this.selectedItemPath = currentNode.getPath();
											adapter.notifyDataSetChanged();
											break;
										default:
											break;
										}
									}
								};

								final AlertDialog.Builder builder = new AlertDialog.Builder(LibraryFolderViewGridDialog.this);
								builder.setMessage(R.string.confirmation).setPositiveButton(R.string.yes, dialogClickListener)
										.setNegativeButton(R.string.no, dialogClickListener).show();
							}
						}));
					}

					// show() displays the dialog at once, and the same object is returned as the
					// managed dialog.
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
			// A comic that can no longer be found yields no dialog.
			final long actionComicId = bundle.getLong(COMIC_ID_KEY);
			final Comic actionComic = getDbHelper().findComic(actionComicId);

			if (actionComic == null) {
				dialog = null;
			} else {
				final Library library = getDbHelper().findLibrary(actionComic.getLibraryId());

				// Delete is offered only for comics of the FILE provider whose path exists and is
				// writable. Comics of any other provider count as read-only here.
				boolean fileReadOnly = true;
				if (library.getProviderType() == Provider.Type.FILE) {
					String comicPath = getDbHelper().findComic(actionComicId).getPath();
					final File comicFolder = new File(comicPath);
					if (comicFolder.exists() && comicFolder.canWrite()) {
						fileReadOnly = false;
					}
				}

				final LibraryItemActionManager actionManager = new LibraryItemActionManager(this);

				// Only the opposite of the comic's current read state is offered.
				if (actionComic.isAlreadyRead()) {
					actionManager.add(new LibraryItemAction(R.string.comic_action_mark_not_read, new Runnable() {

						@Override
						public void run() {
							final GridView gridview = (GridView) findViewById(R.id.gridview);
							final FolderViewNodeGridAdapter adapter = (FolderViewNodeGridAdapter) gridview.getAdapter();
							getDbHelper().updateComicRead(actionComicId, false);
							// Storing the collection and comic ids lets a later reload reopen this
							// collection and select this comic.
							collectionId = actionComic.getCollectionId();
							comicId = actionComic.getComicId();
							adapter.setComicAlreadyRead(actionComicId, false);
							adapter.notifyDataSetChanged();
						}
					}));
				} else {
					actionManager.add(new LibraryItemAction(R.string.comic_action_mark_read, new Runnable() {

						@Override
						public void run() {
							final GridView gridview = (GridView) findViewById(R.id.gridview);
							final FolderViewNodeGridAdapter adapter = (FolderViewNodeGridAdapter) gridview.getAdapter();
							getDbHelper().updateComicRead(actionComicId, true);
							collectionId = actionComic.getCollectionId();
							comicId = actionComic.getComicId();
							adapter.setComicAlreadyRead(actionComicId, true);
							adapter.notifyDataSetChanged();
						}
					}));
				}

				actionManager.add(new LibraryItemAction(R.string.comic_action_mark_previous_read, new Runnable() {

					@Override
					public void run() {
						final GridView gridview = (GridView) findViewById(R.id.gridview);
						final FolderViewNodeGridAdapter adapter = (FolderViewNodeGridAdapter) gridview.getAdapter();
						long collectionId = actionComic.getCollectionId();

						Collection collection = getDbHelper().findCollection(collectionId);
						boolean modified = false;
						if (collection != null) {
							List<Comic> listOfComic = getDbHelper().listOfComic(collection);
							if (listOfComic != null && listOfComic.size() > 0) {
								// Collections.sort uses Comic's natural order. Each comic before
								// the chosen one in that order is marked read, and if the chosen
								// id never appears, all of them are. For example, with A, B, C, D
								// sorted and C chosen, A and B become read and modified turns
								// true.
								Collections.sort(listOfComic);
								for (Comic currentComic : listOfComic) {
									long currentComicId = currentComic.getComicId();
									if (currentComic == null || currentComicId == actionComicId) {
										break;
									} else {
										getDbHelper().updateComicRead(currentComicId, true);
										adapter.setComicAlreadyRead(currentComicId, true);
										modified = true;
									}
								}
							}
						}
						// The ids are stored and the grid is refreshed only when at least one
						// comic changed.
						if (modified) {
							LibraryFolderViewGridDialog.this.collectionId = actionComic.getCollectionId();
							LibraryFolderViewGridDialog.this.comicId = actionComic.getComicId();
							adapter.notifyDataSetChanged();
						}
					}
				}));

				// Offered only when the comic has bookmarks. A RESULT_OK from the bookmark screen
				// is passed straight on to this activity's caller.
				if (getDbHelper().hasBookmark(actionComicId)) {
					actionManager.add(new LibraryItemAction(R.string.menu_bookmark, new Runnable() {

						@Override
						public void run() {
							Intent openBookmarkIntent = new Intent(LibraryFolderViewGridDialog.this, LibraryBookmarkGridDialog.class);
							openBookmarkIntent.putExtra(COMIC_ID_KEY, actionComicId);
							startActivityForResult(openBookmarkIntent, REQUEST_BOOKMARK);
						}

					}));
				}

				// The cover comes from the database and, together with the library's provider
				// type, goes into the launcher shortcut.
				actionManager.add(new LibraryItemAction(R.string.comic_action_create_shortcut, new Runnable() {

					@Override
					public void run() {
						Bitmap cover = getDbHelper().findComicCover(actionComicId);
						CoreHelper.createComicShortcut(getApplicationContext(), actionComic, library.getProviderType(), cover);
					}

				}));

				if (library.getProviderType() != Provider.Type.FILE) {
					actionManager.add(new LibraryItemAction(R.string.collection_action_download, new Runnable() {

						@Override
						public void run() {
							final GridView gridview = (GridView) findViewById(R.id.gridview);
							getDbHelper().downloadComic(LibraryFolderViewGridDialog.this, actionComicId, gridview);
						}
					}));
				}

				// Removes only the database entry and the tile; the file stays.
				actionManager.add(new LibraryItemAction(R.string.library_action_remove, new Runnable() {

					@Override
					public void run() {
						final GridView gridview = (GridView) findViewById(R.id.gridview);
						final FolderViewNodeGridAdapter adapter = (FolderViewNodeGridAdapter) gridview.getAdapter();
						getDbHelper().deleteComic(actionComicId);
						adapter.removeComic(actionComicId);
						collectionId = actionComic.getCollectionId();
						comicId = actionComic.getComicId();
						adapter.notifyDataSetChanged();
					}
				}));

				// After confirmation the file is deleted if it exists, and the tile is removed
				// only on success. The database entry is removed in every case.
				if (!fileReadOnly) {
					actionManager.add(new LibraryItemAction(R.string.collection_action_delete, new Runnable() {

						@Override
						public void run() {
							final GridView view = (GridView) findViewById(R.id.gridview);
							DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										final GridView gridview = (GridView) findViewById(R.id.gridview);
										final FolderViewNodeGridAdapter adapter = (FolderViewNodeGridAdapter) gridview.getAdapter();
										final Comic comic = getDbHelper().findComic(actionComicId);
										final String comicPath = comic.getPath();
										final File comicFolder = new File(comicPath);

										if (comicFolder.exists()) {
											boolean deleted = getDbHelper().deleteComicFiles(actionComicId);
											if (!deleted) {
												CoreHelper.showErrorToast(gridview, "Comic " + comic.getName()
														+ " was not correctly deleted !");
											} else {
												adapter.removeComic(actionComicId);
											}
										} else {
											CoreHelper.showErrorToast(gridview, "Comic " + comic.getName() + " does not exist");
										}
										getDbHelper().deleteComic(actionComicId);
										collectionId = actionComic.getCollectionId();
										comicId = actionComic.getComicId();
										adapter.notifyDataSetChanged();

										break;
									default:
										break;
									}
								}
							};

							final AlertDialog.Builder builder = new AlertDialog.Builder(LibraryFolderViewGridDialog.this);
							builder.setMessage(R.string.confirmation).setPositiveButton(R.string.yes, dialogClickListener)
									.setNegativeButton(R.string.no, dialogClickListener).show();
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

		// Both refresh ids share this builder and differ only in the layout. The online one adds a
		// download progress section.
		case DIALOG_REFRESH_ONLINE_PROGRESS:
		case DIALOG_REFRESH_LOCAL_PROGRESS:
			AlertDialog.Builder builder = new AlertDialog.Builder(LibraryFolderViewGridDialog.this);
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View progressLayout;

			if (id == DIALOG_REFRESH_ONLINE_PROGRESS) {
				progressLayout = inflater.inflate(R.layout.library_import_progress_with_download, null);
			} else {
				progressLayout = inflater.inflate(R.layout.library_import_progress, null);
			}

			builder.setView(progressLayout);

			dialog = builder.create();

			// This LibraryProgressDialog only sets the starting indeterminate state on the
			// inflated layout. onPrepareDialog wraps the dialog in a new one for the worker
			// thread.
			LibraryProgressDialog refreshDialog = new LibraryProgressDialog(LibraryFolderViewGridDialog.this, progressLayout);
			refreshDialog.setGlobalIndeterminate(true);
			refreshDialog.updateGlobalHeader("");
			refreshDialog.setDownloadIndeterminate(true);

			// The dialog cannot be closed by touching outside it, so the cancel listener and the
			// cancel button are the only ways out.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setTitle(R.string.library_menu_search_message);
			break;

		// The layout with a download bar is chosen when at least one network library exists.
		case DIALOG_REFRESH_ALL_PROGRESS:
			List<Library> listOfNetworkLibrary = getDbHelper().listOfNetworkLibrary(true);
			boolean hasOnline = listOfNetworkLibrary != null && listOfNetworkLibrary.size() > 0;

			builder = new AlertDialog.Builder(LibraryFolderViewGridDialog.this);
			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			progressLayout = inflater.inflate(hasOnline ? R.layout.library_import_progress_with_download : R.layout.library_import_progress,
					null);

			builder.setView(progressLayout);

			dialog = builder.create();

			refreshDialog = new LibraryProgressDialog(LibraryFolderViewGridDialog.this, progressLayout);
			refreshDialog.setGlobalIndeterminate(true);
			refreshDialog.updateGlobalHeader("");
			refreshDialog.setDownloadIndeterminate(true);

			dialog.setCanceledOnTouchOutside(false);
			dialog.setTitle(R.string.library_menu_search_message);
			break;

		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Runs every time a managed dialog is shown, so each show of a progress dialog starts a new
	 * worker thread bound to it.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog, final Bundle param) {
		super.onPrepareDialog(id, dialog, param);
		switch (id) {
		case DIALOG_PROGRESS_CHECK_EMPTY:
		case DIALOG_PROGRESS_NO_CHECK:
			final ProgressDialog progressDialog = (ProgressDialog) dialog;
			// checkEmpty is true only for DIALOG_PROGRESS_CHECK_EMPTY. It tells the thread to open
			// the library list when no library content was found.
			final boolean checkEmpty = id == DIALOG_PROGRESS_CHECK_EMPTY;
			final float coverSize = param.getFloat(COVER_SIZE);
			progressDialog.setIndeterminate(true);
			final InitLibraryThread initLibraryThread = new InitLibraryThread(checkEmpty, coverSize);
			progressDialog.setTitle(R.string.library_menu_add_message);
			// Cancelling interrupts the thread. It checks the flag between collections and
			// libraries, and when interrupted it leaves the tree out of the cache.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(final DialogInterface dialog) {
					initLibraryThread.interrupt();
				}
			});
			initLibraryThread.setDialog(progressDialog);
			initLibraryThread.start();
			break;

		case DIALOG_REFRESH_ONLINE_PROGRESS:
		case DIALOG_REFRESH_LOCAL_PROGRESS:
			final long libraryToRefreshId = param.getLong(LIBRARY_ID_KEY);
			final long[] collectionToRefreshIds = param.getLongArray(COLLECTION_IDS_KEY);
			String folderPath = param.getString(PATH_KEY);
			// The folder path always ends with a slash, so "Marvel/X" becomes "Marvel/X/" before
			// it is appended to the library path.
			if (!folderPath.endsWith("/")) {
				folderPath = folderPath + "/";
			}

			Library libraryToRefresh = getDbHelper().findLibrary(libraryToRefreshId);
			Provider provider = ProviderFactory.getProvider(libraryToRefresh.getProviderType());
			final SharedPreferences preferences = Preference.getPreference(LibraryFolderViewGridDialog.this);
			// The provider is initialised with the library's extra on the UI thread before the
			// worker uses it.
			provider.init(this, libraryToRefresh.getProviderExtra(), preferences);

			// The refresh runs without a transaction and with stale-entry cleanup on. The dialog
			// id is passed so the thread removes the right dialog when it finishes.
			final InsertComicsHierarchyInDBThread refreshComicsHierarchyInDBThread = new InsertComicsHierarchyInDBThread(false, true,
					libraryToRefresh.getProviderType().name(), libraryToRefresh.getPath(), libraryToRefreshId, collectionToRefreshIds,
					folderPath, id);

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(final DialogInterface dialog) {
					refreshComicsHierarchyInDBThread.interrupt();
					removeDialog(id);
				}
			});

			// The cancel button does the same as a cancel: it interrupts the refresh and removes
			// the dialog, so the next refresh builds a fresh one.
			Button cancelButton = (Button) dialog.findViewById(R.id.fdButtonCancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					refreshComicsHierarchyInDBThread.interrupt();
					removeDialog(id);
				}
			});

			LibraryProgressDialog refreshDialog = new LibraryProgressDialog(LibraryFolderViewGridDialog.this, dialog);
			refreshComicsHierarchyInDBThread.setProgressBar(dialog, refreshDialog);
			refreshComicsHierarchyInDBThread.start();
			break;

		case DIALOG_REFRESH_ALL_PROGRESS:
			// Same flow as the single-folder refresh, but the thread covers every library and
			// takes its scope from the folder on screen.
			final RefreshAllHierarchyInDBThread refreshAllHierarchyInDBThread = new RefreshAllHierarchyInDBThread(false, true, id);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(final DialogInterface dialog) {
					refreshAllHierarchyInDBThread.interrupt();
					removeDialog(id);
				}
			});

			cancelButton = (Button) dialog.findViewById(R.id.fdButtonCancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					refreshAllHierarchyInDBThread.interrupt();
					removeDialog(id);
				}
			});
			refreshDialog = new LibraryProgressDialog(LibraryFolderViewGridDialog.this, dialog);
			refreshAllHierarchyInDBThread.setProgressBar(dialog, refreshDialog);
			refreshAllHierarchyInDBThread.start();
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Search is wired only on Honeycomb and later; older versions get the inflated menu alone.
		getMenuInflater().inflate(R.layout.library_menu, menu);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			final MenuItem searchMenuItem = menu.findItem(R.id.search);
			final SearchView searchView = (SearchView) searchMenuItem.getActionView();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// Collapsing the search clears the text only once a search has started. setQuery
				// with an empty string then runs onQueryTextChange, which restores the unsearched
				// lists.
				searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						return true;
					}

					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						if (LibraryFolderViewGridDialog.this.currentQuery != null && item.getItemId() == R.id.search) {
							searchView.setQuery("", true);
							searchView.clearFocus();
						}
						return true;
					}
				});
			}

			if (searchView != null) {
				searchView.setSuggestionsAdapter(suggestionAdapter);
				searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

					@Override
					public boolean onSuggestionSelect(int position) {
						return false;
					}

					@Override
					public boolean onSuggestionClick(int position) {
						// Column 1 of the suggestion cursor is the title, and column 0 is the
						// running _id. Setting the query without submitting still updates the grid
						// through onQueryTextChange.
						final Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
						final String title = cursor.getString(1);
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
						// Nothing is done while no search has started and the text is empty, so
						// opening the search box leaves the grid alone.
						if (LibraryFolderViewGridDialog.this.currentQuery != null || query.length() != 0) {
							List<FolderViewNode> queryResultGroups;
							List<FolderViewNode> queryResultItems;
							// For example, "ba" followed by "bat" narrows the current result.
							// "bat" followed by "ba", or any unrelated text, starts again below.
							if (LibraryFolderViewGridDialog.this.currentQuery != null && query.startsWith(currentQuery)
									&& !query.equals(currentQuery)) {
								// the new query refines the previous one: filter the current result
								queryResultGroups = filterComicGroups(filteredGroups, query);
								queryResultItems = filterComicItems(filteredItems, query);
							} else {
								// Starting again from the full lists reapplies the filter mode
								// first, so a shorter query finds entries that an earlier, longer
								// query had removed.
								queryResultGroups = filterComicGroups(filterComicGroups(comicGroups), query);
								queryResultItems = filterComicItems(filterComicItems(comicItems), query);
							}
							// Stored even when empty. From then on every change is handled,
							// including a return to an empty query.
							LibraryFolderViewGridDialog.this.currentQuery = query;

							sortComics(queryResultGroups);
							sortComics(queryResultItems);

							// Suggestions are built from the final result lists, after both
							// filters have run.
							updateSuggestions(queryResultGroups, queryResultItems, query);

							LibraryFolderViewGridDialog.this.filteredGroups = queryResultGroups;
							LibraryFolderViewGridDialog.this.filteredItems = queryResultItems;

							// The adapter is rebuilt from the new filtered lists, with the mix
							// setting read again.
							updateGridAdapter();
						}

						return true;
					}
				});
			}
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Hides the add entries whose service is unavailable: Ubooquity behind its flag, Drive
		// behind a runtime availability check, and UPnP below Ice Cream Sandwich MR1.
		final MenuItem findItem = menu.findItem(R.id.add_library_ubooquity);
		findItem.setVisible(UbooquityProvider.ACTIVATED);
		menu.findItem(R.id.add_library_drive).setVisible(DriveHelper.isGoogleDriveServiceAvailable(this));
		menu.findItem(R.id.add_library_upnp).setVisible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		onBackPressed(backKeyAction);
	}

	/**
	 * At top level, where the current node has no parent, the given action runs, or defaultBack
	 * when there is none. Deeper down the parent becomes the current node and its saved scroll
	 * position is restored. The parent comes from the node itself, so back can climb above a
	 * narrowed root.
	 */
	private void onBackPressed(Action backKeyAction) {
		FolderViewNode parent;
		if (currentNode != null) {
			parent = currentNode.getParent();
		} else {
			parent = null;
		}

		if (parent == null) {
			if (backKeyAction != null) {
				backKeyAction.start();
			} else {
				defaultBack();
			}
		} else {
			final SharedPreferences preferences = Preference.getPreference(LibraryFolderViewGridDialog.this);

			final float coverSizeValue = preferences.getFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE,
					LibraryCoverSize.DEFAULT.getSize());
			LibraryCoverSize coverSize;
			try {
				coverSize = LibraryCoverSize.get(coverSizeValue);
			} catch (Exception e) {
				coverSize = LibraryCoverSize.DEFAULT;
			}
			// The entry of the folder being left is removed so it cannot restore a stale position
			// when the folder is entered again.
			previousScrollPositionIndexPerNode.remove(currentNode);
			setCurrentNode(coverSize.getSize(), (FolderViewCollectionNode) parent);

			final GridView gridview = (GridView) findViewById(R.id.gridview);
			// Back presses arrive on the UI thread, so setCurrentNode's posted work already ran
			// and the new adapter is in place when the saved position is applied.
			Integer previousScrollPositionIndex = previousScrollPositionIndexPerNode.get(currentNode);
			if (previousScrollPositionIndex != null) {
				gridview.setSelection(previousScrollPositionIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return this.onOptionsItemSelected(item.getItemId());
	}

	/**
	 * Shared by the menu, by onCreate for a launch-time add and by displayOption. Returns false
	 * for ids it does not know.
	 */
	private boolean onOptionsItemSelected(int itemId) {
		boolean handled;
		switch (itemId) {
		case android.R.id.home:
			// Passing null makes the home button at top level always use defaultBack instead of
			// the configured back-key action.
			onBackPressed(null);
			handled = true;
			break;
		case R.id.add_library_file:
		case R.id.add_library_skydrive:
		case R.id.add_library_dropbox:
		case R.id.add_library_opds:
		case R.id.add_library_ftp:
		case R.id.add_library_sftp:
		case R.id.add_library_samba:
		case R.id.add_library_webdav:
		case R.id.add_library_ubooquity:
		case R.id.add_library_upnp:
		case R.id.add_library_drive:
			// Every add entry opens the same library list, which receives the tapped item id as an
			// extra. A RESULT_OK from it reloads the tree.
			Intent libraryListIntent = new Intent(this, LibraryList.class);
			libraryListIntent.putExtra("triggerMenuItem", itemId);
			startActivityForResult(libraryListIntent, REQUEST_ADD_LIBRARY);
			handled = true;
			break;
		case R.id.refresh_library:
			// The refresh-all dialog starts RefreshAllHierarchyInDBThread from onPrepareDialog.
			CoreHelper.showDialog(this, DIALOG_REFRESH_ALL_PROGRESS);
			handled = true;
			break;
		case R.id.sort_library:
			final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			final SharedPreferences preferences = Preference.getPreference(LibraryFolderViewGridDialog.this);
			final float coverSizeValue = preferences.getFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE,
					LibraryCoverSize.DEFAULT.getSize());
			LibraryCoverSize coverSize;
			try {
				coverSize = LibraryCoverSize.get(coverSizeValue);
			} catch (Exception e1) {
				coverSize = LibraryCoverSize.DEFAULT;
			}
			final int coverWidth = (int) ((float) Math.min(display.getWidth(),
					display.getHeight())
					* PADDING_RATIO / coverSize.getSize());
			final int coverHeight = coverWidth * 3 / 2;
			int actionIds = R.array.library_sort_options;
			// which is the tapped index in library_sort_options. Indices 0 to 5 map, in order, to
			// ALPHA, INVERT_ALPHA, CREATION, INVERT_CREATION, REFRESHED and INVERT_REFRESHED. Any
			// other index changes nothing.
			new AlertDialog.Builder(this).setItems(actionIds, new DialogInterface.OnClickListener() {
				@SuppressLint("NewApi")
				public void onClick(DialogInterface dialog, int which) {
					FolderViewNodeGridAdapter adapter;

					switch (which) {
					case 0: {
						sortMode = LibrarySortMode.ALPHA;
						// Only the already filtered lists are reordered, so an active filter or
						// search result keeps its content.
						Collections.sort(filteredGroups, new ComparatorWrapper(GROUP_TITLE_COMPARATOR, ITEM_TITLE_COMPARATOR));
						Collections.sort(filteredItems, new ComparatorWrapper(GROUP_TITLE_COMPARATOR, ITEM_TITLE_COMPARATOR));
						mixItems = preferences.getBoolean(ChallengerViewer.PROPERTY_LIBRARY_FOLDER_MIX_ITEMS,
								MixLibraryFolderItems.DEFAULT.isMixItems());
						if (mixItems) {
							List<FolderViewNode> mixed = mixFolderViewNode();
							adapter = new FolderViewNodeGridAdapter(LibraryFolderViewGridDialog.this, mixed, new ArrayList<FolderViewNode>(),
									coverWidth, coverHeight);
						} else {
							adapter = new FolderViewNodeGridAdapter(LibraryFolderViewGridDialog.this, filteredGroups, filteredItems,
									coverWidth, coverHeight);
						}
						// setContentView installs a fresh layout, so the grid is looked up again
						// and both listeners are attached to it before the adapter is set.
						setContentView(R.layout.library_grid_no_quick_access);
						final GridView gridview = (GridView) findViewById(R.id.gridview);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								gridview.setColumnWidth(coverWidth);
							}
						});
						gridview.setOnItemClickListener(new ClickListener(gridview));
						gridview.setOnItemLongClickListener(new LongClickListener());
						closeAdapter(gridview);
						gridview.setAdapter(adapter);
						break;
					}
					case 1: {
						sortMode = LibrarySortMode.INVERT_ALPHA;
						Collections.sort(filteredGroups, new ComparatorWrapper(GROUP_TITLE_COMPARATOR_INVERTED,
								ITEM_TITLE_COMPARATOR_INVERTED));
						Collections.sort(filteredItems, new ComparatorWrapper(GROUP_TITLE_COMPARATOR_INVERTED,
								ITEM_TITLE_COMPARATOR_INVERTED));
						// createGridAdapter reads the mix setting again and chooses between a
						// mixed list and separate groups and items.
						adapter = createGridAdapter(preferences, coverWidth, coverHeight);
						setContentView(R.layout.library_grid_no_quick_access);
						final GridView gridview = (GridView) findViewById(R.id.gridview);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								gridview.setColumnWidth(coverWidth);
							}
						});
						gridview.setOnItemClickListener(new ClickListener(gridview));
						gridview.setOnItemLongClickListener(new LongClickListener());
						closeAdapter(gridview);
						gridview.setAdapter(adapter);
						break;
					}
					case 2: {
						sortMode = LibrarySortMode.CREATION;
						Collections.sort(filteredGroups, new ComparatorWrapper(GROUP_CREATION_DATE_COMPARATOR, ITEM_DATE_COMPARATOR));
						Collections.sort(filteredItems, new ComparatorWrapper(GROUP_CREATION_DATE_COMPARATOR, ITEM_DATE_COMPARATOR));
						adapter = createGridAdapter(preferences, coverWidth, coverHeight);
						setContentView(R.layout.library_grid_no_quick_access);
						final GridView gridview = (GridView) findViewById(R.id.gridview);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								gridview.setColumnWidth(coverWidth);
							}
						});
						gridview.setOnItemClickListener(new ClickListener(gridview));
						gridview.setOnItemLongClickListener(new LongClickListener());
						closeAdapter(gridview);
						gridview.setAdapter(adapter);
						break;
					}
					case 3: {
						sortMode = LibrarySortMode.INVERT_CREATION;
						Collections.sort(filteredGroups, new ComparatorWrapper(GROUP_CREATION_DATE_COMPARATOR_INVERTED,
								ITEM_DATE_COMPARATOR_INVERTED));
						Collections.sort(filteredItems, new ComparatorWrapper(GROUP_CREATION_DATE_COMPARATOR_INVERTED,
								ITEM_DATE_COMPARATOR_INVERTED));
						adapter = createGridAdapter(preferences, coverWidth, coverHeight);
						setContentView(R.layout.library_grid_no_quick_access);
						final GridView gridview = (GridView) findViewById(R.id.gridview);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								gridview.setColumnWidth(coverWidth);
							}
						});
						gridview.setOnItemClickListener(new ClickListener(gridview));
						gridview.setOnItemLongClickListener(new LongClickListener());
						closeAdapter(gridview);
						gridview.setAdapter(adapter);
						break;
					}
					case 4: {
						sortMode = LibrarySortMode.REFRESHED;
						Collections.sort(filteredGroups, new ComparatorWrapper(GROUP_LAST_COMIC_CREATION_DATE_COMPARATOR,
								ITEM_DATE_COMPARATOR));
						Collections.sort(filteredItems, new ComparatorWrapper(GROUP_LAST_COMIC_CREATION_DATE_COMPARATOR,
								ITEM_DATE_COMPARATOR));
						adapter = createGridAdapter(preferences, coverWidth, coverHeight);
						setContentView(R.layout.library_grid_no_quick_access);
						final GridView gridview = (GridView) findViewById(R.id.gridview);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								gridview.setColumnWidth(coverWidth);
							}
						});
						gridview.setOnItemClickListener(new ClickListener(gridview));
						gridview.setOnItemLongClickListener(new LongClickListener());
						closeAdapter(gridview);
						gridview.setAdapter(adapter);
						break;
					}
					case 5: {
						sortMode = LibrarySortMode.INVERT_REFRESHED;
						Collections.sort(filteredGroups, new ComparatorWrapper(GROUP_LAST_COMIC_CREATION_DATE_COMPARATOR_INVERTED,
								ITEM_DATE_COMPARATOR_INVERTED));
						Collections.sort(filteredItems, new ComparatorWrapper(GROUP_LAST_COMIC_CREATION_DATE_COMPARATOR_INVERTED,
								ITEM_DATE_COMPARATOR_INVERTED));
						adapter = createGridAdapter(preferences, coverWidth, coverHeight);
						setContentView(R.layout.library_grid_no_quick_access);
						final GridView gridview = (GridView) findViewById(R.id.gridview);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								gridview.setColumnWidth(coverWidth);
							}
						});
						gridview.setOnItemClickListener(new ClickListener(gridview));
						gridview.setOnItemLongClickListener(new LongClickListener());
						closeAdapter(gridview);
						gridview.setAdapter(adapter);
						break;
					}
					default:
						break;
					}
				}
			}).show();
			handled = true;
			break;
		case R.id.filter_library:
			actionIds = R.array.library_filter_options;
			// The filter choice starts from the full lists, so any search result is replaced. The
			// new lists are then sorted with the current mode before the grid is rebuilt.
			new AlertDialog.Builder(this).setItems(actionIds, new DialogInterface.OnClickListener() {
				@SuppressLint("NewApi")
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						filterMode = LibraryFilterMode.ALL;
						filteredGroups = filterComicGroups(comicGroups);
						filteredItems = filterComicItems(comicItems);
						break;
					case 1:
						filterMode = LibraryFilterMode.ONLY_NOT_READ;
						filteredGroups = filterComicGroups(comicGroups);
						filteredItems = filterComicItems(comicItems);
						break;
					case 2:
						filterMode = LibraryFilterMode.ONLY_READ;
						filteredGroups = filterComicGroups(comicGroups);
						filteredItems = filterComicItems(comicItems);
						break;
					}
					sortComics(filteredGroups);
					sortComics(filteredItems);
					updateGridAdapter();
				}
			}).show();
			handled = true;
			break;

		case R.id.manage_library:
			Intent manageLibraryIntent = new Intent(this, LibraryList.class);
			startActivityForResult(manageLibraryIntent, REQUEST_ADD_LIBRARY);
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
			// it even if this activity later finishes through another path that does not set a
			// result.
			setResult(ChallengerViewer.RESULT_OPTION_CHANGED, getIntent());
			startActivityForResult(openOptionIntent, REQUEST_OPTION);
			handled = true;
			break;
		case R.id.home_view:
			switchToDefaultView();
			handled = true;
			break;
		case R.id.quitter:
			setResult(ChallengerViewer.RESULT_MUST_EXIT, getIntent());
			while (currentNode.getParent() != null) {
				currentNode = currentNode.getParent();
			}
			this.quit();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	/**
	 * RESULT_OK is handled per request code. A cancel and the modified result from the comic grid
	 * are handled whatever the request was.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {

		case RESULT_OK:
			switch (requestCode) {

			case REQUEST_ADD_LIBRARY:
				getDbHelper();
				// A library list that returns OK may have added or removed libraries, so the tree
				// is cleared and loaded again from scratch.
				clean();
				initLibrary();
				break;

			// A comic was picked in a child screen. Its path, archive path and provider are copied
			// into this activity's own intent, the provider saves its properties, and the autoload
			// properties are cleared. The activity then finishes with RESULT_OK, handing the same
			// choice on to its caller.
			case REQUEST_DISPLAY_COMIC: {
				final Intent intent = getIntent();
				final String pageToLoad = data.getStringExtra("RESULT_PATH");
				intent.putExtra("RESULT_PATH", pageToLoad);
				String compressedArchivePath = data.getStringExtra("COMPRESSED_ARCHIVE_PATH");
				intent.putExtra("COMPRESSED_ARCHIVE_PATH", compressedArchivePath);
				final String providerName = data.getStringExtra("DIALOG_PROVIDER");
				intent.putExtra("DIALOG_PROVIDER", providerName);
				Provider.Type providerType;
				try {
					// A provider name that valueOf rejects, including null, falls back to
					// Provider.Type.DEFAULT.
					providerType = Provider.Type.valueOf(providerName);
				} catch (Exception e) {
					providerType = Provider.Type.DEFAULT;
				}
				final String providerExtra = data.getStringExtra("providerExtra");
				final Provider provider = ProviderFactory.getProvider(providerType);
				final SharedPreferences preferences = Preference.getPreference(LibraryFolderViewGridDialog.this);
				provider.init(this, providerExtra, preferences);
				provider.saveProperties(preferences, intent);

				final GridView gridview = (GridView) findViewById(R.id.gridview);

				closeAdapter(gridview);
				this.clean();

				ChallengerViewer.cleanAutoloadProperties(preferences);

				setResult(RESULT_OK, getIntent());
				if (dbHelper != null) {
					try {
						dbHelper.close();
					} catch (Throwable t) {
						LOG.error("Error while closing db.", t);
					}
					dbHelper = null;
				}
				finish();
				break;
			}
			case REQUEST_OPTION: {
				final SharedPreferences preferences = Preference.getPreference(LibraryFolderViewGridDialog.this);

				// The back-key preference may have changed, so the action is rebuilt.
				initBackKeyAction();

				final String displayMode = preferences.getString(ChallengerViewer.PROPERTY_LIBRARY_DISPLAY_MODE,
						LibraryDisplay.DEFAULT.name());
				LibraryDisplay libraryDisplay;
				try {
					libraryDisplay = LibraryDisplay.valueOf(displayMode);
				} catch (Exception e) {
					libraryDisplay = LibraryDisplay.DEFAULT;
				}

				// When the display mode is no longer FOLDER, the caller is told the library view
				// changed and this activity leaves through defaultBack.
				if (libraryDisplay != LibraryDisplay.FOLDER) {
					setResult(ChallengerViewer.RESULT_LIBRARY_CHANGED);
					while (currentNode.getParent() != null) {
						currentNode = currentNode.getParent();
					}
					this.defaultBack();
				}
				boolean newMixItems = preferences.getBoolean(ChallengerViewer.PROPERTY_LIBRARY_FOLDER_MIX_ITEMS,
						MixLibraryFolderItems.DEFAULT.isMixItems());

				// Only a change in the mix setting forces a reload; sort and filter are still held
				// in the fields.
				if (newMixItems != mixItems) {
					getDbHelper();
					clean();
					initLibrary();
				}
				break;
			}
			case REQUEST_BOOKMARK:
				setResult(RESULT_OK, data);
				finish();
				break;
			default:
				break;
			}
			break;

		case RESULT_CANCELED:
			// A cancelled launch-time add leaves at once. Otherwise, when nothing is loaded, the
			// activity leaves if no library exists and reloads if one does.
			if (autoAddLibraryType != -1) {
				this.defaultBack();
			} else if (comicGroups == null || comicGroups.isEmpty()) {
				if (comicItems == null || comicItems.isEmpty()) {
					getDbHelper();
					List<Library> listOfLibrary = dbHelper.listOfLibrary(true);
					if (listOfLibrary == null || listOfLibrary.isEmpty()) {
						this.defaultBack();
					} else {
						initLibrary();
					}
				}
			}
			break;

		case LibraryComicGridDialog.RESULT_MODIFIED:
			getDbHelper();
			// The comic grid reported changes, so the tree is reloaded, or the activity leaves
			// when no library remains.
			List<Library> libraries = dbHelper.listOfLibrary(true);
			if (libraries == null || libraries.isEmpty()) {
				this.defaultBack();
			} else {
				initLibrary();
			}
			break;
		}
	}

	/**
	 * Returns the shared helper, fetching the singleton when the field is null, and calls open on
	 * every call. The lock only guards the field, because the UI thread and worker threads call
	 * this concurrently.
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
	 * The cast assumes the grid only ever holds a FolderViewNodeGridAdapter. No adapter, as after
	 * clean, is simply skipped.
	 */
	private void closeAdapter(GridView gridview) {
		FolderViewNodeGridAdapter adapter = ((FolderViewNodeGridAdapter) gridview.getAdapter());
		if (adapter != null) {
			adapter.close();
		}
	}

	/**
	 * Also writes the current mix setting into mixItems, so later code sees the same choice as the
	 * adapter.
	 */
	private FolderViewNodeGridAdapter createGridAdapter(final SharedPreferences preferences, final int coverWidth, final int coverHeight) {
		mixItems = preferences.getBoolean(ChallengerViewer.PROPERTY_LIBRARY_FOLDER_MIX_ITEMS, MixLibraryFolderItems.DEFAULT.isMixItems());
		if (mixItems) {
			return new FolderViewNodeGridAdapter(this, mixFolderViewNode(), new ArrayList<FolderViewNode>(), coverWidth, coverHeight);
		}
		return new FolderViewNodeGridAdapter(this, filteredGroups, filteredItems, coverWidth, coverHeight);
	}

	/**
	 * Sets the must-exit result before the shared exit path, so the caller can end the application
	 * as well.
	 */
	@Override
	public void quit() {
		this.setResult(ChallengerViewer.RESULT_MUST_EXIT, getIntent());
		this.defaultBack();
	}

	/**
	 * A press within the window after the last warning quits, otherwise the warning is shown and
	 * the time stored. For example, a press at 10000 ms warns, a press at 12000 ms quits because
	 * 2000 < 3000, and a press at 14000 ms instead would warn again.
	 */
	@Override
	public void softQuit() {
		if (System.currentTimeMillis() - lastBackTimestamp < EXIT_WARN_DURATION) {
			this.quit();
		} else {
			lastBackTimestamp = System.currentTimeMillis();
			if (closeMessageToast == null) {
				// The toast is created once and shown again on each warning.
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
	 * Shared exit path. It closes the adapter, clears the tree, closes and drops the database
	 * helper, then lets the platform back handling finish the activity with whatever result was
	 * set before.
	 */
	@Override
	public void defaultBack() {
		final GridView gridview = (GridView) findViewById(R.id.gridview);
		closeAdapter(gridview);
		this.clean();
		if (dbHelper != null) {
			try {
				dbHelper.close();
			} catch (Throwable t) {
				LOG.error("Error while closing db helper.", t);
			}
			dbHelper = null;
		}
		super.onBackPressed();
	}

	@Override
	public void switchToDefaultView() {
		setResult(ChallengerViewer.RESULT_SWITCH_TO_HOME, getIntent());
		this.defaultBack();
	}

	/**
	 * Keeps the nodes whose lowercase title starts with the lowercase query and puts the distinct
	 * matches into the suggestion cursor. Suggestions appear only for queries of two or more
	 * characters, and exact matches are left out of them. For "Ba" with titles Batman, Bane and
	 * ba, all three nodes are kept and the suggestions are bane and batman, in TreeSet order. An
	 * empty query returns the list unchanged.
	 */
	private List<FolderViewNode> filterComicGroups(List<FolderViewNode> newComicGroups, String query) {
		final boolean searchSuggestions = query != null && query.length() > 1;
		String lowerQuery = query.toLowerCase();
		final String[] columns = new String[] { "_id", TITLE_COLUMN };
		final MatrixCursor cursor = new MatrixCursor(columns);
		final TreeSet<String> titles = new TreeSet<String>();
		List<FolderViewNode> result;
		if (lowerQuery == null || lowerQuery.length() == 0) {
			result = newComicGroups;
		} else if (newComicGroups != null) {
			List<FolderViewNode> filtered = new ArrayList<FolderViewNode>();
			for (FolderViewNode group : newComicGroups) {
				String title = group.getTitle();
				if (title != null) {
					title = title.toLowerCase();
				}
				if (title != null && title.startsWith(lowerQuery)) {
					if (searchSuggestions && !title.equals(lowerQuery)) {
						titles.add(title);
					}
					filtered.add(group);
				}
			}
			if (searchSuggestions) {
				int suggestionIndex = 0;
				for (String title : titles) {
					cursor.addRow(new Object[] { suggestionIndex++, title });
				}
			}
			result = filtered;
		} else {
			result = new ArrayList<FolderViewNode>();
		}

		suggestionAdapter.changeCursor(cursor);
		return result;
	}

	/**
	 * Same prefix match as filterComicGroups for comic nodes, without touching the suggestions.
	 */
	private List<FolderViewNode> filterComicItems(List<FolderViewNode> newComicItems, String query) {
		String lowerQuery = query.toLowerCase();
		final String[] columns = new String[] { "_id", TITLE_COLUMN };
		final MatrixCursor cursor = new MatrixCursor(columns);
		List<FolderViewNode> result;
		if (lowerQuery == null || lowerQuery.length() == 0) {
			result = newComicItems;
		} else if (newComicItems != null) {
			List<FolderViewNode> filtered = new ArrayList<FolderViewNode>();
			for (FolderViewNode group : newComicItems) {
				String title = group.getTitle();
				if (title != null) {
					title = title.toLowerCase();
				}
				if (title != null && title.startsWith(lowerQuery)) {
					filtered.add(group);
				}
			}
			result = filtered;
		} else {
			result = new ArrayList<FolderViewNode>();
		}

		return result;
	}

	/**
	 * Merges the titles of both result lists into one sorted, duplicate-free set, keeping prefix
	 * matches other than the query itself. The _id column holds a running index because
	 * CursorAdapter requires a column of that name.
	 */
	private void updateSuggestions(List<FolderViewNode> newComicGroups, List<FolderViewNode> newComicItems, String query) {
		String lowerQuery = query.toLowerCase();
		final String[] columns = new String[] { "_id", TITLE_COLUMN };
		final MatrixCursor cursor = new MatrixCursor(columns);
		final TreeSet<String> titles = new TreeSet<String>();

		if (newComicGroups != null) {
			for (FolderViewNode group : newComicGroups) {
				String title = group.getTitle();
				if (title != null) {
					title = title.toLowerCase();
				}
				if (title != null && title.startsWith(lowerQuery) && !title.equals(lowerQuery)) {
					titles.add(title);
				}
			}
		}
		if (newComicItems != null) {
			for (FolderViewNode item : newComicItems) {
				String title = item.getTitle();
				if (title != null) {
					title = title.toLowerCase();
				}
				if (title != null && title.startsWith(lowerQuery) && !title.equals(lowerQuery)) {
					titles.add(title);
				}
			}
		}
		int suggestionIndex = 0;
		for (String title : titles) {
			cursor.addRow(new Object[] { suggestionIndex++, title });
		}

		suggestionAdapter.changeCursor(cursor);
	}

	/**
	 * Rebuilds the adapter from the filtered lists with the current cover size and mix setting. It
	 * is used after search and filter changes on the existing grid.
	 */
	private void updateGridAdapter() {
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		final SharedPreferences preferences = Preference.getPreference(LibraryFolderViewGridDialog.this);
		final float coverSizeValue = preferences.getFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE,
				LibraryCoverSize.DEFAULT.getSize());
		LibraryCoverSize coverSize;
		try {
			coverSize = LibraryCoverSize.get(coverSizeValue);
		} catch (Exception e1) {
			coverSize = LibraryCoverSize.DEFAULT;
		}
		final int coverWidth = (int) ((float) Math.min(display.getWidth(),
				display.getHeight())
				* PADDING_RATIO / coverSize.getSize());
		// Covers keep a 2:3 shape, so a width of 322 gives a height of 483.
		final int coverHeight = coverWidth * 3 / 2;
		FolderViewNodeGridAdapter adapter;

		mixItems = preferences.getBoolean(ChallengerViewer.PROPERTY_LIBRARY_FOLDER_MIX_ITEMS, MixLibraryFolderItems.DEFAULT.isMixItems());

		if (mixItems) {
			List<FolderViewNode> mixed = mixFolderViewNode();
			adapter = new FolderViewNodeGridAdapter(LibraryFolderViewGridDialog.this, mixed, new ArrayList<FolderViewNode>(), coverWidth,
					coverHeight);
		} else {
			adapter = new FolderViewNodeGridAdapter(LibraryFolderViewGridDialog.this, filteredGroups, filteredItems, coverWidth, coverHeight);
		}

		final GridView finalGridView = (GridView) findViewById(R.id.gridview);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				finalGridView.setColumnWidth(coverWidth);
			}
		});
		// The listeners are set again on the same grid, so they always point at the grid in use.
		finalGridView.setOnItemClickListener(new ClickListener(finalGridView));
		finalGridView.setOnItemLongClickListener(new LongClickListener());
		closeAdapter(finalGridView);
		finalGridView.setAdapter(adapter);
	}

	/**
	 * Keeps the grid it was attached to, so it can record that grid's scroll position and close
	 * its adapter before finishing.
	 */
	private final class ClickListener implements GridView.OnItemClickListener {
		private final GridView gridview;

		private ClickListener(GridView gridview) {
			this.gridview = gridview;
		}

		/**
		 * A comic starts the page lookup in the background and finishes the activity with the
		 * result. A collection becomes the new current node. Other node kinds are ignored.
		 */
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			FolderViewNode node = getNode(position);

			if (node != null) {
				if (node.isComic()) {
					final ComicItem comic = node.getComicItem();

					final SharedPreferences preferences = Preference.getPreference(LibraryFolderViewGridDialog.this);

					final String autoloadName = preferences.getString(ChallengerViewer.PROPERTY_LIBRARY_AUTOLOAD,
							LibraryAutoLoad.DEFAULT.name());
					LibraryAutoLoad autoload;
					try {
						autoload = LibraryAutoLoad.valueOf(autoloadName);
					} catch (Exception e1) {
						autoload = LibraryAutoLoad.DEFAULT;
					}
					final Intent intent = getIntent();
					final String comicPath = comic.getPath();
					final Provider.Type providerType = comic.getProviderType();
					final Provider provider = ProviderFactory.getProvider(providerType);
					provider.init(LibraryFolderViewGridDialog.this, comic.getProviderExtra(), preferences);
					final String comicPathFinal = comicPath;
					final LibraryAutoLoad autoloadFinal = autoload;
					// Provider lookups run in doInBackground off the UI thread, and the result is
					// handled in onPostExecute on it.
					new AsyncTaskWithProgressLoop<Void, Void, ProviderEntry>(LibraryFolderViewGridDialog.this, false) {

						private String compressedArchivePathInternal = null;

						@Override
						protected ProviderEntry doInBackground(Void... params) {
							String pageToLoad;
							String compressedArchivePath = null;

							pageToLoad = comic.getPageToLoad();
							// With autoload NOTHING the first page is opened. Otherwise the saved
							// page is used, and when none is saved the comic path itself is used.
							if (autoloadFinal == LibraryAutoLoad.NOTHING) {
								pageToLoad = comic.getFirstPage();
							} else {
								if (pageToLoad == null) {
									pageToLoad = comicPathFinal;
								} else {
									// For hierarchical providers, a saved page outside the comic
									// path is treated as a path inside an archive. For example,
									// comic path /c/X with saved page /tmp/p1 opens /c/X and
									// passes /tmp/p1 as the archive path.
									if (provider.isHierarchical()) {
										if (!pageToLoad.startsWith(comicPathFinal)) {
											compressedArchivePath = pageToLoad;
											pageToLoad = comicPathFinal;
										}
									} else {
										ProviderEntry entry = provider.getFile(comicPathFinal, view);
										// on gere les vieux cas ou on peut
										// avoir le mauvais propertyToLoad
										// dans certains cas
										if (entry != null && entry.isFile()) {
											compressedArchivePath = pageToLoad;
											pageToLoad = comicPathFinal;
										}
									}
								}

								// For EPUB the saved page holds two numbers separated by a space,
								// book index then position. For example "3 1200" stores 3 and 1200
								// in the preferences before the book opens. Any other shape is
								// ignored, and parse errors are logged.
								if (comicPathFinal.toLowerCase().endsWith(".epub") || comic.getTitle().toLowerCase().endsWith(".epub")) {
									String bookInfos = comic.getPageToLoad();
									if (bookInfos != null) {
										final String[] infos = bookInfos.split(" ");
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
							// Kept in a field because onPostExecute needs it and only receives the
							// entry.
							this.compressedArchivePathInternal = compressedArchivePath;

							ProviderEntry comic;
							// For flat providers with autoload on, the comic path is looked up
							// first, and a folder there is replaced by the saved page. Every other
							// case looks up the chosen page directly.
							if (!provider.isHierarchical() && autoloadFinal != LibraryAutoLoad.NOTHING) {
								comic = provider.getFile(comicPathFinal, null);
								if (comic != null) {
									if (comic.isFolder()) {
										comic = provider.getFile(pageToLoad, null);
									}
								} else {
									comic = null;
								}
							} else {
								comic = provider.getFile(pageToLoad, null);
							}
							return comic;
						}

						protected void onPostExecute(ProviderEntry file) {
							super.onPostExecute(file);
							// A null entry means nothing was found, so the user gets a toast and
							// stays in the grid.
							if (file == null) {
								String errorMessage = getString(R.string.library_file_not_found_message);
								CoreHelper.showErrorToast(view, errorMessage);
							} else {
								if (compressedArchivePathInternal != null) {
									intent.putExtra("COMPRESSED_ARCHIVE_PATH", compressedArchivePathInternal);
								}
								intent.putExtra("RESULT_PATH", file.getPath());
								intent.putExtra("DIALOG_PROVIDER", providerType.name());
								provider.saveProperties(preferences, intent);

								// The adapter and the database helper are released before finish,
								// because the activity ends here with the chosen file in its
								// result intent.
								closeAdapter(gridview);
								if (dbHelper != null) {
									try {
										dbHelper.close();
									} catch (Throwable t) {
										LOG.error("Error while closing db.", t);
									}
									dbHelper = null;
								}

								setResult(RESULT_OK, intent);
								finish();
							}
						}
					}.execute();
				} else {
					if (node.isCollection()) {
						final SharedPreferences preferences = Preference.getPreference(LibraryFolderViewGridDialog.this);

						final float coverSizeValue = preferences.getFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE,
								LibraryCoverSize.DEFAULT.getSize());
						LibraryCoverSize coverSize;
						try {
							coverSize = LibraryCoverSize.get(coverSizeValue);
						} catch (Exception e1) {
							coverSize = LibraryCoverSize.DEFAULT;
						}
						// The position is stored under the folder being left, before currentNode
						// changes, so back can restore it.
						previousScrollPositionIndexPerNode.put(currentNode, gridview.getFirstVisiblePosition());
						setCurrentNode(coverSize.getSize(), (FolderViewCollectionNode) node);
					}
				}
			}
		}
	}

	/**
	 * A comic opens the comic actions with its id. A collection opens the collection actions with
	 * its joined path and every collection id the node groups.
	 */
	private final class LongClickListener implements GridView.OnItemLongClickListener {
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

			final FolderViewNode node = getNode(position);

			if (node.isComic()) {

				final Bundle param = new Bundle();
				param.putLong(COMIC_ID_KEY, node.getComicItem().getComicId());
				CoreHelper.showDialog(LibraryFolderViewGridDialog.this, DIALOG_COMIC_ACTION_OPTION, param);
			} else if (node.isCollection()) {
				final Bundle param = new Bundle();
				final String path = CoreHelper.join(node.getPath(), "/");
				param.putString(PATH_KEY, path);
				List<Long> collectionIds = node.getCollectionIds();
				final long[] collectionIdArray = CoreHelper.convertToArray(collectionIds);
				param.putLongArray(COLLECTION_IDS_KEY, collectionIdArray);

				CoreHelper.showDialog(LibraryFolderViewGridDialog.this, DIALOG_COLLECTION_ACTION_OPTION, param);
			}
			// Returning true consumes the long press, so no normal click follows it.
			return true;
		}
	}

	/**
	 * Loads the library tree in the background, then shows it. It builds the tree from the
	 * database or takes the cached one, picks the start node, removes its progress dialog and
	 * calls setCurrentNode. setDialog must be called before start, because run uses the dialog
	 * throughout.
	 */
	private final class InitLibraryThread extends CustomThread {
		private final boolean checkEmpty;
		private final float coverSize;

		private ProgressDialog dialog;

		private InitLibraryThread(final boolean checkEmpty, final float coverSize) {
			this.checkEmpty = checkEmpty;
			this.coverSize = coverSize;
		}

		private void setDialog(final ProgressDialog dialog) {
			this.dialog = dialog;
		}

		@SuppressLint("NewApi")
		public void run() {
			try {
				final GridView gridview = (GridView) findViewById(R.id.gridview);
				// Fast scrolling is turned on through the UI thread, since this code runs on the
				// worker.
				LibraryFolderViewGridDialog.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						gridview.setFastScrollEnabled(true);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							gridview.setFastScrollAlwaysVisible(true);
						}
					}
				});

				// The tree is rebuilt from the database when caching is off or no cached root
				// exists. Otherwise the cached root is reused with its read state reset.
				if (!LibraryCacheHelper.isUseCache() || LibraryCacheHelper.getRootCache() == null) {
					boolean interrupted = false;
					root = new FolderViewRootNode();

					final List<Library> libraries = getDbHelper().listOfLibrary(true);
					for (final Library library : libraries) {
						final Provider.Type providerType = library.getProviderType();
						final String providerExtra = library.getProviderExtra();

						final List<Collection> collections = getDbHelper().listOfCollection(library);

						// The bar restarts for each library, with one step per collection.
						dialog.setIndeterminate(false);
						dialog.setProgress(0);
						dialog.setMax(collections.size());

						final String libraryName = library.getName();
						LibraryFolderViewGridDialog.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								dialog.setMessage(LOADING_ITEM_MSG + libraryName);
							}
						});

						for (final Collection collection : collections) {
							List<Comic> comics = getDbHelper().listOfComic(collection);
							final int itemCount = comics.size();
							final Date creationDate = collection.getCreationDate();

							final List<Long> collectionIds = collection.getCollectionIds();
							ComicGroup group = new ComicGroup(collectionIds, collection.getName(), itemCount, creationDate);
							String collectionPath = collection.getPath();
							String[] collectionPathItems = null;
							// The library path is cut from the front of the collection path, and
							// then a leading slash is cut. For example, library /sdcard/comics and
							// collection /sdcard/comics/Marvel/X give the segments Marvel and X. A
							// collection path equal to the library path leaves an empty string,
							// which splits into a single empty segment.
							if (collectionPath != null) {
								String path = collectionPath;
								String libraryPath = library.getPath();
								if (libraryPath != null && collectionPath.startsWith(libraryPath)) {
									path = collectionPath.substring(libraryPath.length());
								}

								if (path != null && path.length() > 1 && path.startsWith("/")) {
									path = path.substring(1);
								}

								collectionPathItems = path.split("/");
								// The group and each of its comics are registered under the same
								// segments, so the folder node holds both the collection and its
								// items.
								root.addChild(collectionPathItems, group);
							}
							for (final Comic comic : comics) {
								long currentComicId = comic.getComicId();
								int currentPageIndex = comic.getCurrentPageIndex();
								int pageCount = comic.getPageCount();
								Date itemCreationDate = comic.getCreationDate();
								String pageToLoad = comic.getCurrentPage();
								String firstPage = comic.getFirstPage();
								if (pageToLoad == null) {
									pageToLoad = firstPage;
								}
								// Bookmark state is looked up once per comic, so the grid can mark
								// bookmarked comics.
								boolean bookmarked = getDbHelper().hasBookmark(currentComicId);
								ComicItem comicItem = new ComicItem(comic.getComicId(), comic.getName(), comic.getPath(), pageToLoad,
										firstPage, currentPageIndex, pageCount, providerType, providerExtra, itemCreationDate,
										comic.isAlreadyRead(), bookmarked);
								if (collectionPath != null) {
									root.addChild(collectionPathItems, comicItem);
								}
								group.addComic(comicItem);
							}
							// Comics inside a group are always sorted by title, whatever the sort
							// mode.
							group.sort(ITEM_TITLE_COMPARATOR);

							dialog.incrementProgressBy(1);

							// The interrupt flag is checked after each collection and again after
							// each library, so a cancel stops the load at the next collection
							// boundary.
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

					// Only a complete tree is cached; an interrupted load is shown but rebuilt
					// next time.
					if (!interrupted) {
						LibraryCacheHelper.setRootCache(root);
					}
				} else {
					// The read state is reset before the counters below are computed, so changes
					// made since the cache was filled are picked up.
					LibraryCacheHelper.clearReadStatus();
					root = LibraryCacheHelper.getRootCache();
				}

				// forces the read counters to be computed
				root.getComicCount();
				root.getReadComicCount();
				root.isAlreadyRead();

				// on verifie l'action en cours et si les cles sont valides
				if (collectionId != -1) {
					// The collection's path is turned into segments the same way as during the
					// build and followed down from root. If every segment resolves to a collection
					// node, that node becomes the start node; otherwise root stays.
					final Collection currentCollection = getDbHelper().findCollection(collectionId);
					if (currentCollection != null) {
						Library currentLibrary = getDbHelper().findLibrary(currentCollection.getLibraryId());
						if (currentLibrary != null) {
							String collectionPath = currentCollection.getPath();
							if (collectionPath != null) {
								String path = collectionPath;
								String libraryPath = currentLibrary.getPath();
								if (libraryPath != null && collectionPath.startsWith(libraryPath)) {
									path = collectionPath.substring(libraryPath.length());
								}

								if (path != null && path.length() > 1 && path.startsWith("/")) {
									path = path.substring(1);
								}

								String[] collectionPathItems = path.split("/");
								FolderViewNode currentNode = root;
								for (String collectionPathItem : collectionPathItems) {
									currentNode = currentNode.getChild(collectionPathItem);
									if (currentNode == null) {
										break;
									}
								}

								if (currentNode != null && currentNode.isCollection()) {
									root = currentNode;
								}
							}
						}
					}
				} else if (selectedItemPath != null) {
					// Same descent for the path saved by the collection actions, which is used
					// once and then cleared.
					FolderViewNode currentNode = root;
					for (String collectionPathItem : selectedItemPath) {
						currentNode = currentNode.getChild(collectionPathItem);
						if (currentNode == null) {
							break;
						}
					}

					if (currentNode != null && currentNode.isCollection()) {
						root = currentNode;
					}

					selectedItemPath = null;
				}

				// The progress dialog is removed by its id before the tree is shown, and only when
				// its owner activity is still set.
				Activity activity = dialog.getOwnerActivity();
				if (activity != null) {
					if (checkEmpty) {
						activity.removeDialog(DIALOG_PROGRESS_CHECK_EMPTY);
					} else {
						activity.removeDialog(DIALOG_PROGRESS_NO_CHECK);
					}
				}
				// The start node is a collection or the root, so the cast holds for both.
				setCurrentNode(coverSize, (FolderViewCollectionNode) root);
				// When a comic is to be reopened, its index in the filtered items is offset by the
				// number of group tiles. For example, 3 groups and the comic at item index 2
				// select grid position 5.
				if (collectionId != -1 && comicId != -1) {
					if (filteredItems != null) {
						int count = filteredItems.size();
						for (int i = 0; i < count; i++) {
							FolderViewNode currentNode = filteredItems.get(i);
							if (currentNode != null) {
								ComicItem comicItem = currentNode.getComicItem();
								if (comicItem != null && comicItem.getComicId() == comicId) {
									final int comicPosition = i;
									LibraryFolderViewGridDialog.this.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											gridview.setSelection((filteredGroups != null ? filteredGroups.size() : 0) + comicPosition);
										}
									});
								}
							}
						}
					}
				}

				// Both ids are used once; later reloads start at the root unless they are set
				// again.
				comicId = -1;
				collectionId = -1;
				// With an empty tree on a checked load, the library list opens so the user can add
				// a library.
				if (checkEmpty && root.getChilds().isEmpty()) {
					Intent manageLibraryIntent = new Intent(LibraryFolderViewGridDialog.this, LibraryList.class);
					startActivityForResult(manageLibraryIntent, REQUEST_ADD_LIBRARY);
				}
			} finally {
				// Runs even when the load fails, so initLibrary can start another load.
				refreshThreadRunning.compareAndSet(true, false);
			}
		}
	}

	/**
	 * Refreshes every library from its provider into the database. The scope is the collections of
	 * the folder on screen, or everything when at the root. When done and not interrupted, it
	 * reloads the tree. setProgressBar must be called before start, since the loop updates both
	 * progress objects.
	 */
	private final class RefreshAllHierarchyInDBThread extends CustomThread {

		private final boolean inTransaction;
		private final boolean cleanOldEntries;

		private Dialog progressDialog;
		private LibraryProgressDialog progress;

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

		@Override
		public void run() {
			// Taken before any insert; the same value goes to getComics and to cleanLibrary for
			// this pass.
			long refreshStartDate = System.currentTimeMillis();

			final SQLiteDatabase database = getDbHelper().getDatabase();
			// With a transaction it is marked successful only when not interrupted, and
			// endTransaction in the finally block runs in every case.
			if (inTransaction) {
				database.beginTransaction();
			}
			try {
				final SharedPreferences preferences = Preference.getPreference(LibraryFolderViewGridDialog.this);

				File cacheDir = AbstractChallengerImageView.getCacheFolder(LibraryFolderViewGridDialog.this, preferences);
				final File coverFolder = new File(cacheDir, COVER_FOLDER);

				CoverGeneration coverGenerationMode;
				try {
					String coverGenerationModeString = preferences.getString(ChallengerViewer.PROPERTY_LIBRARY_COVER_GENERATION_MODE,
							CoverGeneration.DEFAULT.name());
					coverGenerationMode = CoverGeneration.valueOf(coverGenerationModeString);
				} catch (Exception e) {
					coverGenerationMode = CoverGeneration.DEFAULT;
				}

				final List<Library> libraries = getDbHelper().listOfLibrary(true);

				for (final Library library : libraries) {
					if (isInterrupted()) {
						break;
					}

					final Provider.Type providerType = library.getProviderType();
					final Provider provider = ProviderFactory.getProvider(providerType);

					provider.init(LibraryFolderViewGridDialog.this, library.getProviderExtra(), preferences);

					// The library's refresh date is written before its collections are scanned.
					library.setRefreshDate(System.currentTimeMillis());
					getDbHelper().insertLibrary(library);

					List<Collection> collections;
					// Read from the shared field; at the root, or on a node without collection
					// ids, every collection of each library is fetched from its provider.
					FolderViewNode node = currentNode;
					List<Long> collectionIds;
					if (node != null && !node.isRoot()) {
						collectionIds = node.getCollectionIds();
					} else {
						collectionIds = null;
					}
					boolean isOnRootLevel = collectionIds == null || collectionIds.size() == 0;

					if (isOnRootLevel) {
						collections = LibraryProviderHelper.getCollections(library, LibraryFolderViewGridDialog.this,
								LibraryFolderViewGridDialog.this, progress);
					} else {
						collections = new ArrayList<Collection>(collectionIds.size());
						for (Long collectionId : collectionIds) {
							Collection collection = getDbHelper().findCollection(collectionId);
							if (collection != null) {
								collections.add(collection);
							}
						}
					}
					// Below the root only collections of the current library are kept, because the
					// ids in view may belong to several libraries.
					if (!isOnRootLevel) {
						List<Collection> libraryCollections = new ArrayList<Collection>();
						for (Collection collection : collections) {
							if (collection != null && collection.getLibraryId() == library.getId()) {
								libraryCollections.add(collection);
							}
						}
						collections = libraryCollections;
					}

					for (final Collection collection : collections) {
						if (isInterrupted()) {
							break;
						}
						if (collection != null) {

							LibraryFolderViewGridDialog.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									progressDialog.setTitle(R.string.library_menu_add_message);
								}
							});
							// Each collection restarts the bars: global from 0 of 1 to 1 of 1,
							// current from 0 to each comic index over the comic count.
							progress.updateGlobalProgress(0, 1);
							progress.setGlobalIndeterminate(false);
							progress.setDownloadIndeterminate(false);
							progress.updateCurrentProgress(0);
							progress.updateDownloadProgress(0);
							progress.updateGlobalHeader(collection.getName());
							collection.setRefreshDate(System.currentTimeMillis());
							getDbHelper().insertCollection(collection);
							List<Comic> comics = LibraryProviderHelper.getComics(library, collection, LibraryFolderViewGridDialog.this,
									LibraryFolderViewGridDialog.this, refreshStartDate, coverFolder, coverGenerationMode, progress);

							if (!comics.isEmpty()) {
								int comicCount = comics.size();
								int comicIndex = 0;
								for (final Comic comic : comics) {

									if (isInterrupted()) {
										break;
									} else {
										progress.updateCurrentHeader(comic.getName());
										progress.updateDownloadHeader(comic.getName());
										progress.updateDownloadProgress(0);
										getDbHelper().insertComic(comic, provider, LibraryFolderViewGridDialog.this, coverFolder,
												coverGenerationMode, progress.getDownloadProgressBar());
										progress.updateCurrentProgress(++comicIndex, comicCount);
									}
								}
							}
							progress.updateGlobalProgress(1, 1);

							// An uninterrupted pass removes a collection that returned no comics.
							// Otherwise the library is cleaned for that collection, using the
							// start time. The collection's first id stands for it, and an empty id
							// list skips the cleanup.
							if (!isInterrupted() && cleanOldEntries) {
								List<Long> currentCollectionIds = collection.getCollectionIds();
								long currentCollectionId = currentCollectionIds.size() > 0 ? currentCollectionIds.get(0) : -1;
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
					// The library-wide cleanup runs only for a full pass at the root level, where
					// every collection was scanned.
					if (!isInterrupted() && cleanOldEntries && isOnRootLevel) {
						getDbHelper().cleanLibrary(library.getId(), refreshStartDate);
					}

					if (!isInterrupted() && inTransaction) {
						database.setTransactionSuccessful();
					}

				}
			} finally {
				if (inTransaction) {
					database.endTransaction();
				}
			}

			// The dialog is removed even after a cancel. The reload runs on the UI thread only for
			// an uninterrupted pass.
			removeDialog(dialogId);

			if (!isInterrupted()) {
				LibraryFolderViewGridDialog.this.runOnUiThread(new Runnable() {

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
	 * Refreshes one folder of a library, or registers a new library when selectedLibraryId is -1.
	 * It scans the folder for collections, merges them with the selected ids and stores every
	 * comic found. setProgressBar must be called before start.
	 */
	private final class InsertComicsHierarchyInDBThread extends CustomThread {

		private final boolean inTransaction;
		private final boolean cleanOldEntries;

		private final String providerName;
		private final String libraryPath;
		private final long selectedLibraryId;
		private final long[] selectedCollectionIds;
		private final String folderPath;

		private Dialog progressDialog;
		private LibraryProgressDialog progress;

		private int dialogId;

		public InsertComicsHierarchyInDBThread(boolean inTransaction, boolean cleanOldEntries, String providerName, String filePath,
				long selectedLibraryId, long[] selectedCollectionIds, String folderPath, int dialogId) {
			this.inTransaction = inTransaction;
			this.cleanOldEntries = cleanOldEntries;
			this.providerName = providerName;
			this.libraryPath = filePath;
			this.selectedLibraryId = selectedLibraryId;
			this.selectedCollectionIds = selectedCollectionIds;
			this.folderPath = folderPath;
			this.dialogId = dialogId;
		}

		public void setProgressBar(Dialog progressDialog, LibraryProgressDialog progress) {
			this.progressDialog = progressDialog;
			this.progress = progress;
		}

		@Override
		public void run() {
			long refreshStartDate = System.currentTimeMillis();

			Provider.Type providerType;
			try {
				// A provider name that valueOf rejects falls back to DEFAULT.
				providerType = Provider.Type.valueOf(providerName);
			} catch (Exception e) {
				providerType = Provider.Type.DEFAULT;
			}

			final Provider provider = ProviderFactory.getProvider(providerType);
			// The provider's folder cache is cleared so the scan sees the current state of the
			// source.
			provider.clearFolderCache();
			ProviderEntry librariesFolder = null;
			final GridView gridview = (GridView) findViewById(R.id.gridview);
			librariesFolder = provider.getFile(libraryPath, gridview);

			// The refresh goes on only when the library root exists as a folder; otherwise the
			// dialog is closed with a toast.
			if (librariesFolder != null && librariesFolder.isFolder()) {
				ProviderEntry folder = null;
				try {
					// For hierarchical providers the start folder is the library path joined with
					// the long-press path, adding a slash when the library path lacks one. Lookup
					// errors are logged and leave folder null, so only the selected ids are
					// refreshed.
					if (provider.isHierarchical() && folderPath != null && folderPath.length() > 0) {
						folder = provider.getFile(libraryPath + (libraryPath.endsWith("/") ? "" : "/") + folderPath, gridview);
					} else {
						folder = provider.getFile(libraryPath, gridview);
					}
				} catch (Throwable t) {
					LOG.error("Unable to find refresh start path", t);
				}

				final SQLiteDatabase database = getDbHelper().getDatabase();
				if (inTransaction) {
					database.beginTransaction();
				}
				try {
					final SharedPreferences preferences = Preference.getPreference(LibraryFolderViewGridDialog.this);

					File cacheDir = AbstractChallengerImageView.getCacheFolder(LibraryFolderViewGridDialog.this, preferences);
					final File coverFolder = new File(cacheDir, COVER_FOLDER);
					CoverGeneration coverGenerationMode;

					try {
						String coverGenerationModeString = preferences.getString(ChallengerViewer.PROPERTY_LIBRARY_COVER_GENERATION_MODE,
								CoverGeneration.DEFAULT.name());
						coverGenerationMode = CoverGeneration.valueOf(coverGenerationModeString);
					} catch (Exception e) {
						coverGenerationMode = CoverGeneration.DEFAULT;
					}

					Library library;
					// With -1 a new library is built from the root entry and the provider's extra;
					// otherwise the stored library gets a new refresh date. Both are written by
					// insertLibrary.
					if (selectedLibraryId == -1) {
						String providerExtra = provider.getExtra(preferences);
						library = new Library(providerType, providerExtra, librariesFolder.getName(), librariesFolder.getPath(),
								librariesFolder.getPrettyPath(), true);
					} else {
						library = getDbHelper().findLibrary(selectedLibraryId);
						library.setRefreshDate(System.currentTimeMillis());
					}

					getDbHelper().insertLibrary(library);

					// A set removes duplicates between the selected ids and the ids the scan
					// finds. For example, selected [4, 7] plus scanned [7, 9] refresh 4, 7 and 9
					// once each.
					Set<Long> collectionIds = new HashSet<Long>(selectedCollectionIds != null ? selectedCollectionIds.length : 0);
					for (long id : selectedCollectionIds) {
						collectionIds.add(id);
					}

					if (folder != null && folder.isFolder()) {
						for (Collection collection : LibraryProviderHelper.getCollections(library, provider, folder.getPath(),
								LibraryFolderViewGridDialog.this, LibraryFolderViewGridDialog.this, progress)) {
							if (isInterrupted()) {
								break;
							}
							if (collection != null) {
								getDbHelper().insertCollection(collection);
								List<Long> ids = collection.getCollectionIds();
								if (ids != null) {
									collectionIds.addAll(ids);
								}
							}
						}
					}

					for (long selectedCollectionId : collectionIds) {
						if (isInterrupted()) {
							break;
						}

						Collection collection = getDbHelper().findCollection(selectedCollectionId);

						if (collection != null) {

							LibraryFolderViewGridDialog.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									progressDialog.setTitle(R.string.library_menu_add_message);
								}
							});
							progress.updateGlobalProgress(0, 1);
							progress.setGlobalIndeterminate(false);
							progress.setDownloadIndeterminate(false);
							progress.updateCurrentProgress(0);
							progress.updateDownloadProgress(0);
							progress.updateGlobalHeader(collection.getName());
							collection.setRefreshDate(System.currentTimeMillis());
							getDbHelper().insertCollection(collection);
							List<Comic> comics = LibraryProviderHelper.getComics(library, collection, LibraryFolderViewGridDialog.this,
									LibraryFolderViewGridDialog.this, refreshStartDate, coverFolder, coverGenerationMode, progress);

							if (!comics.isEmpty()) {
								int comicCount = comics.size();
								int comicIndex = 0;
								for (final Comic comic : comics) {

									if (isInterrupted()) {
										break;
									} else {
										progress.updateCurrentHeader(comic.getName());
										progress.updateDownloadHeader(comic.getName());
										progress.updateDownloadProgress(0);
										getDbHelper().insertComic(comic, provider, LibraryFolderViewGridDialog.this, coverFolder,
												coverGenerationMode, progress.getDownloadProgressBar());
										progress.updateCurrentProgress(++comicIndex, comicCount);
									}
								}
							}
							progress.updateGlobalProgress(1, 1);

							if (!isInterrupted() && cleanOldEntries) {
								// Cleanup runs only for a library that already existed; a newly
								// added library keeps everything found.
								if (selectedLibraryId != -1 && selectedCollectionId != -1) {
									if (comics.isEmpty()) {
										getDbHelper().deleteCollection(selectedCollectionId);
									} else {
										getDbHelper().cleanLibrary(selectedLibraryId, selectedCollectionId, refreshStartDate);
									}
								}
							}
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

				removeDialog(dialogId);

				if (!isInterrupted()) {
					LibraryFolderViewGridDialog.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							clean();
							initLibrary();
						}
					});
				}
			} else {
				// Reached when the library root is missing or is not a folder. The dialog is
				// removed and the toast shown on the UI thread.
				LibraryFolderViewGridDialog.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						removeDialog(dialogId);
						CoreHelper.showErrorToast(gridview, getString(R.string.library_folder_not_found_message));
					}
				});
			}
		}
	}

	/**
	 * Orders nodes for the unmixed layout: collections before comics, collections by their first
	 * group under the group comparator, and comics by the item comparator.
	 */
	private static final class ComparatorWrapper implements Comparator<FolderViewNode> {

		private final Comparator<ComicGroup> comicGroupComparator;
		private final Comparator<ComicItem> comicItemComparator;

		public ComparatorWrapper(Comparator<ComicGroup> comicGroupComparator, Comparator<ComicItem> comicItemComparator) {
			this.comicGroupComparator = comicGroupComparator;
			this.comicItemComparator = comicItemComparator;
		}

		@Override
		public int compare(FolderViewNode lhs, FolderViewNode rhs) {

			int result;
			boolean lIsCollection = lhs.isCollection();
			boolean rIsCollection = rhs.isCollection();
			if (lIsCollection && !rIsCollection) {
				// on passe en premier car les collections d'abord
				result = -1;
			} else if (!lIsCollection && rIsCollection) {
				// on passe en second car les collections d'abord
				result = 1;
			} else if (lIsCollection && rIsCollection) {
				// les 2 sont des collections
				List<ComicGroup> lComicGroups = lhs.getComicGroups();
				// Each side's group list is sorted in place with the same comparator, so element 0
				// is the smallest group; the two first groups decide the order. Each list needs at
				// least one group.
				Collections.sort(lComicGroups, comicGroupComparator);

				List<ComicGroup> rComicGroups = rhs.getComicGroups();
				Collections.sort(rComicGroups, comicGroupComparator);

				// je peux faire ca car c'est trie!
				ComicGroup lFirst = lComicGroups.get(0);
				ComicGroup rFirst = rComicGroups.get(0);
				result = comicGroupComparator.compare(lFirst, rFirst);

			} else {
				// les 2 sont des items folder
				ComicItem lComicItem = lhs.getComicItem();
				ComicItem rComicItem = rhs.getComicItem();

				// Two comic nodes are compared by their ComicItem alone.
				result = comicItemComparator.compare(lComicItem, rComicItem);
			}
			return result;
		}
	}
}

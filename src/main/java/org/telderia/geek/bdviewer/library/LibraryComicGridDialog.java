/*
 * Shows the comics of the collections whose ids come in the launching intent as a grid of covers,
 * and reports back to the caller which comics were marked read, removed or refreshed. Loading runs
 * on InitLibraryThread behind a progress dialog: initLibrary shows the dialog, onPrepareDialog
 * starts the thread, and the thread builds ComicItems from the database, filters and sorts them,
 * then installs a LibraryComicGridAdapter on the UI thread. The full list comicItems and the
 * displayed subset filteredItems are shared by the filter, sort, search and click handlers, and
 * updateGridAdapter rebuilds the layout from filteredItems. A long click opens a per-comic action
 * list, and the refresh menu runs InsertComicsHierarchyInDBThread, which rewrites one collection
 * in the database and then reloads the grid. A plain click resolves the page to open and finishes
 * with that path in the result intent.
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
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;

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
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.thread.CustomThread;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.gui.ActivityProgressDialog;
import org.telderia.geek.bdviewer.gui.CustomActivity;
import org.telderia.geek.bdviewer.gui.option.CoverGeneration;
import org.telderia.geek.bdviewer.gui.option.DefaultViewTheme;
import org.telderia.geek.bdviewer.gui.option.LibraryAutoLoad;
import org.telderia.geek.bdviewer.gui.option.LibraryCollectionGrouping;
import org.telderia.geek.bdviewer.gui.option.LibraryCoverSize;
import org.telderia.geek.bdviewer.gui.option.LibraryFilterMode;
import org.telderia.geek.bdviewer.gui.option.LibrarySortMode;
import org.telderia.geek.bdviewer.library.db.Collection;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.Library;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.db.LibraryProviderHelper;
import org.telderia.geek.bdviewer.library.gui.CollectionComic;
import org.telderia.geek.bdviewer.library.gui.CollectionComicRead;
import org.telderia.geek.bdviewer.library.gui.ComicItem;
import org.telderia.geek.bdviewer.library.gui.LibraryComicGridAdapter;
import org.telderia.geek.bdviewer.library.gui.LibraryList;
import org.telderia.geek.bdviewer.library.gui.action.LibraryItemAction;
import org.telderia.geek.bdviewer.library.gui.action.LibraryItemActionManager;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressDialog;
import org.telderia.geek.bdviewer.library.gui.sort.ComicItemDateComparator;
import org.telderia.geek.bdviewer.library.gui.sort.ComicItemTitleComparator;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderFactory;

public final class LibraryComicGridDialog extends CustomActivity {
	/**
	 * Keys under which onBackPressed puts its result: an array of CollectionComicRead for
	 * read-state changes, an array of CollectionComic for removed comics, and a boolean telling
	 * whether a refresh was started.
	 */
	public static final String MODIFIED_COMICS_EXTRA_ID = "modifiedComics";
	public static final String DELETED_COMICS_EXTRA_ID = "deletedComics";
	public static final String REFRESHED_COMICS_EXTRA_ID = "refreshedComics";

	/**
	 * Ids of the managed dialogs built in onCreateDialog and started in onPrepareDialog. The two
	 * load-progress ids run the same thread and differ only in whether an empty result then opens
	 * LibraryList.
	 */
	public static final int DIALOG_PROGRESS_CHECK_EMPTY = 1;
	public static final int DIALOG_PROGRESS_NO_CHECK = 2;
	public static final int DIALOG_ACTION_OPTION = 3;
	public static final int DIALOG_REFRESH_ONLINE_PROGRESS = 4;
	public static final int DIALOG_REFRESH_LOCAL_PROGRESS = 5;

	/**
	 * Result code set by onBackPressed when a comic was removed or a refresh was started;
	 * onActivityResult also treats it, coming back from a child activity, as a request to reload
	 * the grid.
	 */
	public static final int RESULT_MODIFIED = 10000001;

	/**
	 * Intent key for the provider extra string of the comic being opened; ClickListener writes it
	 * next to the provider type name.
	 */
	static final String PROVIDER_EXTRA = "providerExtra";

	/**
	 * Request codes checked in onActivityResult: the first comes back from LibraryList when the
	 * library was empty, the second from the bookmark grid.
	 */
	private static final int REQUEST_ADD_LIBRARY = 0;
	private static final int REQUEST_BOOKMARK = 1;

	/**
	 * Bundle keys passed between menu handlers, showDialog and onCreateDialog/onPrepareDialog.
	 * COMIC_ID_KEY is also read from the launching intent to preselect a comic and is handed to
	 * the bookmark grid.
	 */
	private static final String COLLECTION_ID_KEY = "collection";
	private static final String LIBRARY_ID_KEY = "library";
	private static final String COMIC_ID_KEY = "comic";

	private static final Logger LOG = LoggerBuilder.getLogger(LibraryComicGridDialog.class.getName());
	/**
	 * Shared comparator instances, the boolean choosing descending order. The refreshed-date sort
	 * modes reuse the creation-date comparators, since ComicItem is built with the comic's
	 * creation date only.
	 */
	private static final Comparator<ComicItem> ITEM_DATE_COMPARATOR = new ComicItemDateComparator(false);
	private static final Comparator<ComicItem> ITEM_DATE_COMPARATOR_INVERTED = new ComicItemDateComparator(true);
	private static final Comparator<ComicItem> ITEM_TITLE_COMPARATOR = new ComicItemTitleComparator(false);
	private static final Comparator<ComicItem> ITEM_TITLE_COMPARATOR_INVERTED = new ComicItemTitleComparator(true);
	/**
	 * Intent key of the long array of collection ids to display; InitLibraryThread walks it in
	 * order and takes the grid title from the first collection it finds.
	 */
	static final String COLLECTION_ID = "collectionId";
	private static final String COVER_FOLDER = "cover";
	/**
	 * Factor applied to the shorter screen side before dividing by the cover size setting, giving
	 * the grid column width in pixels.
	 */
	private static final float PADDING_RATIO = 0.8958333f;
	/**
	 * Name of the title column of the suggestion cursor; it is both the column filled by
	 * filterComics and the one SimpleCursorAdapter maps to text1.
	 */
	private static final String TITLE_COLUMN = "title";
	/**
	 * Bundle key carrying the chosen cover size from initLibrary to onPrepareDialog, where it is
	 * given to InitLibraryThread.
	 */
	private static final String COVER_SIZE = "coverSize";

	/**
	 * Localised loading text plus a trailing space, set in onCreate; InitLibraryThread appends the
	 * collection name to it for the progress message.
	 */
	private static String LOADING_ITEM_MSG;

	/**
	 * Access to the dictionary. the key is the first character of a title that is a string. The value is the first index
	 * that matches the letter.
	 */
	private Map<String, Integer> quickAccess = new HashMap<String, Integer>();

	/**
	 * Helper fetched lazily by getDbHelper under dbHelperLock. onBackPressed and a successful
	 * comic click close it and set it to null, so the next getDbHelper call fetches and opens it
	 * again.
	 */
	private LibraryDBHelper dbHelper;
	private Object dbHelperLock = new Object();

	/**
	 * filteredItems is the subset shown in the grid, after the filter mode and the search query,
	 * in the current sort order; click handlers index it by grid position. comicItems is the full
	 * list from the last load.
	 */
	private List<ComicItem> filteredItems;
	private List<ComicItem> comicItems;

	/**
	 * Set by initLibrary and cleared in the finally block of InitLibraryThread.run, so a load
	 * requested while another is running is dropped.
	 */
	private AtomicBoolean refreshThreadRunning = new AtomicBoolean(false);
	/**
	 * Read once in onCreate from the COLLECTION_ID extra; InitLibraryThread iterates over it and
	 * the refresh menu uses only its first entry.
	 */
	private long[] collectionIds;
	/**
	 * Null until the first load reads them from preferences; the sort and filter menus then
	 * replace them for this activity without writing preferences back.
	 */
	private LibrarySortMode sortMode = null;
	private LibraryFilterMode filterMode = null;

	/**
	 * refreshed turns true as soon as a refresh dialog is prepared, modified when a comic is
	 * removed or deleted; either one makes onBackPressed return RESULT_MODIFIED.
	 */
	private boolean refreshed;
	private boolean modified;
	/**
	 * Changes collected for the result intent. Read-state changes are always returned when
	 * present; removed comics only go out together with RESULT_MODIFIED.
	 */
	private Set<CollectionComic> deletedComics = new HashSet<CollectionComic>();
	private Set<CollectionComicRead> modifiedComics = new HashSet<CollectionComicRead>();
	/**
	 * Comic to scroll to after loading, taken from the intent; -1 means none. It is reset to -1
	 * once the grid has selected it, so later reloads keep their own scroll position.
	 */
	private long comicId = -1;

	/**
	 * Last search text, null before the first search. It decides whether a new query narrows the
	 * visible list or filters the full list again, and a non-empty value hides the quick access
	 * bar.
	 */
	private String currentQuery;
	/**
	 * Created only from Honeycomb on; filterComics(list, query) replaces its cursor on every
	 * search so the SearchView shows the matching titles.
	 */
	private SimpleCursorAdapter suggestionAdapter;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Computed here, not in a static initialiser, because the localised string needs the
		// application context.
		LOADING_ITEM_MSG = ChallengerViewer.getContext().getString(R.string.library_menu_load_message) + " ";

		final Intent intent = getIntent();
		// May be null when the extra is absent; only the refresh menu checks for that.
		this.collectionIds = intent.getLongArrayExtra(COLLECTION_ID);

		setContentView(R.layout.library_grid);

		// Listeners attached here must be attached again after each setContentView, which is why
		// updateGridAdapter and the sort menu do so.
		final GridView gridview = (GridView) findViewById(R.id.gridview);
		gridview.setOnItemClickListener(new ClickListener(gridview));
		gridview.setOnItemLongClickListener(new LongClickListener());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			final SharedPreferences preference = Preference.getPreference(this);

			// The stored theme name is parsed with a fallback to DEFAULT, so an unknown or
			// corrupted value never stops the activity from starting.
			final String themeString = preference.getString(ChallengerViewer.PROPERTY_DEFAULT_VIEW_THEME,
					DefaultViewTheme.DEFAULT.name());
			DefaultViewTheme theme;
			try {
				theme = DefaultViewTheme.valueOf(DefaultViewTheme.class, themeString);
			} catch (final Exception e) {
				theme = DefaultViewTheme.DEFAULT;
			}
			if (theme == DefaultViewTheme.COLORFUL) {
				final ActionBar actionBar = getActionBar();
				if (actionBar != null) {
					actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
							R.color.summer_menu_library)));
					actionBar.setDisplayShowTitleEnabled(false);
					actionBar.setDisplayShowTitleEnabled(true); // Little trick
				}
			}
		}

		// Select the current comics
		final Bundle extras = intent.getExtras();
		if (extras != null) {
			// Defaults to -1 when the key is missing, which InitLibraryThread treats as no comic
			// to select.
			this.comicId = extras.getLong(COMIC_ID_KEY, -1);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			final String[] from = new String[] { TITLE_COLUMN };
			final int[] to = new int[] { android.R.id.text1 };
			// Starts with no cursor; the cursor appears only once the user types a query longer
			// than one character.
			this.suggestionAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null, from, to,
					CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		}

		// The helper is opened before initLibrary so the loading thread finds it ready; passing
		// true makes an empty result open LibraryList.
		getDbHelper();
		initLibrary(true);
	}

	/**
	 * Click handler for the letters of the quick access bar: the view tag is looked up in
	 * quickAccess, whose keys are uppercased first letters, and the grid jumps to the first item
	 * with that letter. A letter with no entry does nothing.
	 */
	public void quickScroll(final View v) {
		final GridView gridview = (GridView) findViewById(R.id.gridview);
		final String alphabet = (String) v.getTag();
		final Integer index = this.quickAccess.get(alphabet);
		if (index != null) {
			gridview.setSelection(index);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	public void onRestart() {
		// Reopens the database, which a comic click may have closed, and reloads only when nothing
		// is shown yet, so returning to a filled grid keeps its state.
		super.onRestart();
		getDbHelper();
		if (this.comicItems == null || this.comicItems.isEmpty()) {
			initLibrary(false);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected boolean isOverlayedTitle() {
		return false;
	}

	/**
	 * Only the call that flips the guard from false to true does anything. It reads the cover size
	 * preference, falling back to the default on an invalid value, and shows the progress dialog
	 * whose id carries checkEmpty; the loading thread itself is started by onPrepareDialog.
	 */
	private void initLibrary(final boolean checkEmpty) {
		if (this.refreshThreadRunning.compareAndSet(false, true)) {
			// We will load the covers asynchronously
			final SharedPreferences preferences = Preference.getPreference(this);
			final float coverSizeValue = preferences.getFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE, LibraryCoverSize.DEFAULT.getSize());
			LibraryCoverSize coverSize;
			try {
				coverSize = LibraryCoverSize.get(coverSizeValue);
			} catch (final Exception e) {
				coverSize = LibraryCoverSize.DEFAULT;
			}

			final Bundle param = new Bundle();
			param.putFloat(COVER_SIZE, coverSize.getSize());
			if (checkEmpty) {
				CoreHelper.showDialog(LibraryComicGridDialog.this, DIALOG_PROGRESS_CHECK_EMPTY, param);
			} else {
				CoreHelper.showDialog(LibraryComicGridDialog.this, DIALOG_PROGRESS_NO_CHECK, param);
			}
		}
	}

	/**
	 * Sorts the list in place according to sortMode and does nothing on null. sortMode must
	 * already be set, which InitLibraryThread does before its first call.
	 */
	private void sortComics(final List<ComicItem> newComicItems) {
		if (newComicItems != null) {
			// APPLY THE RIGHT SORT MODE
			switch (this.sortMode) {
			case ALPHA:
				Collections.sort(newComicItems, ITEM_TITLE_COMPARATOR);
				break;
			case INVERT_ALPHA:
				Collections.sort(newComicItems, ITEM_TITLE_COMPARATOR_INVERTED);
				break;
			case CREATION:
				Collections.sort(newComicItems, ITEM_DATE_COMPARATOR);
				break;
			case INVERT_CREATION:
				Collections.sort(newComicItems, ITEM_DATE_COMPARATOR_INVERTED);
				break;
			case REFRESHED:
				Collections.sort(newComicItems, ITEM_DATE_COMPARATOR);
				break;
			case INVERT_REFRESHED:
				Collections.sort(newComicItems, ITEM_DATE_COMPARATOR_INVERTED);
				break;
			}
		}
	}

	/**
	 * Applies filterMode to the given list. ALL returns the same list instance, so a later
	 * in-place sort also reorders comicItems; the read and not-read modes build a new list, empty
	 * on null input, keeping the original order.
	 */
	private List<ComicItem> filterComics(final List<ComicItem> newComicItems) {
		List<ComicItem> filteredItems;
		// APPLY THE RIGHT FILTER MODE
		switch (this.filterMode) {
		case ALL:
			filteredItems = newComicItems;
			break;
		case ONLY_NOT_READ:
			if (newComicItems != null) {
				filteredItems = new ArrayList<ComicItem>();
				for (final ComicItem item : newComicItems) {
					if (!item.isAlreadyRead()) {
						filteredItems.add(item);
					}
				}
			} else {
				filteredItems = new ArrayList<ComicItem>();
			}
			break;
		case ONLY_READ:
			if (newComicItems != null) {
				filteredItems = new ArrayList<ComicItem>();
				for (final ComicItem group : newComicItems) {
					if (group.isAlreadyRead()) {
						filteredItems.add(group);
					}
				}
			} else {
				filteredItems = new ArrayList<ComicItem>();
			}
			break;
		default:
			// Should never use
			filteredItems = new ArrayList<ComicItem>();
			break;
		}
		return filteredItems;
	}

	/**
	 * The lists are replaced by new empty ones only after a load has happened, so a null
	 * comicItems stays null and onRestart still sees that nothing is loaded. The old adapter is
	 * closed before being detached from the grid.
	 */
	private void clean() {
		if (this.comicItems != null) {
			this.comicItems = new ArrayList<ComicItem>();
			this.filteredItems = new ArrayList<ComicItem>();
			this.quickAccess.clear();
		}

		final GridView gridview = (GridView) findViewById(R.id.gridview);
		closeAdapter(gridview);
		gridview.setAdapter(null);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onCreateDialog(int, android.os.Bundle)
	 */
	@Override
	protected Dialog onCreateDialog(final int id, final Bundle bundle) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_PROGRESS_CHECK_EMPTY:
		case DIALOG_PROGRESS_NO_CHECK:
			// Only the bare dialog is built here; its title is set again and a new loading thread
			// is started in onPrepareDialog each time the dialog is shown.
			final ProgressDialog progressDialog = new ActivityProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle(R.string.library_menu_add_message);
			progressDialog.setMessage("");
			dialog = progressDialog;
			break;
		case DIALOG_ACTION_OPTION:
			// The bundle must hold the comic id; when the comic is no longer in the database no
			// dialog is built and null is returned.
			final long actionComicId = bundle.getLong(COMIC_ID_KEY);
			final Comic actionComic = getDbHelper().findComic(actionComicId);
			if (actionComic != null) {
				final Library library = getDbHelper().findLibrary(actionComic.getLibraryId());

				// Search the comic folder to detect if it's a RO folder
				boolean fileReadOnly = true;
				if (library.getProviderType() == Provider.Type.FILE) {
					final String comicPath = getDbHelper().findComic(actionComicId).getPath();
					// Detect if the user can modify the origin file. If not, hide the "delete" button
					final File comicFolder = new File(comicPath);
					if (comicFolder.exists() && comicFolder.canWrite()) {
						fileReadOnly = false;
					}
				}

				// MAJ action
				final LibraryItemActionManager actionManager = new LibraryItemActionManager(this);

				// Mark as (not) read
				if (actionComic.isAlreadyRead()) {
					actionManager.add(new LibraryItemAction(R.string.comic_action_mark_not_read, new Runnable() {
						@Override
						public void run() {
							final GridView gridview = (GridView) findViewById(R.id.gridview);
							final LibraryComicGridAdapter adapter = (LibraryComicGridAdapter) gridview.getAdapter();

							final Comic comic = getDbHelper().findComic(actionComicId);
							if (comic != null) {
								LibraryComicGridDialog.this.modifiedComics.add(new CollectionComicRead(comic.getCollectionId(), actionComicId, false));
								getDbHelper().updateComicRead(actionComicId, false);
								adapter.setRead(actionComicId, false);
								adapter.notifyDataSetChanged();
							}
						}
					}));
				} else {
					actionManager.add(new LibraryItemAction(R.string.comic_action_mark_read, new Runnable() {
						@Override
						public void run() {
							final GridView gridview = (GridView) findViewById(R.id.gridview);
							final LibraryComicGridAdapter adapter = (LibraryComicGridAdapter) gridview.getAdapter();

							final Comic comic = getDbHelper().findComic(actionComicId);
							if (comic != null) {
								LibraryComicGridDialog.this.modifiedComics.add(new CollectionComicRead(comic.getCollectionId(), actionComicId, true));
								getDbHelper().updateComicRead(actionComicId, true);
								adapter.setRead(actionComicId, true);
								adapter.notifyDataSetChanged();
							}
						}
					}));
				}

				// Mark all previous comic in this collection as read
				actionManager.add(new LibraryItemAction(R.string.comic_action_mark_previous_read, new Runnable() {
					@Override
					public void run() {
						final GridView gridview = (GridView) findViewById(R.id.gridview);
						final LibraryComicGridAdapter adapter = (LibraryComicGridAdapter) gridview.getAdapter();
						boolean isModified = false;

						final long collectionId = actionComic.getCollectionId();

						final Collection collection = getDbHelper().findCollection(collectionId);

						// We only mark as readen the previous comics
						if (collection != null) {
							final List<Comic> listOfComic = getDbHelper().listOfComic(collection);
							if (listOfComic != null && listOfComic.size() > 0) {
								Collections.sort(listOfComic);
								for (final Comic currentComic : listOfComic) {
									final long itemId = currentComic.getComicId();
									if (currentComic != null && itemId != actionComicId) {
										// Update the comicitem (for the interface)
										// Update the DB compic
										LibraryComicGridDialog.this.modifiedComics.add(new CollectionComicRead(currentComic.getCollectionId(), itemId, true));
										getDbHelper().updateComicRead(itemId, true);
										adapter.setRead(itemId, true);
										isModified = true;
									} else {
										break;
									}
								}
							}
						}

						if (isModified) {
							adapter.notifyDataSetChanged();
						}
					}
				}));

				// Show previous bookmark
				if (getDbHelper().hasBookmark(actionComicId)) {
					actionManager.add(new LibraryItemAction(R.string.menu_bookmark, new Runnable() {
						@Override
						public void run() {
							final Intent openBookmarkIntent = new Intent(LibraryComicGridDialog.this, LibraryBookmarkGridDialog.class);
							openBookmarkIntent.putExtra(COMIC_ID_KEY, actionComicId);
							startActivityForResult(openBookmarkIntent, REQUEST_BOOKMARK);
						}
					}));
				}

				// Create shortcut
				actionManager.add(new LibraryItemAction(R.string.comic_action_create_shortcut, new Runnable() {
					@Override
					public void run() {
						final Bitmap cover = getDbHelper().findComicCover(actionComicId);
						CoreHelper.createComicShortcut(getApplicationContext(), actionComic, library.getProviderType(), cover);
					}
				}));

				// Download comic
				if (library.getProviderType() != Provider.Type.FILE) {
					// Download this comic
					actionManager.add(new LibraryItemAction(R.string.collection_action_download, new Runnable() {
						@Override
						public void run() {
							final GridView gridview = (GridView) findViewById(R.id.gridview);
							getDbHelper().downloadComic(LibraryComicGridDialog.this, actionComicId, gridview);
						}
					}));
				}

				// Remove the comic from the library
				actionManager.add(new LibraryItemAction(R.string.library_action_remove, new Runnable() {
					@Override
					public void run() {
						final GridView gridview = (GridView) findViewById(R.id.gridview);
						final LibraryComicGridAdapter adapter = (LibraryComicGridAdapter) gridview.getAdapter();

						adapter.removeComic(actionComicId);
						final Comic comic = getDbHelper().findComic(actionComicId);
						if (comic != null) {
							// Update the DB
							getDbHelper().deleteComic(actionComicId);
							// Update the GUI
							LibraryComicGridDialog.this.deletedComics.add(new CollectionComic(comic.getCollectionId(), actionComicId));
						}
						LibraryComicGridDialog.this.modified = true;
						adapter.notifyDataSetChanged();
					}
				}));

				// Remove the comic from the library + delete the comic
				// folders/files
				if (!fileReadOnly) {
					actionManager.add(new LibraryItemAction(R.string.collection_action_delete, new Runnable() {
						@Override
						public void run() {
							final GridView gridview = (GridView) findViewById(R.id.gridview);

							// set up dialog
							final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										final Comic comic = getDbHelper().findComic(actionComicId);
										// Remove the comic images
										final String comicPath = comic.getPath();
										final File comicFolder = new File(comicPath);
										if (comicFolder.exists()) {
											final boolean deleted = getDbHelper().deleteComicFiles(actionComicId);
											if (!deleted) {
												CoreHelper.showErrorToast(gridview, "Comic " + comic.getName()
														+ " was not correctly deleted !");
											}
										} else {
											CoreHelper.showErrorToast(gridview, "Comic " + comic.getName()
													+ " does not exist");
										}

										if (comic != null) {
											// Update the DB
											getDbHelper().deleteComic(actionComicId);
											// Update the GUI
											LibraryComicGridDialog.this.deletedComics.add(new CollectionComic(comic.getCollectionId(), actionComicId));
										}

										final LibraryComicGridAdapter adapter = (LibraryComicGridAdapter) gridview.getAdapter();
										adapter.removeComic(actionComicId);
										adapter.notifyDataSetChanged();

										LibraryComicGridDialog.this.modified = true;
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// No button clicked
										break;
									}
								}
							};

							final AlertDialog.Builder builder = new AlertDialog.Builder(LibraryComicGridDialog.this);
							builder.setMessage(R.string.confirmation)
									.setPositiveButton(R.string.yes, dialogClickListener)
									.setNegativeButton(R.string.no, dialogClickListener).show();
						}
					}));
				}

				// set up dialog
				dialog = new AlertDialog.Builder(this).setItems(actionManager.getTitles(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						removeDialog(DIALOG_ACTION_OPTION);
						actionManager.doAction(which);
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						removeDialog(DIALOG_ACTION_OPTION);
					}
				}).show();
			}
			break;
		// The online variant inflates the layout that also has a download bar. The progress
		// wrapper made here only sets the initial indeterminate state; the refresh thread gets its
		// own wrapper in onPrepareDialog.
		case DIALOG_REFRESH_ONLINE_PROGRESS:
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View progressLayout = inflater.inflate(R.layout.library_import_progress_with_download, null);
			builder.setView(progressLayout);
			dialog = builder.create();

			// Set the progress dialog
			final LibraryProgressDialog refreshDialog = new LibraryProgressDialog(this, progressLayout);
			refreshDialog.setGlobalIndeterminate(true);
			refreshDialog.updateGlobalHeader("");
			refreshDialog.setDownloadIndeterminate(true);

			dialog.setCanceledOnTouchOutside(false);
			dialog.setTitle(R.string.library_menu_search_message);
			break;
		case DIALOG_REFRESH_LOCAL_PROGRESS:
			final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			final LayoutInflater inflater2 = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View progressLayout2 = inflater2.inflate(R.layout.library_import_progress, null);
			builder2.setView(progressLayout2);
			dialog = builder2.create();

			// Set the progress dialog
			final LibraryProgressDialog refreshDialog2 = new LibraryProgressDialog(this, progressLayout2);
			refreshDialog2.setGlobalIndeterminate(true);
			refreshDialog2.updateGlobalHeader("");
			refreshDialog2.setDownloadIndeterminate(true);

			dialog.setCanceledOnTouchOutside(false);
			dialog.setTitle(R.string.library_menu_search_message);
			break;
		default:
			break;
		}
		return dialog;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog, android.os.Bundle)
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog, final Bundle bundle) {
		super.onPrepareDialog(id, dialog, bundle);

		// CHECK_EMPTY sets the flag and falls through to share the thread setup with NO_CHECK.
		boolean checkEmpty = false;
		switch (id) {
		case DIALOG_PROGRESS_CHECK_EMPTY:
			checkEmpty = true;
		case DIALOG_PROGRESS_NO_CHECK:
			final ProgressDialog progressDialog = (ProgressDialog) dialog;
			// The cover size travels in the bundle given to showDialog by initLibrary.
			final float coverSize = bundle.getFloat(COVER_SIZE);
			progressDialog.setIndeterminate(true);

			// A new thread is created every time the dialog is shown; cancelling the dialog only
			// interrupts it, and the thread checks for that between comics.
			final InitLibraryThread initLibraryThread = new InitLibraryThread(checkEmpty, coverSize);
			progressDialog.setTitle(R.string.library_menu_add_message);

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
			// The provider is initialised with the library's extra data before the thread starts.
			// The thread is built with no transaction and with cleaning of old entries, and both
			// the cancel button and dialog cancel interrupt it and remove the dialog.
			final long libraryToRefreshId = bundle.getLong(LIBRARY_ID_KEY);
			final long collectionToRefreshId = bundle.getLong(COLLECTION_ID_KEY);
			final Library libraryToRefresh = getDbHelper().findLibrary(libraryToRefreshId);

			// Get the provider and init it
			final Provider provider = ProviderFactory.getProvider(libraryToRefresh.getProviderType());
			final SharedPreferences preferences = Preference.getPreference(this);
			provider.init(this, libraryToRefresh.getProviderExtra(), preferences);

			// Launch the refresh operation
			final InsertComicsHierarchyInDBThread refreshComicsHierarchyInDBThread = new InsertComicsHierarchyInDBThread(false, true, libraryToRefresh.getProviderType().name(), libraryToRefresh.getPath(), libraryToRefreshId, collectionToRefreshId, id);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					refreshComicsHierarchyInDBThread.interrupt();
					removeDialog(id);
				}
			});

			// Add listener on the button to stop the thread
			final Button cancelButton = (Button) dialog.findViewById(R.id.fdButtonCancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					refreshComicsHierarchyInDBThread.interrupt();
					removeDialog(id);
				}
			});

			// Set the progress dialog
			final LibraryProgressDialog refreshDialog = new LibraryProgressDialog(this, dialog);
			refreshComicsHierarchyInDBThread.setProgressBar(dialog, refreshDialog);
			refreshComicsHierarchyInDBThread.start();

			// Set when the refresh starts, not when it finishes, so even an interrupted refresh
			// makes onBackPressed report RESULT_MODIFIED.
			refreshed = true;

			break;
		default:
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.telderia.geek.bdviewer.gui.CustomActivity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.layout.library_comic_menu, menu);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The search action view exists only from Honeycomb on; older versions get the menu
			// without search handling.
			final MenuItem searchMenuItem = menu.findItem(R.id.search);
			final SearchView searchView = (SearchView) searchMenuItem.getActionView();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionExpand(final MenuItem item) {
						return true;
					}

					@Override
					public boolean onMenuItemActionCollapse(final MenuItem item) {
						// Setting an empty query triggers onQueryTextChange with "", and since
						// currentQuery is not null the full filtered list comes back.
						if (LibraryComicGridDialog.this.currentQuery != null && item.getItemId() == R.id.search) {
							// Reset the search when the user exit the searchview
							searchView.setQuery("", true);
							searchView.clearFocus();
						}
						return true;
					}
				});
			}

			searchView.setSuggestionsAdapter(this.suggestionAdapter);
			searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
				@Override
				public boolean onSuggestionSelect(final int position) {
					return false;
				}

				@Override
				public boolean onSuggestionClick(final int position) {
					// Column 1 is the title, after the _ID column built in filterComics. Setting
					// it without submitting still fires onQueryTextChange, which filters the grid.
					final Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
					final String title = cursor.getString(1);
					searchView.setQuery(title, false);
					searchView.clearFocus();
					return true;
				}
			});

			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(final String query) {
					return false;
				}

				@Override
				public boolean onQueryTextChange(final String query) {
					// Avoid unnecessary search
					if (LibraryComicGridDialog.this.currentQuery != null || query.length() != 0) {
						// Filter the list of comic that appear in the grid
						List<ComicItem> queryResultItems;
						// Example: with currentQuery "ba", typing "bat" searches only the visible
						// filteredItems; going back to "b" reapplies the filter mode to comicItems
						// and then the query.
						if (LibraryComicGridDialog.this.currentQuery != null && query.startsWith(LibraryComicGridDialog.this.currentQuery)
								&& !query.equals(LibraryComicGridDialog.this.currentQuery)) { // The condition is the second one is completed
							// if the user really positioned the cursor at the end of
							// the string
							// The user is just adding information in the search query
							// so the number of results is reduced
							// We only search in the comic list that are visible
							queryResultItems = filterComics(LibraryComicGridDialog.this.filteredItems, query);
						} else {
							// The user deleted some characters
							// Search in the full comic list
							queryResultItems = filterComics(filterComics(LibraryComicGridDialog.this.comicItems), query);
						}
						// The result is sorted and stored as filteredItems before the grid is
						// rebuilt, so clicks index the same list the adapter shows.
						LibraryComicGridDialog.this.currentQuery = query;
						sortComics(queryResultItems);
						LibraryComicGridDialog.this.filteredItems = queryResultItems;
						updateGridAdapter();
					}
					return true; // We deal with the change in this method (not
					// parent)
				}
			});
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// The adapter is closed and the lists emptied before the result is built; the change sets
		// are not touched by clean and still reach the intent.
		final GridView gridview = (GridView) findViewById(R.id.gridview);
		closeAdapter(gridview);
		clean();

		final Intent intent = getIntent();
		// Read-state changes go out whenever present; removed comics are attached only on the
		// RESULT_MODIFIED path.
		if (this.modifiedComics.size() > 0) {
			final CollectionComicRead[] modifiedComicsId = this.modifiedComics.toArray(new CollectionComicRead[] {});
			intent.putExtra(MODIFIED_COMICS_EXTRA_ID, modifiedComicsId);
		}
		intent.putExtra(REFRESHED_COMICS_EXTRA_ID, this.refreshed);
		if (this.modified || this.refreshed) {
			if (this.deletedComics.size() > 0) {
				final CollectionComic[] deletedComicsId = this.deletedComics.toArray(new CollectionComic[] {});
				intent.putExtra(DELETED_COMICS_EXTRA_ID, deletedComicsId);
			}
			setResult(RESULT_MODIFIED, intent);
		} else {
			setResult(RESULT_CANCELED, intent);
		}

		try {
			// Errors while closing are only logged, so leaving the screen never fails here; the
			// field is cleared so a later getDbHelper fetches a new helper.
			this.dbHelper.close();
		} catch (final Throwable t) {
			LOG.error("Error while closing db.", t);
		}
		this.dbHelper = null;

		// Default behaviour
		super.onBackPressed();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.telderia.geek.bdviewer.gui.CustomActivity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// The icon in the action bar is clicked
		case android.R.id.home:
			onBackPressed();
			handled = true;
			break;
		// Only the first collection id is refreshed. The local or online progress dialog is chosen
		// from the provider, and nothing happens when the collection or its library is missing.
		case R.id.refresh_library:
			if (this.collectionIds != null && this.collectionIds.length > 0) {
				// Start Intent to get the result
				final Bundle param = new Bundle();
				// We refresh only the first
				final long collectionId = this.collectionIds[0];
				final Collection collection = this.dbHelper.findCollection(collectionId);
				if (collection != null) {
					final long libraryId = collection.getLibraryId();
					final Library library = this.dbHelper.findLibrary(libraryId);
					if (library != null) {
						param.putLong(LIBRARY_ID_KEY, libraryId);
						param.putLong(COLLECTION_ID_KEY, collectionId);

						final Provider.Type providerType = library.getProviderType();
						final Provider provider = ProviderFactory.getProvider(providerType);
						if (provider.isLocal()) {
							CoreHelper.showDialog(this, DIALOG_REFRESH_LOCAL_PROGRESS, param);
						} else {
							CoreHelper.showDialog(this, DIALOG_REFRESH_ONLINE_PROGRESS, param);
						}
					}
				}
			}
			handled = true;
			break;
		case R.id.filter_library:
			final int filterOptions = R.array.library_filter_options;

			// The tapped index maps to a filter mode, which is applied to the full comicItems
			// without the current search query, then sorted and shown through updateGridAdapter.
			new AlertDialog.Builder(LibraryComicGridDialog.this).setItems(filterOptions, new DialogInterface.OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					switch (which) {
					case 0: // All
						LibraryComicGridDialog.this.filterMode = LibraryFilterMode.ALL;
						LibraryComicGridDialog.this.filteredItems = filterComics(LibraryComicGridDialog.this.comicItems);
						break;
					case 1: // Only not readed
						LibraryComicGridDialog.this.filterMode = LibraryFilterMode.ONLY_NOT_READ;
						LibraryComicGridDialog.this.filteredItems = filterComics(LibraryComicGridDialog.this.comicItems);
						break;
					case 2: // Only readed
						LibraryComicGridDialog.this.filterMode = LibraryFilterMode.ONLY_READ;
						LibraryComicGridDialog.this.filteredItems = filterComics(LibraryComicGridDialog.this.comicItems);
						break;
					}

					sortComics(LibraryComicGridDialog.this.filteredItems);
					updateGridAdapter();
				}
			}).show();
			handled = true;
			break;
		case R.id.sort_library:
			// Compute the maximum cover size for display
			final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			final SharedPreferences preferences = Preference.getPreference(this);
			final float coverSizeValue = preferences.getFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE, LibraryCoverSize.DEFAULT.getSize());
			LibraryCoverSize coverSize;
			try {
				coverSize = LibraryCoverSize.get(coverSizeValue);
			} catch (final Exception e) {
				coverSize = LibraryCoverSize.DEFAULT;
			}
			final int coverWidth = (int) (Math.min(display.getWidth(), display.getHeight()) * PADDING_RATIO / coverSize.getSize());
			final int coverHeight = coverWidth * 3 / 2;

			final int sortOptions = R.array.library_sort_options;

			// Each choice sorts filteredItems in place, stores the mode, builds a new adapter and
			// a new layout and attaches the listeners again. Only ascending title order may keep
			// the quick access bar, and only while no search text is set.
			new AlertDialog.Builder(LibraryComicGridDialog.this).setItems(sortOptions, new DialogInterface.OnClickListener() {
				private LibraryComicGridAdapter adapter;

				@SuppressLint("NewApi")
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					switch (which) {
					case 0: // Ascending order Alpha
						LibraryComicGridDialog.this.sortMode = LibrarySortMode.ALPHA;
						Collections.sort(LibraryComicGridDialog.this.filteredItems, ITEM_TITLE_COMPARATOR);
						this.adapter = new LibraryComicGridAdapter(LibraryComicGridDialog.this, LibraryComicGridDialog.this.filteredItems, coverWidth, coverHeight);
						// Update the layout if needed
						if (LibraryComicGridDialog.this.currentQuery == null || LibraryComicGridDialog.this.currentQuery.length() == 0) {
							setContentView(R.layout.library_grid);
						} else {
							setContentView(R.layout.library_grid_no_quick_access);
						}
						final GridView gridview = (GridView) findViewById(R.id.gridview);
						// The width is set through runOnUiThread, so it is applied after this
						// click handler returns.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								gridview.setColumnWidth(coverWidth);
							}
						});

						gridview.setOnItemClickListener(new ClickListener(gridview));
						gridview.setOnItemLongClickListener(new LongClickListener());
						// The letter map must be rebuilt from the newly sorted list before letters
						// are greyed out, since both depend on the item positions.
						generateQuickAccessMap(LibraryComicGridDialog.this.filteredItems);
						grayedOutInvalidQuickAccess();
						closeAdapter(gridview);
						gridview.setFastScrollEnabled(true);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							gridview.setFastScrollAlwaysVisible(true);
						}
						gridview.setAdapter(this.adapter);
						break;
					case 1: // Descending order Alpha
						LibraryComicGridDialog.this.sortMode = LibrarySortMode.INVERT_ALPHA;
						Collections.sort(LibraryComicGridDialog.this.filteredItems, ITEM_TITLE_COMPARATOR_INVERTED);
						this.adapter = new LibraryComicGridAdapter(LibraryComicGridDialog.this, LibraryComicGridDialog.this.filteredItems, coverWidth, coverHeight);
						// Update the layout if needed
						setContentView(R.layout.library_grid_no_quick_access);
						final GridView gridview2 = (GridView) findViewById(R.id.gridview);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								gridview2.setColumnWidth(coverWidth);
							}
						});
						gridview2.setOnItemClickListener(new ClickListener(gridview2));
						gridview2.setOnItemLongClickListener(new LongClickListener());
						closeAdapter(gridview2);
						gridview2.setFastScrollEnabled(false);
						gridview2.setAdapter(this.adapter);
						break;
					case 2: // Ascending order Creation date
					case 4: // Ascending order Refreshed date
						LibraryComicGridDialog.this.sortMode = which == 2 ? LibrarySortMode.CREATION : LibrarySortMode.REFRESHED;
						Collections.sort(LibraryComicGridDialog.this.filteredItems, ITEM_DATE_COMPARATOR);
						this.adapter = new LibraryComicGridAdapter(LibraryComicGridDialog.this, LibraryComicGridDialog.this.filteredItems, coverWidth, coverHeight);
						// Update the layout if needed
						setContentView(R.layout.library_grid_no_quick_access);
						final GridView gridview3 = (GridView) findViewById(R.id.gridview);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								gridview3.setColumnWidth(coverWidth);
							}
						});
						gridview3.setOnItemClickListener(new ClickListener(gridview3));
						gridview3.setOnItemLongClickListener(new LongClickListener());
						closeAdapter(gridview3);
						gridview3.setFastScrollEnabled(false);
						gridview3.setAdapter(this.adapter);
						break;
					case 3: // Descending order Creation date
					case 5: // Descending order Refreshed date
						LibraryComicGridDialog.this.sortMode = which == 3 ? LibrarySortMode.INVERT_CREATION : LibrarySortMode.INVERT_REFRESHED;
						Collections.sort(LibraryComicGridDialog.this.filteredItems, ITEM_DATE_COMPARATOR_INVERTED);
						this.adapter = new LibraryComicGridAdapter(LibraryComicGridDialog.this, LibraryComicGridDialog.this.filteredItems, coverWidth, coverHeight);
						// Update the layout if needed
						setContentView(R.layout.library_grid_no_quick_access);
						final GridView gridview4 = (GridView) findViewById(R.id.gridview);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								gridview4.setColumnWidth(coverWidth);
							}
						});
						gridview4.setOnItemClickListener(new ClickListener(gridview4));
						gridview4.setOnItemLongClickListener(new LongClickListener());
						closeAdapter(gridview4);
						gridview4.setFastScrollEnabled(false);
						gridview4.setAdapter(this.adapter);
						break;
					}
				}
			}).show();
			handled = true;
			break;
		}

		return handled;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// After LibraryList returns OK the grid is cleared and reloaded without the empty check,
		// and a bookmark result is passed straight on to the caller.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_ADD_LIBRARY:
				// Reload the bdth from the DB
				getDbHelper();
				clean();
				initLibrary(false);
				break;
			case REQUEST_BOOKMARK:
				setResult(RESULT_OK, data);
				finish();
				break;
			default:
				break;
			}
		} else if (resultCode == RESULT_MODIFIED) {
			// When a refresh is performed
			initLibrary(false);
		} else if (this.comicItems == null || this.comicItems.isEmpty()) {
			getDbHelper();
			final List<Library> listOfLibrary = this.dbHelper.listOfLibrary(true);
			if (listOfLibrary == null || listOfLibrary.isEmpty()) {
				onBackPressed();
			} else {
				initLibrary(false);
			}
		}
	}

	/**
	 * Returns the helper after calling open on it every time, fetching the shared instance first
	 * if the field was cleared. The lock keeps the UI thread and the loading threads from racing
	 * on the field.
	 */
	private LibraryDBHelper getDbHelper() {
		synchronized (this.dbHelperLock) {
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
	 * Closes the grid's current adapter, if any; callers do this before replacing or dropping it.
	 */
	private void closeAdapter(final GridView gridview) {
		final LibraryComicGridAdapter adapter = (LibraryComicGridAdapter) gridview.getAdapter();
		if (adapter != null) {
			adapter.close();
		}
	}

	/**
	 * Maps each uppercased first letter to the position of its first item. Example: titles
	 * "apple", "Avatar", "", "batman" give A=0 and B=3; the index also counts items with empty or
	 * null titles so values stay grid positions.
	 */
	private void generateQuickAccessMap(final List<ComicItem> newComicItems) {
		this.quickAccess.clear();
		if (newComicItems != null) {
			int index = 0;
			for (final ComicItem item : newComicItems) {
				final String title = item.getTitle();
				if (title != null && title.length() > 0) {
					String letter = title.substring(0, 1);
					letter = letter.toUpperCase();

					// For the first item with this first letter, is store in the map (dico)
					if (this.quickAccess.get(letter) == null) {
						this.quickAccess.put(letter, index);
					}
				}
				index++;
			}
		}
	}

	/**
	 * Disables each letter view whose tag has no entry in quickAccess; it never re-enables one. It
	 * does nothing when the current layout has no quick access bar.
	 */
	private void grayedOutInvalidQuickAccess() {
		final LinearLayout indexedView = (LinearLayout) findViewById(R.id.library_indexed);
		if (indexedView != null) {
			final int indexedViewCount = indexedView.getChildCount();
			for (int i = 0; i < indexedViewCount; i++) {
				final View textView = indexedView.getChildAt(i);
				if (textView != null) {
					final String tag = (String) textView.getTag();
					if (this.quickAccess.get(tag) == null) {
						textView.setEnabled(false);
					}
				}
			}
		}
	}

	/**
	 * Keeps items whose lowercased title starts with the lowercased query; an empty query returns
	 * the list itself. Suggestions are built only for queries of two or more characters, as
	 * distinct lowercased titles in sorted order, leaving out a title equal to the query.
	 */
	private List<ComicItem> filterComics(final List<ComicItem> newComicItems, String query) {
		List<ComicItem> filteredItems;
		boolean searchSuggestions;
		if (query != null && query.length() > 1) {
			searchSuggestions = true;
		} else {
			searchSuggestions = false;
		}

		// The filter does not deal with uppercase
		query = query.toLowerCase();

		// Subset of comic, according to the query
		final MatrixCursor cursor = new MatrixCursor(new String[] { BaseColumns._ID, TITLE_COLUMN });
		// Normal comic process if no query is provided
		final TreeSet<String> titles = new TreeSet<String>();
		// Example: query "Ba" over "Batman", "Bamboo" and "ba" keeps all three items and suggests
		// "bamboo" and "batman".
		if (query == null || query.length() == 0) {
			filteredItems = newComicItems;
		} else if (newComicItems != null) {
			filteredItems = new ArrayList<ComicItem>();
			for (final ComicItem group : newComicItems) {
				String title = group.getTitle();
				if (title != null) {
					title = title.toLowerCase();
				}
				if (title != null && title.startsWith(query)) {
					if (searchSuggestions && !title.equals(query)) {
						titles.add(title);
					}
					filteredItems.add(group);
				}
			}
			// Create the suggestion object to return to the listener
			if (searchSuggestions) {
				int suggestionIndex = 0;
				for (final String title : titles) {
					cursor.addRow(new Object[] { suggestionIndex++, title });
				}
			}
		} else {
			filteredItems = new ArrayList<ComicItem>();
		}

		// Update the suggestion adapter
		this.suggestionAdapter.changeCursor(cursor);

		return filteredItems;
	}

	/**
	 * Rebuilds the whole grid from filteredItems with the current cover size. The quick access
	 * layout is used only for title sorting with no search text, and setContentView replaces the
	 * grid, so listeners, letter map and fast-scroll state are set again on the new view.
	 */
	private void updateGridAdapter() {
		// Compute the maximum cover size for display
		// And update the height/width ratio
		final SharedPreferences preferences = Preference.getPreference(this);
		final float coverSizeValue = preferences.getFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE, LibraryCoverSize.DEFAULT.getSize());
		LibraryCoverSize coverSize;
		try {
			coverSize = LibraryCoverSize.get(coverSizeValue);
		} catch (final Exception e) {
			coverSize = LibraryCoverSize.DEFAULT;
		}
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		final int coverWidth = (int) (Math.min(display.getWidth(), display.getHeight()) * PADDING_RATIO / coverSize.getSize());
		final int coverHeight = coverWidth * 3 / 2;
		final LibraryComicGridAdapter adapter = new LibraryComicGridAdapter(LibraryComicGridDialog.this, LibraryComicGridDialog.this.filteredItems, coverWidth, coverHeight);

		// Update the layout if needed
		final boolean indexed = (this.sortMode == LibrarySortMode.ALPHA || this.sortMode == LibrarySortMode.INVERT_ALPHA)
				&& (this.currentQuery == null || this.currentQuery.length() == 0);
		if (indexed) {
			setContentView(R.layout.library_grid);
		} else {
			setContentView(R.layout.library_grid_no_quick_access);
		}

		final GridView gridview = (GridView) findViewById(R.id.gridview);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				gridview.setColumnWidth(coverWidth);
			}
		});
		gridview.setOnItemClickListener(new ClickListener(gridview));
		gridview.setOnItemLongClickListener(new LongClickListener());
		if (indexed) {
			generateQuickAccessMap(this.filteredItems);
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

	/**
	 * Loads the comics of every collection in collectionIds into ComicItems, then filters, sorts
	 * and hands the result to a new adapter on the UI thread. setDialog must be called before
	 * start, because run drives that progress dialog.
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
		@Override
		public void run() {
			try {
				final GridView gridview = (GridView) findViewById(R.id.gridview);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						gridview.setFastScrollEnabled(true);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							gridview.setFastScrollAlwaysVisible(true);
						}
					}
				});

				final SharedPreferences preferences = Preference.getPreference(LibraryComicGridDialog.this);
				// Invalid stored grouping names fall back to DEFAULT; the grouping only matters
				// when several collections are shown.
				final String collectionGroupingString = preferences.getString(ChallengerViewer.PROPERTY_LIBRARY_COLLECTION_GROUPING, LibraryCollectionGrouping.DEFAULT.name());
				LibraryCollectionGrouping libraryCollectionGrouping;
				try {
					libraryCollectionGrouping = LibraryCollectionGrouping.valueOf(collectionGroupingString);
				} catch (final Exception e) {
					libraryCollectionGrouping = LibraryCollectionGrouping.DEFAULT;
				}

				final List<ComicItem> newComicItems = new ArrayList<ComicItem>();

				// Use the first title of the collections as the dialog title
				String title = null;
				for (final long collectionId : LibraryComicGridDialog.this.collectionIds) {
					final Collection collection = getDbHelper().findCollection(collectionId);
					if (collection != null) {
						if (title == null) {
							title = collection.getName();
						}
						final Library library = getDbHelper().findLibrary(collection.getLibraryId());
						final Provider.Type providerType = library.getProviderType();
						final String providerExtra = library.getProviderExtra();

						final List<Comic> comics = getDbHelper().listOfComic(collectionId);
						// The progress bar restarts for each collection, counting that
						// collection's comics.
						this.dialog.setIndeterminate(false);
						this.dialog.setProgress(0);
						this.dialog.setMax(comics.size());
						LibraryComicGridDialog.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								InitLibraryThread.this.dialog.setMessage(LOADING_ITEM_MSG + collection.getName());
							}
						});
						// A comic with no saved current page opens at its first page. When the
						// thread is interrupted, the inner loop stops after adding the current
						// comic; the flag stays set, so each later collection adds at most its
						// first comic.
						for (final Comic comic : comics) {
							final long currentComicId = comic.getComicId();
							final int currentPageIndex = comic.getCurrentPageIndex();
							final int pageCount = comic.getPageCount();
							final Date itemCreationDate = comic.getCreationDate();
							String pageToLoad = comic.getCurrentPage();
							final String firstPage = comic.getFirstPage();
							final boolean bookmarked = getDbHelper().hasBookmark(currentComicId);

							if (pageToLoad == null) {
								pageToLoad = firstPage;
							}

							String s;
							// With several collections and prefix grouping the item title becomes
							// the collection name, " - ", then the comic name, e.g. "Saga - Part
							// 1", which also decides its quick access letter.
							if (LibraryComicGridDialog.this.collectionIds.length > 1
									&& libraryCollectionGrouping == LibraryCollectionGrouping.YES_WITH_PREFIX) {
								s = collection.getName() + " - " + comic.getName();
							} else {
								s = comic.getName();
							}
							final ComicItem comicItem = new ComicItem(currentComicId, s, comic.getPath(), pageToLoad,
									firstPage, currentPageIndex, pageCount, providerType, providerExtra,
									itemCreationDate, comic.isAlreadyRead(), bookmarked);
							newComicItems.add(comicItem);
							this.dialog.incrementProgressBy(1);
							if (isInterrupted()) {
								break;
							}
						}
					}
				}

				final String finalTitle = title;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// update the title
						if (finalTitle != null) {
							setTitle(finalTitle);
						} else {
							setTitle(R.string.library_dialog);
						}
					}
				});

				// Compute the maximum cover size for display
				// And update the height/width ratio
				final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
				// Same formula as in updateGridAdapter, but with the size passed in by initLibrary
				// rather than read again.
				final int coverWidth = (int) (Math.min(display.getWidth(), display.getHeight()) * PADDING_RATIO / this.coverSize);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						gridview.setColumnWidth(coverWidth);
					}
				});
				final int coverHeight = coverWidth * 3 / 2;

				// The lists are replaced from this worker thread; the adapter itself is only
				// attached to the grid inside runOnUiThread below.
				LibraryComicGridDialog.this.comicItems = newComicItems;

				// Apply the filter mode
				if (LibraryComicGridDialog.this.filterMode == null) {
					final String filterModeString = preferences.getString(ChallengerViewer.PROPERTY_LIBRARY_FILTER_MODE, LibraryFilterMode.DEFAULT.name());
					try {
						LibraryComicGridDialog.this.filterMode = LibraryFilterMode.valueOf(filterModeString);
					} catch (final Exception e) {
						LibraryComicGridDialog.this.filterMode = LibraryFilterMode.DEFAULT;
					}
				}
				LibraryComicGridDialog.this.filteredItems = filterComics(newComicItems);

				// Apply the sort mode
				if (LibraryComicGridDialog.this.sortMode == null) {
					final String sortModeString = preferences.getString(ChallengerViewer.PROPERTY_LIBRARY_SORT_MODE, LibrarySortMode.DEFAULT.name());
					try {
						LibraryComicGridDialog.this.sortMode = LibrarySortMode.valueOf(sortModeString);
					} catch (final Exception e) {
						LibraryComicGridDialog.this.sortMode = LibrarySortMode.DEFAULT;
					}
				}
				sortComics(LibraryComicGridDialog.this.filteredItems);

				// The comic to select is looked up in the filtered, sorted list; if the filter hid
				// it, nothing is selected and comicId keeps its value for the next load.
				int selectedComicIndex = -1;
				if (LibraryComicGridDialog.this.comicId != -1) {
					final int size = LibraryComicGridDialog.this.filteredItems.size();
					for (int i = 0; i < size; i++) {
						final ComicItem selectedComicItem = LibraryComicGridDialog.this.filteredItems.get(i);
						if (selectedComicItem != null
								&& selectedComicItem.getComicId() == LibraryComicGridDialog.this.comicId) {
							selectedComicIndex = i;
							break;
						}
					}
				}
				final int selectedComicIndexFinal = selectedComicIndex;
				final LibraryComicGridAdapter adapter = new LibraryComicGridAdapter(
						LibraryComicGridDialog.this, LibraryComicGridDialog.this.filteredItems, coverWidth, coverHeight);

				// The letter map is built here on the worker thread, while greying out letters
				// waits for the UI thread because it touches views.
				if (LibraryComicGridDialog.this.sortMode == LibrarySortMode.ALPHA
						|| LibraryComicGridDialog.this.sortMode == LibrarySortMode.INVERT_ALPHA) {
					generateQuickAccessMap(LibraryComicGridDialog.this.filteredItems);
				}

				// Update the UI
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (LibraryComicGridDialog.this.sortMode == LibrarySortMode.ALPHA
								|| LibraryComicGridDialog.this.sortMode == LibrarySortMode.INVERT_ALPHA) {
							grayedOutInvalidQuickAccess();
						}
						closeAdapter(gridview);
						gridview.setAdapter(adapter);

						try {
							if (selectedComicIndexFinal != -1) {
								gridview.setSelection(selectedComicIndexFinal);
								// Reinit the comicId
								LibraryComicGridDialog.this.comicId = -1;
							}
						} catch (final Exception e) {
							LOG.error("Unable to select current comics", e);
						}
					}
				});

				// The progress dialog is removed through its owner activity under the id matching
				// checkEmpty; when no owner is set it stays up.
				final Activity activity = this.dialog.getOwnerActivity();
				if (activity != null) {
					if (this.checkEmpty) {
						activity.removeDialog(DIALOG_PROGRESS_CHECK_EMPTY);
					} else {
						activity.removeDialog(DIALOG_PROGRESS_NO_CHECK);
					}
				}

				// If needed (and possible), start the managelibrary activity
				if (this.checkEmpty && (newComicItems == null || newComicItems.isEmpty())) {
					final Intent manageLibraryIntent = new Intent(LibraryComicGridDialog.this, LibraryList.class);
					startActivityForResult(manageLibraryIntent, REQUEST_ADD_LIBRARY);
				}
			} finally {
				// Resetting the guard in finally lets a later initLibrary run even if this load
				// threw.
				LibraryComicGridDialog.this.refreshThreadRunning.compareAndSet(true, false);
			}
		}
	}

	/**
	 * Scans one provider folder and writes the library, one collection and its comics to the
	 * database, then reloads the grid. setProgressBar must be called before start. With
	 * cleanOldEntries, comics not refreshed during this run are removed afterwards.
	 */
	private final class InsertComicsHierarchyInDBThread extends CustomThread {
		private final String filePath;
		private final String providerName;
		private final long selectedLibraryId;
		private final long selectedCollectionId;
		private final boolean inTransaction;
		private final boolean cleanOldEntries;
		private LibraryProgressDialog progress;
		private Dialog progressDialog;
		private int dialogId;

		public InsertComicsHierarchyInDBThread(final boolean inTransaction, final boolean cleanOldEntries,
				final String providerName, final String filePath, final long selectedLibraryId,
				final long selectedCollectionId, final int dialogId) {
			this.inTransaction = inTransaction;
			this.cleanOldEntries = cleanOldEntries;
			this.providerName = providerName;
			this.filePath = filePath;
			this.selectedLibraryId = selectedLibraryId;
			this.selectedCollectionId = selectedCollectionId;
			this.dialogId = dialogId;
		}

		public void setProgressBar(final Dialog progressDialog, final LibraryProgressDialog progress) {
			this.progressDialog = progressDialog;
			this.progress = progress;
		}

		@Override
		public void run() {
			// Taken before any insert so that cleanLibrary can tell comics touched by this run
			// from older ones.
			final long refreshStartDate = System.currentTimeMillis();

			// Get provider type
			Provider.Type providerType;
			try {
				// An unknown provider name falls back to the default type instead of failing.
				providerType = Provider.Type.valueOf(this.providerName);
			} catch (final Exception e) {
				providerType = Provider.Type.DEFAULT;
			}

			// Get the provider
			final Provider provider = ProviderFactory.getProvider(providerType);
			// The folder cache is cleared first so the scan reads the current contents of the
			// provider.
			provider.clearFolderCache();

			final GridView gridview = (GridView) findViewById(R.id.gridview);
			final ProviderEntry file = provider.getFile(this.filePath, gridview);

			// Provider must directory
			if (file != null && file.isFolder()) {
				final SQLiteDatabase database = getDbHelper().getDatabase();
				if (this.inTransaction) {
					database.beginTransaction();
				}
				try {
					final SharedPreferences preferences = Preference.getPreference(LibraryComicGridDialog.this);
					final File cacheDir = AbstractChallengerImageView.getCacheFolder(LibraryComicGridDialog.this, preferences);
					final File coverFolder = new File(cacheDir, COVER_FOLDER);

					CoverGeneration coverGenerationMode;
					try {
						final String coverGenerationModeString = preferences.getString(ChallengerViewer.PROPERTY_LIBRARY_COVER_GENERATION_MODE, CoverGeneration.DEFAULT.name());
						coverGenerationMode = CoverGeneration.valueOf(coverGenerationModeString);
					} catch (final Exception e) {
						coverGenerationMode = CoverGeneration.DEFAULT;
					}

					Library library;
					// An id of -1 builds a new library from the scanned folder; otherwise the
					// stored library gets a new refresh date. insertLibrary is called in both
					// cases.
					if (this.selectedLibraryId == -1) {
						final String providerExtra = provider.getExtra(preferences);
						library = new Library(providerType, providerExtra, file.getName(), file.getPath(),
								file.getPrettyPath(), true);
					} else {
						library = getDbHelper().findLibrary(this.selectedLibraryId);
						library.setRefreshDate(System.currentTimeMillis());
					}
					getDbHelper().insertLibrary(library);

					final Collection collection = getDbHelper().findCollection(this.selectedCollectionId);

					// Set the UI parameters
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							InsertComicsHierarchyInDBThread.this.progressDialog.setTitle(R.string.library_menu_add_message);
						}
					});
					// The global bar counts collections; one collection is refreshed here, so it
					// goes from 0 of 1 to 1 of 1.
					this.progress.updateGlobalProgress(0, 1);
					this.progress.setGlobalIndeterminate(false);
					this.progress.setDownloadIndeterminate(false);
					this.progress.updateCurrentProgress(0);
					this.progress.updateDownloadProgress(0);
					this.progress.updateGlobalHeader(collection.getName());

					// Update the collection refresh date
					collection.setRefreshDate(System.currentTimeMillis());
					getDbHelper().insertCollection(collection);

					// Insert the comic list in the database
					final List<Comic> comics = LibraryProviderHelper.getComics(library, collection,
							LibraryComicGridDialog.this, LibraryComicGridDialog.this, refreshStartDate, coverFolder,
							coverGenerationMode, this.progress);

					int currentProgress = 0;
					if (!comics.isEmpty()) {
						final int comicCount = comics.size();
						// Interruption is checked before each insert, so the comic being inserted
						// is always finished; the per-comic bar counts inserted comics against the
						// total.
						for (final Comic comic : comics) {
							if (isInterrupted()) {
								break;
							}

							// Set the UI parameters
							this.progress.updateCurrentHeader(comic.getName());
							this.progress.updateDownloadHeader(comic.getName());
							this.progress.updateDownloadProgress(0);

							getDbHelper().insertComic(comic, provider, LibraryComicGridDialog.this, coverFolder,
									coverGenerationMode, this.progress.getDownloadProgressBar());
							currentProgress++;
							this.progress.updateCurrentProgress(currentProgress, comicCount);
						}
					}
					// The single collection is done
					this.progress.updateGlobalProgress(1, 1);

					// Skipped when interrupted, so a cancelled refresh never deletes entries. An
					// empty scan deletes the whole collection; otherwise cleanLibrary removes what
					// was not refreshed since refreshStartDate.
					if (!isInterrupted() && this.cleanOldEntries) {
						// Remove not refreshed comics
						if (this.selectedLibraryId != -1 && this.selectedCollectionId != -1) {
							if (comics.isEmpty()) {
								getDbHelper().deleteCollection(this.selectedCollectionId);
							} else {
								getDbHelper().cleanLibrary(this.selectedLibraryId, this.selectedCollectionId,
										refreshStartDate);
							}
						}
					}

					// Commit Transaction
					if (!isInterrupted()) {
						// With a transaction, it is marked successful only when not interrupted,
						// so the endTransaction in finally rolls back a cancelled run.
						if (this.inTransaction) {
							database.setTransactionSuccessful();
						}
					}

				} finally {
					if (this.inTransaction) {
						database.endTransaction();
					}
				}

				removeDialog(this.dialogId);

				// Reload files
				if (!isInterrupted()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							clean();
							initLibrary(false);
						}
					});
				}
			} else {
				removeDialog(this.dialogId);
				CoreHelper.showErrorToast(gridview, getString(R.string.library_folder_not_found_message));
			}
		}
	}

	/**
	 * Opens the tapped comic. It checks the position against a snapshot of filteredItems, resolves
	 * the page on a background task, and on success finishes with the path in the launching
	 * intent, closing the adapter and database first.
	 */
	private final class ClickListener implements AdapterView.OnItemClickListener {
		private final GridView gridview;

		private ClickListener(final GridView gridview) {
			this.gridview = gridview;
		}

		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			// Play the comic
			final List<ComicItem> tempFilteredItems = LibraryComicGridDialog.this.filteredItems;
			if (tempFilteredItems != null && position >= 0 && position < tempFilteredItems.size()) {
				final ComicItem comic = tempFilteredItems.get(position);

				// A page must exists. If the comic does not exists, generate a FileNotFoundExcception
				final SharedPreferences preferences = Preference.getPreference(LibraryComicGridDialog.this);
				// Invalid autoload names fall back to DEFAULT; NOTHING always opens the first page
				// and ignores the saved position.
				final String autoloadName = preferences.getString(ChallengerViewer.PROPERTY_LIBRARY_AUTOLOAD, LibraryAutoLoad.DEFAULT.name());
				LibraryAutoLoad autoload;
				try {
					autoload = LibraryAutoLoad.valueOf(autoloadName);
				} catch (final Exception e) {
					autoload = LibraryAutoLoad.DEFAULT;
				}

				final Intent intent = getIntent();
				final String comicPath = comic.getPath();
				final Provider.Type providerType = comic.getProviderType();
				final Provider provider = ProviderFactory.getProvider(providerType);
				// The provider is initialised with the comic's own extra data before the
				// background task uses it.
				provider.init(LibraryComicGridDialog.this, comic.getProviderExtra(), preferences);

				final String comicPathFinal = comicPath;
				final LibraryAutoLoad autoloadFinal = autoload;

				// The dialog is shown during treatment since it's an asynchronous task
				new AsyncTaskWithProgressLoop<Void, Void, ProviderEntry>(LibraryComicGridDialog.this, false) {
					private String compressedArchivePathInternal = null;

					/*
					 * (non-Javadoc)
					 *
					 * @see android.os.AsyncTask#doInBackground(Params[])
					 */
					@Override
					protected ProviderEntry doInBackground(final Void... params) {
						String compressedArchivePath = null;
						String pageToLoad = comic.getPageToLoad();

						if (autoloadFinal == LibraryAutoLoad.NOTHING) {
							pageToLoad = comic.getFirstPage();
						}
						else {
							// Without a saved page the comic path itself is opened.
							if (pageToLoad == null) {
								pageToLoad = comicPathFinal;
							} else {
								// Detects if page root path is part of the full path
								// If it's not the case, the pagepath is composed of
								// local root archive path and the internal file to open
								if (provider.isHierarchical()) {
									if (!pageToLoad.startsWith(comicPathFinal)) {
										compressedArchivePath = pageToLoad;
										pageToLoad = comicPathFinal;
									}
								}
								else {
									final ProviderEntry entry = provider.getFile(comicPathFinal, view);
									if (entry != null && entry.isFile()) {
										compressedArchivePath = pageToLoad;
										pageToLoad = comicPathFinal;
									}
								}

								// Special epub book case
								if (comicPathFinal.toLowerCase().endsWith(".epub") || comic.getTitle().toLowerCase().endsWith(".epub")) {
									final String bookInfos = comic.getPageToLoad();
									if (bookInfos != null) {
										final String[] infos = bookInfos.split(" ");
										if (infos.length == 2) {
											try {
												final int bookIndex = Integer.parseInt(infos[0]);
												final int bookPosition = Integer.parseInt(infos[1]);

												// Save it in the configuration file
												final SharedPreferences.Editor propertyEditor = preferences.edit();
												propertyEditor.putInt(ChallengerViewer.PROPERTY_LIBRARY_BOOK_INDEX, bookIndex);
												propertyEditor.putInt(ChallengerViewer.PROPERTY_LIBRARY_BOOK_POSITION, bookPosition);
												propertyEditor.commit();
											} catch (final Exception e) {
												LOG.error("Error while saving book paramters", e);
											}
										}
									}
								}
							}
						}

						// Retrieve the page path
						this.compressedArchivePathInternal = compressedArchivePath;
						ProviderEntry resultEntry;
						// Non-hierarchical providers with autoload first resolve the comic path
						// and fall back to the page only when that path is a folder; every other
						// case resolves the page directly.
						if (!provider.isHierarchical() && autoloadFinal != LibraryAutoLoad.NOTHING) {
							// The file returned
							resultEntry = provider.getFile(comicPathFinal, null);
							if (resultEntry != null) {
								if (resultEntry.isFolder()) {
									resultEntry = provider.getFile(pageToLoad, null);
								}
							} else {
								resultEntry = null;
							}
						} else {
							resultEntry = provider.getFile(pageToLoad, null);
						}

						return resultEntry;
					}

					/*
					 * (non-Javadoc)
					 *
					 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
					 */
					@Override
					protected void onPostExecute(final ProviderEntry file) {
						super.onPostExecute(file);

						// A null entry means the file could not be found: a toast is shown and the
						// activity stays open.
						if (file == null) {
							// The FileNotFoundException
							final String errorMessage = getString(R.string.library_file_not_found_message);
							CoreHelper.showErrorToast(view, errorMessage);
						} else {
							// Call the viewer with the right file path
							if (this.compressedArchivePathInternal != null) {
								// The extras go into the intent that started this activity, which
								// is then returned as the result.
								intent.putExtra("COMPRESSED_ARCHIVE_PATH", this.compressedArchivePathInternal);
							}
							intent.putExtra("RESULT_PATH", file.getPath());

							// Save provider information
							intent.putExtra("DIALOG_PROVIDER", providerType.name());
							intent.putExtra(PROVIDER_EXTRA, comic.getProviderExtra());
							provider.saveProperties(preferences, intent);

							// Update result
							closeAdapter(ClickListener.this.gridview);

							// Close the database
							if (LibraryComicGridDialog.this.dbHelper != null) {
								// The database is closed before finishing; onRestart or
								// getDbHelper reopens it if the activity is used again.
								try {
									LibraryComicGridDialog.this.dbHelper.close();
								} catch (final Throwable t) {
									LOG.error("Error while closing db.", t);
								}
								LibraryComicGridDialog.this.dbHelper = null;
							}

							// Exit
							setResult(RESULT_OK, intent);
							finish();
						}
					}
				}.execute();
			}
		}
	}

	/**
	 * Opens the action dialog for the comic at the pressed position in filteredItems and consumes
	 * the long click so no normal click follows.
	 */
	private final class LongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(final AdapterView<?> parent, final View v, final int position, final long id) {
			final ComicItem comic = LibraryComicGridDialog.this.filteredItems.get(position);

			final Bundle param = new Bundle();
			param.putLong(COMIC_ID_KEY, comic.getComicId());
			CoreHelper.showDialog(LibraryComicGridDialog.this, DIALOG_ACTION_OPTION, param);

			return true;
		}
	}
}

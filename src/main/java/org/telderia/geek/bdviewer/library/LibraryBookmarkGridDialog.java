/*
 * Shows the bookmarks of one comic in a grid and returns the chosen bookmark's location to the
 * calling activity. Startup reads the comic id from the intent and shows a progress dialog.
 * Preparing that dialog starts a background thread, which builds sorted bookmark items and
 * installs a grid adapter on the UI thread. An atomic flag lets only one such load run at a time.
 * A tap resolves the bookmark to a provider entry off the UI thread, then finishes with RESULT_OK
 * and extras describing the file. A long press offers rename or delete through managed dialogs,
 * and each change reloads the grid.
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
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.AsyncTaskWithProgressLoop;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.thread.CustomThread;
import org.telderia.geek.bdviewer.gui.ActivityProgressDialog;
import org.telderia.geek.bdviewer.gui.CustomActivity;
import org.telderia.geek.bdviewer.gui.option.DefaultViewTheme;
import org.telderia.geek.bdviewer.gui.option.LibraryCoverSize;
import org.telderia.geek.bdviewer.library.db.Bookmark;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.Library;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.gui.BookmarkItem;
import org.telderia.geek.bdviewer.library.gui.LibraryBookmarkGridAdapter;
import org.telderia.geek.bdviewer.library.gui.sort.BookmarkItemTitleComparator;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderFactory;

/**
 * Grid View Activity that can be used as a dialog.<br/>
 * The goal is to display the bookmarks of a comic
 */
public final class LibraryBookmarkGridDialog extends CustomActivity {
    private static final Logger LOG = LoggerBuilder.getLogger(LibraryBookmarkGridDialog.class.getName());

    /**
     * Bundle key that carries the cover size from initBookmark to onPrepareDialog, where it
     * becomes the divisor of the column width.
     */
    private static final String COVER_SIZE = "coverSize";

    /**
     * Multiplied by the smaller screen side before dividing by the cover size to get the column
     * width.
     */
    private static final float PADDING_RATIO = 0.8958333f;

    /**
     * Ids for the managed dialogs handled in onCreateDialog and onPrepareDialog; the progress id
     * also doubles as the key whose preparation starts a load.
     */
    public static final int DIALOG_PROGRESS_NO_CHECK = 1;

    public static final int DIALOG_COMIC_ACTION_OPTION = 2;

    public static final int DIALOG_ACTION_OPTION = 3;

    public static final int DIALOG_ACTION_RENAME = 4;

    /**
     * Orders the loaded items before they reach the adapter, so list positions match grid
     * positions.
     */
    private static final BookmarkItemTitleComparator COMPARATOR = new BookmarkItemTitleComparator(false);

    private LibraryDBHelper dbHelper;

    /**
     * Items backing the current adapter; the click listeners index it directly by grid position,
     * so it must be replaced together with the adapter.
     */
    private List<BookmarkItem> bookmarkItems;

    /**
     * Bundle key holding the bookmark id passed from a long press to the action and rename
     * dialogs.
     */
    private static final String BOOKMARK_ID_KEY = "bookmark";

    /**
     * Guards the lazy creation of dbHelper, which the UI thread and the load thread may both
     * request.
     */
    private Object dbHelperLock = new Object();

    /**
     * True while a load thread runs; set in initBookmark and reset in the thread's finally block.
     */
    private AtomicBoolean refreshThreadRunning = new AtomicBoolean(false);

    /**
     * Id of the comic whose bookmarks are listed, read from the "comic" intent extra; -1 when
     * absent, in which case no comic is found and the grid stays empty.
     */
    private long masterComicId = -1;

    /**
     * Set only when a bookmark is deleted, so that the back action reports RESULT_MODIFIED to the
     * caller; renaming does not set it.
     */
    private boolean modified;

    /**
     * Static prefix for the progress message, refreshed on every onCreate and ending with a space
     * so the comic name can be appended directly.
     */
    private static String LOADING_ITEM_MSG;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LOADING_ITEM_MSG = ChallengerViewer.getContext().getString(R.string.library_menu_load_message) + " ";

        Intent intent = getIntent();

        setContentView(R.layout.library_grid_no_quick_access);

        GridView gridview = (GridView) findViewById(R.id.gridview);

        // A tap opens the bookmark and a long press opens the rename/delete menu.
        gridview.setOnItemClickListener(new ClickListener(gridview));
        gridview.setOnItemLongClickListener(new LongClickListener());

        // The action bar colouring is only applied where the action bar API exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            SharedPreferences preference = Preference.getPreference(this);
            String themeString = preference.getString(ChallengerViewer.PROPERTY_DEFAULT_VIEW_THEME,
                    DefaultViewTheme.DEFAULT.name());
            DefaultViewTheme theme;

            // A stored theme name that no longer matches an enum constant falls back to DEFAULT
            // instead of failing the activity start.
            try {
                theme = DefaultViewTheme.valueOf(DefaultViewTheme.class, themeString);
            } catch (Exception e) {
                theme = DefaultViewTheme.DEFAULT;
            }

            if (theme == DefaultViewTheme.COLORFUL) {
                ActionBar actionBar = getActionBar();

                if (actionBar != null) {
                    actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
                            .getColor(R.color.summer_menu_library)));
                    actionBar.setDisplayShowTitleEnabled(false);
                    actionBar.setDisplayShowTitleEnabled(true);
                }
            }
        }

        masterComicId = intent.getLongExtra("comic", -1);

        // Opens the database before the first load, which reads it from the background thread.
        getDbHelper();

        initBookmark();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onRestart()
     */
    @Override
    public void onRestart() {
        super.onRestart();

        getDbHelper();

        // Reloads only when nothing was loaded before, for example after a cancelled or empty
        // load; an existing grid is kept as is.
        if (bookmarkItems == null || bookmarkItems.isEmpty()) {
            initBookmark();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.Activity#onConfigurationChanged(android.content.res.Configuration
     * )
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.telderia.geek.bdviewer.gui.CustomActivity#isOverlayedTitle()
     */
    @Override
    protected boolean isOverlayedTitle() {
        return false;
    }

    /**
     * Starts a load unless one is already running, in which case the request is dropped rather
     * than queued.
     */
    private void initBookmark() {
        // Check if there is a refresh thread currently running
        if (this.refreshThreadRunning.compareAndSet(false, true)) {
            final SharedPreferences preferences = Preference.getPreference(this);
            // A stored size that LibraryCoverSize.get rejects falls back to DEFAULT, so the
            // divisor used later is always a size the enum provides.
            float f = preferences.getFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE,
                    LibraryCoverSize.DEFAULT.getSize());
            LibraryCoverSize coverSize;

            try {
                coverSize = LibraryCoverSize.get(f);
            } catch (Exception e) {
                coverSize = LibraryCoverSize.DEFAULT;
            }

            final Bundle param = new Bundle();

            param.putFloat(COVER_SIZE, coverSize.getSize());

            // Showing this dialog triggers onPrepareDialog, which is where the load thread is
            // actually created and started.
            CoreHelper.showDialog(this, DIALOG_PROGRESS_NO_CHECK, param);
        }
    }

    /**
     * Drops the items and detaches the adapter after closing it; a null list is left null.
     */
    private void clean() {
        if (bookmarkItems != null) {
            bookmarkItems = new ArrayList<BookmarkItem>();
        }

        GridView gridview = (GridView) findViewById(R.id.gridview);

        closeAdapter(gridview);

        gridview.setAdapter(null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.Activity#onCreateDialog(int, android.os.Bundle)
     */
    @Override
    protected Dialog onCreateDialog(int id, final Bundle bundle) {
        // Stays null for unknown ids and for an action menu whose bookmark no longer exists.
        Dialog result = null;

        switch (id) {
        case DIALOG_PROGRESS_NO_CHECK:
            // Created once and reused by showDialog; per-load setup happens in onPrepareDialog.
            final ProgressDialog progressDialog = new ActivityProgressDialog(this);

            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(R.string.library_menu_add_message);
            progressDialog.setMessage("");

            result = progressDialog;
            break;

        case DIALOG_ACTION_OPTION:
            final long actionBookmarkId = bundle.getLong(BOOKMARK_ID_KEY);
            final Bookmark actionBookmark = getDbHelper().findBookmark(actionBookmarkId);

            // If the bookmark was deleted meanwhile, no menu is built.
            if (actionBookmark != null) {
                int actionIds = R.array.bookmark_actions;

                result = new AlertDialog.Builder(this).setItems(actionIds, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removing rather than dismissing makes the next long press rebuild the
                        // menu with its own bookmark id.
                        removeDialog(DIALOG_ACTION_OPTION);

                        switch (which) {
                        case 0:
                            // Passes the same bundle on, so the rename dialog edits the bookmark
                            // that was long pressed.
                            CoreHelper.showDialog(LibraryBookmarkGridDialog.this, DIALOG_ACTION_RENAME, bundle);
                            break;

                        case 1:
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Deletion only happens after the positive confirmation;
                                        // it marks the result as modified and reloads the grid.
                                        getDbHelper().deleteBookmark(actionBookmarkId);
                                        modified = true;

                                        initBookmark();
                                        break;
                                    }
                                }
                            };

                            new AlertDialog.Builder(LibraryBookmarkGridDialog.this)
                                    .setMessage(R.string.confirmation)
                                    .setPositiveButton(R.string.yes, dialogClickListener)
                                    .setNegativeButton(R.string.no, dialogClickListener).show();
                            break;
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        removeDialog(DIALOG_ACTION_OPTION);
                    }
                }).show();
            }
            break;

        case DIALOG_ACTION_RENAME:
            // The dialog view is inflated on every creation; the rename dialog is removed after
            // each use, so each rename gets a fresh view.
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View renameLayout = inflater.inflate(R.layout.rename,
                    (ViewGroup) findViewById(R.id.rename_layout_root));
            Button renameButton = (Button) renameLayout.findViewById(R.id.rename_button);

            renameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditText textField = (EditText) renameLayout.findViewById(R.id.new_name);
                    long actionBookmarkId = bundle.getLong(BOOKMARK_ID_KEY);
                    // Reloads the bookmark by id at click time rather than reusing an object
                    // captured when the dialog was built.
                    Bookmark actionBookmark = getDbHelper().findBookmark(actionBookmarkId);

                    actionBookmark.setName(textField.getText().toString());

                    // Saves the renamed bookmark under its own comic id, then the grid is reloaded
                    // to show the new title and order.
                    getDbHelper().insertBookmark(actionBookmark.getComicId(), actionBookmark);

                    // Can possibly close custom dialog
                    removeDialog(DIALOG_ACTION_RENAME);

                    initBookmark();
                }
            });

            Button cancelButton = (Button) renameLayout.findViewById(R.id.cancel_button);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes instead of dismissing so the next rename is rebuilt with the new
                    // bookmark's bundle.
                    removeDialog(DIALOG_ACTION_RENAME);
                }
            });

            result = new Dialog(this);

            result.setTitle(R.string.rename_dialog);
            result.setContentView(renameLayout);

            break;

        default:
            break;
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.Activity#onPrepareDialog(int,
     * android.app.Dialog, android.os.Bundle)
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog, final Bundle bundle) {
        super.onPrepareDialog(id, dialog, bundle);

        switch (id) {
        case DIALOG_PROGRESS_NO_CHECK:
            final ProgressDialog progressDialog = (ProgressDialog) dialog;

            // Reads the size that initBookmark stored under COVER_SIZE.
            float coverSize = bundle.getFloat(COVER_SIZE);

            progressDialog.setIndeterminate(true);

            // A new thread is made on every preparation, so each display of the progress dialog
            // performs one load.
            final InitLibraryThread initLibraryThread = new InitLibraryThread(coverSize);

            progressDialog.setTitle(R.string.library_menu_add_message);

            // Cancelling interrupts the thread; the item loop checks the interrupt and stops
            // early, and the finally block still clears the running flag.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    initLibraryThread.interrupt();
                }
            });

            initLibraryThread.setDialog(progressDialog);
            initLibraryThread.start();
            break;

        case DIALOG_ACTION_RENAME:
            final View root = dialog.findViewById(R.id.rename_layout_root);
            EditText textField = (EditText) root.findViewById(R.id.new_name);
            long actionBookmarkId = bundle.getLong(BOOKMARK_ID_KEY);
            // The field is filled here, not in onCreateDialog, so it shows the current name of the
            // bookmark for this bundle.
            Bookmark actionBookmark = getDbHelper().findBookmark(actionBookmarkId);

            textField.setText(actionBookmark.getName());
            textField.selectAll();
            textField.requestFocus();

            // Selects the whole name and asks for the soft keyboard, so typing replaces the old
            // name at once.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            break;

        default:
            break;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        final GridView gridview = (GridView) findViewById(R.id.gridview);

        closeAdapter(gridview);

        clean();

        // Only a deletion produces RESULT_MODIFIED; otherwise the caller receives RESULT_CANCELED
        // with the original intent.
        if (modified) {
            setResult(LibraryComicGridDialog.RESULT_MODIFIED, getIntent());
        } else {
            setResult(Activity.RESULT_CANCELED, getIntent());
        }

        // Close errors are logged so that a failing close cannot block leaving the screen.
        try {
            dbHelper.close();
        } catch (Throwable e) {
            LOG.error("Error while closing db.", e);
        }

        // Cleared so a later getDbHelper call fetches and opens a helper again.
        dbHelper = null;

        super.onBackPressed();
    }

    /**
     * Return the current database helper for libraries
     */
    private LibraryDBHelper getDbHelper() {
        // Lazily fetches the shared helper and calls open() on every request, so callers get an
        // open database even after a close in onBackPressed or after a tap finishes the activity.
        LibraryDBHelper result;

        synchronized (dbHelperLock) {
            result = dbHelper;

            if (result == null) {
                result = LibraryDBHelper.getInstance();
                dbHelper = result;
            }

            // Make sure that the db is open
            result.open();
        }

        return result;
    }

    /**
     * Close the {@link GridView} adapter if needed
     */
    private void closeAdapter(final GridView gridview) {
        // Casts to the bookmark adapter, so only that adapter type may be set on this grid; a null
        // adapter is ignored.
        LibraryBookmarkGridAdapter adapter = (LibraryBookmarkGridAdapter) gridview.getAdapter();

        if (adapter != null) {
            adapter.close();
        }
    }

    /**
     * A background thread that initialize the library bookmark
     */
    private final class InitLibraryThread extends CustomThread {
        /**
         * Progress dialog updated by the thread; setDialog must be called before start, or run
         * fails on the first dialog call.
         */
        private ProgressDialog dialog;

        private final float coverSize;

        private InitLibraryThread(float coverSize) {
            this.coverSize = coverSize;
        }

        private void setDialog(ProgressDialog dialog) {
            this.dialog = dialog;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Runnable#run()
         */
        @SuppressLint("NewApi")
        @Override
        public void run() {
            // Items are collected in a local list and published only after sorting, so the
            // listeners never see a half-built list.
            try {
                final GridView gridview = (GridView) findViewById(R.id.gridview);
                final List<BookmarkItem> newBookmarkItems = new ArrayList<BookmarkItem>();
                final Comic masterComic = getDbHelper().findComic(masterComicId);

                // With an unknown comic id nothing is loaded, but the progress dialog is still
                // removed below.
                if (masterComic != null) {
                    // Starts indeterminate with a zero maximum; the maximum becomes the bookmark
                    // count once the list is known.
                    dialog.setProgress(0);
                    dialog.setMax(0);
                    dialog.setIndeterminate(true);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.setMessage(LOADING_ITEM_MSG + masterComic.getName());
                        }
                    });

                    List<Bookmark> bookmarks = getDbHelper().listOfBookmark(masterComicId);

                    if (bookmarks != null) {
                        dialog.setMax(bookmarks.size());

                        // The provider type and extra come from the comic's library and are copied
                        // into every item so that a tap can resolve the path without the database.
                        Library library = getDbHelper().findLibrary(masterComic.getLibraryId());
                        Provider.Type providerType = library.getProviderType();
                        String providerExtra = library.getProviderExtra();

                        for (Bookmark bookmark : bookmarks) {
                            String pageToLoad = bookmark.getCurrentPage();
                            String bookmarkTitle = bookmark.getName();
                            BookmarkItem bookmarkItem = new BookmarkItem(bookmark.getBookmarkId(),
                                    bookmark.getComicId(), bookmarkTitle, masterComic.getPath(), pageToLoad,
                                    providerType, providerExtra);

                            newBookmarkItems.add(bookmarkItem);

                            // One step per bookmark, so the bar reaches the maximum when all items
                            // are built.
                            dialog.incrementProgressBy(1);

                            // Checked after adding the item, so an interrupted load keeps the
                            // items built so far and still installs them.
                            if (isInterrupted()) {
                                break;
                            }
                        }
                    }

                    // Example: a smaller side of 1080 pixels and a cover size of 4 give 1080 *
                    // 0.8958333 / 4 = 241.87, truncated to 241.
                    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    // Column width derived from the smaller screen side
                    final int gridWidth = (int) (Math.min(display.getWidth(), display.getHeight()) * PADDING_RATIO / coverSize);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gridview.setColumnWidth(gridWidth);
                        }
                    });

                    // Cells are 1.5 times as tall as they are wide; a 241-pixel width gives 241 *
                    // 3 / 2 = 361 with integer division.
                    final int gridHeight = gridWidth * 3 / 2;

                    Collections.sort(newBookmarkItems, COMPARATOR);

                    // Published before the adapter swap so the listeners already read the list
                    // that the new adapter shows.
                    bookmarkItems = newBookmarkItems;

                    final LibraryBookmarkGridAdapter adapter = new LibraryBookmarkGridAdapter(
                            LibraryBookmarkGridDialog.this, newBookmarkItems, gridWidth, gridHeight);

                    // The old adapter is closed on the UI thread right before being replaced, so
                    // it is never used after close.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            closeAdapter(gridview);

                            gridview.setAdapter(adapter);
                        }
                    });
                }

                // The dialog is removed rather than dismissed so the next showDialog runs
                // onPrepareDialog again and starts a fresh thread.
                Activity activity = dialog.getOwnerActivity();

                if (activity != null) {
                    activity.removeDialog(DIALOG_PROGRESS_NO_CHECK);
                }
            } finally {
                // Allow a new refresh to start
                refreshThreadRunning.compareAndSet(true, false);
            }
        }
    }

    /**
     * Internal class to receive click :
     * <ul>
     * <li>Single click will open the item.</li>
     * </ul>
     */
    private final class ClickListener implements AdapterView.OnItemClickListener {
        /**
         * Kept so the adapter can be closed once a tap finishes the activity.
         */
        private final GridView gridview;

        private ClickListener(GridView gridview) {
            this.gridview = gridview;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            // The item is looked up by grid position, relying on bookmarkItems matching the
            // adapter order.
            final BookmarkItem bookmark = bookmarkItems.get(position);
            final SharedPreferences preferences = Preference.getPreference(LibraryBookmarkGridDialog.this);

            String compressedArchivePath = null;
            final Intent intent = getIntent();
            String pageToLoad = bookmark.getPageToLoad();
            String comicPath = bookmark.getPath();
            final Provider.Type providerType = bookmark.getProviderType();
            final Provider provider = ProviderFactory.getProvider(providerType);

            // The provider must be initialized with the bookmark's extra before isHierarchical or
            // getFile is called.
            provider.init(LibraryBookmarkGridDialog.this, bookmark.getProviderExtra(), preferences);

            // A bookmark without a page opens the comic path itself.
            if (pageToLoad == null) {
                // This is the comic
                pageToLoad = comicPath;
            } else {
                if (provider.isHierarchical()) {
                    // With a hierarchical provider, a page outside the comic path counts as an
                    // entry inside an archive: it becomes the archive path and the comic path is
                    // opened.
                    if (!pageToLoad.startsWith(comicPath)) {
                        compressedArchivePath = pageToLoad;
                        pageToLoad = comicPath;
                    }
                } else {
                    // With a flat provider the comic path is checked: if it is a file, the page
                    // counts as an archive entry in the same way; if it is a folder or missing,
                    // the page is opened directly.
                    ProviderEntry file = provider.getFile(comicPath, view);

                    if (file != null && file.isFile()) {
                        compressedArchivePath = pageToLoad;
                        pageToLoad = comicPath;
                    }
                }
            }

            // For epub books the stored page has the form "index position"; for example "3 1200"
            // saves book index 3 and position 1200 to preferences for the reader.
            if (comicPath.toLowerCase().endsWith(".epub") || bookmark.getTitle().toLowerCase().endsWith(".epub")) {
                String bookInfos = bookmark.getPageToLoad();

                if (bookInfos != null) {
                    String[] infos = bookInfos.split(" ");

                    // Values without exactly two parts are ignored, and numbers that fail to parse
                    // are logged without stopping the open.
                    if (infos.length == 2) {
                        // Extract parameters for book (index + position)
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

            // Final copies are needed because the anonymous task captures these values.
            final String compressedArchivePathFinal = compressedArchivePath;
            final String pageToLoadFinal = pageToLoad;
            final String comicPathFinal = comicPath;

            // Resolving the entry may reach the provider's storage, so it runs in the background
            // task rather than on the UI thread.
            new AsyncTaskWithProgressLoop<Void, Void, ProviderEntry>(LibraryBookmarkGridDialog.this, false) {
                private String compressedArchivePathInternal = compressedArchivePathFinal;

                /*
                 * (non-Javadoc)
                 * 
                 * @see android.os.AsyncTask#doInBackground(Params[])
                 */
                @Override
                protected ProviderEntry doInBackground(Void... params) {
                    ProviderEntry comic;

                    // A hierarchical provider resolves the page path directly; a flat one resolves
                    // the comic path first.
                    if (provider.isHierarchical()) {
                        comic = provider.getFile(pageToLoadFinal, null);
                    } else {
                        comic = provider.getFile(comicPathFinal, null);

                        // A folder comic opens the page inside it; a non-folder comic keeps the
                        // page as the archive path unless one was already chosen on the click.
                        if (comic != null && comic.isFolder()) {
                            comic = provider.getFile(pageToLoadFinal, null);
                        } else if (compressedArchivePathInternal == null) {
                            compressedArchivePathInternal = pageToLoadFinal;
                        }
                    }

                    return comic;
                }

                /*
                 * (non-Javadoc)
                 * 
                 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
                 */
                @Override
                protected void onPostExecute(ProviderEntry file) {
                    super.onPostExecute(file);

                    // An unresolved entry only shows an error toast and leaves the grid open.
                    if (file == null) {
                        String errorMessage = getString(R.string.library_file_not_found_message);

                        CoreHelper.showErrorToast(view, errorMessage);
                    } else {
                        // The archive path extra is added only when one was determined; the caller
                        // gets the resolved path, provider name and provider extra in every case.
                        if (compressedArchivePathInternal != null) {
                            intent.putExtra("COMPRESSED_ARCHIVE_PATH", compressedArchivePathInternal);
                        }

                        intent.putExtra("RESULT_PATH", file.getPath());
                        intent.putExtra("DIALOG_PROVIDER", providerType.name());
                        intent.putExtra(LibraryComicGridDialog.PROVIDER_EXTRA, bookmark.getProviderExtra());

                        // The provider writes its own settings into the preferences and the result
                        // intent before the activity closes.
                        provider.saveProperties(preferences, intent);

                        // Closes the adapter and the database before finishing, as the back action
                        // does; dbHelper may already be null, hence the check.
                        closeAdapter(gridview);

                        if (dbHelper != null) {
                            try {
                                dbHelper.close();
                            } catch (Throwable e) {
                                LOG.error("Error while closing db.", e);
                            }

                            dbHelper = null;
                        }

                        // Returns the caller's own intent, now carrying the extras, as the result.
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }

            }.execute();
        }
    }

    /**
     * Simple {@link AdapterView.OnItemLongClickListener} that will open a menu
     * that lets the user rename or delete the bookmark
     */
    private final class LongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            final BookmarkItem bookmark = bookmarkItems.get(position);
            final Bundle param = new Bundle();

            // Only the id is passed, so the dialogs reload the current bookmark from the database.
            param.putLong(BOOKMARK_ID_KEY, bookmark.getBookmarkId());

            CoreHelper.showDialog(LibraryBookmarkGridDialog.this, DIALOG_ACTION_OPTION, param);

            // Returning true consumes the long press so the tap listener does not also open the
            // bookmark.
            return true;
        }
    }
}

/*
 * Shows the comic libraries stored in the library database as a list and lets the user add,
 * refresh, activate, deactivate and delete them. Adding starts a provider-specific folder picker
 * for a result. The chosen path and provider name come back through onActivityResult and
 * addLibrary, which shows a progress dialog; that dialog's onPrepareDialog starts an
 * InsertComicsHierarchyInDBThread. Refreshing one library or all of them follows the same
 * dialog-then-thread path, and every uninterrupted run reloads the list, closes the database
 * helper and finishes the activity with RESULT_OK. The shared state is the lazily opened dbHelper,
 * the libraries list backing the adapter, and the modified flag read on back press.
 */
package org.telderia.geek.bdviewer.library.gui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.access.DriveHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.thread.CustomThread;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.gui.CustomListActivity;
import org.telderia.geek.bdviewer.gui.option.CoverGeneration;
import org.telderia.geek.bdviewer.gui.option.DefaultViewTheme;
import org.telderia.geek.bdviewer.library.LibraryComicGridDialog;
import org.telderia.geek.bdviewer.library.db.Collection;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.Library;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.db.LibraryProviderHelper;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressDialog;
import org.telderia.geek.bdviewer.library.gui.provider.DriveFolderDialog;
import org.telderia.geek.bdviewer.library.gui.provider.DropboxFolderDialog;
import org.telderia.geek.bdviewer.library.gui.provider.FolderDialog;
import org.telderia.geek.bdviewer.library.gui.provider.FtpFolderDialog;
import org.telderia.geek.bdviewer.library.gui.provider.OPDSFolderDialog;
import org.telderia.geek.bdviewer.library.gui.provider.SFtpFolderDialog;
import org.telderia.geek.bdviewer.library.gui.provider.SambaFolderDialog;
import org.telderia.geek.bdviewer.library.gui.provider.SkydriveFolderDialog;
import org.telderia.geek.bdviewer.library.gui.provider.UbooquityFolderDialog;
import org.telderia.geek.bdviewer.library.gui.provider.WebDavFolderDialog;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderFactory;
import org.telderia.geek.bdviewer.provider.dlna.driver.UpnpFolderActivity;
import org.telderia.geek.bdviewer.provider.ftp.FtpDialog;
import org.telderia.geek.bdviewer.provider.opds.OPDSDialog;
import org.telderia.geek.bdviewer.provider.property.PropertyProviderFactory;
import org.telderia.geek.bdviewer.provider.samba.SambaDialog;
import org.telderia.geek.bdviewer.provider.sftp.SFtpDialog;
import org.telderia.geek.bdviewer.provider.ubooquity.UbooquityDialog;
import org.telderia.geek.bdviewer.provider.ubooquity.UbooquityProvider;
import org.telderia.geek.bdviewer.provider.webdav.WebDavDialog;

/**
 * Dialogs are managed by the DIALOG_* ids and shown through CoreHelper.showDialog. onCreateDialog
 * builds each one once, onPrepareDialog runs at every showing, and removeDialog discards the built
 * instance so the next showing rebuilds it. Launch extras under the TRIGGER_* keys can replay a
 * menu action or add a given path directly.
 */
public final class LibraryList extends CustomListActivity {
	/**
	 * Subfolder of the cache folder that receives generated covers; both worker threads resolve
	 * their cover folder as this name under AbstractChallengerImageView.getCacheFolder.
	 */
	private static final String COVER_FOLDER = "cover";

	/** Library id storage key. */
	private static final String LIBRARY_ID_KEY = "library";

	/** Provider enum storage key. */
	private static final String PROVIDER_KEY = "provider";

	/** Library path storage key. */
	private static final String PATH_KEY = "path";

	/** Menu trigger option extra key. */
	public static final String TRIGGER_MENU_ITEM_ID = "triggerMenuItem";

	/** Library path trigger option extra key. */
	public static final String TRIGGER_LIBRARY_PATH = "triggerLibraryPath";

	/** Library provider trigger option extra key. */
	public static final String TRIGGER_LIBRARY_PROVIDER = "triggerLibraryProvider";

	/** Library type trigger option extra key. */
	public static final String TRIGGER_LIBRARY_TYPE = "triggerLibraryType";

	/** Class logger. */
	private static final Logger LOG = LoggerBuilder.getLogger(LibraryList.class.getName());

	/** Request code for adding a library. */
	private static final int REQUEST_ADD_LIBRARY = 0;

	/** {@link Dialog} id to import files. */
	public static final int DIALOG_FILE_OPTION = 1;

	/** {@link Dialog} id to import Samba folders. */
	public static final int DIALOG_SAMBA_OPTION = 2;

	/** {@link Dialog} id to import WebDav folders. */
	public static final int DIALOG_WEBDAV_OPTION = 3;

	/** {@link Dialog} id to import SFtp servers. */
	public static final int DIALOG_SFTP_OPTION = 4;

	/** {@link Dialog} id to import FTP servers. */
	public static final int DIALOG_FTP_OPTION = 5;

	/** {@link Dialog} id for action selection. */
	public static final int DIALOG_ACTION_OPTION = 6;

	/** {@link Dialog} id for displaying the progress of adding a library (online). */
	public static final int DIALOG_ADD_LIBRARY_ONLINE_PROGRESS = 7;

	/** {@link Dialog} id for displaying the progress of refreshing a library (online). */
	public static final int DIALOG_REFRESH_ONLINE_PROGRESS = 8;

	/** {@link Dialog} id for displaying the progress of adding a library (local). */
	public static final int DIALOG_ADD_LIBRARY_LOCAL_PROGRESS = 9;

	/** {@link Dialog} id for displaying the progress of refreshing a library (local). */
	public static final int DIALOG_REFRESH_LOCAL_PROGRESS = 10;

	/** {@link Dialog} id to import OPDS folders. */
	public static final int DIALOG_OPDS_OPTION = 11;

	/** {@link Dialog} id to import Ubooquity folders. */
	public static final int DIALOG_UBOOQUITY_OPTION = 12;

	/** {@link Dialog} id for displaying the progress of refreshing all libraries. */
	public static final int DIALOG_REFRESH_ALL_PROGRESS = 13;

	/** Library internal database manager. */
	private LibraryDBHelper dbHelper;
	/**
	 * Monitor held around the null check and creation of dbHelper in getDbHelper, which is reached
	 * from the UI thread and from both worker threads.
	 */
	private Object dbHelperLock = new Object();

	/** Current library list. */
	private List<Library> libraries;

	/** Modified flag for library. */
	private boolean modified = false;

	/** Menu trigger. */
	private int menuItemTrigger = -1;

	/** Library path trigger. */
	private String filePath = null;

	/** Library provider trigger. */
	private String providerName = null;

	/**
	 * Reads the launch triggers, applies the colorful action bar theme, opens the database and
	 * fills the list, then runs at most one trigger. A path plus a provider name adds that library
	 * directly; otherwise a menu item id is replayed.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.library_list);

		// get extra
		final Intent intent = this.getIntent();
		// extras is null when the intent carries none; the check below then leaves every trigger
		// at its default.
		final Bundle extras = intent.getExtras();

		// init member
		this.menuItemTrigger = -1;
		this.filePath = null;
		this.providerName = null;

		// Triggers are read only on a fresh start. When the activity is recreated with saved state
		// they stay at -1 and null, so the triggered add or menu action is not run a second time.
		if (extras != null && savedInstanceState == null) {
			this.menuItemTrigger = extras.getInt(TRIGGER_MENU_ITEM_ID, -1);
			this.filePath = extras.getString(TRIGGER_LIBRARY_PATH);
			this.providerName = extras.getString(TRIGGER_LIBRARY_PROVIDER);
		}

		// set specific theme
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			final SharedPreferences preference = Preference.getPreference(this);
			final String defaultThemeString = preference.getString(ChallengerViewer.PROPERTY_DEFAULT_VIEW_THEME,
					DefaultViewTheme.DEFAULT.name());
			DefaultViewTheme defaultTheme;
			try {
				// An unknown stored name makes valueOf throw, and the catch falls back to DEFAULT;
				// only COLORFUL changes the bar.
				defaultTheme = DefaultViewTheme.valueOf(DefaultViewTheme.class, defaultThemeString);
			} catch (final Exception e) {
				defaultTheme = DefaultViewTheme.DEFAULT;
			}
			if (defaultTheme == DefaultViewTheme.COLORFUL) {
				final ActionBar action = this.getActionBar();
				if (action != null) {
					action.setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.summer_menu_library)));
					action.setDisplayShowTitleEnabled(false);
					action.setDisplayShowTitleEnabled(true);
				}
			}
		}

		// Opens the helper before initLibrary reads from it.
		this.getDbHelper();
		this.initLibrary();

		// Both values must be present for a direct add, and that case wins over a menu trigger. A
		// menu trigger alone goes through the int overload of onOptionsItemSelected, as if the
		// item had been tapped.
		if (this.filePath != null && this.providerName != null) {
			Provider.Type providerType = null;
			try {
				// valueOf throws for a name that is not in Provider.Type and for a null name, and
				// the catch maps both to DEFAULT. For example, an extra of "XYZ" ends in
				// ProviderFactory.getProvider(DEFAULT).
				providerType = Provider.Type.valueOf(this.providerName);
			} catch (final Exception e) {
				providerType = Provider.Type.DEFAULT;
			}

			final Provider provider = ProviderFactory.getProvider(providerType);
			this.addLibrary(this.filePath, provider);
		} else if (this.menuItemTrigger != -1) {
			this.onOptionsItemSelected(this.menuItemTrigger);
		}
	}

	/**
	 * When the list is empty and no trigger is pending, a toast says there is no library and the
	 * options menu opens so the user can pick an add action. With a trigger the prompt is skipped
	 * because that action is already under way.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if ((this.libraries == null || this.libraries.isEmpty()) && this.menuItemTrigger == -1
				&& (this.filePath == null || this.providerName == null)) {
			Toast.makeText(this, R.string.library_no_library_message, Toast.LENGTH_LONG).show();
			this.openOptionsMenu();
		}
	}

	/**
	 * dbHelper may have been closed and set to null before the activity stopped, so it is reopened
	 * here. The list is reloaded only when it is missing or empty; otherwise the adapter keeps its
	 * current entries.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		this.getDbHelper();
		if (this.libraries == null || this.libraries.isEmpty())
			this.initLibrary();
	}

	/**
	 * Replaces the libraries field and the adapter together. onListItemClick indexes this field by
	 * list position, so both must come from the same query.
	 */
	private void initLibrary() {
		this.libraries = this.getDbHelper().listOfLibrary(false);
		final ListAdapter adapter = new LibraryListAdapter(this, this.libraries);
		this.setListAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.layout.library_list_menu, menu);
		return true;
	}

	/**
	 * Menu entries are hidden when their provider cannot be used. The ubooquity item follows
	 * UbooquityProvider.ACTIVATED, the drive item follows
	 * DriveHelper.isGoogleDriveServiceAvailable, and the UPnP item needs API level 15
	 * (ICE_CREAM_SANDWICH_MR1).
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		menu.findItem(R.id.add_library_ubooquity).setVisible(UbooquityProvider.ACTIVATED);
		menu.findItem(R.id.add_library_drive).setVisible(DriveHelper.isGoogleDriveServiceAvailable(this));
		menu.findItem(R.id.add_library_upnp).setVisible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Closes and drops the database helper before leaving. It then reports
	 * LibraryComicGridDialog.RESULT_MODIFIED if any entry of the action dialog was chosen, else
	 * RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed() {
		if (this.dbHelper != null) {
			// A failure while closing is logged and swallowed so the back navigation still
			// completes.
			try {
				this.dbHelper.close();
			} catch (final Throwable t) {
				LOG.error("Error while closing db.", t);
			}
			this.dbHelper = null;
		}

		if (this.modified) {
			this.setResult(LibraryComicGridDialog.RESULT_MODIFIED);
		} else {
			this.setResult(Activity.RESULT_CANCELED);
		}
		super.onBackPressed();
	}

	/**
	 * Delegates to the int overload, which onCreate also calls for a launch trigger.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		return this.onOptionsItemSelected(itemId);
	}

	/**
	 * Maps a menu item id to its action. Form-based providers show their settings dialog,
	 * picker-only providers start their folder activity at once, and refresh_library shows the
	 * refresh-all progress dialog. An unrecognised id returns false so the framework can handle
	 * it.
	 */
	private boolean onOptionsItemSelected(final int itemId) {
		boolean result = true;
		switch (itemId) {
		case R.id.add_library_file:
			// DIALOG_FILE_OPTION builds no dialog: onCreateDialog starts the file folder picker
			// and returns null.
			CoreHelper.showDialog(this, LibraryList.DIALOG_FILE_OPTION);
			break;
		case R.id.refresh_library:
			CoreHelper.showDialog(this, DIALOG_REFRESH_ALL_PROGRESS);
			break;
		case R.id.add_library_webdav:
			CoreHelper.showDialog(this, LibraryList.DIALOG_WEBDAV_OPTION);
			break;
		case R.id.add_library_samba:
			CoreHelper.showDialog(this, LibraryList.DIALOG_SAMBA_OPTION);
			break;
		case R.id.add_library_sftp:
			CoreHelper.showDialog(this, LibraryList.DIALOG_SFTP_OPTION);
			break;
		case R.id.add_library_ftp:
			CoreHelper.showDialog(this, LibraryList.DIALOG_FTP_OPTION);
			break;
		case R.id.add_library_dropbox:
			dropbox_connect();
			break;
		case R.id.add_library_skydrive:
			skydrive_connect();
			break;
		case R.id.add_library_opds:
			CoreHelper.showDialog(this, LibraryList.DIALOG_OPDS_OPTION);
			break;
		case R.id.add_library_ubooquity:
			CoreHelper.showDialog(this, LibraryList.DIALOG_UBOOQUITY_OPTION);
			break;
		case R.id.add_library_upnp:
			upnp_connect();
			break;
		case R.id.add_library_drive:
			drive_connect();
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	/**
	 * Runs each time a managed dialog is shown, after onCreateDialog has built it. Settings
	 * dialogs are refilled from preferences here. Each progress dialog gets a new worker thread,
	 * bound to its cancel listener, its cancel button and its progress views, so showing the same
	 * dialog again starts a fresh run.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog, final Bundle args) {
		switch (id) {
		case LibraryList.DIALOG_SAMBA_OPTION: {
			final SharedPreferences preferences = Preference.getPreference(this);
			// Refilling at each showing rather than at creation puts the latest saved connection
			// settings into a reused dialog instance.
			SambaFolderDialog.initViewFromProperties(preferences, dialog.findViewById(R.id.samba_layout_root));
			break;
		}
		case LibraryList.DIALOG_WEBDAV_OPTION: {
			final SharedPreferences preferences = Preference.getPreference(this);
			WebDavFolderDialog.initViewFromProperties(preferences, dialog.findViewById(R.id.webdav_layout_root));
			break;
		}
		case LibraryList.DIALOG_SFTP_OPTION: {
			final SharedPreferences preferences = Preference.getPreference(this);
			SFtpFolderDialog.initViewFromProperties(preferences, dialog.findViewById(R.id.sftp_layout_root));
			break;
		}
		case LibraryList.DIALOG_FTP_OPTION: {
			final SharedPreferences preferences = Preference.getPreference(this);
			FtpFolderDialog.initViewFromProperties(preferences, dialog.findViewById(R.id.ftp_layout_root));
			break;
		}
		case LibraryList.DIALOG_ADD_LIBRARY_ONLINE_PROGRESS:
		case LibraryList.DIALOG_ADD_LIBRARY_LOCAL_PROGRESS:
			// args is the Bundle built by addLibrary, holding the provider type name and the
			// picked path.
			final String providerName = args.getString(LibraryList.PROVIDER_KEY);
			final String filePath = args.getString(LibraryList.PATH_KEY);

			// A selected id of -1 marks a new library, and cleanOldEntries is false because a new
			// library has no earlier entries.
			final InsertComicsHierarchyInDBThread insertComicsHierarchyInDBThread = new InsertComicsHierarchyInDBThread(false, false,
					providerName, filePath, -1, id);
			// Cancelling interrupts the thread, then delete removes the library row that this run
			// created, and removeDialog discards the dialog so the next add builds a new one.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					insertComicsHierarchyInDBThread.interrupt();
					insertComicsHierarchyInDBThread.delete();
					LibraryList.this.removeDialog(id);
				}
			});

			final Button cancelButton = (Button) dialog.findViewById(R.id.fdButtonCancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					insertComicsHierarchyInDBThread.interrupt();
					insertComicsHierarchyInDBThread.delete();
					LibraryList.this.removeDialog(id);
				}
			});

			// A new LibraryProgressDialog over this dialog is handed to the thread, which drives
			// its bars and headers while scanning.
			final LibraryProgressDialog progress = new LibraryProgressDialog(this, dialog);
			insertComicsHierarchyInDBThread.setProgressBar(dialog, progress);
			// setProgressBar must come before start, because run dereferences progress and
			// progressDialog.
			insertComicsHierarchyInDBThread.start();
			break;
		case LibraryList.DIALOG_REFRESH_ONLINE_PROGRESS:
		case LibraryList.DIALOG_REFRESH_LOCAL_PROGRESS:
			// args comes from the action dialog's refresh choice and carries the library id under
			// LIBRARY_ID_KEY.
			final long libraryToRefreshId = args.getLong(LibraryList.LIBRARY_ID_KEY);
			final Library libraryToRefresh = this.getDbHelper().findLibrary(libraryToRefreshId);

			// The provider is initialised from the library's stored extra before the thread
			// starts; the thread calls init again with the same stored extra.
			final Provider provider = ProviderFactory.getProvider(libraryToRefresh.getProviderType());
			final SharedPreferences preference = Preference.getPreference(this);
			provider.init(this, libraryToRefresh.getProviderExtra(), preference);
			// Passing the stored library id makes the thread update that library instead of
			// creating one. cleanOldEntries true lets it call cleanLibrary with the run's start
			// time once the scan finishes uninterrupted.
			final InsertComicsHierarchyInDBThread refreshComicsHierarchyInDBThread = new InsertComicsHierarchyInDBThread(false, true,
					libraryToRefresh.getProviderType().name(), libraryToRefresh.getPath(), libraryToRefreshId, id);
			// Unlike the add case, cancelling does not call delete, so the existing library stays
			// in the database.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					refreshComicsHierarchyInDBThread.interrupt();
					LibraryList.this.removeDialog(id);
				}
			});

			final Button cancelButton2 = (Button) dialog.findViewById(R.id.fdButtonCancel);
			cancelButton2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					refreshComicsHierarchyInDBThread.interrupt();
					LibraryList.this.removeDialog(id);
				}
			});

			final LibraryProgressDialog progress2 = new LibraryProgressDialog(this, dialog);
			refreshComicsHierarchyInDBThread.setProgressBar(dialog, progress2);
			refreshComicsHierarchyInDBThread.start();
			break;
		case LibraryList.DIALOG_REFRESH_ALL_PROGRESS:
			// Walks every library returned by listOfLibrary(true); cleanOldEntries is true, so
			// cleanLibrary is called per collection.
			final RefreshAllHierarchyInDBThread refreshAllHierarchyInDBThread = new RefreshAllHierarchyInDBThread(false, true, id);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					refreshAllHierarchyInDBThread.interrupt();
					LibraryList.this.removeDialog(id);
				}
			});

			final Button cancelButton3 = (Button) dialog.findViewById(R.id.fdButtonCancel);
			cancelButton3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					refreshAllHierarchyInDBThread.interrupt();
					LibraryList.this.removeDialog(id);
				}
			});

			final LibraryProgressDialog progress3 = new LibraryProgressDialog(this, dialog);
			refreshAllHierarchyInDBThread.setProgressBar(dialog, progress3);
			refreshAllHierarchyInDBThread.start();
			break;
		default:
			break;
		}
		super.onPrepareDialog(id, dialog, args);
	}

	/**
	 * Builds each managed dialog once per id until removeDialog discards it. The settings dialogs
	 * inflate their provider's form and wire its connect button to the matching *_connect method.
	 * The progress dialogs start with indeterminate bars. The action dialog depends on the library
	 * id in bundle. Ids with no dialog return null.
	 */
	@Override
	protected Dialog onCreateDialog(final int id, final Bundle bundle) {
		Dialog dialog = null;
		switch (id) {
		case LibraryList.DIALOG_FILE_OPTION:
			// Starts the folder picker activity instead of building a dialog, so null is returned
			// for this id.
			this.file_connect();
			break;
		case LibraryList.DIALOG_SAMBA_OPTION:
			final LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View sambaLayout = inflater.inflate(R.layout.samba,
					(ViewGroup) this.findViewById(R.id.samba_layout_root));

			// Tapping connect hands the whole form view to samba_connect, which reads its fields
			// into preferences and the picker intent.
			final Button sambaConnect = (Button) sambaLayout.findViewById(R.id.samba_connect);
			sambaConnect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					LibraryList.this.samba_connect(sambaLayout);
				}
			});

			dialog = new Dialog(this);
			dialog.setTitle(R.string.samba_config_dialog);
			dialog.setContentView(sambaLayout);
			break;
		case LibraryList.DIALOG_WEBDAV_OPTION: {
			final LayoutInflater inflater2 = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View webdavLayout = inflater2.inflate(R.layout.webdav,
					(ViewGroup) this.findViewById(R.id.webdav_layout_root));

			final Button webdavConnect = (Button) webdavLayout.findViewById(R.id.webdav_connect);
			webdavConnect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					LibraryList.this.webdav_connect(webdavLayout);
				}
			});

			dialog = new Dialog(this);
			dialog.setTitle(R.string.webdav_config_dialog);
			dialog.setContentView(webdavLayout);
			break;
		}
		case LibraryList.DIALOG_OPDS_OPTION: {
			final LayoutInflater inflater2 = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View opdsLayout = inflater2.inflate(R.layout.opds, (ViewGroup) this.findViewById(R.id.opds_layout_root));

			final Button opdsConnect = (Button) opdsLayout.findViewById(R.id.opds_connect);
			opdsConnect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					LibraryList.this.opds_connect(opdsLayout);
				}
			});

			dialog = new Dialog(this);
			dialog.setTitle(R.string.opds_config_dialog);
			dialog.setContentView(opdsLayout);
			break;
		}
		case LibraryList.DIALOG_UBOOQUITY_OPTION: {
			final LayoutInflater inflater2 = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The ubooquity form reuses the OPDS layout and its ids; only the title and the
			// connect handler differ.
			final View ubooquityLayout = inflater2.inflate(R.layout.opds, (ViewGroup) this.findViewById(R.id.opds_layout_root));

			final Button ubooquityConnect = (Button) ubooquityLayout.findViewById(R.id.opds_connect);
			ubooquityConnect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					LibraryList.this.ubooquity_connect(ubooquityLayout);
				}
			});

			dialog = new Dialog(this);
			dialog.setTitle(R.string.ubooquity_config_dialog);
			dialog.setContentView(ubooquityLayout);
			break;
		}
		case LibraryList.DIALOG_SFTP_OPTION: {
			final LayoutInflater inflater2 = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View sftpLayout = inflater2.inflate(R.layout.sftp, (ViewGroup) this.findViewById(R.id.sftp_layout_root));

			final Button sftpConnect = (Button) sftpLayout.findViewById(R.id.sftp_connect);
			sftpConnect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					LibraryList.this.sftp_connect(sftpLayout);
				}
			});

			dialog = new Dialog(this);
			dialog.setTitle(R.string.sftp_config_dialog);
			dialog.setContentView(sftpLayout);
			break;
		}
		case LibraryList.DIALOG_FTP_OPTION: {
			final LayoutInflater inflater2 = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View ftpLayout = inflater2.inflate(R.layout.ftp, (ViewGroup) this.findViewById(R.id.ftp_layout_root));

			final Button ftpConnect = (Button) ftpLayout.findViewById(R.id.ftp_connect);
			ftpConnect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					LibraryList.this.ftp_connect(ftpLayout);
				}
			});

			dialog = new Dialog(this);
			dialog.setTitle(R.string.ftp_config_dialog);
			dialog.setContentView(ftpLayout);
			break;
		}
		case LibraryList.DIALOG_ACTION_OPTION:
			// bundle carries the tapped library's id from onListItemClick. If that id no longer
			// resolves to a library, no dialog is built and null is returned.
			final long actionLibraryId = bundle.getLong(LibraryList.LIBRARY_ID_KEY);
			final Library actionLibrary = this.getDbHelper().findLibrary(actionLibraryId);
			if (actionLibrary != null) {
				// The first item's label depends on whether the library is active, and item 0
				// flips that flag. Item 1 refreshes the library and item 2 deletes it after
				// confirmation.
				final int actionIds = (actionLibrary.isActive() ? R.array.library_actions_deactivate
						: R.array.library_actions_activate);
				// Builder.show() creates and displays the dialog itself, and that same instance is
				// returned to the framework.
				dialog = new AlertDialog.Builder(this)
						.setItems(actionIds, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								// Set for every choice, so a later back press reports
								// RESULT_MODIFIED.
								LibraryList.this.modified = true;

								switch (which) {
								case 0:
									if (actionLibrary.isActive()) {
										actionLibrary.setActive(false);
									} else {
										actionLibrary.setActive(true);
									}
									// The flipped library is written back with insertLibrary and
									// the list is reloaded. The helper is then closed and the
									// activity finishes with RESULT_OK.
									LibraryList.this.getDbHelper().insertLibrary(actionLibrary);
									LibraryList.this.initLibrary();
									if (LibraryList.this.dbHelper != null) {
										try {
											LibraryList.this.dbHelper.close();
										} catch (final Throwable t) {
											LOG.error("Error while closing db.", t);
										}
										LibraryList.this.dbHelper = null;
									}
									LibraryList.this.setResult(Activity.RESULT_OK, LibraryList.this.getIntent());
									LibraryList.this.finish();
									break;
								case 1:
									final Bundle param = new Bundle();
									param.putLong(LibraryList.LIBRARY_ID_KEY, actionLibraryId);

									final Provider.Type providerType = actionLibrary.getProviderType();
									final Provider provider = ProviderFactory.getProvider(providerType);
									// Local providers get the progress layout without a download
									// bar; all others get the layout with one.
									if (provider.isLocal()) {
										CoreHelper.showDialog(LibraryList.this, LibraryList.DIALOG_REFRESH_LOCAL_PROGRESS, param);
									} else {
										CoreHelper.showDialog(LibraryList.this, LibraryList.DIALOG_REFRESH_ONLINE_PROGRESS, param);
									}
									break;
								case 2:
									// Deletion waits for the yes button. On confirmation the row
									// is deleted, the list is reloaded and the helper is closed,
									// while the activity stays open.
									final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
										@Override
										public void onClick(final DialogInterface dialog, final int which) {
											switch (which) {
											case DialogInterface.BUTTON_POSITIVE:
												LibraryList.this.getDbHelper().deleteLibrary(actionLibraryId);
												LibraryList.this.initLibrary();
												if (LibraryList.this.dbHelper != null) {
													try {
														LibraryList.this.dbHelper.close();
													} catch (final Throwable t) {
														LOG.error("Error while closing db.", t);
													}
													LibraryList.this.dbHelper = null;
												}
												break;
											default:
												break;
											}
										}
									};

									// This confirmation is an unmanaged dialog shown directly, so
									// the removeDialog call below does not touch it.
									new AlertDialog.Builder(LibraryList.this).setMessage(R.string.confirmation)
											.setPositiveButton(R.string.yes, dialogClickListener)
											.setNegativeButton(R.string.no, dialogClickListener).show();
									break;
								default:
									break;
								}

								// Removing the action dialog after every choice forces
								// onCreateDialog to rebuild it at the next tap, with that
								// library's id and current active state. Without this, the first
								// library's dialog would be shown again.
								LibraryList.this.removeDialog(LibraryList.DIALOG_ACTION_OPTION);
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								LibraryList.this.removeDialog(LibraryList.DIALOG_ACTION_OPTION);
							}
						})
						.show();
			} else {
				dialog = null;
			}
			break;
		// Both online cases share the layout with a download bar. The title set here is replaced
		// by the worker thread once collections are listed.
		case LibraryList.DIALOG_ADD_LIBRARY_ONLINE_PROGRESS:
		case LibraryList.DIALOG_REFRESH_ONLINE_PROGRESS: {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final LayoutInflater inflater2 = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View progressView = inflater2.inflate(R.layout.library_import_progress_with_download, null);
			builder.setView(progressView);

			dialog = builder.create();
			final LibraryProgressDialog progress = new LibraryProgressDialog(this, progressView);
			progress.setGlobalIndeterminate(true);
			progress.updateGlobalHeader("");
			progress.setDownloadIndeterminate(true);
			// Outside touches are ignored. The dialog therefore ends through its cancel button,
			// through back (which reaches the cancel listener set in onPrepareDialog), or through
			// the thread removing it.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setTitle(R.string.library_menu_search_message);
			break;
		}
		case LibraryList.DIALOG_ADD_LIBRARY_LOCAL_PROGRESS:
		case LibraryList.DIALOG_REFRESH_LOCAL_PROGRESS: {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final LayoutInflater inflater2 = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View progressView = inflater2.inflate(R.layout.library_import_progress, null);
			builder.setView(progressView);

			dialog = builder.create();
			final LibraryProgressDialog progress = new LibraryProgressDialog(this, progressView);
			progress.setGlobalIndeterminate(true);
			progress.updateGlobalHeader("");
			progress.setDownloadIndeterminate(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setTitle(R.string.library_menu_search_message);
			break;
		}
		case LibraryList.DIALOG_REFRESH_ALL_PROGRESS: {
			// The download bar layout is chosen only when listOfNetworkLibrary(true) returns at
			// least one library; an empty or null result uses the plain layout.
			final List<Library> libraries = this.getDbHelper().listOfNetworkLibrary(true);

			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final LayoutInflater inflater2 = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View progressView = inflater2.inflate(
					libraries != null && libraries.size() > 0 ? R.layout.library_import_progress_with_download
							: R.layout.library_import_progress, null);
			builder.setView(progressView);

			dialog = builder.create();
			final LibraryProgressDialog progress = new LibraryProgressDialog(this, progressView);
			progress.setGlobalIndeterminate(true);
			progress.updateGlobalHeader("");
			progress.setDownloadIndeterminate(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setTitle(R.string.library_menu_search_message);
			break;
		}
		default:
			dialog = null;
		}

		return dialog;
	}

	/**
	 * The START_PATH extra is the saved current folder preference, or null when none is saved.
	 */
	public void file_connect() {
		final Intent filesIntent = new Intent(this, FolderDialog.class);
		final SharedPreferences preference = Preference.getPreference(this);
		final String currentFolderPath = preference.getString(ChallengerViewer.PROPERTY_CURRENT_FOLDER, null);
		filesIntent.putExtra("START_PATH", currentFolderPath);
		this.startActivityForResult(filesIntent, REQUEST_ADD_LIBRARY);
	}

	/**
	 * Reads the form fields into preferences and the picker intent, starts the picker for
	 * REQUEST_ADD_LIBRARY, then dismisses the settings dialog. Dismissing keeps the built
	 * instance, which onPrepareDialog refills at the next showing.
	 */
	public void samba_connect(final View sambaLayout) {
		final Intent sambaIntent = new Intent(this, SambaFolderDialog.class);
		final SharedPreferences preferences = Preference.getPreference(this);
		SambaDialog.initPropertiesFromView(sambaLayout, preferences, sambaIntent);
		this.startActivityForResult(sambaIntent, REQUEST_ADD_LIBRARY);
		CoreHelper.dismissDialog(this, LibraryList.DIALOG_SAMBA_OPTION);
	}

	/**
	 * Same flow as samba_connect, with the WebDav form, picker and dialog id.
	 */
	public void webdav_connect(final View webdavLayout) {
		final Intent webdavIntent = new Intent(this, WebDavFolderDialog.class);
		final SharedPreferences preferences = Preference.getPreference(this);
		WebDavDialog.initPropertiesFromView(webdavLayout, preferences, webdavIntent);
		this.startActivityForResult(webdavIntent, REQUEST_ADD_LIBRARY);
		CoreHelper.dismissDialog(this, LibraryList.DIALOG_WEBDAV_OPTION);
	}

	/**
	 * Same flow as samba_connect, with the OPDS form, picker and dialog id.
	 */
	public void opds_connect(final View opdsLayout) {
		final Intent opdsIntent = new Intent(this, OPDSFolderDialog.class);
		final SharedPreferences preferences = Preference.getPreference(this);
		OPDSDialog.initPropertiesFromView(opdsLayout, preferences, opdsIntent);
		this.startActivityForResult(opdsIntent, REQUEST_ADD_LIBRARY);
		CoreHelper.dismissDialog(this, LibraryList.DIALOG_OPDS_OPTION);
	}

	/**
	 * Same flow as samba_connect; the form is the reused OPDS layout, read by UbooquityDialog.
	 */
	public void ubooquity_connect(final View ubooquityLayout) {
		final Intent ubooquityIntent = new Intent(this, UbooquityFolderDialog.class);
		final SharedPreferences preferences = Preference.getPreference(this);
		UbooquityDialog.initPropertiesFromView(ubooquityLayout, preferences, ubooquityIntent);
		this.startActivityForResult(ubooquityIntent, REQUEST_ADD_LIBRARY);
		CoreHelper.dismissDialog(this, LibraryList.DIALOG_UBOOQUITY_OPTION);
	}

	/**
	 * Same flow as samba_connect, with the SFtp form, picker and dialog id.
	 */
	public void sftp_connect(final View sftpLayout) {
		final Intent sftpIntent = new Intent(this, SFtpFolderDialog.class);
		final SharedPreferences preferences = Preference.getPreference(this);
		SFtpDialog.initPropertiesFromView(sftpLayout, preferences, sftpIntent);
		this.startActivityForResult(sftpIntent, REQUEST_ADD_LIBRARY);
		CoreHelper.dismissDialog(this, LibraryList.DIALOG_SFTP_OPTION);
	}

	/**
	 * Same flow as samba_connect, with the FTP form, picker and dialog id.
	 */
	public void ftp_connect(final View ftpLayout) {
		final Intent ftpIntent = new Intent(this, FtpFolderDialog.class);
		final SharedPreferences preferences = Preference.getPreference(this);
		FtpDialog.initPropertiesFromView(ftpLayout, preferences, ftpIntent);
		this.startActivityForResult(ftpIntent, REQUEST_ADD_LIBRARY);
		CoreHelper.dismissDialog(this, LibraryList.DIALOG_FTP_OPTION);
	}

	/**
	 * The UPnP picker needs no settings form and no extras.
	 */
	public void upnp_connect() {
		final Intent upnpIntent = new Intent(this, UpnpFolderActivity.class);
		this.startActivityForResult(upnpIntent, REQUEST_ADD_LIBRARY);
	}

	/**
	 * The cache path preference is forwarded only when it is set; otherwise the extra is left
	 * absent.
	 */
	public void skydrive_connect() {
		final SharedPreferences preferences = Preference.getPreference(this);
		final Intent skydriveIntent = new Intent(this, SkydriveFolderDialog.class);
		final String cachePath = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, null);
		if (cachePath != null) {
			skydriveIntent.putExtra(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, cachePath);
		}
		this.startActivityForResult(skydriveIntent, REQUEST_ADD_LIBRARY);
	}

	/**
	 * Same as skydrive_connect, with the dropbox picker.
	 */
	public void dropbox_connect() {
		final SharedPreferences preferences = Preference.getPreference(this);
		final Intent dropboxIntent = new Intent(this, DropboxFolderDialog.class);
		final String cachePath = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, null);
		if (cachePath != null) {
			dropboxIntent.putExtra(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, cachePath);
		}
		this.startActivityForResult(dropboxIntent, REQUEST_ADD_LIBRARY);
	}

	/**
	 * The saved account name and the cache path are each forwarded only when present.
	 */
	public void drive_connect() {
		final SharedPreferences preferences = Preference.getPreference(this);
		final Intent driveIntent = new Intent(this, DriveFolderDialog.class);
		final String accountName = preferences.getString(ChallengerViewer.PROPERTY_DRIVE_ACCOUNT_NAME, null);
		if (accountName != null) {
			driveIntent.putExtra(ChallengerViewer.PROPERTY_DRIVE_ACCOUNT_NAME, accountName);
		}
		final String cachePath = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, null);
		if (cachePath != null) {
			driveIntent.putExtra(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, cachePath);
		}
		this.startActivityForResult(driveIntent, REQUEST_ADD_LIBRARY);
	}

	/**
	 * A successful pick delivers RESULT_PATH and DIALOG_PROVIDER. The provider saves its
	 * connection properties from the result intent, then addLibrary starts the import. A cancelled
	 * pick that was opened by a launch menu trigger backs out of the activity entirely, closing
	 * the helper and returning the result.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_ADD_LIBRARY:
				final String newFilePath = data.getStringExtra("RESULT_PATH");
				final String providerName = data.getStringExtra("DIALOG_PROVIDER");
				final SharedPreferences preference = Preference.getPreference(this);

				Provider.Type providerType = null;
				try {
					// A missing or unknown provider name falls back to DEFAULT, as in onCreate.
					providerType = Provider.Type.valueOf(providerName);
				} catch (final Exception e) {
					providerType = Provider.Type.DEFAULT;
				}

				final Provider provider = ProviderFactory.getProvider(providerType);
				provider.saveProperties(data, null, preference);
				this.addLibrary(newFilePath, provider);
				break;
			default:
				break;
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			LOG.warn("file not selected");

			if (this.menuItemTrigger != -1) {
				this.onBackPressed();
			}
		}
	}

	/**
	 * Packs the provider type name and the path into the bundle read by onPrepareDialog, and picks
	 * the local or online progress dialog. The background step does nothing; onPostExecute runs on
	 * the UI thread in a later message, so the dialog is shown after onCreate or onActivityResult
	 * has returned.
	 */
	private void addLibrary(final String newFilePath, final Provider provider) {
		final Bundle param = new Bundle();
		param.putString(PROVIDER_KEY, provider.getType().name());
		param.putString(PATH_KEY, newFilePath);

		final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(final Void result) {
				if (provider.isLocal()) {
					CoreHelper.showDialog(LibraryList.this, DIALOG_ADD_LIBRARY_LOCAL_PROGRESS, param);
				} else {
					CoreHelper.showDialog(LibraryList.this, DIALOG_ADD_LIBRARY_ONLINE_PROGRESS, param);
				}
			}
		};

		task.execute();
	}

	/**
	 * position indexes the libraries field, which initLibrary keeps aligned with the adapter. The
	 * library id reaches the action dialog through the bundle.
	 */
	@Override
	protected void onListItemClick(final ListView list, final View v, final int position, final long id) {
		final Library library = this.libraries.get(position);
		final Bundle param = new Bundle();
		param.putLong(LIBRARY_ID_KEY, library.getId());
		CoreHelper.showDialog(this, DIALOG_ACTION_OPTION, param);
	}

	/**
	 * Re-scans every library from listOfLibrary(true) on a worker thread. For each stored
	 * collection it re-inserts the comics and, with cleanOldEntries, calls cleanLibrary; the
	 * activity finishes when the scan ends. Interruption stops the loops between items and leaves
	 * the activity open.
	 */
	private final class RefreshAllHierarchyInDBThread extends CustomThread {
		private final boolean inTransaction;
		private final boolean cleanOldEntries;
		private LibraryProgressDialog progress;
		private Dialog progressDialog;
		private int dialogId;

		/**
		 * dialogId is the id this thread later passes to removeDialog.
		 */
		public RefreshAllHierarchyInDBThread(final boolean inTransaction, final boolean cleanOldEntries, final int dialogId) {
			this.inTransaction = inTransaction;
			this.cleanOldEntries = cleanOldEntries;
			this.dialogId = dialogId;
		}

		/**
		 * Must be called before start, since run uses both fields without null checks.
		 */
		public void setProgressBar(final Dialog progressDialog, final LibraryProgressDialog progress) {
			this.progressDialog = progressDialog;
			this.progress = progress;
		}

		@Override
		public void run() {
			// The run's start time is passed to both getComics and cleanLibrary, so both refer to
			// the same moment.
			final long start = System.currentTimeMillis();

			// The database is fetched once. A transaction is begun only when inTransaction is set,
			// and the finally block ends it under the same condition.
			final SQLiteDatabase database = LibraryList.this.getDbHelper().getDatabase();
			if (this.inTransaction) {
				database.beginTransaction();
			}

			try {
				final SharedPreferences preferences = Preference.getPreference(LibraryList.this);
				final File cacheFolderPath = AbstractChallengerImageView.getCacheFolder(LibraryList.this, preferences);
				final File cacheCoverFolderPath = new File(cacheFolderPath, LibraryList.COVER_FOLDER);
				CoverGeneration coverGeneration;
				try {
					final String coverGenerationString = preferences.getString(
							ChallengerViewer.PROPERTY_LIBRARY_COVER_GENERATION_MODE, CoverGeneration.DEFAULT.name());
					// An unknown stored mode falls back to CoverGeneration.DEFAULT.
					coverGeneration = CoverGeneration.valueOf(coverGenerationString);
				} catch (final Exception e) {
					coverGeneration = CoverGeneration.DEFAULT;
				}

				final List<Library> libraries = LibraryList.this.getDbHelper().listOfLibrary(true);
				// Interrupt checks at the top of each loop let a cancel stop between libraries,
				// collections and comics; an item already started runs to completion.
				for (final Library library : libraries) {
					if (this.isInterrupted()) {
						break;
					}
					final Provider.Type providerType = library.getProviderType();
					final Provider provider = ProviderFactory.getProvider(providerType);
					// Each library's provider is initialised from that library's stored extra, and
					// its refresh date is saved before its collections are processed.
					provider.init(LibraryList.this, library.getProviderExtra(), preferences);
					library.setRefreshDate(System.currentTimeMillis());
					LibraryList.this.getDbHelper().insertLibrary(library);

					// Collections come from the database, not from the provider, so this pass only
					// revisits collections already stored for the library.
					final List<Collection> collections = LibraryList.this.getDbHelper().listOfCollection(library);
					for (final Collection collection : collections) {
						if (this.isInterrupted()) {
							break;
						}
						if (collection != null) {
							collection.setRefreshDate(System.currentTimeMillis());
							// The dialog title is changed on the UI thread because run executes on
							// the worker.
							LibraryList.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									RefreshAllHierarchyInDBThread.this.progressDialog
											.setTitle(R.string.library_menu_add_message);
								}
							});
							// Global progress is reset to 0 of 1 for each collection and set to 1
							// of 1 after it, so the bar shows completion of the current collection
							// rather than a count of collections.
							this.progress.updateGlobalProgress(0, 1);
							this.progress.setGlobalIndeterminate(false);
							this.progress.setDownloadIndeterminate(false);
							this.progress.updateCurrentProgress(0);
							this.progress.updateDownloadProgress(0);

							int currentIndex = 0;
							this.progress.updateGlobalHeader(collection.getName());

							LibraryList.this.getDbHelper().insertCollection(collection);
							// getComics receives the real progress wrapper and the configured
							// cover mode.
							final List<Comic> comics = LibraryProviderHelper.getComics(library, collection, LibraryList.this,
									LibraryList.this, start, cacheCoverFolderPath, coverGeneration, this.progress);
							if (!comics.isEmpty()) {
								final int collectionSize = comics.size();
								int comicIndex = 0;
								for (final Comic comic : comics) {
									if (this.isInterrupted()) {
										break;
									}
									this.progress.updateCurrentHeader(comic.getName());
									this.progress.updateDownloadHeader(comic.getName());
									this.progress.updateDownloadProgress(0);
									// Each comic's download bar is reset to 0 before insertComic,
									// which receives that bar directly. The current bar then
									// advances; the third of 8 comics, for example, sets 3 of 8.
									LibraryList.this.getDbHelper().insertComic(comic, provider, LibraryList.this,
											cacheCoverFolderPath, coverGeneration, this.progress.getDownloadProgressBar());

									comicIndex++;
									this.progress.updateCurrentProgress(comicIndex, collectionSize);
								}
							}

							this.progress.updateGlobalProgress(++currentIndex, 1);
							// Cleaning needs an uninterrupted pass and a collection id. The first
							// id from getCollectionIds is used, and a collection without ids is
							// not cleaned.
							if (!this.isInterrupted() && this.cleanOldEntries) {
								long collectionId;
								final List<Long> collectionIds = collection.getCollectionIds();
								if (collectionIds.size() > 0) {
									final Long firstCollectionId = collectionIds.get(0);
									collectionId = firstCollectionId;
								} else {
									collectionId = -1;
								}
								if (collectionId != -1) {
									LibraryList.this.getDbHelper().cleanLibrary(library.getId(), collectionId, start);
								}
							}
						}
					}
					// Success is marked only for an uninterrupted pass; with inTransaction false
					// nothing is marked.
					if (!this.isInterrupted() && this.inTransaction) {
						database.setTransactionSuccessful();
					}
				}
			} finally {
				if (this.inTransaction) {
					database.endTransaction();
				}
			}

			// The progress dialog is removed whether or not the run was interrupted.
			LibraryList.this.removeDialog(this.dialogId);
			// Only an uninterrupted run reloads the list, closes the helper and finishes with
			// RESULT_OK; after a cancel the activity stays open.
			if (!this.isInterrupted()) {
				LibraryList.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LibraryList.this.initLibrary();
						if (LibraryList.this.dbHelper != null) {
							try {
								LibraryList.this.dbHelper.close();
							} catch (final Throwable t) {
								LOG.error("Error while closing db.", t);
							}
							LibraryList.this.dbHelper = null;
						}
						LibraryList.this.setResult(Activity.RESULT_OK, LibraryList.this.getIntent());
						LibraryList.this.finish();
					}
				});
			}
		}
	}

	/**
	 * Imports one folder as a library on a worker thread. A selectedLibraryId of -1 creates a new
	 * library from filePath, and any other id refreshes that stored library. It lists collections
	 * from the provider and inserts each with its comics while driving the progress views. It then
	 * cleans a refreshed library and finishes the activity when not interrupted.
	 */
	private final class InsertComicsHierarchyInDBThread extends CustomThread {
		private final boolean inTransaction;
		private final boolean cleanOldEntries;
		private final String providerName;
		private final String filePath;
		private final long selectedLibraryId;
		/**
		 * Set in run once a new library object is built, so delete can remove it after a cancel;
		 * it stays null for refreshes.
		 */
		private Library createdLibrary = null;
		private LibraryProgressDialog progress;
		private Dialog progressDialog;
		private int dialogId;

		public InsertComicsHierarchyInDBThread(final boolean inTransaction, final boolean cleanOldEntries, final String providerName,
				final String filePath, final long selectedLibraryId, final int dialogId) {
			this.inTransaction = inTransaction;
			this.cleanOldEntries = cleanOldEntries;
			this.providerName = providerName;
			this.filePath = filePath;
			this.selectedLibraryId = selectedLibraryId;
			this.dialogId = dialogId;
		}

		/**
		 * Removes the library this run created. This happens only when the thread was started for
		 * a new library and that library's id is not -1; refreshes are left untouched.
		 */
		public void delete() {
			if (this.createdLibrary != null && this.selectedLibraryId == -1) {
				final long createdLibraryId = this.createdLibrary.getId();
				if (createdLibraryId != -1) {
					LibraryList.this.getDbHelper().deleteLibrary(createdLibraryId);
				}
			}
		}

		public void setProgressBar(final Dialog progressDialog, final LibraryProgressDialog progress) {
			this.progressDialog = progressDialog;
			this.progress = progress;
		}

		@Override
		public void run() {
			final long start = System.currentTimeMillis();

			Provider.Type providerType;
			try {
				// A null or unknown name falls back to Provider.Type.DEFAULT.
				providerType = Provider.Type.valueOf(this.providerName);
			} catch (final Exception e) {
				providerType = Provider.Type.DEFAULT;
			}

			final Provider provider = ProviderFactory.getProvider(providerType);
			provider.clearFolderCache();
			final SharedPreferences preferences = Preference.getPreference(LibraryList.this);
			// A new library initialises the provider from the current preferences through
			// PropertyProviderFactory; a refresh uses the extra stored with the library.
			if (this.selectedLibraryId == -1) {
				provider.init(LibraryList.this, PropertyProviderFactory.getProvider(preferences));
			} else {
				provider.init(LibraryList.this, LibraryList.this.getDbHelper().findLibrary(this.selectedLibraryId)
						.getProviderExtra(), preferences);
			}

			final ListView listView = LibraryList.this.getListView();
			// The list view is passed to getFile and is later the anchor for the not-found toast.
			final ProviderEntry rootFile = provider.getFile(this.filePath, listView);
			// A missing root, or a root that is not a folder, ends the run with the not-found
			// toast and no database changes.
			if (rootFile != null && rootFile.isFolder()) {
				final SQLiteDatabase database = LibraryList.this.getDbHelper().getDatabase();
				if (this.inTransaction) {
					database.beginTransaction();
				}

				try {
					final File cacheFolderPath = AbstractChallengerImageView.getCacheFolder(LibraryList.this, preferences);
					final File cacheCoverFolderPath = new File(cacheFolderPath, LibraryList.COVER_FOLDER);
					CoverGeneration coverGeneration;
					try {
						final String coverGenerationString = preferences.getString(
								ChallengerViewer.PROPERTY_LIBRARY_COVER_GENERATION_MODE, CoverGeneration.DEFAULT.name());
						coverGeneration = CoverGeneration.valueOf(coverGenerationString);
					} catch (final Exception e) {
						coverGeneration = CoverGeneration.DEFAULT;
					}

					Library library;
					if (this.selectedLibraryId == -1) {
						// The provider's extra, taken from the current preferences, is stored with
						// the new library so later refreshes can init the provider from it.
						final String extra = provider.getExtra(preferences);
						library = new Library(providerType, extra, rootFile.getName(), rootFile.getPath(), rootFile.getPrettyPath(),
								true);
						// Recorded before insertLibrary so a cancel arriving during or after the
						// insert can find the library.
						this.createdLibrary = library;
					} else {
						library = LibraryList.this.getDbHelper().findLibrary(this.selectedLibraryId);
						library.setRefreshDate(System.currentTimeMillis());
					}
					LibraryList.this.getDbHelper().insertLibrary(library);

					// Collections come from the provider rather than from the database, unlike the
					// refresh-all thread.
					final List<Collection> collections = LibraryProviderHelper.getCollections(library, LibraryList.this,
							LibraryList.this, this.progress);
					LibraryList.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							InsertComicsHierarchyInDBThread.this.progressDialog.setTitle(R.string.library_menu_add_message);
						}
					});
					final int collectionsSize = collections.size();
					// With no collections, the loops, the cleaning and the success mark are all
					// skipped. The dialog is still removed, and the activity still finishes unless
					// interrupted.
					if (collectionsSize > 0) {
						this.progress.setGlobalIndeterminate(false);
						this.progress.setDownloadIndeterminate(false);
						this.progress.updateGlobalProgress(0, collectionsSize);
						this.progress.updateCurrentProgress(0);
						this.progress.updateDownloadProgress(0);

						int collectionIndex = 0;
						for (final Collection collection : collections) {
							this.progress.updateGlobalHeader(collection.getName());
							this.progress.updateDownloadProgress(0);
							if (this.isInterrupted()) {
								break;
							}

							LibraryList.this.getDbHelper().insertCollection(collection);

							// The first getComics call uses CoverGeneration.NO and no progress,
							// only to learn how many comics the collection holds so the current
							// bar can be sized before the real pass; 12 comics, for example, set a
							// maximum of 12. The second call repeats the listing with the
							// configured cover mode and progress.
							List<Comic> comics = LibraryProviderHelper.getComics(library, collection, LibraryList.this,
									LibraryList.this, start, cacheCoverFolderPath, CoverGeneration.NO, null);
							this.progress.updateCurrentMax(comics.size());

							comics = LibraryProviderHelper.getComics(library, collection, LibraryList.this, LibraryList.this,
									start, cacheCoverFolderPath, coverGeneration, this.progress);
							if (!comics.isEmpty()) {
								final int collectionSize = comics.size();
								int comicIndex = 0;
								for (final Comic comic : comics) {
									if (this.isInterrupted()) {
										break;
									}
									this.progress.updateCurrentHeader(comic.getName());
									this.progress.updateDownloadHeader(comic.getName());
									this.progress.updateDownloadProgress(0);
									LibraryList.this.getDbHelper().insertComic(comic, provider, LibraryList.this,
											cacheCoverFolderPath, coverGeneration, this.progress.getDownloadProgressBar());

									comicIndex++;
									this.progress.updateCurrentProgress(comicIndex, collectionSize);
								}
							}

							// The global bar counts finished collections; with 3 collections it
							// reads 1 of 3, 2 of 3, then 3 of 3.
							this.progress.updateGlobalProgress(++collectionIndex, collectionsSize);
						}

						// Cleaning runs only for a refresh that was not interrupted and has
						// cleanOldEntries set, using the run's start time.
						if (!this.isInterrupted() && this.cleanOldEntries && this.selectedLibraryId != -1) {
							LibraryList.this.getDbHelper().cleanLibrary(this.selectedLibraryId, start);
						}

						if (!this.isInterrupted() && this.inTransaction) {
							database.setTransactionSuccessful();
						}
					}
				} finally {
					if (this.inTransaction) {
						database.endTransaction();
					}
				}

				// The progress dialog is removed even after an interruption.
				LibraryList.this.removeDialog(this.dialogId);
				// Only an uninterrupted run reloads the list, closes the helper and finishes with
				// RESULT_OK.
				if (!this.isInterrupted()) {
					LibraryList.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							LibraryList.this.initLibrary();
							if (LibraryList.this.dbHelper != null) {
								try {
									LibraryList.this.dbHelper.close();
								} catch (final Throwable t) {
									LOG.error("Error while closing db.", t);
								}
								LibraryList.this.dbHelper = null;
							}
							LibraryList.this.setResult(Activity.RESULT_OK, LibraryList.this.getIntent());
							LibraryList.this.finish();
						}
					});
				}
			} else {
				// The not-found path removes the dialog and reports the error, leaving the
				// activity open.
				LibraryList.this.removeDialog(this.dialogId);
				CoreHelper.showErrorToast(listView,
						LibraryList.this.getString(R.string.library_folder_not_found_message));
			}
		}
	}

	/**
	 * Returns the helper, fetching it from LibraryDBHelper.getInstance when the field is null, and
	 * calls open on every call. Code that closed the helper and set the field to null therefore
	 * gets an opened helper on its next call. The method monitor and dbHelperLock are both held
	 * during the check.
	 */
	private synchronized LibraryDBHelper getDbHelper() {
		LibraryDBHelper dbHelper;
		synchronized (this.dbHelperLock) {
			dbHelper = this.dbHelper;
			if (dbHelper == null) {
				dbHelper = LibraryDBHelper.getInstance();
				this.dbHelper = dbHelper;
			}
			dbHelper.open();
		}
		return dbHelper;
	}
}

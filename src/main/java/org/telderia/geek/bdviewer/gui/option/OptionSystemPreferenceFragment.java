/*
 * Builds the system settings screen by calling the inherited create*Option helpers on one
 * PreferenceScreen, then returns it. The screen covers theme, key and gesture actions, screen
 * behaviour, database and option dumps in the download folder, and Google Drive transfers. The
 * Drive entries appear only when DriveHelper reports the service available. A Drive action reads
 * the stored account name and may first launch the account picker, passing a request code that
 * names the pending action. onActivityResult then stores the chosen name and resumes that action
 * through the shared start* helpers, or reruns a task after an authorization request succeeds.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceScreen;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.util.Collections;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.access.DriveHelper;
import org.telderia.geek.bdviewer.gui.AboutDialog;
import org.telderia.geek.bdviewer.gui.option.xml.ExportOptionXmlTask;
import org.telderia.geek.bdviewer.gui.option.xml.ImportOptionXmlTask;
import org.telderia.geek.bdviewer.library.db.ExportDatabaseXmlTask;
import org.telderia.geek.bdviewer.library.db.ImportDatabaseXmlTask;
import org.telderia.geek.bdviewer.library.db.drive.ExportLibraryXmlOnDriveTask;
import org.telderia.geek.bdviewer.library.db.drive.ExportOptionXmlOnDriveTask;
import org.telderia.geek.bdviewer.library.db.drive.ImportLibraryFileFromDriveTask;
import org.telderia.geek.bdviewer.library.db.drive.ImportOptionFileFromDriveTask;

@SuppressLint("NewApi")
public final class OptionSystemPreferenceFragment extends
		AbstractOptionPreferenceFragment {
	/** Google accounts request */
	private static final int REQUEST_ACCOUNT_PICKER = 1;
	/**
	 * Request codes are distinct, from 1 to 9, so onActivityResult can tell which flow to resume.
	 * Picker codes are private. The four authorization codes are public and are each handled below
	 * by rerunning the matching Drive task after RESULT_OK.
	 */
	private static final int REQUEST_ACCOUNT_PICKER_FOR_LIBRARY_IMPORT = 2;
	private static final int REQUEST_ACCOUNT_PICKER_FOR_LIBRARY_EXPORT = 3;
	public static final int REQUEST_AUTHORIZATION_FOR_LIBRARY_IMPORT = 4;
	public static final int REQUEST_AUTHORIZATION_FOR_LIBRARY_EXPORT = 5;
	private static final int REQUEST_ACCOUNT_PICKER_FOR_OPTION_IMPORT = 6;
	private static final int REQUEST_ACCOUNT_PICKER_FOR_OPTION_EXPORT = 7;
	public static final int REQUEST_AUTHORIZATION_FOR_OPTION_IMPORT = 8;
	public static final int REQUEST_AUTHORIZATION_FOR_OPTION_EXPORT = 9;

	@Override
	protected PreferenceScreen createPreferenceHierarchy() {
		// Final so the anonymous Runnables below can capture it and use it later, when the entry
		// is activated rather than when the screen is built.
		final Activity activity = getActivity();
		PreferenceScreen root;
		root = getPreferenceManager().createPreferenceScreen(activity);
		createStringListOption(
				root,
				R.string.option_theme,
				R.string.help_theme,
				Theme.valuesForCurrentSDK(),
				Theme.DEFAULT,
				ChallengerViewer.PROPERTY_THEME,
				OptionEnvironment.ALL,
				OptionAdvanceMode.BASIC);
		createStringListOption(
				root,
				R.string.option_default_view_theme,
				R.string.help_default_view_theme,
				DefaultViewTheme.values(),
				DefaultViewTheme.DEFAULT,
				ChallengerViewer.PROPERTY_DEFAULT_VIEW_THEME,
				OptionEnvironment.ALL,
				OptionAdvanceMode.BASIC);
		createStringListOption(
				root,
				R.string.option_home_view_back_key_action,
				R.string.help_home_view_back_key_action,
				DefaultViewBackKeyAction.values(),
				DefaultViewBackKeyAction.DEFAULT,
				ChallengerViewer.PROPERTY_HOME_VIEW_ACTION_BACK_KEY,
				OptionEnvironment.ALL,
				OptionAdvanceMode.BASIC);
		createStringListOption(
				root,
				R.string.option_comics_long_press_action,
				R.string.help_comics_long_press_action,
				ComicLongPressAction.values(),
				ComicLongPressAction.DEFAULT,
				ChallengerViewer.PROPERTY_COMIC_ACTION_LONG_PRESS,
				OptionEnvironment.COMICS,
				OptionAdvanceMode.BASIC);
		createStringListOption(
				root,
				R.string.option_comics_back_key_action,
				R.string.help_comics_back_key_action,
				ComicBackKeyAction.values(),
				ComicBackKeyAction.DEFAULT,
				ChallengerViewer.PROPERTY_COMIC_ACTION_BACK_KEY,
				OptionEnvironment.COMICS,
				OptionAdvanceMode.BASIC);
		createStringListOption(
				root,
				R.string.option_comics_double_press_action,
				R.string.help_comics_double_press_action,
				ComicDoublePressAction.values(),
				ComicDoublePressAction.DEFAULT,
				ChallengerViewer.PROPERTY_COMIC_ACTION_DOUBLE_PRESS,
				OptionEnvironment.COMICS,
				OptionAdvanceMode.BASIC);
		// The zoom scale is a float list, so it takes a provider from DoubleTapZoomScale where the
		// string lists take a DEFAULT constant.
		createFloatListOption(root,
				R.string.option_double_tap_zoom_scale,
				R.string.help_double_tap_zoom_scale,
				DoubleTapZoomScale.values(),
				DoubleTapZoomScale.getProvider(),
				ChallengerViewer.PROPERTY_ACTION_DOUBLE_TAP_ZOOM_SCALE,
				OptionEnvironment.COMICS,
				OptionAdvanceMode.BASIC);
		createStringListOption(
				root,
				R.string.option_books_long_press_action,
				R.string.help_books_long_press_action,
				BookLongPressAction.values(),
				BookLongPressAction.DEFAULT,
				ChallengerViewer.PROPERTY_BOOK_ACTION_LONG_PRESS,
				OptionEnvironment.BOOKS,
				OptionAdvanceMode.BASIC);
		createStringListOption(
				root,
				R.string.option_books_back_key_action,
				R.string.help_books_back_key_action,
				BookBackKeyAction.values(),
				BookBackKeyAction.DEFAULT,
				ChallengerViewer.PROPERTY_BOOK_ACTION_BACK_KEY,
				OptionEnvironment.BOOKS,
				OptionAdvanceMode.BASIC);
		createStringListOption(
				root,
				R.string.option_books_double_press_action,
				R.string.help_books_double_press_action,
				BookDoublePressAction.values(),
				BookDoublePressAction.DEFAULT,
				ChallengerViewer.PROPERTY_BOOK_ACTION_DOUBLE_PRESS,
				OptionEnvironment.BOOKS,
				OptionAdvanceMode.BASIC);
		createStringListOption(
				root,
				R.string.option_library_back_key_action,
				R.string.help_library_back_key_action,
				LibraryBackKeyAction.values(),
				LibraryBackKeyAction.DEFAULT,
				ChallengerViewer.PROPERTY_LIBRARY_ACTION_BACK_KEY,
				OptionEnvironment.ALL,
				OptionAdvanceMode.BASIC);
		createStringListOption(
				root,
				R.string.option_volume_button_action,
				R.string.help_volume_button_action,
				VolumeButtonAction.values(),
				VolumeButtonAction.DEFAULT,
				ChallengerViewer.PROPERTY_VOLUME_BUTTON_ACTION,
				OptionEnvironment.ALL,
				OptionAdvanceMode.BASIC);

		createStringListOption(
				root,
				R.string.option_lock_rotation,
				R.string.help_lock_rotation,
				LockOrientation.values(),
				LockOrientation.DEFAULT,
				ChallengerViewer.PROPERTY_LOCK_ORIENTATION,
				OptionEnvironment.ALL,
				OptionAdvanceMode.BASIC);

		createStringListOption(
				root,
				R.string.option_autoload,
				R.string.help_option_autoload,
				AutoLoad.values(),
				AutoLoad.DEFAULT,
				ChallengerViewer.PROPERTY_AUTOLOAD_MODE,
				OptionEnvironment.ALL,
				OptionAdvanceMode.BASIC);
		
		// Action options hold no stored value of their own; the Runnable runs when the entry is
		// activated, here opening the brightness dialog by its OptionPreference id.
		createActionOption(
				root,
				R.string.option_screen_brightness_type,
				R.string.help_screen_brightness_type,
				OptionEnvironment.ALL,
				OptionAdvanceMode.BASIC,
				new Runnable() {

					@Override
					public void run() {
						// screen brightness type dialog
						CoreHelper.showDialog(
								activity,
								OptionPreference.DIALOG_SCREEN_BRIGHTNESS);
					}
				});

		// Boolean defaults come from the flag of each enum's DEFAULT constant, so changing that
		// constant changes the initial checkbox state.
		createBooleanOption(
				root,
				R.string.option_keep_screen_on,
				R.string.help_keep_screen_on,
				KeepScreenOn.DEFAULT.isActive(),
				ChallengerViewer.PROPERTY_KEEP_SCREEN_ON_ACTIVE,
				OptionEnvironment.ALL,
				OptionAdvanceMode.BASIC);
		createBooleanOption(
				root,
				R.string.option_toggle_fullscreen,
				R.string.help_toggle_fullscreen,
				ToggleFullscreen.DEFAULT.isFullscreen(),
				ChallengerViewer.PROPERTY_FULLSCREEN_MODE,
				OptionEnvironment.ALL,
				OptionAdvanceMode.ADVANCED);
		// The show-menu list is added only on Honeycomb (API 11) or later, so on older devices the
		// entry is absent rather than disabled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			createStringListOption(
					root,
					R.string.option_show_menu,
					R.string.help_show_menu,
					ShowMenu.values(),
					ShowMenu.DEFAULT,
					ChallengerViewer.PROPERTY_SHOW_MENU,
					OptionEnvironment.ALL,
					OptionAdvanceMode.ADVANCED);
		}
		createBooleanOption(
				root,
				R.string.option_kill_process,
				R.string.help_kill_process,
				KillProcess.DEFAULT.shouldKill(),
				ChallengerViewer.PROPERTY_KILL_PROCESS,
				OptionEnvironment.ALL,
				OptionAdvanceMode.ADVANCED);

		// Checked once and reused by all three Drive blocks, so either every Drive entry appears
		// or none does.
		boolean isGoogleDriveServiceAvailable= DriveHelper.isGoogleDriveServiceAvailable(activity);
		if(isGoogleDriveServiceAvailable){
			createActionOption(
					root,
					R.string.option_drive_account,
					R.string.help_drive_account,
					OptionEnvironment.ALL,
					OptionAdvanceMode.BASIC,
					new Runnable() {

						@Override
						public void run() {
							// The credential requests the full DRIVE scope; a previously saved
							// account name is set as selected before the chooser intent is built.
							GoogleAccountCredential credential = GoogleAccountCredential
									.usingOAuth2(activity,
											Collections.singleton(DriveScopes.DRIVE));
							SharedPreferences prefs = Preference
									.getPreference(activity);
							String accountName = prefs
									.getString(
											ChallengerViewer.PROPERTY_DRIVE_ACCOUNT_NAME,
											null);
							if (accountName != null) {
								credential.setSelectedAccountName(accountName);
							}
							// The result returns as REQUEST_ACCOUNT_PICKER, which only stores the
							// chosen name and starts no transfer.
							startActivityForResult(
									credential.newChooseAccountIntent(),
									REQUEST_ACCOUNT_PICKER);
						}
					});
		}
		createStringListOption(
				root,
				R.string.option_export_library_mode,
				R.string.help_export_library_mode,
				LibraryExportMode.values(),
				LibraryExportMode.DEFAULT,
				ChallengerViewer.PROPERTY_LIBRARY_EXPORT_MODE,
				OptionEnvironment.ALL,
				OptionAdvanceMode.ADVANCED);
		createActionOption(
				root,
				R.string.option_export_database,
				R.string.help_export_database,
				OptionEnvironment.ALL, OptionAdvanceMode.ADVANCED,
				new Runnable() {

					@Override
					public void run() {
						// Export and import share this path, so import reads the file that export
						// wrote, e.g. the download folder plus separator plus
						// "database_dump.xml.zip".
						String path = CoreHelper
								.getComicsDownloadFolder()
								+ File.separator
								+ "database_dump.xml.zip";
						new ExportDatabaseXmlTask(activity, getView())
								.execute(path);
					}
				});
		createActionOption(
				root,
				R.string.option_import_database,
				R.string.help_import_database,
				OptionEnvironment.ALL, OptionAdvanceMode.ADVANCED, new Runnable() {

					@Override
					public void run() {
						String path = CoreHelper
								.getComicsDownloadFolder()
								+ File.separator
								+ "database_dump.xml.zip";
						new ImportDatabaseXmlTask(activity, getView())
								.execute(path);
					}
				});
		if(isGoogleDriveServiceAvailable){
			createActionOption(
					root,
					R.string.option_push_drive,
					R.string.help_push_drive,
					OptionEnvironment.ALL,
					OptionAdvanceMode.ADVANCED,
					new Runnable() {
	
						@Override
						public void run() {
							SharedPreferences prefs = Preference
									.getPreference(activity);
							String accountName = prefs
									.getString(
											ChallengerViewer.PROPERTY_DRIVE_ACCOUNT_NAME,
											null);
							// The picker is shown only when no name is stored and the device has
							// two or more accounts. With a stored name, or with zero or one
							// account (or a null array), the export starts at once and nothing is
							// saved. For example, three accounts and no name start the picker with
							// REQUEST_ACCOUNT_PICKER_FOR_LIBRARY_EXPORT.
							if (accountName == null) {
								GoogleAccountCredential credential = GoogleAccountCredential
										.usingOAuth2(activity,
												Collections.singleton(DriveScopes.DRIVE));
								Account[] accounts = credential.getAllAccounts();
								if (accounts != null && accounts.length > 1) {
									startActivityForResult(
											credential.newChooseAccountIntent(),
											REQUEST_ACCOUNT_PICKER_FOR_LIBRARY_EXPORT);
									// Returning here keeps the export from starting before an
									// account is chosen; onActivityResult starts it once the
									// picker succeeds.
									return;
								}
							}
							startLibraryDriveExport();
						}
					});
			createActionOption(
					root,
					R.string.option_get_drive,
					R.string.help_get_drive,
					OptionEnvironment.ALL,
					OptionAdvanceMode.ADVANCED,
					new Runnable() {
	
						@Override
						public void run() {
							SharedPreferences prefs = Preference
									.getPreference(activity);
							String accountName = prefs
									.getString(
											ChallengerViewer.PROPERTY_DRIVE_ACCOUNT_NAME,
											null);
							// Same account rule as the library export, but the picker result
							// resumes the library import.
							if (accountName == null) {
								GoogleAccountCredential credential = GoogleAccountCredential
										.usingOAuth2(activity,
												Collections.singleton(DriveScopes.DRIVE));
								Account[] accounts = credential.getAllAccounts();
								if (accounts != null && accounts.length > 1) {
									startActivityForResult(
											credential.newChooseAccountIntent(),
											REQUEST_ACCOUNT_PICKER_FOR_LIBRARY_IMPORT);
									return;
								}
							}
							startLibraryDriveImport();
						}
					});
		}
		createActionOption(
				root,
				R.string.option_export_option,
				R.string.help_export_option,
				OptionEnvironment.ALL,
				OptionAdvanceMode.ADVANCED, 
				new Runnable() {
					
					@Override
					public void run() {
						// The option dump has its own file name, so it never overwrites the
						// database dump in the same folder.
						String path = CoreHelper
								.getComicsDownloadFolder()
								+ File.separator
								+ "option_dump.xml.zip";
						new ExportOptionXmlTask(activity, getView())
								.execute(path);
					}
				});
		createActionOption(
				root,
				R.string.option_import_option,
				R.string.help_import_option,
				OptionEnvironment.ALL,
				OptionAdvanceMode.ADVANCED, 
				new Runnable() {

					@Override
					public void run() {
						String path = CoreHelper
								.getComicsDownloadFolder()
								+ File.separator
								+ "option_dump.xml.zip";
						new ImportOptionXmlTask(activity, getView())
								.execute(path);
					}
				});
		if(isGoogleDriveServiceAvailable){
			createActionOption(
					root,
					R.string.option_push_option_drive,
					R.string.help_push_option_drive,
					OptionEnvironment.ALL,
					OptionAdvanceMode.ADVANCED,
					new Runnable() {
	
						@Override
						public void run() {
							SharedPreferences prefs = Preference
									.getPreference(activity);
							String accountName = prefs
									.getString(
											ChallengerViewer.PROPERTY_DRIVE_ACCOUNT_NAME,
											null);
							// Same account rule as the library actions; the picker code resumes
							// the option export.
							if (accountName == null) {
								GoogleAccountCredential credential = GoogleAccountCredential
										.usingOAuth2(activity,
												Collections.singleton(DriveScopes.DRIVE));
								Account[] accounts = credential.getAllAccounts();
								if (accounts != null && accounts.length > 1) {
									startActivityForResult(
											credential.newChooseAccountIntent(),
											REQUEST_ACCOUNT_PICKER_FOR_OPTION_EXPORT);
									return;
								}
							}
							startOptionDriveExport();
						}
					});
			createActionOption(
					root,
					R.string.option_get_option_drive,
					R.string.help_get_option_drive,
					OptionEnvironment.ALL,
					OptionAdvanceMode.ADVANCED,
					new Runnable() {
	
						@Override
						public void run() {
							SharedPreferences prefs = Preference
									.getPreference(activity);
							String accountName = prefs
									.getString(
											ChallengerViewer.PROPERTY_DRIVE_ACCOUNT_NAME,
											null);
							// Same account rule; the picker code resumes the option import.
							if (accountName == null) {
								GoogleAccountCredential credential = GoogleAccountCredential
										.usingOAuth2(activity,
												Collections.singleton(DriveScopes.DRIVE));
								Account[] accounts = credential.getAllAccounts();
								if (accounts != null && accounts.length > 1) {
									startActivityForResult(
											credential.newChooseAccountIntent(),
											REQUEST_ACCOUNT_PICKER_FOR_OPTION_IMPORT);
									return;
								}
							}
							startOptionDriveImport();
						}
					});
		}
		createActionOption(
				root,
				R.string.option_reset_option_default,
				R.string.help_reset_option_default,
				OptionEnvironment.ALL,
				OptionAdvanceMode.ADVANCED,
				new Runnable() {

					@Override
					public void run() {
						// reset options to default confirmation dialog
						CoreHelper.showDialog(
								activity,
								OptionPreference.DIALOG_RESTORE_DEFAULT);
					}
				});

		createActionOption(
				root,
				R.string.option_about,
				R.string.help_about,
				OptionEnvironment.ALL,
				OptionAdvanceMode.BASIC,
				new Runnable() {

					@Override
					public void run() {
						// About is opened as a separate Activity through an explicit intent, not
						// as a dialog id like the other actions.
						Intent newIntent = new Intent(activity, AboutDialog.class);
						startActivity(newIntent);
					}
				});
		// The returned screen holds only the entries added above; the Drive and show-menu entries
		// depend on the runtime checks.
		return root;
	}

	/**
	 * Each starter builds a fresh task from this fragment and its current view and executes it
	 * with no arguments. The starters are shared by the menu actions and by the picker branches of
	 * onActivityResult.
	 */
	private void startLibraryDriveExport() {
		new ExportLibraryXmlOnDriveTask(this, getView())
				.execute();
	}

	private void startLibraryDriveImport() {
		new ImportLibraryFileFromDriveTask(this, getView())
				.execute();
	}

	private void startOptionDriveExport() {
		new ExportOptionXmlOnDriveTask(this, getView())
				.execute();
	}

	private void startOptionDriveImport() {
		new ImportOptionFileFromDriveTask(this, getView())
				.execute();
	}


	/**
	 * Results are dispatched by request code. Picker codes need RESULT_OK, non-null data and
	 * non-null extras. They then save the name, and every picker code except the plain one resumes
	 * its pending transfer. Authorization codes need only RESULT_OK. Cancelled results and
	 * unlisted codes do nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_ACCOUNT_PICKER:
			if (resultCode == Activity.RESULT_OK && data != null
					&& data.getExtras() != null) {
				persistAccountName(data);
			}
			break;
		case REQUEST_ACCOUNT_PICKER_FOR_LIBRARY_IMPORT:
			if (resultCode == Activity.RESULT_OK && data != null
					&& data.getExtras() != null) {
				// The name is committed synchronously before the resumed import is started.
				persistAccountName(data);
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startLibraryDriveImport();
					}
				});
			}
			break;
		case REQUEST_ACCOUNT_PICKER_FOR_LIBRARY_EXPORT:
			if (resultCode == Activity.RESULT_OK && data != null
					&& data.getExtras() != null) {
				// The account name is saved first, then the export is resumed on the activity's UI
				// thread.
				persistAccountName(data);
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startLibraryDriveExport();
					}
				});
			}
			break;
		case REQUEST_ACCOUNT_PICKER_FOR_OPTION_IMPORT:
			if (resultCode == Activity.RESULT_OK && data != null
					&& data.getExtras() != null) {
				persistAccountName(data);
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startOptionDriveImport();
					}
				});
			}
			break;
		case REQUEST_ACCOUNT_PICKER_FOR_OPTION_EXPORT:
			if (resultCode == Activity.RESULT_OK && data != null
					&& data.getExtras() != null) {
				persistAccountName(data);
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startOptionDriveExport();
					}
				});
			}
			break;
		// Authorization branches build the task directly instead of calling the start* helpers;
		// the effect is the same, a new task from this fragment and its view.
		case REQUEST_AUTHORIZATION_FOR_LIBRARY_IMPORT:
			if (resultCode == Activity.RESULT_OK) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new ImportLibraryFileFromDriveTask(OptionSystemPreferenceFragment.this, getView())
								.execute();
					}
				});
			}
			break;
		case REQUEST_AUTHORIZATION_FOR_LIBRARY_EXPORT:
			if (resultCode == Activity.RESULT_OK) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new ExportLibraryXmlOnDriveTask(OptionSystemPreferenceFragment.this, getView())
								.execute();
					}
				});
			}
			break;
		case REQUEST_AUTHORIZATION_FOR_OPTION_IMPORT:
			if (resultCode == Activity.RESULT_OK) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new ImportOptionFileFromDriveTask(OptionSystemPreferenceFragment.this, getView())
								.execute();
					}
				});
			}
			break;
		case REQUEST_AUTHORIZATION_FOR_OPTION_EXPORT:
			if (resultCode == Activity.RESULT_OK) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new ExportOptionXmlOnDriveTask(OptionSystemPreferenceFragment.this, getView())
								.execute();
					}
				});
			}
			break;
		}
	}

	/**
	 * Reads AccountManager.KEY_ACCOUNT_NAME from the picker result. A null name leaves the stored
	 * preference unchanged. commit() writes synchronously, so the stored name is in place before
	 * any follow-up task begins.
	 */
	private void persistAccountName(final Intent data) {
		String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		if (accountName != null) {
			SharedPreferences prefs = Preference
					.getPreference(getActivity());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(
					ChallengerViewer.PROPERTY_DRIVE_ACCOUNT_NAME,
					accountName);
			editor.commit();
		}
	}

}

/*
 * Opens the Google Drive browser dialog once an account is chosen and Drive access is confirmed.
 * init launches the account picker when no account name is stored. Otherwise it checks in the
 * background that the Drive root can be read, and only then runs the inherited dialog setup.
 * Account-picker and authorization results both come back through onActivityResult, which stores
 * the account, reinitialises the provider and calls init again, or cancels the dialog.
 */
package org.telderia.geek.bdviewer.provider.drive;

import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.DriveScopes;

import java.util.Collections;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.AsyncTaskWithProgressLoop;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.CoreHelper.TaskResult;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.provider.ProviderEntryDialog;
import org.telderia.geek.bdviewer.provider.property.IntentPropertyWrapper;

/**
 * Utility class to display content of Google Drive consultable
 * by one device
 * 
 */
public class DriveDialog extends ProviderEntryDialog {

	/**
	 * Request code used to identify return from account picker.
	 */
	private static final int REQUEST_ACCOUNT_PICKER = 1;

	/**
	 * Request code used to identify return from authorization.
	 */
	public static final int REQUEST_AUTHORIZATION = 2;

	private static final Logger LOG = LoggerBuilder.getLogger(DriveDialog.class
			.getName());

	/**
	 * Default constructor
	 */
	public DriveDialog() {
		super(DriveProvider.getInstance());
	}

	@Override
	protected void init() {
		// Define account data
		GoogleAccountCredential credential = GoogleAccountCredential
				.usingOAuth2(this, Collections.singleton(DriveScopes.DRIVE));
		SharedPreferences preference = Preference.getPreference(this);
		String accountName = preference.getString(
				ChallengerViewer.PROPERTY_DRIVE_ACCOUNT_NAME, null);
		// With no stored name, the picker result arrives in onActivityResult, which persists it so
		// the next init takes the other branch.
		if (accountName == null) {
			startActivityForResult(credential.newChooseAccountIntent(),
					REQUEST_ACCOUNT_PICKER);
		} else {
			credential.setSelectedAccountName(accountName);
			new AsyncTaskWithProgressLoop<Void, Void, TaskResult<Boolean>>(
					this, false) {

				@Override
				protected TaskResult<Boolean> doInBackground(Void... params) {
					TaskResult<Boolean> result;
					// Check root folder to consult if exists
					try {
						((DriveProvider) getProvider()).getRootNotSafe();
						result = new TaskResult<Boolean>(Boolean.TRUE);
					} catch (UserRecoverableAuthIOException auth) {
						// Starts the authorization prompt and returns a result with no exception,
						// so no error toast is shown; the flow resumes when REQUEST_AUTHORIZATION
						// comes back.
						LOG.error("UserRecoverableAuthIOException while checking access to Drive.", auth);
						startActivityForResult(auth.getIntent(),
								REQUEST_AUTHORIZATION);
						result = new TaskResult<Boolean>(Boolean.FALSE);
					} catch (Exception e) {
						// Other failures are kept in the result so that onPostExecute can log them
						// and show a toast.
						result = new TaskResult<Boolean>(Boolean.FALSE, e);
					}
					return result;
				}

				@Override
				public void onPostExecute(TaskResult<Boolean> result) {
					super.onPostExecute(result);
					Exception ex = result.getException();
					if (ex != null) {
						LOG.error("Unable to access to Drive", ex);
						CoreHelper.showErrorToast(getListView(),
								"Unable to access to Drive", ex);
					}
					// Only a successful check runs the inherited init; otherwise nothing more
					// happens until an activity result calls init again.
					if (result.getResult()) {
						DriveDialog.super.init();
					}
				}
			}.execute();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Intent intent = getIntent();
		switch (requestCode) {
		// This case has no break, so execution continues into REQUEST_AUTHORIZATION. An OK pick
		// re-runs init with the stored name, OK with null data re-runs init and reopens the
		// picker, and a cancelled pick finishes the dialog with RESULT_CANCELED.
		case REQUEST_ACCOUNT_PICKER:
			if (resultCode == RESULT_OK && data != null) {
				String accountNameP = persistAccountName(data);
				intent.putExtra(ChallengerViewer.PROPERTY_DRIVE_ACCOUNT_NAME,
						accountNameP);
				DriveProvider driveProvider = (DriveProvider) getProvider();
				// Reinitialises the provider from the caller's intent, which now carries the
				// account name.
				driveProvider.init(this, new IntentPropertyWrapper(intent));
			}
		case REQUEST_AUTHORIZATION:
			if (resultCode == RESULT_OK) {
				init();
			} else {
				setResult(RESULT_CANCELED, intent);
				finish();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Saves the picked name only when it is present, and commit writes synchronously, so the init
	 * call that follows finds it in preferences. Returns the name, which may be null.
	 */
	private String persistAccountName(Intent data) {
		String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		if(accountName != null) {
			SharedPreferences preferences = Preference
					.getPreference(DriveDialog.this);
			SharedPreferences.Editor sharedPreferences = preferences.edit();
			sharedPreferences.putString(
					ChallengerViewer.PROPERTY_DRIVE_ACCOUNT_NAME,
					accountName);
			sharedPreferences.commit();
		} 
		return accountName;
	}
}

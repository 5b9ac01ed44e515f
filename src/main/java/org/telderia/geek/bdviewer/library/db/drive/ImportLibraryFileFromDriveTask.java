/*
 * Downloads the library sync archive from Drive into a local temp file, then passes its path to
 * ImportLibraryXmlFromDriveTask, which reads it into the database. doInBackground resolves the
 * account and builds the Drive service. It then finds the first non-trashed folder titled
 * CHALLENGER_VIEWER_DRIVE_FOLDER and the first non-trashed non-folder titled
 * CCV_DRIVE_SYNC_ZIP_FILE whose parents include that folder. It copies that file's content while
 * publishing percentage progress. Each failure path returns null, so onPostExecute starts nothing.
 * An authorization error instead starts the recovery intent under
 * REQUEST_AUTHORIZATION_FOR_LIBRARY_IMPORT, and the fragment receives the result.
 */
package org.telderia.geek.bdviewer.library.db.drive;

import android.accounts.Account;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.access.DriveHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.ActivityProgressDialog;
import org.telderia.geek.bdviewer.gui.option.OptionSystemPreferenceFragment;

/**
 * Download library sync file from Drive space.
 *
 */
public final class ImportLibraryFileFromDriveTask extends AsyncTask<Void, Integer, String> {
	
	/**
	 * Title of the Drive folder that is searched for. Only the first match in the listing is used.
	 */
	public static final String CHALLENGER_VIEWER_DRIVE_FOLDER = "ChallengerViewer";
	/**
	 * Title of the archive looked up inside that folder. As with the folder, only the first match
	 * is downloaded.
	 */
	public static final String CCV_DRIVE_SYNC_ZIP_FILE = "CCV_drive_sync.zip";
	/**
	 * Number of bytes read from the download stream on each pass of the copy loop.
	 */
	private static final int DOWNLOAD_BUFFER_SIZE = 4096;
	private static final Logger LOG = LoggerBuilder.getLogger(ImportLibraryFileFromDriveTask.class.getName());
	private final View view;
	private final Fragment fragment;
	private ProgressDialog dialog;
	/**
	 * Size that Drive reports for the chosen file. It is the denominator of the percentage
	 * published while copying.
	 */
	private long fileSize;
	private Drive service;
	
	public ImportLibraryFileFromDriveTask(Fragment f, View v) {
		this.fragment = f;
		this.view = v;
	}
	
	@Override
	protected void onPreExecute() {
		this.dialog = new ActivityProgressDialog(this.fragment.getActivity());
		this.dialog.setTitle("Download File from Drive");
		// Progress here is a percentage, so the maximum is fixed at 100 rather than taken from the
		// file size.
		this.dialog.setMax(100);
		this.dialog.setIndeterminate(false);
		this.dialog.setCancelable(false);
		this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.dialog.show();
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		this.dialog.setProgress(values[0]);
	}
	
	/**
	 * Common failure path: logs, shows the error and closes the dialog. Callers then return null,
	 * so no XML import follows.
	 */
	public void onImportFailed(Throwable e) {
		LOG.error("Unable to import Drive database.",e);
		CoreHelper.showErrorToast(this.view, "Unable to import Drive database.", e);
		CoreHelper.dismissDialog(this.dialog);
	}
	
	@Override
	protected String doInBackground(Void... params) {
		String result = null;
		final SharedPreferences sharedPref = Preference.getPreference(this.fragment.getActivity());
		final String choosedUserName = sharedPref.getString(ChallengerViewer.PROPERTY_DRIVE_ACCOUNT_NAME, null);
        // Initialize credentials and service object.
		final GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
	              this.fragment.getActivity(), Collections.singleton(DriveScopes.DRIVE));
		
		String accountName = choosedUserName;
		// With no saved account, one is used only when the device has exactly one. Otherwise a
		// toast asks the user to pick one and the credential gets a null name.
		if (accountName == null) {
			final Account[] accounts = credential.getAllAccounts();
			if (accounts != null && accounts.length == 1) {
				accountName = accounts[0].name;
			} else {
				CoreHelper.showErrorToast(this.view, "There are multiple google account, please choose one using Option => \"Drive Account for Drive synchronization\".");
			}
		}
		credential.setSelectedAccountName(accountName);
		this.service = DriveHelper.getDriveService(credential);
		try {
			// Get source directory.
			final Drive.Files.List request = this.service.files().list().setQ("mimeType='application/vnd.google-apps.folder' and trashed=false and title='" + CHALLENGER_VIEWER_DRIVE_FOLDER + "'");
			final FileList files = request.execute();
			// Both the list and its items are checked. If no matching folder is found, the import
			// stops with a no-data error.
			if (files.isEmpty() == false && files.getItems().isEmpty() == false) {
				final File dir = files.getItems().get(0);
				// Get file to import.
				final FileList list = this.service.files().list().setQ("mimeType != 'application/vnd.google-apps.folder' and trashed=false and title='" + CCV_DRIVE_SYNC_ZIP_FILE + "' and '"+ dir.getId() +"' in parents").execute();
				if (list.isEmpty() == false && list.getItems().isEmpty() == false) {
					final File input = list.getItems().get(0);
					this.fileSize = input.getFileSize();
					// Store result on a temp file.
					final InputStream is = DriveHelper.downloadFile(this.service, input);
					// A null stream from DriveHelper is reported as a read failure, not as missing
					// data.
					if (is != null) {
						final java.io.File tmp = java.io.File.createTempFile("CCV_drive_sync_dump", null);
						final byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
						long current = 0;
						OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp));
					    int numRead;
					    // The loop ends when read returns -1 at end of stream.
					    while ((numRead = is.read(buffer)) > 0) {
					        out.write(buffer, 0, numRead);
					        current += numRead;
					        // Multiplying before dividing keeps whole percents. For a 10000-byte
					        // file, the first 4096-byte read gives 100*4096/10000 = 40, while
					        // 4096/10000*100 would give 0.
					        this.publishProgress((int)(100 * current / this.fileSize));
					    }
					    is.close();
					    out.close();
					    result = tmp.getAbsolutePath();
					} else {
						this.onImportFailed(new Throwable("Unable to read Drive data."));
						return null;
					}
				} else {
					this.onImportFailed(new Throwable("There are no available data on your Drive space."));
					return null;
				}
			} else {
				this.onImportFailed(new Throwable("There are no available data on your Drive space."));
				return null;
			}
		} catch (UserRecoverableAuthIOException userRecoverableException) {
			LOG.error("UserRecoverableAuthIOException while uploading file on Drive.", userRecoverableException);
			CoreHelper.dismissDialog(this.dialog);
			this.fragment.startActivityForResult(userRecoverableException.getIntent(), OptionSystemPreferenceFragment.REQUEST_AUTHORIZATION_FOR_LIBRARY_IMPORT);
			return null;
		} catch (Exception e) {
			CoreHelper.dismissDialog(this.dialog);
			this.onImportFailed(e);
			return null;
		}
		// Return result.
		CoreHelper.dismissDialog(this.dialog);
		return result;
	}
	
	@Override
	protected void onPostExecute(String result) {
		// Null means every failure path already reported its error, so nothing more is done.
		if (result != null) {
			// dump db from file.
			ImportLibraryXmlFromDriveTask task = new ImportLibraryXmlFromDriveTask(this.fragment,this.view);
			task.execute(result);
		}
	}
}

/*
 * Writes the app's options to a temporary XML file on a background thread and, when that works,
 * hands the file path to ExportOptionFileOnDriveTask for upload. doInBackground first builds the
 * Drive service from the saved account name, or from the sole account on the device. It then runs
 * an OptionXmlExporter, which calls back into this task as it writes. Those callbacks drive the
 * dialog opened in onPreExecute: onUpdateTotalOptionCount sets its maximum and onOptionExported
 * advances it. onExportFailed sets exportFailed, which turns the returned file into null, so
 * onPostExecute starts no upload.
 */
package org.telderia.geek.bdviewer.library.db.drive;

import android.accounts.Account;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.util.Collections;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.access.DriveHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.ActivityProgressDialog;
import org.telderia.geek.bdviewer.gui.option.xml.Option;
import org.telderia.geek.bdviewer.gui.option.xml.OptionXmlExporter;

/**
 * Dump Options as an xml, export it then in Drive space.
 *
 */
public final class ExportOptionXmlOnDriveTask extends AsyncTask<Void, Integer, File> implements OptionXmlExporter.OptionXmlExporterListener {
	
	private static final Logger LOG = LoggerBuilder.getLogger(ExportOptionXmlOnDriveTask.class.getName());
	private final View view;
	private final Fragment fragment;
	private OptionXmlExporter exporter;
	private ProgressDialog dialog;
	/**
	 * Options written so far. Each onOptionExported call increments it and publishes it as
	 * progress, measured against the maximum that onUpdateTotalOptionCount set.
	 */
	private int current = 0;
	/**
	 * Set by the exporter's failure callback and checked after exportData returns. A failed dump
	 * then yields null instead of the partly written temp file.
	 */
	private boolean exportFailed = false;
	/**
	 * Built in doInBackground and passed on in onPostExecute, so the upload task uses the same
	 * credential-bound service.
	 */
	private Drive service;
	
	public ExportOptionXmlOnDriveTask(Fragment f, View v) {
		this.fragment = f;
		this.view = v;
	}
	
	@Override
	protected void onPreExecute() {
		dialog = new ActivityProgressDialog(this.fragment.getActivity());
		dialog.setTitle("Export options");
		dialog.setIndeterminate(false);
		dialog.setCancelable(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.show();
	}
	
	@Override
	protected void onPostExecute(File result) {
		// Null covers both a thrown exception and a reported export failure. In either case no
		// upload is started.
		if (result != null) {
			// Upload file on Drive.
			ExportOptionFileOnDriveTask task = new ExportOptionFileOnDriveTask(this.fragment,this.view,this.service);
			task.execute(result.getAbsolutePath());
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		dialog.setProgress(values[0]);
	}
	
	@Override
	protected File doInBackground(Void... params) {
		File result = null;
		final SharedPreferences sharedPref = Preference.getPreference(this.fragment.getActivity());
		final String choosedUserName = sharedPref.getString(ChallengerViewer.PROPERTY_DRIVE_ACCOUNT_NAME, null);
        // Initialize credentials and service object.
		final GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
	              this.fragment.getActivity(), Collections.singleton(DriveScopes.DRIVE));
		
		String accountName = choosedUserName;
		// With no saved account, one is chosen only when exactly one exists on the device.
		// Otherwise an error toast is shown and the credential gets a null account name.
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
		// Dump options.
		try {
			// The temp file gets a generated name with this prefix and the default suffix. Its
			// absolute path is what the upload task receives.
			result = File.createTempFile("CCV_option_sync_dump", null);
			this.exporter = new OptionXmlExporter(this.fragment.getActivity(), result);
			// The listener is registered before exportData runs, so every progress and failure
			// callback reaches this task.
			this.exporter.addListener(this);
			this.exporter.exportData();
		} catch (Exception exc) {
			LOG.error("Unable to dump options on Drive.", exc);
			CoreHelper.showErrorToast(this.view, "Unable to dump options on Drive.", exc);
			result = null;
			CoreHelper.dismissDialog(this.dialog);
		}
		return this.exportFailed ? null : result;
	}

	@Override
	public void onExportFinished(File outputFile) {
		// Only the dialog is closed here. The upload is chained from onPostExecute once
		// doInBackground returns the file.
		CoreHelper.dismissDialog(this.dialog);
	}

	@Override
	public void onExportFailed(Throwable t) {
		this.exportFailed = true;
		LOG.error("Unable to dump options on Drive.", t);
		CoreHelper.showErrorToast(this.view, "Unable to dump options on Drive.", t);
		CoreHelper.dismissDialog(this.dialog);
	}

	@Override
	public void onOptionExported(Option option) {
		this.current++;
		this.publishProgress(this.current);
	}

	@Override
	public void onUpdateTotalOptionCount(int size) {
		// The maximum is taken from the exporter's count, so progress runs from 0 up to that
		// number rather than being a percentage.
		this.dialog.setMax(size);
	}
}

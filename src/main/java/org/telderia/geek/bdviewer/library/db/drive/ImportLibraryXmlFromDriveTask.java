/*
 * Imports a library database from the XML file whose path is the task's first parameter, in the
 * background, while a progress dialog that cannot be cancelled is shown. doInBackground reads the
 * last Drive refresh time from preferences and passes the file and that time to a
 * DatabaseXmlImporter, with this task as its listener. The importer's callbacks then drive the
 * dialog: the total comic count switches the bar from indeterminate to determinate, and each
 * imported comic advances it by one. The finished or failed callback shows a toast and dismisses
 * the dialog. On success the refresh time is set to now, so the next import receives it.
 */
package org.telderia.geek.bdviewer.library.db.drive;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import java.io.File;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.ActivityProgressDialog;
import org.telderia.geek.bdviewer.library.db.Bookmark;
import org.telderia.geek.bdviewer.library.db.Collection;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.DatabaseXmlImporter;
import org.telderia.geek.bdviewer.library.db.Library;

public final class ImportLibraryXmlFromDriveTask extends AsyncTask<String, Integer, Void> implements DatabaseXmlImporter.DatabaseXmlImporterListener {

	private static final Logger LOG = LoggerBuilder.getLogger(ImportLibraryXmlFromDriveTask.class.getName());
	private final View view; 
	private final Fragment fragment; 
	private DatabaseXmlImporter importer;
	private ProgressDialog dialog;
	/**
	 * Count of comics imported so far. It is only ever incremented, which works because an
	 * AsyncTask instance runs once.
	 */
	private int current = 0;

	public ImportLibraryXmlFromDriveTask(Fragment f, View v) {
		this.fragment = f;
		this.view = v;
	}
	
	@Override
	protected void onPreExecute() {
		// Built in onPreExecute because it runs on the UI thread before doInBackground. The bar
		// starts indeterminate until the importer reports a total.
		this.dialog = new ActivityProgressDialog(this.fragment.getActivity());
		this.dialog.setTitle("Import database");
		this.dialog.setIndeterminate(true);
		this.dialog.setCancelable(false);
		this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.dialog.show();
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		// values[0] is the running count published by onComicImported. For example, with a max of
		// 40, a count of 10 fills a quarter of the bar.
		this.dialog.setProgress(values[0]);
	}
	
	@Override
	protected Void doInBackground(String... params) {
		final File inputFile = new File(params[0]);
		if (inputFile != null) {
			final SharedPreferences sharedPref = Preference.getPreference(this.fragment.getActivity());
			// Defaults to 0 when no refresh date has been stored yet.
			final long since = sharedPref.getLong(ChallengerViewer.PROPERTY_DRIVE_REFRESH_DATE, 0);
			this.importer = new DatabaseXmlImporter(this.fragment.getActivity(), inputFile, since);
			this.importer.addListener(this);
			this.importer.importData();
			// Runs only after importData returns, so the file stays in place for the whole import.
			inputFile.delete();
		}
		return null;
	}

	@Override
	public void onImportFinished(File outputFile) {
		// Update drive refresh date.
		final SharedPreferences sharedPref = Preference.getPreference(this.fragment.getActivity());
		final SharedPreferences.Editor editor = sharedPref.edit();
		final long currentTime = System.currentTimeMillis();
		// The next import's doInBackground reads this timestamp back as its since value.
		editor.putLong(ChallengerViewer.PROPERTY_DRIVE_REFRESH_DATE, currentTime);
		editor.commit();
		CoreHelper.showToast(this.view, "Database imported from Drive");
		CoreHelper.dismissDialog(this.dialog);
	}

	@Override
	public void onImportFailed(Throwable t) {
		LOG.error("Unable to import Drive database.",t);
		CoreHelper.showErrorToast(this.view, "Unable to import Drive database.", t);
		CoreHelper.dismissDialog(this.dialog);
	}

	@Override
	public void onBookmarkImported(Bookmark book) {
		// Nothing to do.
	}

	@Override
	public void onComicImported(Comic book) {
		this.current++;
		this.publishProgress(this.current);
	}

	@Override
	public void onCollectionImported(Collection collection) {
		// Nothing to do.
	}

	@Override
	public void onUpdateTotalComicCount(final int size) {
		// A total of 0 or less leaves the bar indeterminate, though comics are still counted.
		if (size > 0) {
			// The importer runs in the background: the dialog is changed on the UI thread
			this.fragment.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ImportLibraryXmlFromDriveTask.this.dialog.setMax(size);
					ImportLibraryXmlFromDriveTask.this.dialog.setIndeterminate(false);
				}
			});
		}
	}
	
	@Override
	public void onLibraryImported(Library library) {
		// Nothing to do.
	}
}

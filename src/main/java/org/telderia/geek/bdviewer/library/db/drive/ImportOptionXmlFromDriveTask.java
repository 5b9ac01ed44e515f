/*
 * Imports options in the background from the XML file whose path is the task's first parameter,
 * using an OptionXmlImporter with this task as its listener. It follows the library import task
 * but uses no refresh date. A dialog that cannot be cancelled stays indeterminate until the
 * importer reports the total option count, then advances by one for each imported option. The
 * finished or failed callback shows a toast and dismisses the dialog.
 */
package org.telderia.geek.bdviewer.library.db.drive;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;

import java.io.File;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.ActivityProgressDialog;
import org.telderia.geek.bdviewer.gui.option.xml.Option;
import org.telderia.geek.bdviewer.gui.option.xml.OptionXmlImporter;

/**
 * Import Options from googleDrive.
 *
 */
public final class ImportOptionXmlFromDriveTask extends AsyncTask<String, Integer, Void> implements OptionXmlImporter.OptionXmlImporterListener {
	
	private static final Logger LOG = LoggerBuilder.getLogger(ImportOptionXmlFromDriveTask.class.getName());
	private final View view; 
	private final Fragment fragment; 
	private OptionXmlImporter importer;
	private ProgressDialog dialog;
	/**
	 * Options imported so far, published as progress. For example, after the third option with a
	 * total of 12, the bar shows 3 of 12.
	 */
	private int current = 0;
	
	public ImportOptionXmlFromDriveTask(Fragment f, View v) {
		this.fragment = f;
		this.view = v;
	}
	
	@Override
	protected void onPreExecute() {
		dialog = new ActivityProgressDialog(this.fragment.getActivity());
		dialog.setTitle("Import option");
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.show();
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		// Runs on the UI thread for each publishProgress call made from onOptionImported.
		dialog.setProgress(values[0]);
	}
	
	@Override
	protected Void doInBackground(String... params) {
		final File inputFile = new File(params[0]);
		if (inputFile != null) {
			this.importer = new OptionXmlImporter(this.fragment.getActivity(), inputFile);
			this.importer.addListener(this);
			this.importer.importData();
			// Deleted only after importData returns.
			inputFile.delete();
		}
		return null;
	}

	@Override
	public void onImportFinished(File outputFile) {
		CoreHelper.showToast(this.view, "Options imported from Drive");
		CoreHelper.dismissDialog(this.dialog);
	}

	@Override
	public void onImportFailed(Throwable t) {
		LOG.error("Unable to import options from Drive.",t);
		CoreHelper.showErrorToast(this.view, "Unable to import options from Drive.", t);
		CoreHelper.dismissDialog(this.dialog);
	}

	@Override
	public void onOptionImported(Option option) {
		this.current++;
		this.publishProgress(this.current);
	}

	@Override
	public void onUpdateTotalOptionCount(final int size) {
		// Only a positive total sets a maximum. Otherwise the bar stays indeterminate while the
		// count still rises.
		if (size > 0) {
			// The importer runs in the background: the dialog is changed on the UI thread
			this.fragment.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.setMax(size);
					dialog.setIndeterminate(false);
				}
			});
		}
	}
}

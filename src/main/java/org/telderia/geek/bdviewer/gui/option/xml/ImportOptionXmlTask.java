/*
 * Imports options from an XML file in the background while a progress dialog reports how far it
 * has got. The dialog starts indeterminate before work begins, then the importer is built on the
 * first path argument with this task as its listener. Each imported option raises a counter that
 * is published as progress, and a positive total switches the dialog to a determinate bar. On
 * finish or failure a toast is shown and the dialog is dismissed.
 */
package org.telderia.geek.bdviewer.gui.option.xml;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;

import java.io.File;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

public final class ImportOptionXmlTask extends AsyncTask<String, Integer, Void> implements
		OptionXmlImporter.OptionXmlImporterListener {

	private static final Logger LOG = LoggerBuilder.getLogger(ImportOptionXmlTask.class.getName());

	private final Activity activity;
	private final View view;
	private ProgressDialog dialog;
	private OptionXmlImporter importer;
	/**
	 * Options imported so far; it becomes the dialog's progress value.
	 */
	private int current = 0;

	public ImportOptionXmlTask(final Activity activity, final View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(activity);
		dialog.setTitle("Import options");
		dialog.setIndeterminate(true);
		// The user cannot dismiss it; only the finish or failure callback closes it.
		dialog.setCancelable(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.show();
	}

	@Override
	protected void onProgressUpdate(final Integer... progress) {
		// publishProgress sends a single value, so only the first entry is read.
		dialog.setProgress(progress[0]);
	}

	@Override
	protected Void doInBackground(final String... params) {
		// params[0] must hold the file path; calling execute with no argument throws an
		// out-of-bounds error here.
		final File dumpFile = new File(params[0]);
		importer = new OptionXmlImporter(activity, dumpFile);
		importer.addListener(this);
		importer.importData();
		return null;
	}

	@Override
	public void onImportFinished(final File output) {
		CoreHelper.showToast(view, "Options imported from file: " + output.getPath());
		CoreHelper.dismissDialog(dialog);
	}

	@Override
	public void onImportFailed(final Throwable t) {
		LOG.error("Unable to import options.", t);
		CoreHelper.showErrorToast(view, "Unable to import options.", t);
		CoreHelper.dismissDialog(dialog);
	}

	@Override
	public void onOptionImported(final Option option) {
		// After the third option, for example, progress is 3 out of the total.
		current++;
		publishProgress(current);
	}

	@Override
	public void onUpdateTotalOptionCount(final int optionCount) {
		// A zero or negative total leaves the dialog indeterminate.
		if (optionCount > 0) {
			// The importer runs in the background: the dialog is changed on the UI thread
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.setMax(optionCount);
					dialog.setIndeterminate(false);
				}
			});
		}
	}

}

/*
 * Runs an option export to the file path given as the first parameter, off the UI thread, behind a
 * non-cancelable horizontal progress dialog. doInBackground creates an OptionXmlExporter,
 * registers this task as its listener and runs it. The exporter's callbacks then set the bar's
 * maximum and count each written option into publishProgress. On finish or failure they show a
 * toast and dismiss the dialog.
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
import org.telderia.geek.bdviewer.gui.ActivityProgressDialog;

public final class ExportOptionXmlTask extends AsyncTask<String, Integer, Void> implements
		OptionXmlExporter.OptionXmlExporterListener {

	private static final Logger LOG = LoggerBuilder.getLogger(ExportOptionXmlTask.class.getName());

	private final Activity activity;
	private final View view;
	private ProgressDialog dialog;
	private OptionXmlExporter exporter;
	/**
	 * Options reported so far; the first exported option publishes 1, the tenth publishes 10.
	 */
	private int current = 0;

	public ExportOptionXmlTask(final Activity activity, final View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ActivityProgressDialog(activity);
		dialog.setTitle("Export options");
		dialog.setIndeterminate(false);
		dialog.setCancelable(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.show();
	}

	@Override
	protected void onProgressUpdate(final Integer... progress) {
		dialog.setProgress(progress[0]);
	}

	@Override
	protected Void doInBackground(final String... params) {
		final File dumpFile = new File(params[0]);
		exporter = new OptionXmlExporter(activity, dumpFile);
		exporter.addListener(this);
		exporter.exportData();
		return null;
	}

	@Override
	public void onExportFinished(final File output) {
		CoreHelper.showToast(view, "Option exported into file: " + output.getPath());
		CoreHelper.dismissDialog(dialog);
	}

	@Override
	public void onExportFailed(final Throwable t) {
		LOG.error("Unable to dump options.", t);
		CoreHelper.showErrorToast(view, "Unable to dump options.", t);
		CoreHelper.dismissDialog(dialog);
	}

	@Override
	public void onOptionExported(final Option option) {
		current++;
		publishProgress(current);
	}

	@Override
	public void onUpdateTotalOptionCount(final int optionCount) {
		// The exporter sends the total before writing any option, so the maximum is in place
		// before the first progress step.
		dialog.setMax(optionCount);
	}

}

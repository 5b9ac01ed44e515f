package org.telderia.geek.bdviewer.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import org.telderia.geek.bdviewer.gui.ActivityProgressDialog;

/**
 * {@link AsyncTask} showing a progress spinner while it works. The dialog can
 * be handed to the next task of a chain ({@link #getProgressDialog()}): a task
 * which does not call <code>super.onPostExecute</code> keeps it open.
 *
 * @param <Params> Parameters of the task
 * @param <Progress> Progress of the task
 * @param <Result> Result of the task
 */
public abstract class AsyncTaskWithProgressLoop<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	private final Activity activity;

	private final boolean cancelable;

	private ProgressDialog progressDialog;

	/**
	 * @param activity Activity showing the dialog
	 * @param cancelable <code>true</code> if the user can cancel the task through the dialog
	 */
	public AsyncTaskWithProgressLoop(final Activity activity, final boolean cancelable) {
		this(activity, null, cancelable);
	}

	/**
	 * @param activity Activity showing the dialog
	 * @param progressDialog Dialog already shown by the previous task of the chain, or <code>null</code>
	 * @param cancelable <code>true</code> if the user can cancel the task through the dialog
	 */
	public AsyncTaskWithProgressLoop(final Activity activity, final ProgressDialog progressDialog, final boolean cancelable) {
		this.activity = activity;
		this.progressDialog = progressDialog;
		this.cancelable = cancelable;
	}

	/**
	 * @return The dialog of the task, to hand to the next task of a chain.
	 */
	public ProgressDialog getProgressDialog() {
		return progressDialog;
	}

	@Override
	protected void onPreExecute() {
		if (progressDialog == null) {
			progressDialog = new ActivityProgressDialog(activity);
			progressDialog.setIndeterminate(true);
		}
		progressDialog.setCancelable(cancelable);
		if (cancelable) {
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(final DialogInterface dialog) {
					cancel(true);
				}
			});
		}
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	@Override
	protected void onPostExecute(final Result result) {
		CoreHelper.dismissDialog(progressDialog);
	}

	@Override
	protected void onCancelled() {
		CoreHelper.dismissDialog(progressDialog);
	}
}

package org.telderia.geek.bdviewer.gui;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Progress dialog bound to its activity: it is not shown once the activity is
 * finishing, and a dismiss after the window is gone is ignored.
 *
 */
public class ActivityProgressDialog extends ProgressDialog {

	private final Activity activity;

	public ActivityProgressDialog(final Activity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public void show() {
		if (!activity.isFinishing()) {
			super.show();
		}
	}

	@Override
	public void dismiss() {
		try {
			super.dismiss();
		} catch (final IllegalArgumentException e) {
			// The window of the activity is already gone
		}
	}
}

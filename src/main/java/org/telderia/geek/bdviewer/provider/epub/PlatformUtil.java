package org.telderia.geek.bdviewer.provider.epub;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Utility class allowing to mitigate differences between android sdk versions.
 *
 */
public final class PlatformUtil {

	/**
	 * Returns an instance of {@link LayoutInflater} according to the android api
	 * version.
	 * 
	 * @param pContext
	 *            a context
	 * @return a {@link LayoutInflater}
	 */
	public static final LayoutInflater getLayoutInflater(final Context pContext) {
		LayoutInflater voResult;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// Before Honeycomb the inflater comes from the application context; from Honeycomb on
			// it comes from the given context itself.
			voResult = (LayoutInflater) pContext.getApplicationContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

		} else {
			voResult = (LayoutInflater) pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		return voResult;
	}

	/**
	 * Executes an {@link AsyncTask} in a correct way based on the android api version.
	 * 
	 * @param pExecutor
	 *            an {@link Executor}, it is only used for API >= Honeycomb
	 * @param pTask
	 *            the task to execute
	 * @param pParams
	 *            parameters to send to the task
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static final <A, B, C> void executeTask(final Executor pExecutor, final AsyncTask<A, B, C> pTask,
			final A... pParams) {
		// executeOnExecutor only exists from Honeycomb, and @TargetApi relies on this check; older
		// devices use execute, which ignores pExecutor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			pTask.executeOnExecutor(pExecutor, pParams);

		} else {
			pTask.execute(pParams);
		}
	}

	/**
	 * Checks if the given intent is available on this device or not.
	 * 
	 * @param pContext
	 *            the {@link Context} to used
	 * @param pIntent
	 *            the {@link Intent} to tests
	 * @return <code>true</code> if the intent is available, <code>false</code> otherwise
	 */
	public static final boolean isIntentAvailable(final Context pContext, final Intent pIntent) {
		boolean vbResult;

		// MATCH_DEFAULT_ONLY keeps only activities accepting CATEGORY_DEFAULT, the set
		// startActivity resolves against, so an empty list means no activity would handle the
		// intent.
		final List<ResolveInfo> voList = pContext.getPackageManager().queryIntentActivities(pIntent,
				PackageManager.MATCH_DEFAULT_ONLY);
		vbResult = voList.size() > 0;

		return vbResult;
	}
}

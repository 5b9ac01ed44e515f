/*
 * Static helpers shared by the application: showing dialogs and toasts from any thread, reading
 * preferences, theme colours, small string, array and file utilities, storage lookup, background
 * downloads and launcher shortcuts. A download starts in the public downloadFile or downloadFiles.
 * Both call the private downloadFiles, which posts to the UI thread and starts an
 * AsyncTaskWithProgressLoop. Its background step creates the folder and calls copy for each file
 * entry; the post step dismisses the dialog, then reports the error or runs the callback. The only
 * mutable shared state is the grey-scale filter, built lazily under the class lock.
 */
package org.telderia.geek.bdviewer.core;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.option.LockOrientation;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.provider.FileHelper;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

/**
 * Static helpers used by the whole application.
 *
 */
public final class CoreHelper {

	private static final Logger LOG = LoggerBuilder.getLogger(CoreHelper.class.getName());

	/**
	 * Used by both encodeBase64 and decodeBase64, so a value survives the round trip whatever the
	 * platform default charset is.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** Folder, on the external storage, of the downloaded comics and of the dumps. */
	private static final String COMICS_DOWNLOAD_FOLDER = "ChallengerViewer";

	/**
	 * Broadcast action sent by createComicShortcut; launchers that listen for it add the shortcut.
	 */
	private static final String INSTALL_SHORTCUT_ACTION = "com.android.launcher.action.INSTALL_SHORTCUT";

	/**
	 * Built on first use by getGreyScaleColorFilter, then the same instance is handed to every
	 * caller.
	 */
	private static ColorFilter greyScaleColorFilter;

	private CoreHelper() {
	}

	/**
	 * Result of a background task: the value or the exception that stopped it.
	 *
	 * @param <T> Type of the result
	 */
	public static class TaskResult<T> {

		private final T result;

		/**
		 * Null when the task succeeded, as set by the one-argument constructor.
		 */
		private final Exception exception;

		public TaskResult(final T result) {
			this(result, null);
		}

		public TaskResult(final T result, final Exception exception) {
			this.result = result;
			this.exception = exception;
		}

		public T getResult() {
			return result;
		}

		public Exception getException() {
			return exception;
		}
	}

	/**
	 * Runs inline when already on the main looper, so the toast appears at once; from any other
	 * thread it is posted to the main looper and runs later.
	 */
	private static void runOnUiThread(final Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}

	public static void showDialog(final Activity activity, final int id) {
		showDialog(activity, id, null);
	}

	@SuppressWarnings("deprecation")
	public static void showDialog(final Activity activity, final int id, final Bundle args) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// A finishing activity is skipped, and any failure of showDialog is logged rather
				// than thrown, so callers on any thread never see an exception.
				if (!activity.isFinishing()) {
					try {
						activity.showDialog(id, args);
					} catch (final Exception e) {
						LOG.error("Unable to show dialog " + id, e);
					}
				}
			}
		});
	}

	@SuppressWarnings("deprecation")
	public static void dismissDialog(final Activity activity, final int id) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Activity.dismissDialog throws for an id that was never shown; the exception is
				// swallowed, so calling this for such an id does nothing.
				try {
					activity.dismissDialog(id);
				} catch (final Exception e) {
					// The dialog was not shown
				}
			}
		});
	}

	/**
	 * Dismiss the dialog from any thread; <code>null</code> or an already gone dialog is ignored.
	 */
	public static void dismissDialog(final DialogInterface dialog) {
		// A null dialog is ignored, and so is a failing dismiss.
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (final Exception e) {
				// The window is already gone
			}
		}
	}

	private static void showToast(final Context context, final CharSequence text, final int duration) {
		// A null context, possible through getContext, shows nothing.
		if (context != null) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(context, text, duration).show();
				}
			});
		}
	}

	private static Context getContext(final View view) {
		// Without a view the application-wide context is used; it may still be null, which the
		// callers handle.
		return view != null ? view.getContext() : ChallengerViewer.getContext();
	}

	public static void showToast(final Context context, final int resId) {
		// The context must not be null here, because getText is called on it before the null check
		// in the private showToast.
		showToast(context, context.getText(resId), Toast.LENGTH_SHORT);
	}

	public static void showToast(final View view, final int resId) {
		final Context context = getContext(view);
		if (context != null) {
			showToast(context, context.getText(resId), Toast.LENGTH_SHORT);
		}
	}

	public static void showToast(final View view, final String message) {
		showToast(getContext(view), message, Toast.LENGTH_SHORT);
	}

	public static void showErrorToast(final View view, final String message) {
		showErrorToast(view, message, null);
	}

	public static void showErrorToast(final View view, final String message, final Throwable t) {
		// The cause's message is appended and the toast stays longer: message "Unable to open"
		// with cause message "disk full" shows "Unable to open: disk full".
		final String text = t != null ? message + ": " + t.getMessage() : message;
		showToast(getContext(view), text, Toast.LENGTH_LONG);
	}

	public static String getStaticStringParameters(final String key, final String defaultValue) {
		// Goes through the application context, so it can be called without an activity.
		return Preference.getPreference(ChallengerViewer.getContext()).getString(key, defaultValue);
	}

	public static boolean getStaticBooleanParameters(final String key, final boolean defaultValue) {
		return Preference.getPreference(ChallengerViewer.getContext()).getBoolean(key, defaultValue);
	}

	public static float getStaticFloatParameters(final String key, final float defaultValue) {
		return Preference.getPreference(ChallengerViewer.getContext()).getFloat(key, defaultValue);
	}

	/**
	 * @return The primary text color of the theme of the context.
	 */
	public static int getTextColorFromTheme(final Context context) {
		// Falls back to black when the theme does not define the attribute; the array is recycled
		// before returning and must not be used afterwards.
		final TypedArray array = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		final int color = array.getColor(0, Color.BLACK);
		array.recycle();
		return color;
	}

	/**
	 * @return The primary text color of the theme of the context, with the given alpha.
	 */
	public static int getTextColorFromTheme(final Context context, final int alpha) {
		final int color = getTextColorFromTheme(context);
		// Keeps the RGB of the theme colour and replaces only its alpha: opaque white with alpha
		// 128 gives 0x80FFFFFF.
		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * Synchronized so that two threads never build two filters; a saturation of 0 maps each colour
	 * to its grey.
	 */
	public static synchronized ColorFilter getGreyScaleColorFilter() {
		if (greyScaleColorFilter == null) {
			final ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);
			greyScaleColorFilter = new ColorMatrixColorFilter(matrix);
		}
		return greyScaleColorFilter;
	}

	public static void forceMemoryGc() {
		System.gc();
	}

	/**
	 * Copy the source matrix into the destination one.
	 *
	 * @return The destination matrix
	 */
	public static Matrix update(final Matrix destination, final Matrix source) {
		// Values are copied, so later changes to the source do not affect the destination;
		// returning it allows chaining.
		destination.set(source);
		return destination;
	}

	/**
	 * @return <code>true</code> if the event touches the zone of the hidden action bar, at the top of the view.
	 */
	public static boolean onActionBar(final MotionEvent event, final Activity activity,
			final ViewConfiguration viewConfiguration, final int viewWidth) {
		boolean result = false;
		final ActionBar actionBar = activity.getActionBar();
		// Only a hidden action bar opens a zone, which it does at the top of the view.
		if (actionBar != null && !actionBar.isShowing()) {
			// A bar with no measured height still gets a strip as tall as the touch slop: height 0
			// and slop 16 give a 16 px zone.
			final int zoneHeight = Math.max(actionBar.getHeight(), viewConfiguration.getScaledTouchSlop());
			final float x = event.getX();
			result = event.getY() <= zoneHeight && x >= 0 && x <= viewWidth;
		}
		return result;
	}

	public static int getTapTimeout() {
		return ViewConfiguration.getTapTimeout();
	}

	public static void setLockOrientation(final Activity activity, final LockOrientation lockOrientation) {
		int orientation;
		// A null lockOrientation throws NullPointerException here; SYSTEM follows the user's
		// system setting and any unlisted value falls to SENSOR.
		switch (lockOrientation) {
		case LOCK_PORTRAIT:
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			break;
		case LOCK_PORTRAIT_REVERSED:
			orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			break;
		case LOCK_PAYSAGE:
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
		case LOCK_PAYSAGE_REVERSED:
			orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			break;
		case SYSTEM:
			orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
			break;
		default:
			orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
			break;
		}
		activity.setRequestedOrientation(orientation);
	}

	/**
	 * @return <code>true</code> if both strings are equal or both <code>null</code>.
	 */
	public static boolean compare(final String string1, final String string2) {
		// Null-safe equality: two nulls are equal, a null and a non-null are not.
		return string1 == null ? string2 == null : string1.equals(string2);
	}

	public static long[] convertToArray(final List<Long> list) {
		final long[] result = new long[list.size()];
		for (int i = 0; i < result.length; i++) {
			// Unboxing throws NullPointerException for a null element.
			result[i] = list.get(i);
		}
		return result;
	}

	public static String join(final String[] parts, final String separator) {
		// Separators go only between parts: {"a","b","c"} with "/" gives "a/b/c", an empty array
		// gives "".
		final StringBuilder builder = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				builder.append(separator);
			}
			builder.append(parts[i]);
		}
		return builder.toString();
	}

	public static String[] copyOfRange(final String[] array, final int from, final int to) {
		return Arrays.copyOfRange(array, from, to);
	}

	public static String encodeBase64(final String value) {
		// NO_WRAP keeps the encoded text on one line; decodeBase64 uses the same flag and charset.
		return Base64.encodeToString(value.getBytes(UTF8), Base64.NO_WRAP);
	}

	public static String decodeBase64(final String value) {
		return new String(Base64.decode(value, Base64.NO_WRAP), UTF8);
	}

	/**
	 * @return The extension of the file name or url, without the dot; empty if there is none.
	 */
	public static String getFileExtension(final String nameOrUrl) {
		String result = "";
		if (nameOrUrl != null) {
			String name = nameOrUrl;
			final int queryIndex = name.indexOf('?');
			if (queryIndex >= 0) {
				name = name.substring(0, queryIndex);
			}
			final int fragmentIndex = name.indexOf('#');
			if (fragmentIndex >= 0) {
				name = name.substring(0, fragmentIndex);
			}
			// Only the last path segment is kept, so a dot in a folder name does not count:
			// "dir.v2/file" gives "", while "b.cbz" gives "cbz".
			name = name.substring(name.lastIndexOf('/') + 1);
			final int dotIndex = name.lastIndexOf('.');
			if (dotIndex >= 0) {
				result = name.substring(dotIndex + 1);
			}
		}
		return result;
	}

	/**
	 * @return The index of the entry with the given path, -1 if none.
	 */
	public static int searchEntryPath(final ProviderEntry[] entries, final String path) {
		if (entries != null) {
			for (int i = 0; i < entries.length; i++) {
				// Null entries are skipped and the first match wins; a null path matches an entry
				// whose path is null.
				if (entries[i] != null && compare(entries[i].getPath(), path)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Delete the content of the folder, the folder itself is kept.
	 */
	public static void cleanFolder(final File folder) {
		final File[] files = folder.listFiles();
		// listFiles returns null when the file is not a folder or cannot be read, in which case
		// nothing is deleted.
		if (files != null) {
			for (File file : files) {
				delete(file);
			}
		}
	}

	private static boolean delete(final File file) {
		// Children are deleted first because File.delete fails on a non-empty folder; only the
		// result for this file itself is returned.
		if (file.isDirectory()) {
			cleanFolder(file);
		}
		return file.delete();
	}

	public static boolean deleteComicsFile(final File file) {
		// Deletes just this file; a non-empty folder would be left and false returned.
		return file.delete();
	}

	public static boolean deleteComicsFolder(final File folder) {
		return delete(folder);
	}

	/**
	 * @return The folder of the downloaded comics and of the dumps, created if needed.
	 */
	public static String getComicsDownloadFolder() {
		final File folder = new File(Environment.getExternalStorageDirectory(), COMICS_DOWNLOAD_FOLDER);
		if (!folder.exists()) {
			// The result of mkdirs is not checked, so the path is returned even if the folder
			// could not be created.
			folder.mkdirs();
		}
		return folder.getAbsolutePath();
	}

	/**
	 * Download the entry in the folder in background, then run the callback.
	 */
	public static void downloadFile(final Activity activity, final String destinationFolder, final ProviderEntry file,
			final Runnable onDownloaded) {
		downloadFiles(activity, new File(destinationFolder), new ProviderEntry[] { file }, onDownloaded);
	}

	/**
	 * Download the entries in a sub folder of the folder in background, then run the callback.
	 */
	public static void downloadFiles(final Activity activity, final String destinationFolder, final String subFolderName,
			final ProviderEntry[] files, final Runnable onDownloaded) {
		downloadFiles(activity, new File(destinationFolder, subFolderName), files, onDownloaded);
	}

	private static void downloadFiles(final Activity activity, final File folder, final ProviderEntry[] files,
			final Runnable onDownloaded) {
		// AsyncTask must be created and executed on the UI thread, where the progress dialog is
		// also shown, hence the post.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				new AsyncTaskWithProgressLoop<Void, Void, Exception>(activity, false) {

					@Override
					protected Exception doInBackground(final Void... params) {
						try {
							// A folder that cannot be created ends the task with an IOException
							// before any copy.
							if (!folder.exists() && !folder.mkdirs()) {
								throw new IOException("Unable to create folder " + folder.getPath());
							}
							// Null entries and folders are skipped; the first failing copy stops
							// the loop, leaving earlier copies in place.
							for (ProviderEntry file : files) {
								if (file != null && !file.isFolder()) {
									copy(file, folder, getProgressDialog());
								}
							}
						} catch (final Exception e) {
							// The exception is returned instead of thrown so that onPostExecute
							// can report it on the UI thread.
							return e;
						}
						return null;
					}

					@Override
					protected void onPostExecute(final Exception result) {
						// The dialog is dismissed before the error toast or the callback.
						super.onPostExecute(result);
						if (result != null) {
							LOG.error("Unable to download into " + folder.getPath(), result);
							showErrorToast(activity.findViewById(android.R.id.content), "Unable to download into "
									+ folder.getPath(), result);
						} else if (onDownloaded != null) {
							onDownloaded.run();
						}
					}
				}.execute();
			}
		});
	}

	private static void copy(final ProviderEntry file, final File folder, final ProgressDialog progress)
			throws IOException {
		// The entry produces a local copy while the dialog is shown; a null path or a path that is
		// not a file ends with an IOException.
		final String localPath = file.getLocalPath(progress);
		if (localPath == null || !new File(localPath).isFile()) {
			throw new IOException("Unable to download " + file.getName());
		}
		final File destination = new File(folder, file.getName());
		// The data goes to a temporary file first, so the destination is replaced only after the
		// copy has fully succeeded.
		final File tempFile = FileHelper.getTempFileForDownload(destination);
		final InputStream input = new FileInputStream(localPath);
		try {
			final OutputStream output = new FileOutputStream(tempFile);
			try {
				IOUtils.copy(input, output);
			} finally {
				output.close();
			}
		} finally {
			input.close();
		}
		// An existing destination is removed before the rename, since renameTo may fail when the
		// target exists.
		if (destination.exists()) {
			destination.delete();
		}
		if (!tempFile.renameTo(destination)) {
			throw new IOException("Unable to write " + destination.getPath());
		}
	}

	/**
	 * @return The path of the primary external storage, <code>null</code> if it is not mounted.
	 */
	public static String getInternalSdCacheFolder(final Context context) {
		String result = null;
		// Null unless the primary external storage is mounted.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			result = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return result;
	}

	/**
	 * @return The path of a removable storage other than the internal one, <code>null</code> if none.
	 */
	@SuppressLint("NewApi")
	public static String getExternalSdCacheFolder(final Context context, final String internalPath) {
		// getExternalFilesDirs and the per-folder storage calls exist only from Lollipop; on older
		// systems the result is null.
		final File[] folders = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getExternalFilesDirs(null) : null;
		if (folders != null) {
			for (File folder : folders) {
				// Entries can be null for storage that is not available, and only mounted
				// removable storage is considered.
				if (folder != null && Environment.isExternalStorageRemovable(folder)
						&& Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(folder))) {
					// Root of the storage: remove the "/Android/data/<package>/files" part
					final String path = folder.getAbsolutePath();
					final int androidIndex = path.indexOf(File.separator + "Android" + File.separator);
					// The app-specific part is cut off: "/storage/card/Android/data/app/files"
					// gives "/storage/card"; a path without that part is used as it is.
					final String root = androidIndex > 0 ? path.substring(0, androidIndex) : path;
					// A root equal to internalPath is skipped; the first other one found is
					// returned.
					if (!root.equals(internalPath)) {
						return root;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Add a shortcut to the comic on the launcher.
	 */
	@SuppressWarnings("deprecation")
	public static void createComicShortcut(final Context context, final Comic comic, final Provider.Type type,
			final Bitmap cover) {
		// The comic path and provider type name ride on the intent so that ChallengerViewer can
		// reopen the comic.
		final Intent launchIntent = new Intent(context, ChallengerViewer.class);
		launchIntent.setAction(Intent.ACTION_MAIN);
		launchIntent.putExtra(ChallengerViewer.SHORTCUT_PATH_PARAMETER_NAME, comic.getPath());
		launchIntent.putExtra(ChallengerViewer.SHORTCUT_PROVIDER_PARAMETER_NAME, type.name());

		final Intent installIntent = new Intent(INSTALL_SHORTCUT_ACTION);
		installIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		installIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, comic.getName());
		// Empty covers are skipped, which keeps the division below from dividing by zero.
		if (cover != null && cover.getWidth() > 0 && cover.getHeight() > 0) {
			final int size = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
			// Height becomes the launcher icon size and width keeps the aspect ratio: a 600x900
			// cover with size 48 gives 32x48; the minimum of 1 keeps very tall covers valid.
			final int width = Math.max(1, cover.getWidth() * size / cover.getHeight());
			installIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createScaledBitmap(cover, width, size, true));
		}
		context.sendBroadcast(installIntent);
	}
}

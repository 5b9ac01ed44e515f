package org.telderia.geek.bdviewer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.telderia.geek.bdviewer.core.Preference;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;

/** What the tests share: the app's start as Android does it, waiting for the app's threads, and comic files made on the spot. */
public final class TestApp {
	/** Page colours: page i of a made comic is painted with COLORS[i % COLORS.length]. */
	public static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA };

	private TestApp() {
	}

	/** The app's preferences, with the disclaimer already accepted so that no first-run wizard shows. */
	public static SharedPreferences preferences() {
		final SharedPreferences preferences = Preference.getPreference(RuntimeEnvironment.getApplication());
		preferences.edit().putString(ChallengerViewer.CHALLENGER_VIEWER_PROPERTY_PREFIX + ".disclamer", "accepted").commit();
		return preferences;
	}

	/** Starts ChallengerViewer with the intent, as the launcher or another app would, and lets its main looper run. */
	public static ActivityController<ChallengerViewer> start(final Intent intent) {
		final ActivityController<ChallengerViewer> controller = Robolectric.buildActivity(ChallengerViewer.class, intent).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/** Runs the main looper until the condition holds (the app's background threads go on meanwhile); fails after 20 seconds. */
	public static void waitFor(final Callable<Boolean> condition) throws Exception {
		final long end = System.currentTimeMillis() + 20000L;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + condition);
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(20L);
		}
		ShadowLooper.idleMainLooper();
	}

	/** A PNG image of the given size in one colour. */
	public static byte[] png(final int width, final int height, final int color) {
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Writes a CBZ (a zip) of the given number of 60x80 PNG pages named 01.png, 02.png... */
	public static File cbz(final File file, final int pages) throws Exception {
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < pages; i++) {
				zip.putNextEntry(new ZipEntry(String.format("%02d.png", i + 1)));
				zip.write(png(60, 80, COLORS[i % COLORS.length]));
				zip.closeEntry();
			}
		}
		return file;
	}
}

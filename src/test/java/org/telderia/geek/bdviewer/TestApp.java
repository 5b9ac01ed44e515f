package org.telderia.geek.bdviewer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubWriter;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.gui.ChallengerView;
import org.telderia.geek.bdviewer.library.LibraryCacheHelper;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.gui.LibraryList;
import org.telderia.geek.bdviewer.provider.file.FileDialog;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.view.WindowManagerGlobal;
import android.os.Bundle;

/** What the tests share: the app's start as Android does it, waiting for the app's threads, and comic files made on the spot. */
public final class TestApp {
	/** Page colours: page i of a made comic is painted with COLORS[i % COLORS.length]. */
	public static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA };

	private TestApp() {
	}

	/** The app's preferences, with the disclaimer already accepted so that no first-run wizard shows. */
	public static SharedPreferences preferences() {
		final SharedPreferences preferences = Preference.getPreference(RuntimeEnvironment.getApplication());
		// commit, not apply, so the value is written before the activity reads it.
		preferences.edit().putString(ChallengerViewer.CHALLENGER_VIEWER_PROPERTY_PREFIX + ".disclamer", "accepted").commit();
		return preferences;
	}

	/** Starts ChallengerViewer with the intent, as the launcher or another app would, and lets its main looper run. */
	public static ActivityController<ChallengerViewer> start(final Intent intent) {
		// setup runs the activity through create, start, resume and becoming visible.
		final ActivityController<ChallengerViewer> controller = Robolectric.buildActivity(ChallengerViewer.class, intent).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/** Waits until the viewer shows a document as a user sees it (loaded, the home screen gone) and the condition holds. */
	public static ChallengerView shown(final ChallengerViewer viewer, final Callable<Boolean> condition) throws Exception {
		// isDefaultPageDisplayed is true while the home screen shows instead of a document.
		waitFor(() -> viewer.getCurrentView() != null && viewer.getCurrentView().isDocumentLoaded() && !viewer.isDefaultPageDisplayed()
				&& condition.call());
		return viewer.getCurrentView();
	}

	/**
	 * The application of every test (robolectric.properties): Robolectric makes a new one for each test, as Android does for a new
	 * process, but the app's statics (its context, database helper and library cache) outlive it in the JVM: they start anew here.
	 */
	public static class NewProcess extends Application {
		@Override
		public void onCreate() {
			super.onCreate();
			// The context, the LibraryDBHelper singleton and the library cache are reset; without
			// this a test would see the previous test's application and database.
			ChallengerViewer.setContext(null);
			ReflectionHelpers.setStaticField(LibraryDBHelper.class, "instance", null);
			LibraryCacheHelper.clear();
		}
	}

	/** Runs the main looper until the condition holds (the app's background threads go on meanwhile); fails after 20 seconds. */
	public static void waitFor(final Callable<Boolean> condition) throws Exception {
		// 20 seconds of wall clock, not looper time, since the app's background threads run on the
		// real clock.
		final long end = System.currentTimeMillis() + 20000L;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + condition);
			}
			ShadowLooper.idleMainLooper();
			// Drawing each turn lets views that only make progress when drawn go on.
			drawScreen();
			Thread.sleep(20L);
		}
		// One more idle, so work posted just as the condition became true also runs before the
		// caller goes on.
		ShadowLooper.idleMainLooper();
	}

	/** Draws every shown window once, as the screen does on a frame (Robolectric's windows are never drawn by themselves). */
	public static void drawScreen() {
		// Iterates over a copy so a draw that opens or closes a window does not change the list
		// being walked.
		for (final View window : new ArrayList<View>(WindowManagerGlobal.getInstance().getWindowViews())) {
			// Zero-sized windows are skipped: createBitmap throws on a zero width or height.
			if (window.isShown() && window.getWidth() > 0 && window.getHeight() > 0) {
				draw(window);
			}
		}
	}

	/** What the view shows: the view drawn on a bitmap of its size (needs the NATIVE graphics mode for real pixels). */
	public static Bitmap draw(final View view) {
		// Throws IllegalArgumentException if the view is not yet laid out (zero width or height).
		final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Presses the middle of the view as long as the long-press time: the app measures it on the real clock from the press it was
	 * handed (a first press can take long to hand on), the looper on its own.
	 */
	public static void longPress(final View view) throws Exception {
		final long timeout = ViewConfiguration.getLongPressTimeout();
		// The down event uses the uptime clock; the up event reuses it as its down time, so both
		// make one gesture.
		final long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
		// Real-clock deadline, 5 ms past the timeout so the press lasts strictly longer than the
		// long-press time.
		final long end = System.currentTimeMillis() + timeout + 5;
		// Lets the down event's work run before sleeping.
		ShadowLooper.idleMainLooper();
		Thread.sleep(Math.max(0, end - System.currentTimeMillis()));
		// Advances the looper by the timeout so the long-press callback posted at the down event
		// comes due.
		ShadowLooper.idleMainLooper(timeout, TimeUnit.MILLISECONDS);
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
	}

	/** Whether the first tile of a library grid shows a cover of about that colour (covers are JPEGs) rather than the placeholder. */
	public static boolean coverShows(final GridView grid, final int color) {
		// With no tile the pixel is 0, which matches only a colour near black.
		final View cover = grid.getChildCount() > 0 ? grid.getChildAt(0).findViewById(R.id.comic_cover) : null;
		final int pixel = cover != null ? draw(cover).getPixel(cover.getWidth() / 2, cover.getHeight() / 2) : 0;
		// Sum of the channel differences under 48 allows for JPEG loss: a red cover decoded as
		// (250, 3, 2) gives 5 + 3 + 2 = 10.
		return Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
				+ Math.abs(Color.blue(pixel) - Color.blue(color)) < 48;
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
		// The file needs a parent folder: getParentFile() is null for a bare name and this line
		// would throw.
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < pages; i++) {
				// Two-digit names keep name order equal to page order up to 99 pages; page 100
				// becomes 100.png.
				zip.putNextEntry(new ZipEntry(String.format("%02d.png", i + 1)));
				zip.write(png(60, 80, COLORS[i % COLORS.length]));
				zip.closeEntry();
			}
		}
		return file;
	}

	/**
	 * Managed dialogs as Android runs them (Activity.showDialog calls onCreateDialog/onPrepareDialog with their Bundle, every time),
	 * where Robolectric's shadow calls only the 1-argument versions: use with {@code @Config(shadows = TestApp.ManagedDialogs.class)}.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@ForType(Activity.class)
		interface Framework {
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void dismissDialog(int id);

			@Direct
			void removeDialog(int id);
		}

		@Override
		@Implementation
		protected boolean showDialog(final int id, final Bundle args) {
			return Reflector.reflector(Framework.class, realActivity).showDialog(id, args);
		}

		@Override
		@Implementation
		protected void dismissDialog(final int id) {
			Reflector.reflector(Framework.class, realActivity).dismissDialog(id);
		}

		@Override
		@Implementation
		protected void removeDialog(final int id) {
			Reflector.reflector(Framework.class, realActivity).removeDialog(id);
		}
	}

	/** Adds the folder as a local library the way the library screen does (LibraryList with the path picked), and waits for the scan. */
	public static void library(final File folder) throws Exception {
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), LibraryList.class);
		intent.putExtra(LibraryList.TRIGGER_LIBRARY_PATH, folder.getPath()).putExtra(LibraryList.TRIGGER_LIBRARY_PROVIDER, "FILE");
		final LibraryList list = Robolectric.buildActivity(LibraryList.class, intent).setup().get();
		// LibraryList finishes itself once the scan of the given path is done.
		waitFor(() -> list.isFinishing());
	}

	/** Writes an EPUB whose cover image is in one colour, with two chapters, the first one several pages long. */
	public static File epub(final File file, final int coverColor) throws Exception {
		final Book book = new Book();
		book.setCoverImage(new Resource(png(60, 80, coverColor), "cover.png"));
		final StringBuilder chapter = new StringBuilder("<html><head><title>One</title></head><body>");
		// 60 paragraphs make the first chapter run over several pages.
		for (int i = 1; i <= 60; i++) {
			chapter.append("<p>Paragraph ").append(i).append(" of the first chapter.</p>");
		}
		book.addSection("One", new Resource(chapter.append("</body></html>").toString().getBytes("UTF-8"), "one.html"));
		book.addSection("Two", new Resource("<html><body><p>The end.</p></body></html>".getBytes("UTF-8"), "two.html"));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			new EpubWriter().write(book, out);
		}
		return file;
	}

	/** Opens a local file as the user does: menu "open", then the file picked in FileDialog comes back to the viewer. */
	public static void open(final ChallengerViewer viewer, final File file) {
		viewer.onOptionsItemSelected(R.id.open);
		// Takes the started intent off the queue; a second call would not see it. Null, and a
		// NullPointerException below, when nothing was started.
		final ShadowActivity.IntentForResult open = org.robolectric.Shadows.shadowOf(viewer).getNextStartedActivityForResult();
		if (!FileDialog.class.getName().equals(open.intent.getComponent().getClassName())) {
			throw new AssertionError("The file dialog was not started: " + open.intent);
		}
		// The extras the viewer reads from the file dialog's result.
		final Intent result = new Intent().putExtra("RESULT_PATH", file.getPath()).putExtra("DIALOG_PROVIDER", "FILE");
		org.robolectric.Shadows.shadowOf(viewer).receiveResult(open.intent, Activity.RESULT_OK, result);
	}
}

/*
 * Drives the book reader under Robolectric. An EPUB is opened, its pages are turned by taps, and
 * the back key, set by an option, toggles night mode. The position and night mode then survive a
 * full restart of the activity. It also checks that the library cover of an EPUB keeps the red of
 * its image, and that opening a file that is not a zip after a good book returns to the home
 * screen. The helpers wait for a laid-out BookView, sample one pixel of its drawing, and send a
 * lone up event at half its height.
 */
package org.telderia.geek.bdviewer.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.TestApp;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * NATIVE graphics mode makes drawing into a Bitmap produce real pixels, which pixel() and the
 * cover check compare with colors.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.ManagedDialogs.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadBookTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The test also requires a width above zero, because tap positions come from the width and a
	 * view with no size would draw no pixels to read.
	 */
	private static BookView bookShown(final ChallengerViewer viewer) throws Exception {
		return (BookView) TestApp.shown(viewer, () -> viewer.getCurrentView() instanceof BookView && viewer.getCurrentView().getView().getWidth() > 0);
	}

	/**
	 * Pixel (2, 2), next to the top-left corner, is read as the page background: white by day and
	 * black in night mode.
	 */
	private static int pixel(final BookView view) {
		return TestApp.draw(view).getPixel(2, 2);
	}

	/**
	 * Only ACTION_UP is sent, straight to onTouchEvent, with down and event times equal. Its x
	 * alone decides whether the tap lands on the left or right half.
	 */
	private static void tap(final BookView view, final float x) {
		final long now = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
	}

	@Test
	public void readsABookPageByPageInNightModeAndKeepsThePosition() throws Exception {
		final SharedPreferences preferences = TestApp.preferences();
		final File book = TestApp.epub(new File(folder.getRoot(), "books/Novel.epub"), Color.RED);
		// The back key option is stored before the viewer starts, so the viewer has it when the
		// book opens.
		preferences.edit().putString(ChallengerViewer.PROPERTY_BOOK_ACTION_BACK_KEY, "TOGGLE_BOOK_NIGHT_MODE").commit();
		final ActivityController<ChallengerViewer> controller = TestApp.start(new Intent(Intent.ACTION_MAIN));
		final ChallengerViewer viewer = controller.get();
		TestApp.open(viewer, book);
		final BookView view = bookShown(viewer);

		// Pages: a tap on the right half turns to the next page, on the left half back
		assertEquals("0", preferences.getString(ChallengerViewer.PROPERTY_CURRENT_BOOK_POSITION, null));
		// Ten pixels from the right edge turns to the next page, so the stored position must no
		// longer be "0".
		tap(view, view.getWidth() - 10);
		final String second = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_BOOK_POSITION, null);
		assertNotEquals("0", second);
		// One tap forward and one back must land on the same stored position as before.
		tap(view, view.getWidth() - 10);
		tap(view, 10);
		assertEquals(second, preferences.getString(ChallengerViewer.PROPERTY_CURRENT_BOOK_POSITION, null));
		// The index stays "0" through these taps, so they moved only within the position.
		assertEquals("0", preferences.getString(ChallengerViewer.PROPERTY_CURRENT_BOOK_INDEX, null));

		// Night mode: the back key toggles it (book back key option), the page turns black, and the choice is kept
		assertEquals(Color.WHITE, pixel(view));
		// Three presses, ending in black: the third one leaves night mode on for the restart,
		// which the check after reopening expects.
		viewer.onBackPressed();
		assertEquals(Color.BLACK, pixel(view));
		viewer.onBackPressed();
		assertEquals(Color.WHITE, pixel(view));
		viewer.onBackPressed();
		// These options are only needed after the restart, so they are stored now, before the
		// activity is destroyed.
		preferences.edit().putString(ChallengerViewer.PROPERTY_BOOK_ACTION_LONG_PRESS, "TOGGLE_BOOK_NIGHT_MODE")
				.putString(ChallengerViewer.PROPERTY_BOOK_ACTION_DOUBLE_PRESS, "GOTO").commit();

		// Position kept: the app is closed and started again; it reopens the book where it was left
		controller.pause().stop().destroy();
		// ACTION_MAIN carries no file, so the book shown must come from the stored position.
		final BookView reopened = bookShown(TestApp.start(new Intent(Intent.ACTION_MAIN)).get());
		assertEquals(second, preferences.getString(ChallengerViewer.PROPERTY_CURRENT_BOOK_POSITION, null));
		assertEquals(Color.BLACK, pixel(reopened));

		// The book options set above: a long press toggles night mode, a double press shows the chapters to go to; neither turns a page
		TestApp.longPress(reopened);
		assertEquals(Color.WHITE, pixel(reopened));
		// Four events at (10, 10) alternate down and up, making two quick taps, a double press. As
		// single taps on the left half they would turn back a page.
		for (int i = 0; i < 4; i++) {
			final long now = SystemClock.uptimeMillis();
			reopened.dispatchTouchEvent(MotionEvent.obtain(now, now, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 10, 10, 0));
		}
		TestApp.waitFor(() -> reopened.getGalleryView().isShown());
		// The main looper is idled past the double-tap timeout so that any pending single-tap
		// action runs before the position is checked.
		ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout(), TimeUnit.MILLISECONDS);
		assertEquals(second, preferences.getString(ChallengerViewer.PROPERTY_CURRENT_BOOK_POSITION, null));
	}

	@Test
	public void theLibraryShowsTheBookCoverImage() throws Exception {
		TestApp.preferences();
		final File book = TestApp.epub(new File(folder.getRoot(), "books/Novel.epub"), Color.RED);
		TestApp.library(book.getParentFile());
		// The comic is looked up by its path together with the "FILE" kind.
		final Comic comic = LibraryDBHelper.getInstance().findComic(book.getPath(), "FILE");
		final Bitmap cover = LibraryDBHelper.getInstance().findComicCover(comic.getComicId());
		// The centre of the cover must be the same red the EPUB was built with.
		assertEquals(Color.RED, cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 2));
	}

	@Test
	public void aDamagedBookBringsBackTheHomeScreen() throws Exception {
		TestApp.preferences();
		final File good = TestApp.epub(new File(folder.getRoot(), "Novel.epub"), Color.RED);
		final File book = new File(folder.getRoot(), "Broken.epub");
		try (FileOutputStream out = new FileOutputStream(book)) {
			// The bytes are plain text, so the file cannot be read as a zip.
			out.write("not a zip".getBytes("UTF-8"));
		}
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();
		// A good book is opened first, so the home screen is hidden and the wait below proves that
		// the viewer switched back.
		TestApp.open(viewer, good);
		bookShown(viewer);
		assertFalse(viewer.isDefaultPageDisplayed());
		TestApp.open(viewer, book);
		TestApp.waitFor(() -> viewer.isDefaultPageDisplayed());
		// The home screen alone is not enough: the current view must also report that no document
		// is loaded.
		assertFalse(viewer.getCurrentView().isDocumentLoaded());
	}
}

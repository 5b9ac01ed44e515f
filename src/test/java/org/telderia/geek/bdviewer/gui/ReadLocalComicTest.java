package org.telderia.geek.bdviewer.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestApp;
import org.telderia.geek.bdviewer.provider.ProviderEntryDialog;
import org.telderia.geek.bdviewer.provider.file.FileDialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

/** A CBZ picked in the file browser, read page by page: taps, volume keys, swipes, overview, zoom, pan; the page is kept. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadLocalComicTest {
	/** The page turns wait this long for a second tap, since a double tap zooms. */
	private static final long DOUBLE_TAP = ViewConfiguration.getDoubleTapTimeout();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsAComicPickedInTheFileBrowser() throws Exception {
		// Options set before (the enums read their texts from the running app): one page a screen, volume keys, double tap zoom, swipe
		TestApp.preferences().edit().putString(ChallengerViewer.PROPERTY_COMIC_VIEW_DISPLAY_MODE, "SIMPLE")
				.putString(ChallengerViewer.PROPERTY_VOLUME_BUTTON_ACTION, "VOL_UP_PAGE_UP")
				.putString(ChallengerViewer.PROPERTY_COMIC_ACTION_DOUBLE_PRESS, "ZOOM")
				.putBoolean(ChallengerViewer.PROPERTY_SWIPE, true).commit();
		// Three pages. assertShows expects page i to be drawn in TestApp.COLORS[i].
		final File comic = TestApp.cbz(new File(folder.getRoot(), "Tintin 01.cbz"), 3);
		// A launcher start opens no file, so the wait is only for a view.
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
		TestApp.waitFor(() -> viewer.getCurrentView() != null);

		// Menu "open": the file browser starts on the storage chosen, the user goes down the folders to the comic and selects it
		viewer.onOptionsItemSelected(R.id.open);
		final ShadowActivity.IntentForResult browse = shadowOf(viewer).getNextStartedActivityForResult();
		final FileDialog dialog = Robolectric.buildActivity(FileDialog.class, browse.intent).setup().get();
		TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The first storage in the list is chosen, so the folder walk below starts at its root.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The comic's path, without its leading "/", is split into folder names ending with the
		// file name. For example, "/tmp/a/Tintin 01.cbz" gives tmp, a, Tintin 01.cbz. This needs
		// an absolute path with "/" separators.
		for (final String name : comic.getPath().substring(1).split("/")) {
			click(dialog.getListView(), name);
		}
		TestApp.waitFor(() -> dialog.findViewById(R.id.fdButtonSelect).isEnabled());
		dialog.findViewById(R.id.fdButtonSelect).performClick();
		assertEquals(comic.getPath(), shadowOf(dialog).getResultIntent().getStringExtra(ProviderEntryDialog.RESULT_PATH));
		// The browser's result is handed to the viewer here, since the test runs each activity on
		// its own.
		shadowOf(viewer).receiveResult(browse.intent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());

		// The cast holds because of the SIMPLE display mode set above.
		final SimpleImageView view = (SimpleImageView) viewer.getCurrentView();
		TestApp.shown(viewer, () -> view.getPageCount() == 3);
		assertShows(view, 0);
		// At three quarters of the width a tap goes forward; at one quarter, back.
		tap(view, 0.75f, 1);
		assertShows(view, 1);
		viewer.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		// With VOL_UP_PAGE_UP, volume down goes forward. The same wait a tap takes passes before
		// the check.
		ShadowLooper.idleMainLooper(DOUBLE_TAP + 100, TimeUnit.MILLISECONDS);
		assertShows(view, 2);
		// A fast swipe (40 ms) from left to right goes back a page.
		swipe(view, 0.2f, 0.8f, 40);
		assertShows(view, 1);
		tap(view, 0.25f, 1);
		assertShows(view, 0);
		// The file id kept is the entry name in the archive: page 0 is "01.png" and page 2 is
		// "03.png".
		assertEquals("01.png", TestApp.preferences().getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, null));

		// Overview: the page gallery goes to the page picked
		viewer.onOptionsItemSelected(R.id.goto_option);
		// Gallery position 2 is the third page.
		view.getPageGallery().performItemClick(null, 2, 2);
		assertShows(view, 2);

		// Double tap zooms in at the point, a pinch zooms further, a drag pans; a double tap goes back to the fitted page
		final float fitted = values(view)[Matrix.MSCALE_X];
		tap(view, 0.5f, 2);
		// The factors 1.5 and 1.2 are only lower bounds, so the exact zoom steps are free to
		// change.
		TestApp.waitFor(() -> values(view)[Matrix.MSCALE_X] > fitted * 1.5f);
		final float zoomed = values(view)[Matrix.MSCALE_X];
		pinch(view);
		assertTrue(values(view)[Matrix.MSCALE_X] > zoomed * 1.2f);
		final float x = values(view)[Matrix.MTRANS_X];
		// A slow drag (2 s) pans the zoomed page instead of turning it. The shift must move by
		// more than 1 pixel.
		swipe(view, 0.3f, 0.5f, 2000);
		assertNotEquals(x, values(view)[Matrix.MTRANS_X], 1f);
		tap(view, 0.5f, 2);
		TestApp.waitFor(() -> Math.abs(values(view)[Matrix.MSCALE_X] - fitted) < 0.01f);
		// Zooming back out must not change the page.
		assertShows(view, 2);

		// Progress kept: the next start opens the comic again at the page read
		assertEquals("03.png", TestApp.preferences().getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, null));
		final ChallengerViewer again = TestApp.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
		// The condition is always true, so this waits only for a view to be shown.
		assertShows((View) TestApp.shown(again, () -> true), 2);
	}

	@Test
	public void showsAMangaInDoublePagesFromRightToLeft() throws Exception {
		TestApp.preferences().edit().putString(ChallengerViewer.PROPERTY_COMIC_VIEW_DISPLAY_MODE, "SIMPLE")
				.putString(ChallengerViewer.PROPERTY_READING_ORIENTATION, "MANGA").putString(ChallengerViewer.PROPERTY_BITMAP_PER_PAGE, "DOUBLE")
				.putString(ChallengerViewer.PROPERTY_FITTING_TYPE, "FIT_TO_SCREEN").commit();
		// Five pages shown two by two make 3 screens: page 0 alone, then pages 1 and 2, then pages
		// 3 and 4.
		final File comic = TestApp.cbz(new File(folder.getRoot(), "Akira 01.cbz"), 5);
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(comic))).get();
		final SimpleImageView view = (SimpleImageView) TestApp.shown(viewer, () -> true);
		assertEquals(3, view.getPageCount());
		// In manga order the first screen is at index 2, yet page 0 is the one shown in the
		// centre.
		assertEquals(2, view.getCurrentPage());
		assertShows(view, 0);
		// In manga order a tap on the left goes forward.
		tap(view, 0.25f, 1);
		TestApp.waitFor(() -> {
			final Bitmap screen = TestApp.draw(view);
			final int y = view.getHeight() / 2;
			// Right to left: page 1 in the right half, page 2 in the left half.
			return screen.getPixel(view.getWidth() / 4, y) == TestApp.COLORS[2] && screen.getPixel(view.getWidth() * 3 / 4, y) == TestApp.COLORS[1];
		});
	}

	/** Clicks the row of the file browser that shows the name, once the folder is listed. */
	private static void click(final ListView list, final String name) throws Exception {
		// An array, since the lambda may only change the contents of an effectively final local.
		final int[] position = { -1 };
		TestApp.waitFor(() -> {
			final ListAdapter adapter = list.getAdapter();
			// The adapter may still be null or empty while the folder is listed; the wait retries.
			// With duplicate names, the last row wins.
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				if (name.equals(((Map<?, ?>) adapter.getItem(i)).get(ProviderEntryDialog.ITEM_KEY))) {
					position[0] = i;
				}
			}
			return position[0] != -1;
		});
		// The click carries the row's own view, with its position as the id.
		list.performItemClick(list.getAdapter().getView(position[0], null, list), position[0], position[0]);
	}

	public static void assertShows(final View view, final int page) throws Exception {
		// The centre pixel must show the page's colour. The wait covers the page still loading.
		TestApp.waitFor(() -> TestApp.draw(view).getPixel(view.getWidth() / 2, view.getHeight() / 2) == TestApp.COLORS[page]);
	}

	private static float[] values(final AbstractChallengerImageView view) {
		// Nine floats for the 3x3 matrix. MSCALE_X is the zoom and MTRANS_X the horizontal shift.
		final float[] values = new float[9];
		view.getViewMatrix().getValues(values);
		return values;
	}

	/** Short taps at the given part of the width, then the wait for a second tap the double-tap option asks for. */
	public static void tap(final View view, final float at, final int taps) throws Exception {
		// Sleeping first lets any earlier tap leave the double-tap window, so this tap is not
		// taken as its second.
		Thread.sleep(DOUBLE_TAP);
		final float x = view.getWidth() * at;
		final float y = view.getHeight() / 2f;
		for (int i = 0; i < taps; i++) {
			final long down = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
			// The UP comes 20 ms after the DOWN: a tap, not a long press.
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, x, y, 0));
		}
		// The looper is run past the double-tap timeout, so a single tap's action has happened
		// before this returns.
		ShadowLooper.idleMainLooper(DOUBLE_TAP + 100, TimeUnit.MILLISECONDS);
	}

	/** A finger moved across the width in the given time: fast, a swipe; slow, a pan. */
	public static void swipe(final View view, final float from, final float to, final long time) throws Exception {
		final long down = SystemClock.uptimeMillis();
		final float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, view.getWidth() * from, y, 0));
		// Four steps, the last one an UP. From 0.2 to 0.8 on a 1000 px view, x is 350, 500, 650,
		// then 800, at a quarter of the time each.
		for (int i = 1; i <= 4; i++) {
			final float x = view.getWidth() * (from + (to - from) * i / 4);
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + time * i / 4, i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, y, 0));
		}
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	/** Two fingers moving apart around the centre of the view. */
	private static void pinch(final View view) {
		final long down = SystemClock.uptimeMillis();
		final float cx = view.getWidth() / 2f;
		final float cy = view.getHeight() / 2f;
		final MotionEvent.PointerProperties[] fingers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		// Without this, both fingers would have id 0.
		fingers[1].id = 1;
		// The first finger goes down alone at cx - 20, where the first step of the spread puts it.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, cx - 20, cy, 0));
		for (int i = 0; i <= 4; i++) {
			// The spread grows 20, 40, ... 100, so the fingers move from 40 px apart to 200 px
			// apart: five times the distance.
			final float spread = 20 + 20 * i;
			final MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			at[0].x = cx - spread;
			at[0].y = cy;
			at[1].x = cx + spread;
			at[1].y = cy;
			// The pointer index in the action marks finger 1 as the one going down. After that,
			// both fingers move. No UP is ever sent.
			final int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}
}

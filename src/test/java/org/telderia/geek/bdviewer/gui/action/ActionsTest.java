/*
 * Checks that the comic gesture and key options run the actions chosen: a long press toggles
 * fullscreen, a double press opens the options screen, and the back key warns before it finishes.
 * It also covers a long press that auto-scrolls, and defaults for unset or unknown values. Each
 * test goes through read, which stores the options as string preferences, opens a six-page CBZ
 * with ACTION_VIEW and keeps the viewer in a field for the assertions. The helpers send one touch
 * event in the centre column, read the vertical translation of the view matrix, and test the
 * window's fullscreen flag.
 */
package org.telderia.geek.bdviewer.gui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestApp;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.gui.option.OptionPreference;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.ManagedDialogs.class)
public class ActionsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * This field is set only by read, so each test calls read before it uses the viewer.
	 */
	private ChallengerViewer viewer;

	/** Opens a comic of 6 pages with the options given as key, value pairs, and returns its view once the first page shows. */
	private AbstractChallengerImageView read(final String... options) throws Exception {
		// The options arrive as key, value pairs. An odd count throws on options[i + 1]. All of
		// them are committed at once, before the viewer starts.
		final SharedPreferences.Editor editor = TestApp.preferences().edit();
		for (int i = 0; i < options.length; i += 2) {
			editor.putString(options[i], options[i + 1]);
		}
		editor.commit();
		// The file name is the same in every test, but the folder is new each time.
		final File comic = TestApp.cbz(new File(folder.getRoot(), "comic.cbz"), 6);
		viewer = TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(comic))).get();
		return (AbstractChallengerImageView) TestApp.shown(viewer, () -> viewer.getCurrentView() instanceof AbstractChallengerImageView);
	}

	/**
	 * A single event with equal down and event times, at half the view's width.
	 */
	private static void touch(final AbstractChallengerImageView view, final int action, final float y) {
		final long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, y, 0));
	}

	/** Where the pages' top is: it goes up (below 0) as the reader goes forward. */
	private static float top(final AbstractChallengerImageView view) {
		// getValues fills the nine matrix entries. MTRANS_Y is the vertical offset, so -100 means
		// the pages have moved up 100 pixels.
		final float[] values = new float[9];
		view.getViewMatrix().getValues(values);
		return values[Matrix.MTRANS_Y];
	}

	private static boolean fullscreen(final ChallengerViewer viewer) {
		return (viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	@Test
	public void longPressDoublePressAndBackKeyRunTheChosenActions() throws Exception {
		final AbstractChallengerImageView view = read(ChallengerViewer.PROPERTY_COMIC_ACTION_LONG_PRESS, "TOGGLE_FULLSCREEN",
				ChallengerViewer.PROPERTY_COMIC_ACTION_DOUBLE_PRESS, "DISPLAY_OPTION");
		// The state is compared with how it started, so the test holds whatever the default
		// fullscreen setting is.
		final boolean wasFullscreen = fullscreen(viewer);
		final float middle = view.getHeight() / 2f;
		TestApp.longPress(view);
		assertEquals(!wasFullscreen, fullscreen(viewer));
		// The stored flag must also flip. The fallback is the old value, so a missing key fails
		// the test.
		assertEquals(!wasFullscreen, TestApp.preferences().getBoolean(ChallengerViewer.PROPERTY_FULLSCREEN_MODE, wasFullscreen));

		// Two taps with no pause between them make one double press.
		for (int i = 0; i < 2; i++) {
			touch(view, MotionEvent.ACTION_DOWN, middle);
			touch(view, MotionEvent.ACTION_UP, middle);
		}
		// The main looper is idled so that the posted double-press action runs before the started
		// activity is read.
		ShadowLooper.idleMainLooper();
		final Intent options = shadowOf(viewer).getNextStartedActivityForResult().intent;
		assertEquals(OptionPreference.class.getName(), options.getComponent().getClassName());

		// The first press only shows the exit_warn toast; the second one finishes the activity.
		viewer.onBackPressed();
		assertEquals(viewer.getString(R.string.exit_warn), ShadowToast.getTextOfLatestToast());
		assertFalse(viewer.isFinishing());
		viewer.onBackPressed();
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void longPressAutoScrollsUntilTheNextTouchAndATapScrollsToTheNextPage() throws Exception {
		final AbstractChallengerImageView view = read(ChallengerViewer.PROPERTY_COMIC_ACTION_LONG_PRESS, "AUTO_SCROLLER");
		final float low = view.getHeight() * 3 / 4f;
		touch(view, MotionEvent.ACTION_DOWN, low);
		// The finger is held down until auto-scroll starts, which marks the touch as a long press.
		TestApp.waitFor(() -> view.isAutoScrolling());
		touch(view, MotionEvent.ACTION_UP, low);
		// After the finger lifts, scrolling goes on until the top passes -20.
		TestApp.waitFor(() -> top(view) < -20);
		// The next down event stops the scrolling at once, before any up event.
		touch(view, MotionEvent.ACTION_DOWN, low);
		assertFalse(view.isAutoScrolling());
		touch(view, MotionEvent.ACTION_UP, low);
		// The pause past the double-tap timeout keeps the next tap from counting as the second
		// half of a double press.
		Thread.sleep(ViewConfiguration.getDoubleTapTimeout());
		touch(view, MotionEvent.ACTION_DOWN, low);
		touch(view, MotionEvent.ACTION_UP, low);
		// Pages (fitted to the width) shorter than the screen: the second page's top at the screen's top, then a tap above goes back to the first page's top
		TestApp.waitFor(() -> top(view) <= -(int) (view.getWidth() * 80 / 60f) && view.getCurrentPage() == 1);
		Thread.sleep(ViewConfiguration.getDoubleTapTimeout());
		// A tap at a quarter of the height, above the centre, goes back.
		touch(view, MotionEvent.ACTION_DOWN, view.getHeight() / 4f);
		touch(view, MotionEvent.ACTION_UP, view.getHeight() / 4f);
		// A tolerance of one pixel allows for float rounding in the matrix.
		TestApp.waitFor(() -> Math.abs(top(view)) < 1 && view.getCurrentPage() == 0);
	}

	/** Unset options take their defaults (long press: the actions list), unknown ones too, and "no action" does nothing. */
	@Test
	public void defaultUnknownAndNoActionOptions() throws Exception {
		// "BOGUS" is an unknown double-press value and "NO" is the no-action back key. The long
		// press is left unset.
		final AbstractChallengerImageView view = read(ChallengerViewer.PROPERTY_COMIC_ACTION_DOUBLE_PRESS, "BOGUS",
				ChallengerViewer.PROPERTY_COMIC_ACTION_BACK_KEY, "NO");
		for (int i = 0; i < 2; i++) {
			touch(view, MotionEvent.ACTION_DOWN, view.getHeight() / 2f);
			touch(view, MotionEvent.ACTION_UP, view.getHeight() / 2f);
		}
		ShadowLooper.idleMainLooper();
		// The double press started no activity for a result.
		assertNull(shadowOf(viewer).getNextStartedActivityForResult());
		viewer.onBackPressed();
		// With "NO" on the back key, one press neither finishes the activity nor counts as the
		// first of two.
		assertFalse(viewer.isFinishing());
		// The wait keeps the long press apart from the earlier taps.
		Thread.sleep(ViewConfiguration.getDoubleTapTimeout());
		TestApp.longPress(view);
		final AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(list.isShowing());
		// The row is picked by the ordinal of NEXT_PAGE, so the dialog's rows must follow the ITEM
		// order.
		shadowOf(list.getListView()).performItemClick(DisplayComicLongPressActionsListAction.ITEM.NEXT_PAGE.ordinal());
		// Top must pass half the screen height upwards, with page 1 current.
		TestApp.waitFor(() -> top(view) < -view.getHeight() / 2 && view.getCurrentPage() == 1);
	}
}

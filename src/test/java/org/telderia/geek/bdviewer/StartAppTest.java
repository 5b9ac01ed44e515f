/*
 * Drives the first-run wizard of ChallengerViewer from a launcher start with no disclaimer stored,
 * so a device dialog shows and another dialog follows it. top finds the dialog on top, answer
 * clicks one of its buttons and runs the looper, and shown finds a visible view by its text; each
 * test then checks the preferences that the choices wrote.
 */
package org.telderia.geek.bdviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.library.LibraryCollectionGridDialog;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.ManagedDialogs.class)
public class StartAppTest {
	/**
	 * Same key that TestApp.preferences fills; these tests leave it absent so that the wizard
	 * shows.
	 */
	private static final String DISCLAIMER = ChallengerViewer.CHALLENGER_VIEWER_PROPERTY_PREFIX + ".disclamer";

	private static ChallengerViewer launch() throws Exception {
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
		TestApp.waitFor(() -> viewer.getCurrentView() != null);
		return viewer;
	}

	private static View shown(final View root, final String text) {
		final ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Only the first match counts, and null means none or not shown, so assertNotNull on the
		// result also checks visibility.
		return found.isEmpty() || !found.get(0).isShown() ? null : found.get(0);
	}

	/** The dialog on top, null if none shows. */
	private static Dialog top() {
		Dialog top = null;
		// The list keeps dialogs already dismissed, so the last one still showing is the top one,
		// for example the second dialog once the device dialog is gone.
		for (final Dialog dialog : ShadowDialog.getShownDialogs()) {
			top = dialog.isShowing() ? dialog : top;
		}
		return top;
	}

	/** Clicks the button of the wizard dialog on top, as the user does, and returns the dialog. */
	private static Dialog answer(final String button) {
		final Dialog dialog = top();
		// A missing dialog or a hidden button makes shown return null and the test fail here.
		shown(dialog.getWindow().getDecorView(), button).performClick();
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	@Test
	public void firstRunAsksPhoneOrTabletAndStartThenShowsTheHomeScreen() throws Exception {
		final SharedPreferences preferences = Preference.getPreference(RuntimeEnvironment.getApplication());
		final ChallengerViewer viewer = launch();
		// With true as the default, this passes only if the launch itself stored false.
		assertFalse(preferences.getBoolean(ChallengerViewer.PROPERTY_OPTION_ADVANCED_MODE, true));
		final Dialog device = answer("Phone");
		assertFalse(device.isShowing());
		assertNotNull(preferences.getString(DISCLAIMER, null));
		assertEquals("VERTICAL", preferences.getString(ChallengerViewer.PROPERTY_SCROLLING_ORIENTATION, null));
		assertEquals("FIT_TO_WIDTH", preferences.getString(ChallengerViewer.PROPERTY_FITTING_TYPE, null));
		// The default true makes false prove that the Phone answer wrote the option.
		assertFalse(preferences.getBoolean(ChallengerViewer.PROPERTY_SWIPE, true));
		answer("Show the home screen");
		assertEquals("NEVER", preferences.getString(ChallengerViewer.PROPERTY_AUTOLOAD_MODE, null));
		// The home screen shows only after the last answer has run, so the test waits for its
		// first button.
		TestApp.waitFor(() -> shown(viewer.getWindow().getDecorView(), "Open a local file") != null);
		for (final String button : new String[] { "Open a remote file", "Library", "Add a local library", "Add a remote library" }) {
			assertNotNull(button, shown(viewer.getWindow().getDecorView(), button));
		}
	}

	@Test
	public void theWizardChoicesRuleTheNextStarts() throws Exception {
		final SharedPreferences preferences = Preference.getPreference(RuntimeEnvironment.getApplication());
		launch();
		answer("Tablet");
		assertEquals("HORIZONTAL", preferences.getString(ChallengerViewer.PROPERTY_SCROLLING_ORIENTATION, null));
		assertEquals("FIT_TO_SCREEN", preferences.getString(ChallengerViewer.PROPERTY_FITTING_TYPE, null));
		assertTrue(preferences.getBoolean(ChallengerViewer.PROPERTY_SWIPE, false));
		answer("Open the library");
		// A second start in the same test reads the stored choices: after the library answer it
		// starts LibraryCollectionGridDialog for a result and shows no wizard.
		final ChallengerViewer again = launch();
		TestApp.waitFor(() -> shadowOf(again).peekNextStartedActivityForResult() != null);
		assertEquals(LibraryCollectionGridDialog.class.getName(),
				shadowOf(again).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertNull(top());
	}

	@Test
	public void backingOutOfTheWizardLeavesTheDefaultsAndTheHomeScreen() throws Exception {
		final SharedPreferences preferences = Preference.getPreference(RuntimeEnvironment.getApplication());
		final ChallengerViewer viewer = launch();
		final Dialog device = top();
		device.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		device.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		assertFalse(device.isShowing());
		// Backing out of the device dialog leads to a second dialog, which is then cancelled as
		// Back would.
		final Dialog autoload = top();
		assertTrue(autoload != null && autoload != device);
		autoload.cancel();
		TestApp.waitFor(() -> shown(viewer.getWindow().getDecorView(), "Open a local file") != null);
		// The disclaimer is stored even though both dialogs were left, while orientation and
		// autoload stay absent.
		assertNotNull(preferences.getString(DISCLAIMER, null));
		assertNull(preferences.getString(ChallengerViewer.PROPERTY_SCROLLING_ORIENTATION, null));
		assertNull(preferences.getString(ChallengerViewer.PROPERTY_AUTOLOAD_MODE, null));
	}
}

/*
 * Robolectric tests of the options screen, OptionPreference. The first test reads a comic, opens
 * the options from the viewer's menu, switches to advanced mode and changes display, animation,
 * cache and system options under several headers. It then hands the screen's result back to the
 * viewer and checks that the viewer applied the changes. The second test cycles every list and
 * checkbox option in all six headers and checks that a new screen shows the stored value. The
 * helpers open a header and return the fragment it shows, click a row by key or title, or pick a
 * value in a list dialog, idling the main looper after each click so posted work has run before
 * the assertions.
 */
package org.telderia.geek.bdviewer.gui.option;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestApp;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.gui.CacheAndAboutTest;
import org.telderia.geek.bdviewer.gui.ReadLocalComicTest;

import com.android.internal.view.menu.MenuBuilder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ToggleButton;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestApp.ManagedDialogs.class)
public class OptionsTest {
	/**
	 * Holds the test comic; JUnit deletes the folder after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The options screen the viewer's menu starts. */
	private static Intent optionsOf(final ChallengerViewer viewer) {
		// Robolectric does not launch the started activity; it queues the request on the viewer's
		// shadow, which the next line reads.
		viewer.onOptionsItemSelected(R.id.option_option);
		// This call takes the request off the queue, so each call needs a new menu selection.
		final ShadowActivity.IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
		assertEquals(ChallengerViewer.REQUEST_OPTION, started.requestCode);
		assertEquals(OptionPreference.class.getName(), started.intent.getComponent().getClassName());
		return started.intent;
	}

	/** The options screen started with the intent, the header (0 display, 1 library, 2 animation, 3 performance, 4 cache, 5 system) clicked. */
	static PreferenceFragment open(final Intent intent, final int header) {
		// setup() runs the activity through create, start and resume, so the header list exists
		// when the next line reads it.
		final OptionPreference options = Robolectric.buildActivity(OptionPreference.class, intent).setup().get();
		final ListView list = options.getListView();
		// The header index passed in must lie between 0 and 5.
		assertEquals(6, list.getAdapter().getCount());
		shadowOf(list).performItemClick(header);
		// The header click posts a fragment transaction to the main looper; idling runs it, so the
		// fragment is attached before the search below.
		ShadowLooper.idleMainLooper();
		for (final Fragment fragment : options.getFragmentManager().getFragments()) {
			if (fragment instanceof PreferenceFragment) {
				return (PreferenceFragment) fragment;
			}
		}
		// Reached when no PreferenceFragment is attached; callers then fail on the null.
		return null;
	}

	/**
	 * A comic read in basic mode, menu Options: the Advanced switch restarts the screen, then display, animation, cache and
	 * system options are changed there; back in the viewer, they are applied.
	 */
	@Test
	public void changesOptionsAndTheViewerAppliesThem() throws Exception {
		// Basic mode and the SIMPLE display are set before the viewer starts; commit() writes them
		// synchronously.
		TestApp.preferences().edit().putBoolean(ChallengerViewer.PROPERTY_OPTION_ADVANCED_MODE, false)
				.putString(ChallengerViewer.PROPERTY_COMIC_VIEW_DISPLAY_MODE, "SIMPLE").commit();
		// A three-page archive, so the tap and the swipe at the end can each move one page
		// forward.
		final File comic = TestApp.cbz(new File(folder.getRoot(), "Akira 01.cbz"), 3);
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(comic))).get();
		final File cache = new File(AbstractChallengerImageView.getCacheFolder(viewer, TestApp.preferences()), "bitmaps");
		// Waits until the decoded page has reached the bitmap cache, which the clear-cache action
		// later empties.
		final View view = (View) TestApp.shown(viewer, () -> !CacheAndAboutTest.files(cache).isEmpty());
		ReadLocalComicTest.assertShows(view, 0);
		// The sample point 10 px from the top does not yet show the page colour, because the page
		// is not yet fitted to the height.
		assertNotEquals(TestApp.COLORS[0], top(view));

		final Intent intent = optionsOf(viewer);
		final PreferenceFragment basic = open(intent, 5);
		// In basic mode the system header has no fullscreen option; after the restart into
		// advanced mode it does, and it is clicked below.
		assertNull(basic.findPreference(ChallengerViewer.PROPERTY_FULLSCREEN_MODE));
		// The menu is built by hand so the Advanced toggle's action view can be reached; prepare
		// runs after create and sets the toggle's state.
		final Menu menu = new MenuBuilder(basic.getActivity());
		basic.getActivity().onCreateOptionsMenu(menu);
		basic.getActivity().onPrepareOptionsMenu(menu);
		final ToggleButton advanced = (ToggleButton) menu.findItem(R.id.enhanced).getActionView();
		assertFalse(advanced.isChecked());
		// Switching to advanced mode finishes this screen and starts it again, as the next three
		// assertions check.
		advanced.performClick();
		assertTrue(basic.getActivity().isFinishing());
		final Intent restart = shadowOf(basic.getActivity()).getNextStartedActivity();
		assertEquals(intent.getComponent(), restart.getComponent());
		// Android hands the viewer's request over to the screen started so, which answers it below (Robolectric does not)
		assertEquals(Intent.FLAG_ACTIVITY_FORWARD_RESULT, restart.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT);

		// Every later header is opened with the restart intent, so the options come from the
		// advanced screen.
		final PreferenceFragment display = open(restart, 0);
		choose(display, ChallengerViewer.PROPERTY_FITTING_TYPE, FittingType.FIT_TO_HEIGHT);
		choose(display, ChallengerViewer.PROPERTY_READING_ORIENTATION, ReadingOrientation.MANGA);
		// Header 2 holds the animation options; clicking the swipe checkbox flips it.
		click(open(restart, 2), ChallengerViewer.PROPERTY_SWIPE);
		// The cache action is found by its title, which click() compares as well as the key.
		click(open(restart, 4), viewer.getString(R.string.option_clear_file_cache));
		// The cache is cleared off the main thread, so the test polls until the folder is empty.
		TestApp.waitFor(() -> CacheAndAboutTest.files(cache).isEmpty());
		final PreferenceFragment system = open(restart, 5);
		choose(system, ChallengerViewer.PROPERTY_LOCK_ORIENTATION, LockOrientation.LOCK_PAYSAGE);
		click(system, ChallengerViewer.PROPERTY_FULLSCREEN_MODE);
		// With a default of true, reading false shows that the click stored the new value.
		assertFalse(TestApp.preferences().getBoolean(ChallengerViewer.PROPERTY_FULLSCREEN_MODE, true));
		// back() checks that the screen finishes with RESULT_OK before that code is forwarded.
		back(system.getActivity());
		// Robolectric does not deliver results, so the screen's code and intent are passed to the
		// viewer under REQUEST_OPTION.
		shadowOf(viewer).callOnActivityResult(ChallengerViewer.REQUEST_OPTION, shadowOf(system.getActivity()).getResultCode(),
				shadowOf(system.getActivity()).getResultIntent());
		ShadowLooper.idleMainLooper();
		// The LOCK_PAYSAGE choice made above must reach the viewer as a landscape lock.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, viewer.getRequestedOrientation());
		final int flags = viewer.getWindow().getAttributes().flags;
		// Masking both flags requires force-not-fullscreen to be set and fullscreen to be clear.
		assertEquals(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, flags
				& (WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN));
		// The page fills the height; as a manga, a tap on the left and a swipe to the right go forward
		TestApp.waitFor(() -> top(view) == TestApp.COLORS[0]);
		// A tap at a quarter of the width, on the left, moves from page index 0 to 1 in manga
		// order.
		ReadLocalComicTest.tap(view, 0.25f, 1);
		ReadLocalComicTest.assertShows(view, 1);
		// A left-to-right swipe from 0.2 to 0.8 of the width moves from index 1 to 2.
		ReadLocalComicTest.swipe(view, 0.2f, 0.8f, 40);
		ReadLocalComicTest.assertShows(view, 2);
	}

	/** The colour shown near the top of the screen, above a page fitted to the width. */
	private static int top(final View view) {
		// Samples the middle column 10 px from the top, which a page fitted to the height covers
		// with its own colour.
		return TestApp.draw(view).getPixel(view.getWidth() / 2, 10);
	}

	/** Clicks the list option with the key and picks the value in its dialog. */
	private static void choose(final PreferenceFragment fragment, final String key, final Enum<?> value) {
		// Clicking the list option opens its selection dialog, which the next lines read.
		click(fragment, key);
		final ListPreference list = (ListPreference) fragment.findPreference(key);
		// The row is found by the enum's name among the entry values; a name missing there gives
		// -1.
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(list.findIndexOfValue(value.name()));
		ShadowLooper.idleMainLooper();
		// After idling, the preference holds the enum's name as its stored value.
		assertEquals(value.name(), list.getValue());
	}

	/** Every option of the six screens, in advanced mode, changed: each new value is stored and shown again on the next visit. */
	@Test
	public void everyOptionIsKept() throws Exception {
		// The returned preferences are not kept here.
		TestApp.preferences();
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), OptionPreference.class);
		final Map<String, Object> changed = new HashMap<String, Object>();
		// First pass: each header is opened in a new activity, and each list and checkbox under it
		// gets a different value.
		for (int header = 0; header < 6; header++) {
			for (final Preference option : options(open(intent, header).getPreferenceScreen())) {
				if (option instanceof ListPreference) {
					final ListPreference list = (ListPreference) option;
					final CharSequence[] values = list.getEntryValues();
					// Takes the next entry value, wrapping around: with three values and the
					// current one at index 2, (2 + 1) % 3 gives 0. A current value that is not
					// among the entries gives -1, which leads to index 0.
					final String value = values[(list.findIndexOfValue(list.getValue()) + 1) % values.length].toString();
					list.setValue(value);
					// The map is keyed by preference key, so a key found twice keeps only its last
					// value.
					changed.put(option.getKey(), value);
				} else if (option instanceof CheckBoxPreference) {
					((CheckBoxPreference) option).setChecked(!((CheckBoxPreference) option).isChecked());
					changed.put(option.getKey(), ((CheckBoxPreference) option).isChecked());
				}
			}
		}
		// Checks that the traversal reached options at all: more than 30 distinct keys were
		// changed.
		assertTrue(changed.size() > 30);
		for (int header = 0; header < 6; header++) {
			// Second pass: new activities, so each value shown must come from storage.
			for (final Preference option : options(open(intent, header).getPreferenceScreen())) {
				if (option instanceof ListPreference) {
					// remove() returns the expected value and drops it; a key changed in the first
					// pass and missing here, or a key not changed at all, shows up below or gives
					// null here.
					assertEquals(option.getKey(), changed.remove(option.getKey()), ((ListPreference) option).getValue());
					// A non-null entry shows that the stored value still matches one of the list's
					// labels.
					assertNotNull(option.getKey(), ((ListPreference) option).getEntry());
				} else if (option instanceof CheckBoxPreference) {
					assertEquals(option.getKey(), changed.remove(option.getKey()), ((CheckBoxPreference) option).isChecked());
				}
			}
		}
		// An empty map means every changed option was found and checked again.
		assertEquals(Collections.emptyMap(), changed);
	}

	/**
	 * Flattens the tree depth-first, each group listed before its children; callers skip the
	 * entries that are not lists or checkboxes.
	 */
	static List<Preference> options(final PreferenceGroup group) {
		final List<Preference> options = new ArrayList<Preference>();
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			options.add(group.getPreference(i));
			if (group.getPreference(i) instanceof PreferenceGroup) {
				options.addAll(options((PreferenceGroup) group.getPreference(i)));
			}
		}
		return options;
	}

	static void back(final Activity activity) {
		// Only the key-down event is sent, so the screen must finish on key-down.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	/** Clicks the option with the key or title in the options list, as the user does. */
	static void click(final PreferenceFragment fragment, final String key) {
		// The fragment's rows are in the list that has the standard android.R.id.list id.
		final ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			final Preference option = (Preference) list.getAdapter().getItem(i);
			// Every matching row is clicked, not just the first; when nothing matches, nothing is
			// clicked and the helper does not fail.
			if (key.equals(option.getKey()) || key.equals(String.valueOf(option.getTitle()))) {
				shadowOf(list).performItemClick(i);
			}
		}
		// Lets the dialogs and tasks that the click posted start before the caller goes on.
		ShadowLooper.idleMainLooper();
	}
}

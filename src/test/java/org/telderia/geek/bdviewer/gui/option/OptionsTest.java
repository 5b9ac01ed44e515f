package org.telderia.geek.bdviewer.gui.option;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestApp;

import com.android.internal.view.menu.MenuBuilder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ToggleButton;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.ManagedDialogs.class)
public class OptionsTest {

	/** The options screen the viewer's menu starts. */
	private static Intent optionsOf(final ChallengerViewer viewer) {
		viewer.onOptionsItemSelected(R.id.option_option);
		final ShadowActivity.IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
		assertEquals(ChallengerViewer.REQUEST_OPTION, started.requestCode);
		assertEquals(OptionPreference.class.getName(), started.intent.getComponent().getClassName());
		return started.intent;
	}

	/** The options screen started with the intent, the header (0 display, 1 library, 2 animation, 3 performance, 4 cache, 5 system) clicked. */
	static PreferenceFragment open(final Intent intent, final int header) {
		final OptionPreference options = Robolectric.buildActivity(OptionPreference.class, intent).setup().get();
		final ListView list = options.getListView();
		assertEquals(6, list.getAdapter().getCount());
		shadowOf(list).performItemClick(header);
		ShadowLooper.idleMainLooper();
		for (final Fragment fragment : options.getFragmentManager().getFragments()) {
			if (fragment instanceof PreferenceFragment) {
				return (PreferenceFragment) fragment;
			}
		}
		return null;
	}

	@Test
	public void changesOptionsAndTheViewerAppliesThem() throws Exception {
		TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();
		final Intent intent = optionsOf(viewer);
		final PreferenceFragment system = open(intent, 5);
		final ListPreference lock = (ListPreference) system.findPreference(ChallengerViewer.PROPERTY_LOCK_ORIENTATION);
		assertEquals(LockOrientation.DEFAULT.name(), lock.getValue());
		click(system, ChallengerViewer.PROPERTY_LOCK_ORIENTATION);
		final AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(choices.getListView()).performItemClick(LockOrientation.LOCK_PAYSAGE.ordinal());
		ShadowLooper.idleMainLooper();
		assertEquals(LockOrientation.LOCK_PAYSAGE.name(), lock.getValue());
		click(system, ChallengerViewer.PROPERTY_FULLSCREEN_MODE);
		assertFalse(TestApp.preferences().getBoolean(ChallengerViewer.PROPERTY_FULLSCREEN_MODE, true));
		back(system.getActivity());
		shadowOf(viewer).receiveResult(intent, shadowOf(system.getActivity()).getResultCode(), shadowOf(system.getActivity()).getResultIntent());
		ShadowLooper.idleMainLooper();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, viewer.getRequestedOrientation());
		final int flags = viewer.getWindow().getAttributes().flags;
		assertEquals(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, flags
				& (WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN));
	}

	@Test
	public void basicModeHidesTheAdvancedOptionsUntilTheSwitchShowsThem() throws Exception {
		TestApp.preferences().edit().putBoolean(ChallengerViewer.PROPERTY_OPTION_ADVANCED_MODE, false).commit();
		final Intent intent = optionsOf(TestApp.start(new Intent(Intent.ACTION_MAIN)).get());
		final PreferenceFragment basic = open(intent, 5);
		assertNotNull(basic.findPreference(ChallengerViewer.PROPERTY_LOCK_ORIENTATION));
		assertNull(basic.findPreference(ChallengerViewer.PROPERTY_FULLSCREEN_MODE));
		final Menu menu = new MenuBuilder(basic.getActivity());
		basic.getActivity().onCreateOptionsMenu(menu);
		basic.getActivity().onPrepareOptionsMenu(menu);
		final ToggleButton advanced = (ToggleButton) menu.findItem(R.id.enhanced).getActionView();
		assertFalse(advanced.isChecked());
		advanced.performClick();
		assertTrue(TestApp.preferences().getBoolean(ChallengerViewer.PROPERTY_OPTION_ADVANCED_MODE, false));
		assertTrue(basic.getActivity().isFinishing());
		final Intent restart = shadowOf(basic.getActivity()).getNextStartedActivity();
		assertEquals(intent.getComponent(), restart.getComponent());
		assertNotNull(open(restart, 5).findPreference(ChallengerViewer.PROPERTY_FULLSCREEN_MODE));
	}

	/** Every option of the six screens, in advanced mode, changed: each new value is stored and shown again on the next visit. */
	@Test
	public void everyOptionIsKept() throws Exception {
		TestApp.preferences();
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), OptionPreference.class);
		final Map<String, Object> changed = new HashMap<String, Object>();
		for (int header = 0; header < 6; header++) {
			for (final Preference option : options(open(intent, header).getPreferenceScreen())) {
				if (option instanceof ListPreference) {
					final ListPreference list = (ListPreference) option;
					final CharSequence[] values = list.getEntryValues();
					final String value = values[(list.findIndexOfValue(list.getValue()) + 1) % values.length].toString();
					list.setValue(value);
					changed.put(option.getKey(), value);
				} else if (option instanceof CheckBoxPreference) {
					((CheckBoxPreference) option).setChecked(!((CheckBoxPreference) option).isChecked());
					changed.put(option.getKey(), ((CheckBoxPreference) option).isChecked());
				}
			}
		}
		assertTrue(changed.size() > 30);
		for (int header = 0; header < 6; header++) {
			for (final Preference option : options(open(intent, header).getPreferenceScreen())) {
				if (option instanceof ListPreference) {
					assertEquals(option.getKey(), changed.remove(option.getKey()), ((ListPreference) option).getValue());
					assertNotNull(option.getKey(), ((ListPreference) option).getEntry());
				} else if (option instanceof CheckBoxPreference) {
					assertEquals(option.getKey(), changed.remove(option.getKey()), ((CheckBoxPreference) option).isChecked());
				}
			}
		}
		assertEquals(Collections.emptyMap(), changed);
	}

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
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	/** Clicks the option with the key or title in the options list, as the user does. */
	static void click(final PreferenceFragment fragment, final String key) {
		final ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			final Preference option = (Preference) list.getAdapter().getItem(i);
			if (key.equals(option.getKey()) || key.equals(String.valueOf(option.getTitle()))) {
				shadowOf(list).performItemClick(i);
			}
		}
		ShadowLooper.idleMainLooper();
	}
}

/*
 * Tests the export, reset and import actions of the system options header. The first test stores
 * one value of each SharedPreferences type plus a key outside the app, exports them to a zip in
 * the comics download folder, resets all options and imports them back, checking every type and
 * that the outside key is left out. The second test checks that an import with no dump file, or
 * with a broken one, reports an error and keeps the stored value. run() clears earlier toasts,
 * clicks the action by its title and waits for the toast of the background task, returning its
 * text.
 */
package org.telderia.geek.bdviewer.gui.option;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestApp;
import org.telderia.geek.bdviewer.core.CoreHelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.ManagedDialogs.class)
public class OptionsXmlTest {

	/** Clicks the action of the system options screen and waits until its task has said so in a toast. */
	private static String run(final PreferenceFragment system, final int action) throws Exception {
		// Clears earlier toasts so the wait below only ends on this action's message.
		ShadowToast.reset();
		OptionsTest.click(system, system.getString(action));
		TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private static PreferenceFragment system() {
		// Header 5 is the system header, which holds the export, import and reset actions.
		return OptionsTest.open(new Intent(RuntimeEnvironment.getApplication(), OptionPreference.class), 5);
	}

	@Test
	public void exportsTheOptionsAndImportsThemBackAfterAReset() throws Exception {
		final SharedPreferences preferences = TestApp.preferences();
		// One value per type (string, boolean, float, long, int), so the round trip must keep each
		// type. The key other.app.key is not one of the app's properties.
		preferences.edit().putString(ChallengerViewer.PROPERTY_LOCK_ORIENTATION, "LOCK_PAYSAGE")
				.putBoolean(ChallengerViewer.PROPERTY_FULLSCREEN_MODE, false).putFloat(ChallengerViewer.PROPERTY_ACTION_DOUBLE_TAP_ZOOM_SCALE, 2.5f)
				.putLong(ChallengerViewer.PROPERTY_AUTOSCROLL_SPEED, 300L).putInt(ChallengerViewer.PROPERTY_SWIPE_VELOCITY, 42)
				.putString("other.app.key", "not mine").commit();
		final PreferenceFragment system = system();
		// The export always goes to this one path, which the import reads back.
		final File dump = new File(CoreHelper.getComicsDownloadFolder(), "option_dump.xml.zip");
		assertEquals("Option exported into file: " + dump.getPath(), run(system, R.string.option_export_option));
		try (ZipFile zip = new ZipFile(dump)) {
			// The zip holds a single entry named "dump", read here as UTF-8 XML.
			final String xml = new String(zip.getInputStream(zip.getEntry("dump")).readAllBytes(), "UTF-8");
			assertTrue(xml, xml.contains("<option name=\"CCV.orientation.lock\" type=\"STRING\" value=\"LOCK_PAYSAGE\" />"));
			// Keys outside the app's properties are not exported.
			assertFalse(xml, xml.contains("other.app.key"));
		}
		// The reset asks for confirmation; its positive button is pressed next.
		OptionsTest.click(system, system.getString(R.string.option_reset_option_default));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// A null value shows that the reset removed the stored option.
		assertNull(preferences.getString(ChallengerViewer.PROPERTY_LOCK_ORIENTATION, null));
		// The import runs from a new system screen.
		assertEquals("Options imported from file: " + dump.getPath(), run(system(), R.string.option_import_option));
		assertEquals("LOCK_PAYSAGE", preferences.getString(ChallengerViewer.PROPERTY_LOCK_ORIENTATION, null));
		assertFalse(preferences.getBoolean(ChallengerViewer.PROPERTY_FULLSCREEN_MODE, true));
		assertEquals(2.5f, preferences.getFloat(ChallengerViewer.PROPERTY_ACTION_DOUBLE_TAP_ZOOM_SCALE, 0f), 0f);
		assertEquals(300L, preferences.getLong(ChallengerViewer.PROPERTY_AUTOSCROLL_SPEED, 0L));
		assertEquals(42, preferences.getInt(ChallengerViewer.PROPERTY_SWIPE_VELOCITY, 0));
		// The outside key, left out of the dump, does not come back.
		assertNull(preferences.getString("other.app.key", null));
	}

	@Test
	public void importWithoutADumpOrFromABrokenOneChangesNothing() throws Exception {
		final SharedPreferences preferences = TestApp.preferences();
		preferences.edit().putString(ChallengerViewer.PROPERTY_LOCK_ORIENTATION, "NO").commit();
		final File dump = new File(CoreHelper.getComicsDownloadFolder(), "option_dump.xml.zip");
		// Deleting the file first makes the first import take the missing-file path, whose message
		// is checked in full.
		dump.delete();
		assertEquals("Unable to import options.: Unable to import options because dump file does not exist: " + dump.getPath(),
				run(system(), R.string.option_import_option));
		try (FileOutputStream out = new FileOutputStream(dump)) {
			// Writes unclosed XML directly, not zipped, so the second import must fail while
			// reading.
			out.write("<options><option name=\"CCV.orientation.lock\"".getBytes("UTF-8"));
		}
		assertTrue(run(system(), R.string.option_import_option).startsWith("Unable to import options.: "));
		// Neither failed import changed the value stored before them.
		assertEquals("NO", preferences.getString(ChallengerViewer.PROPERTY_LOCK_ORIENTATION, null));
	}
}

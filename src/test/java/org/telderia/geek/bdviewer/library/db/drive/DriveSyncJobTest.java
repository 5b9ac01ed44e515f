/*
 * Exercises the Drive sync options of the system screen against a local DriveServer stub that
 * keeps its files in a temporary folder. It covers pushing and pulling both the library database
 * and the options, and pulling a bookmark that was pushed after this device's last sync.
 * startDrive wires the stub and DriveHelper together through system properties and registers one
 * Google account; stopDrive stops the server after each test. The test opens the options directly
 * on the System fragment, and click taps a preference by title and waits for a toast naming the
 * outcome.
 */
package org.telderia.geek.bdviewer.library.db.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestApp;
import org.telderia.geek.bdviewer.core.access.DriveHelper;
import org.telderia.geek.bdviewer.gui.option.OptionPreference;
import org.telderia.geek.bdviewer.gui.option.OptionSystemPreferenceFragment;
import org.telderia.geek.bdviewer.library.db.Bookmark;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.stubs.drive.DriveServer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.ManagedDialogs.class)
public class DriveSyncJobTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File drive;
	private DriveServer server;

	@Before
	public void startDrive() throws Exception {
		drive = folder.newFolder("drive");
		// The folder property is set before DriveServer.start, so the stub keeps its files under
		// this test's drive folder, where the asserts look for the zips.
		System.setProperty(DriveServer.PROPERTY_FOLDER, drive.getPath());
		server = DriveServer.start();
		// The app's Drive calls go to the stub's URL, which is only known once the server has
		// started.
		System.setProperty(DriveHelper.PROPERTY_DRIVE_ROOT_URL, server.getUrl());
		// The device's Google account, as the host has it
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("reader@example.com", "com.google"));
	}

	@After
	public void stopDrive() {
		server.stop();
	}

	@Test
	public void exportsAndImportsTheLibraryAndTheOptionsOnDrive() throws Exception {
		final File comics = folder.newFolder("comics");
		final File comic = TestApp.cbz(new File(comics, "Tintin/Tintin 01.cbz"), 1);
		final SharedPreferences preferences = TestApp.preferences();
		// DARK is stored before the options push, so the later import must bring DARK back over
		// the LIGHT set just before it.
		preferences.edit().putBoolean(ChallengerViewer.PROPERTY_OPTION_ADVANCED_MODE, true)
				.putString(ChallengerViewer.PROPERTY_THEME, "DARK").commit();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();
		TestApp.library(comics);
		final LibraryDBHelper db = LibraryDBHelper.getInstance();
		// The library id is kept so the whole library can be deleted before the database import.
		final long library = db.findLibrary(comics.getPath(), "FILE").getId();

		// Options, then its System header (a phone shows the header's fragment in a new options screen)
		viewer.onOptionsItemSelected(R.id.option_option);
		// Robolectric does not launch the options activity; its intent is taken from the viewer,
		// given EXTRA_SHOW_FRAGMENT and built by hand, so only the System fragment is shown.
		final Intent intent = shadowOf(viewer).getNextStartedActivityForResult().intent;
		intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, OptionSystemPreferenceFragment.class.getName());
		final OptionPreference options = Robolectric.buildActivity(OptionPreference.class, intent).setup().get();
		// The fragment may be attached after setup returns, so the test waits for one to exist and
		// then takes the first.
		TestApp.waitFor(() -> !options.getFragmentManager().getFragments().isEmpty());
		final PreferenceFragment system = (PreferenceFragment) options.getFragmentManager().getFragments().get(0);

		// With the one Google account of the device, nothing is asked
		click(system, R.string.option_get_drive, "There are no available data on your Drive space");
		click(system, R.string.option_push_drive, "Database exported on Drive");
		click(system, R.string.option_push_option_drive, "Options exported on Drive");
		// Both pushes must leave non-empty zips under ChallengerViewer in the stub's folder;
		// File.length is 0 for a missing file.
		assertTrue(new File(drive, "ChallengerViewer/CCV_drive_sync.zip").length() > 0);
		assertTrue(new File(drive, "ChallengerViewer/CCV_option_sync.zip").length() > 0);

		// Changing the theme and deleting the library make both imports observable: the theme must
		// return to DARK and the comic must reappear.
		preferences.edit().putString(ChallengerViewer.PROPERTY_THEME, "LIGHT").commit();
		db.deleteLibrary(library);
		click(system, R.string.option_get_option_drive, "Options imported from Drive");
		assertEquals("DARK", preferences.getString(ChallengerViewer.PROPERTY_THEME, null));
		click(system, R.string.option_get_drive, "Database imported from Drive");
		assertEquals(1, db.findComics(comic.getPath()).size());

		// A bookmark pushed from another device after this one's last sync, on a comic unchanged since, comes with the next one
		final long lastSync = preferences.getLong(ChallengerViewer.PROPERTY_DRIVE_REFRESH_DATE, 0);
		final Comic synced = db.findComics(comic.getPath()).get(0);
		db.insertBookmark(synced.getComicId(), new Bookmark(synced.getLibraryId(), synced.getCollectionId(), synced.getComicId(),
				"Mark", "01.png", null));
		click(system, R.string.option_push_drive, "Database exported on Drive");
		// The local bookmark is removed, so only the copy on Drive can bring it back.
		db.deleteBookmark(db.listOfBookmark(synced.getComicId()).get(0).getBookmarkId());
		preferences.edit().putLong(ChallengerViewer.PROPERTY_DRIVE_REFRESH_DATE, lastSync).commit();
		click(system, R.string.option_get_drive, "Database imported from Drive");
		assertTrue(db.hasBookmark(synced.getComicId()));
	}

	/** Taps the option of that title, then waits for the toast that tells how it went. */
	private static void click(final PreferenceFragment fragment, final int title, final String told) throws Exception {
		// Reset first, so a toast left by an earlier click cannot satisfy the wait.
		ShadowToast.reset();
		final PreferenceScreen screen = fragment.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			final Preference preference = screen.getPreference(i);
			if (fragment.getString(title).equals(String.valueOf(preference.getTitle()))) {
				// The listener is called directly; a matching preference without a click listener
				// would throw here.
				preference.getOnPreferenceClickListener().onPreferenceClick(preference);
			}
		}
		// The wait needs the expected text, so a toast reporting another outcome does not end it.
		TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(told));
	}
}

/*
 * Runs the Drive provider against a local server that serves a temporary folder, both to open one
 * comic and to add a folder as a library, and checks that cancelling the account choice closes the
 * browser. Before each test, the server is pointed at that folder, the app's Drive helper is
 * pointed at the server's URL, and a Google account is added to the shadow account manager; after
 * each test, the server stops. Every browser first asks for an account, which chooseAccount
 * answers, so that answer must come before any pick.
 */
package org.telderia.geek.bdviewer.provider.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestApp;
import org.telderia.geek.bdviewer.core.access.DriveHelper;
import org.telderia.geek.bdviewer.gui.ChallengerImageView;
import org.telderia.geek.bdviewer.library.db.Library;
import org.telderia.geek.bdviewer.library.gui.LibraryList;
import org.telderia.geek.bdviewer.library.gui.provider.DriveFolderDialog;
import org.telderia.geek.bdviewer.provider.CloudJob;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntryDialog;
import org.telderia.geek.bdviewer.provider.RemoteJob;
import org.telderia.stubs.drive.DriveServer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.ManagedDialogs.class)
public class DriveJobTest {
	private static final String ACCOUNT = "reader@example.com";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The root the server serves; each test writes its archives under it.
	 */
	private File drive;
	private DriveServer server;

	@Before
	public void startDrive() throws Exception {
		drive = folder.newFolder("drive");
		// Set before start, so the server serves this test's folder.
		System.setProperty(DriveServer.PROPERTY_FOLDER, drive.getPath());
		server = DriveServer.start();
		// Sends the app's Drive calls to the local server.
		System.setProperty(DriveHelper.PROPERTY_DRIVE_ROOT_URL, server.getUrl());
		// The device's Google account, as the host has it
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(ACCOUNT, "com.google"));
	}

	@After
	public void stopDrive() {
		// Runs after each test even on failure, so each test gets a server of its own.
		server.stop();
	}

	@Test
	public void browsesDriveAndOpensAComic() throws Exception {
		final File comic = TestApp.cbz(new File(drive, "Comics/Tintin/Tintin 01.cbz"), 3);
		final SharedPreferences preferences = TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();

		viewer.onOptionsItemSelected(R.id.open_drive);
		// get removes the recorded start, and started keeps its intent so the viewer's result can
		// be received against it.
		final ShadowActivity.IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
		final DriveDialog browser = RemoteJob.browse(DriveDialog.class, started.intent);
		// The browser lists nothing until an account is chosen.
		chooseAccount(browser, ACCOUNT);
		final Intent result = RemoteJob.pick(browser, "Comics", "Tintin", "Tintin 01.cbz");
		// The chosen account is saved while browsing, before the viewer receives any result.
		assertEquals(ACCOUNT, preferences.getString(ChallengerViewer.PROPERTY_DRIVE_ACCOUNT_NAME, null));
		shadowOf(viewer).receiveResult(started.intent, Activity.RESULT_OK, result);

		// The provider keeps its download under the cache's Drive folder, named after the file's id and name
		final File cache = new File(preferences.getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, null), "Drive");
		// A one-slot array lets the lambda pass the file it found out of the wait.
		final File[] copy = new File[1];
		// Only the end of the cached name is known, so for "Tintin 01.cbz" the search looks for a
		// name ending "@Tintin 01.cbz".
		TestApp.waitFor(() -> (copy[0] = cached(cache, "@" + comic.getName())) != null);
		assertArrayEquals(Files.readAllBytes(comic.toPath()), Files.readAllBytes(copy[0].toPath()));
		assertEquals(Provider.Type.DRIVE.name(), preferences.getString(ChallengerViewer.PROPERTY_PROVIDER, null));
		TestApp.shown(viewer, () -> viewer.getCurrentView() instanceof ChallengerImageView);
	}

	@Test
	public void addsADriveFolderAsALibrary() throws Exception {
		// More comics than the service answers in one page of children
		for (int i = 1; i <= 12; i++) {
			TestApp.cbz(new File(drive, String.format("Comics/Tintin/Tintin %02d.cbz", i)), 1);
		}
		TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();

		final LibraryList list = CloudJob.addLibrary(viewer, R.string.menu_open_drive);
		// peek leaves the start recorded; scanned later receives the library list's result against
		// this same intent.
		final ShadowActivity.IntentForResult started = shadowOf(list).peekNextStartedActivityForResult();
		final DriveFolderDialog browser = RemoteJob.browse(DriveFolderDialog.class, started.intent);
		chooseAccount(browser, ACCOUNT);
		final Intent result = RemoteJob.pick(browser, "Comics");
		// All 12 comics must be found, so a scan that read only the first page of children would
		// fail here.
		final Library library = RemoteJob.scanned(list, started, result, 12);
		assertEquals(Provider.Type.DRIVE, library.getProviderType());
	}

	@Test
	public void cancellingTheAccountChoiceClosesTheBrowser() throws Exception {
		final SharedPreferences preferences = TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();

		viewer.onOptionsItemSelected(R.id.open_drive);
		final DriveDialog browser = RemoteJob.browse(DriveDialog.class, shadowOf(viewer).getNextStartedActivityForResult().intent);
		// Passing null makes chooseAccount answer with RESULT_CANCELED.
		chooseAccount(browser, null);
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(browser).getResultCode());
		// No account name is saved when the choice is cancelled.
		assertNull(preferences.getString(ChallengerViewer.PROPERTY_DRIVE_ACCOUNT_NAME, null));
	}

	/**
	 * Looks only directly in the folder, not below, and returns the first name with that ending,
	 * or null if the folder is missing or has none.
	 */
	private static File cached(final File folder, final String end) {
		final File[] files = folder.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].getName().endsWith(end)) {
				return files[i];
			}
		}
		return null;
	}

	/** Answers the account chooser the Drive browser opens on its first use, as Android's chooser does (null: cancelled). */
	private static void chooseAccount(final ProviderEntryDialog browser, final String account) throws Exception {
		// The chooser is started for a result once the browser runs; peek keeps it recorded so the
		// get below can read and remove it.
		TestApp.waitFor(() -> shadowOf(browser).peekNextStartedActivityForResult() != null);
		// The reply always carries the name extra, even when it is null; the result code tells the
		// browser whether the choice was cancelled.
		shadowOf(browser).receiveResult(shadowOf(browser).getNextStartedActivityForResult().intent,
				account != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
	}
}

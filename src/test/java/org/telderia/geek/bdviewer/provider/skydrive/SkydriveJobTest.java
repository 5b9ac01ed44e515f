/*
 * Drives the SkyDrive provider end to end under Robolectric, against a local stub server that
 * serves a temporary folder. Setup points the stub at that folder through a system property and
 * starts it. It then points the app at the stub's URL, which is known only after start, and clears
 * the app's client. Tests open a comic from the options menu, add a folder as a library, and check
 * that the browser closes when the service is down.
 */
package org.telderia.geek.bdviewer.provider.skydrive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestApp;
import org.telderia.geek.bdviewer.core.access.SkydriveHelper;
import org.telderia.geek.bdviewer.library.db.Library;
import org.telderia.geek.bdviewer.library.gui.LibraryList;
import org.telderia.geek.bdviewer.library.gui.provider.SkydriveFolderDialog;
import org.telderia.geek.bdviewer.provider.CloudJob;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.RemoteJob;
import org.telderia.stubs.skydrive.SkydriveServer;

import android.app.Activity;
import android.content.Intent;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.ManagedDialogs.class)
public class SkydriveJobTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File skydrive;
	private SkydriveServer server;

	@Before
	public void startSkydrive() throws Exception {
		skydrive = folder.newFolder("skydrive");
		// Set before start, so the stub starts with its folder already chosen.
		System.setProperty(SkydriveServer.PROPERTY_FOLDER, skydrive.getPath());
		server = SkydriveServer.start();
		// Aims the app's SkyDrive client at the stub instead of the public service.
		System.setProperty(SkydriveHelper.PROPERTY_SKYDRIVE_URL, server.getUrl());
		// A new app process: no SkyDrive session yet
		SkydriveHelper.refreshClient(null);
	}

	@After
	public void stopSkydrive() {
		server.stop();
	}

	@Test
	public void browsesSkydriveAndOpensAComic() throws Exception {
		final File comic = TestApp.cbz(new File(skydrive, "Comics/Tintin/Tintin 01.cbz"), 3);
		TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();

		// SkyDrive opens straight from the options menu, without the connection dialog the
		// server-based providers use.
		viewer.onOptionsItemSelected(R.id.open_skydrive);
		final ShadowActivity.IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
		// The browser's root lists the stub folder's top level, so the pick starts at Comics.
		final Intent result = RemoteJob.pick(RemoteJob.browse(SkydriveDialog.class, started.intent), "Comics", "Tintin", "Tintin 01.cbz");
		shadowOf(viewer).receiveResult(started.intent, Activity.RESULT_OK, result);

		RemoteJob.opened(viewer, comic, Provider.Type.SKYDRIVE);
	}

	@Test
	public void addsASkydriveFolderAsALibrary() throws Exception {
		TestApp.cbz(new File(skydrive, "Comics/Tintin/Tintin 01.cbz"), 2);
		TestApp.cbz(new File(skydrive, "Comics/Asterix/Asterix 01.cbz"), 2);
		TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();

		// The add-library entry is found by its menu label's string resource.
		final LibraryList list = CloudJob.addLibrary(viewer, R.string.menu_open_skydrive);
		// peek, unlike getNext, leaves the started request in the shadow's queue.
		final ShadowActivity.IntentForResult started = shadowOf(list).peekNextStartedActivityForResult();
		final Intent result = RemoteJob.pick(RemoteJob.browse(SkydriveFolderDialog.class, started.intent), "Comics");
		// The two archives sit in separate subfolders, and the scan should count both.
		final Library library = RemoteJob.scanned(list, started, result, 2);
		assertEquals(Provider.Type.SKYDRIVE, library.getProviderType());
	}

	@Test
	public void anUnreachableServiceClosesTheBrowser() throws Exception {
		// Stopped before the viewer starts, so the browser finds no service.
		server.stop();
		TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();

		viewer.onOptionsItemSelected(R.id.open_skydrive);
		final SkydriveDialog browser = RemoteJob.browse(SkydriveDialog.class, shadowOf(viewer).getNextStartedActivityForResult().intent);
		// The browser finishes itself with RESULT_CANCELED instead of showing an empty list.
		TestApp.waitFor(() -> browser.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(browser).getResultCode());
	}
}

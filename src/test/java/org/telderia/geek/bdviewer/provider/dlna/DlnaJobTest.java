/*
 * Drives the viewer through UPnP from end to end: the home screen's list starts a device list,
 * tapping its single media server starts the DLNA browser, and the browser's pick goes back
 * through the device list to whichever screen started it. Before each test, two comic archives are
 * written to a temporary folder, the content directory service is pointed at that folder, and the
 * UPnP service's binder is registered so the app can bind to it. After each test, the providers
 * are released. Each test builds every activity itself with Robolectric and passes each result
 * back with receiveResult, because nothing launches them on its own.
 */
package org.telderia.geek.bdviewer.provider.dlna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.fourthline.cling.support.contentdirectory.FolderContentDirectoryService;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestApp;
import org.telderia.geek.bdviewer.gui.ChallengerImageView;
import org.telderia.geek.bdviewer.library.db.Library;
import org.telderia.geek.bdviewer.library.gui.LibraryList;
import org.telderia.geek.bdviewer.library.gui.provider.DlnaFolderDialog;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntryDialog;
import org.telderia.geek.bdviewer.provider.ProviderFactory;
import org.telderia.geek.bdviewer.provider.RemoteJob;
import org.telderia.geek.bdviewer.provider.dlna.driver.AbstractUpnpActivity;
import org.telderia.geek.bdviewer.provider.dlna.driver.CustomAndroidUpnpServiceImpl;
import org.telderia.geek.bdviewer.provider.dlna.driver.UpnpFileActivity;
import org.telderia.geek.bdviewer.provider.dlna.driver.UpnpFolderActivity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

/** A comic opened from a UPnP media server (the Cling stand-in over a local folder), and a library added from one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.ManagedDialogs.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DlnaJobTest {
	/** Item of the home screen's "open other" and "add other library" lists. */
	private static final int UPNP = 8;

	/**
	 * A fresh folder for each test; its root becomes the media server's content root, so the paths
	 * picked in the browser start from it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The first archive, kept so its bytes can be compared with the copy the viewer downloads.
	 */
	private File comic;

	/** The media server's folder, and the UPnP service bound as Android would start it (Robolectric's bindService doesn't). */
	@Before
	public void startMediaServer() throws Exception {
		// Two archives in one folder: the library test expects a scan of "comics" to count exactly
		// 2, and opensAComicFromAMediaServer expects 3 pages from this first one.
		comic = TestApp.cbz(new File(folder.getRoot(), "comics/Tintin/Tintin 01.cbz"), 3);
		TestApp.cbz(new File(folder.getRoot(), "comics/Tintin/Tintin 02.cbz"), 2);
		// Set before the service below is built and bound, so that service serves this test's
		// folder.
		System.setProperty(FolderContentDirectoryService.ROOT_PROPERTY, folder.getRoot().getPath());
		// Maps the service's component name to the binder of an already created service, so a
		// later bindService from the app's UPnP code gets this binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), CustomAndroidUpnpServiceImpl.class),
				Robolectric.buildService(CustomAndroidUpnpServiceImpl.class).create().get().onBind(null));
	}

	/** The providers let go of this test's service, as the viewer has them do when it stops. */
	@After
	public void cleanProviders() {
		// JUnit runs this after each test even when the test fails, so the next test never
		// inherits a service bound here.
		ProviderFactory.clean(RuntimeEnvironment.getApplication());
	}

	/** Chooses the item of the home screen's list: gives the device list started. */
	private static IntentForResult chooseUpnp(final Activity from) throws Exception {
		// The home screen's list is an alert dialog that appears after openRemoteFile or
		// addRemoteLibrary, so the test waits for it before clicking.
		TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// UPNP is the same position in both the open-other list and the add-library list, which is
		// why both tests can share this helper.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(UPNP);
		TestApp.waitFor(() -> true);
		// get, unlike peek, removes the recorded start, so a later call sees the next one.
		return shadowOf(from).getNextStartedActivityForResult();
	}

	/** Taps the media server in the device list: gives the DLNA browser started. */
	private static IntentForResult chooseServer(final AbstractUpnpActivity devices) throws Exception {
		// Exactly one entry is expected, the server over the temporary folder; waiting covers its
		// discovery, which does not happen at once.
		TestApp.waitFor(() -> devices.getListAdapter().getCount() == 1);
		// Position 0 is that server; the click makes the device list start the DLNA browser for a
		// result.
		shadowOf(devices.getListView()).performItemClick(0);
		return shadowOf(devices).getNextStartedActivityForResult();
	}

	/** The browser's result, handed back through the device list as Android does. */
	private static Intent handBack(final AbstractUpnpActivity devices, final IntentForResult browser, final Intent result) {
		// The device list receives the pick as if the browser had finished, and is then expected
		// to finish with OK itself and hold an intent for its own caller.
		shadowOf(devices).receiveResult(browser.intent, Activity.RESULT_OK, result);
		assertEquals(Activity.RESULT_OK, shadowOf(devices).getResultCode());
		return shadowOf(devices).getResultIntent();
	}

	@Test
	public void opensAComicFromAMediaServer() throws Exception {
		final SharedPreferences preferences = TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();
		viewer.openRemoteFile(null);
		final IntentForResult started = chooseUpnp(viewer);
		final UpnpFileActivity devices = Robolectric.buildActivity(UpnpFileActivity.class, started.intent).setup().get();
		final IntentForResult browsing = chooseServer(devices);
		// Built from the intent the device list produced, so it browses the server chosen there.
		final ProviderEntryDialog browser = RemoteJob.browse(DlnaDialog.class, browsing.intent);
		// Two taps enter folders and the third selects the file; the resulting path starts at the
		// content root, as in "/comics/Tintin/Tintin 01.cbz".
		final Intent result = RemoteJob.pick(browser, "comics", "Tintin", "Tintin 01.cbz");
		assertEquals("/comics/Tintin/Tintin 01.cbz", result.getStringExtra("RESULT_PATH"));
		// The viewer receives what the device list returned, not the browser's own intent, as it
		// would on a device.
		shadowOf(viewer).receiveResult(started.intent, Activity.RESULT_OK, handBack(devices, browsing, result));

		assertEquals(Provider.Type.UPNP.name(), preferences.getString(ChallengerViewer.PROPERTY_PROVIDER, null));
		// The saved host must equal the one the device list put in the browser's intent.
		assertEquals(browsing.intent.getStringExtra(DlnaProvider.DLNA_PROPERTY_HOST), preferences.getString(DlnaProvider.DLNA_PROPERTY_HOST, null));
		// The archive may sit in any subfolder of the cache root; RemoteJob.cached searches it
		// recursively.
		final File cache = new File(preferences.getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, null));
		// The download finishes asynchronously, so the test waits for the file to appear before
		// comparing.
		TestApp.waitFor(() -> RemoteJob.cached(cache, comic.getName()) != null);
		// Byte-for-byte equality with the server's file shows the whole archive was fetched.
		assertArrayEquals(Files.readAllBytes(comic.toPath()), Files.readAllBytes(RemoteJob.cached(cache, comic.getName()).toPath()));
		TestApp.shown(viewer, () -> viewer.getCurrentView() instanceof ChallengerImageView);
		// 3 matches the page count the first archive was created with in startMediaServer.
		assertEquals(3, ((ChallengerImageView) viewer.getCurrentView()).getPageCount());
		final View view = viewer.getCurrentView().getView();
		// Waits until the view's centre pixel equals COLORS[0], so the first page has actually
		// been drawn rather than the view only being created.
		TestApp.waitFor(() -> TestApp.draw(view).getPixel(view.getWidth() / 2, view.getHeight() / 2) == TestApp.COLORS[0]);
	}

	@Test
	public void addsALibraryFromAMediaServer() throws Exception {
		TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();
		viewer.addRemoteLibrary(null);
		// On the add-library path, the UPnP item starts the library screen rather than the device
		// list.
		final Intent library = chooseUpnp(viewer).intent;
		// The started component's class is loaded by name, so the test follows whichever activity
		// the viewer chose.
		final Activity libraryScreen = Robolectric.buildActivity(Class.forName(library.getComponent().getClassName()).asSubclass(Activity.class),
				library).setup().get();
		TestApp.waitFor(() -> true);
		// The library screen in turn starts the library list for a result, and the list is built
		// from that intent.
		final LibraryList libraryList = Robolectric.buildActivity(LibraryList.class, shadowOf(libraryScreen).getNextStartedActivityForResult().intent)
				.setup().get();
		TestApp.waitFor(() -> true);
		// The library list starts the UPnP folder device list; started is kept because scanned
		// later passes the final result back against its intent.
		final IntentForResult started = shadowOf(libraryList).getNextStartedActivityForResult();
		final UpnpFolderActivity devices = Robolectric.buildActivity(UpnpFolderActivity.class, started.intent).setup().get();
		final IntentForResult browsing = chooseServer(devices);
		// The folder variant of the browser, whose select button returns a folder for the library.
		final ProviderEntryDialog browser = RemoteJob.browse(DlnaFolderDialog.class, browsing.intent);
		final Intent result = RemoteJob.pick(browser, "comics");

		// 2 is the number of archives under comics/Tintin; scanned also checks that exactly one
		// library exists.
		final Library made = RemoteJob.scanned(libraryList, started, handBack(devices, browsing, result), 2);
		assertEquals(Provider.Type.UPNP, made.getProviderType());
	}

	@Test
	public void cancellingTheBrowserKeepsTheDeviceList() throws Exception {
		TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();
		viewer.openRemoteFile(null);
		final UpnpFileActivity devices = Robolectric.buildActivity(UpnpFileActivity.class, chooseUpnp(viewer).intent).setup().get();
		final IntentForResult browsing = chooseServer(devices);
		final ProviderEntryDialog browser = RemoteJob.browse(DlnaDialog.class, browsing.intent);
		// Only the root folder is listed, which shows the browser had connected before it is
		// cancelled.
		TestApp.waitFor(() -> RemoteJob.listed(browser).equals("comics|"));
		browser.findViewById(R.id.fdButtonCancel).performClick();
		// The cancelled browser's code and intent are passed back unchanged, as Android would do.
		shadowOf(devices).receiveResult(browsing.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		// Another server can be chosen: the list stays, nothing is handed to the viewer
		assertFalse(devices.isFinishing());
		// The same single server is still listed, ready to be chosen again.
		assertEquals(1, devices.getListAdapter().getCount());
	}
}

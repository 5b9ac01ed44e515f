/*
 * Runs the Dropbox provider against a temporary folder used as its root, for opening a comic,
 * adding a folder as a library, and a comic deleted between listing and download. The folder is
 * named in a system property before each test. The helper pick opens the browser from the menu,
 * and answer then passes its result to the viewer; they must come in that order, because answer
 * removes the start that pick only peeked.
 */
package org.telderia.geek.bdviewer.provider.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestApp;
import org.telderia.geek.bdviewer.library.db.Library;
import org.telderia.geek.bdviewer.library.gui.LibraryList;
import org.telderia.geek.bdviewer.library.gui.provider.DropboxFolderDialog;
import org.telderia.geek.bdviewer.provider.CloudJob;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.RemoteJob;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.ManagedDialogs.class)
public class DropboxJobTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File dropbox;

	@Before
	public void makeDropbox() throws Exception {
		dropbox = folder.newFolder("dropbox");
		// Names this test's folder as the Dropbox root, so the paths picked below are relative to
		// it.
		System.setProperty("challenger.dropbox.root", dropbox.getPath());
	}

	@Test
	public void browsesDropboxAndOpensAComic() throws Exception {
		final File comic = TestApp.cbz(new File(dropbox, "Comics/Tintin/Tintin 01.cbz"), 3);
		final SharedPreferences preferences = TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();

		final Intent result = pick(viewer, "Comics", "Tintin", "Tintin 01.cbz");
		// The result path is relative to that root and starts with "/".
		assertEquals("/Comics/Tintin/Tintin 01.cbz", result.getStringExtra("RESULT_PATH"));
		assertNotNull("the sign-in keeps its token", preferences.getString(ChallengerViewer.PROPERTY_DROPBOX_ACCESS_SECRET, null));
		answer(viewer, result);

		RemoteJob.opened(viewer, comic, Provider.Type.DROPBOX);
	}

	@Test
	public void addsADropboxFolderAsALibrary() throws Exception {
		// Two comics in different subfolders, so the scan of Comics has to descend into both to
		// count 2.
		TestApp.cbz(new File(dropbox, "Comics/Tintin/Tintin 01.cbz"), 2);
		TestApp.cbz(new File(dropbox, "Comics/Asterix/Asterix 01.cbz"), 2);
		TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();

		final LibraryList list = CloudJob.addLibrary(viewer, R.string.menu_open_dropbox);
		final ShadowActivity.IntentForResult started = shadowOf(list).peekNextStartedActivityForResult();
		final Intent result = RemoteJob.pick(RemoteJob.browse(DropboxFolderDialog.class, started.intent), "Comics");
		final Library library = RemoteJob.scanned(list, started, result, 2);
		assertEquals(Provider.Type.DROPBOX, library.getProviderType());
		// The library keeps the picked folder's path relative to the root.
		assertEquals("/Comics", library.getPath());
	}

	@Test
	public void aComicGoneSinceTheListingIsNotOpened() throws Exception {
		final File comic = TestApp.cbz(new File(dropbox, "Tintin 01.cbz"), 1);
		final SharedPreferences preferences = TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();

		final Intent result = pick(viewer, "Tintin 01.cbz");
		// Deleted after the browser listed it, so only the download can fail.
		assertTrue(comic.delete());
		answer(viewer, result);
		TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// The toast's text doubles as the failure message, showing what appeared instead.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Unable to download"));
		// Nothing is left in the cache after the failed download.
		assertNull(RemoteJob.cached(new File(preferences.getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, null)), comic.getName()));
	}

	/** Menu "open Dropbox", then the names tapped in its browser: gives the browser's result. */
	private static Intent pick(final ChallengerViewer viewer, final String... names) throws Exception {
		viewer.onOptionsItemSelected(R.id.open_dropbox);
		// peek keeps the start recorded so answer can take it afterwards.
		return RemoteJob.pick(RemoteJob.browse(DropboxDialog.class, shadowOf(viewer).peekNextStartedActivityForResult().intent), names);
	}

	private static void answer(final ChallengerViewer viewer, final Intent result) {
		// Removes the start that pick peeked, so each pick must be followed by one answer.
		shadowOf(viewer).receiveResult(shadowOf(viewer).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
	}
}

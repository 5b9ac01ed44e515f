/*
 * Tests the launcher shortcut made from a library comic. The comic is long-pressed in
 * LibraryComicGridDialog and "create shortcut" is picked from its action dialog. The last
 * broadcast must ask the launcher to install a shortcut named after the file, with the cover (the
 * first page's colour) as its icon. The intent carried by the shortcut then starts the viewer,
 * which must open the three-page comic and record its file name.
 */
package org.telderia.geek.bdviewer.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestApp;
import org.telderia.geek.bdviewer.gui.ChallengerImageView;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.GridView;
import android.widget.ListView;

/** A launcher shortcut made from a library comic's actions, and the viewer opening the comic from it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.ManagedDialogs.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComicShortcutTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void createsAShortcutThatOpensTheComic() throws Exception {
		final SharedPreferences preferences = TestApp.preferences();
		final File comic = TestApp.cbz(new File(folder.getRoot(), "Tintin/Tintin 01.cbz"), 3);
		TestApp.library(comic.getParentFile());
		// The comic is looked up by path under the "FILE" provider; its collection id selects the
		// grid below.
		final Comic inLibrary = LibraryDBHelper.getInstance().findComic(comic.getPath(), "FILE");

		// The comic grid of the collection; a long press on the comic, then "create shortcut"
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), LibraryComicGridDialog.class);
		// The extra is an array of collection ids; one is passed here.
		intent.putExtra(LibraryComicGridDialog.COLLECTION_ID, new long[] { inLibrary.getCollectionId() });
		final LibraryComicGridDialog grid = Robolectric.buildActivity(LibraryComicGridDialog.class, intent).setup().get();
		final GridView view = (GridView) grid.findViewById(R.id.gridview);
		TestApp.waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() == 1);
		// The long-click listener is called directly, as a long press would call it.
		view.getOnItemLongClickListener().onItemLongClick(view, view, 0, 0);
		TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		final ListView actions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		final String createShortcut = grid.getString(R.string.comic_action_create_shortcut);
		int action = 0;
		// Scans the action rows by label; if the label is missing, the loop runs off the end and
		// the adapter throws.
		while (!createShortcut.equals(actions.getAdapter().getItem(action).toString())) {
			action++;
		}
		actions.performItemClick(actions, action, action);
		// Idling runs the action, which sends the install broadcast.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();

		// The launcher is asked to install a shortcut named after the comic, with its cover as icon
		final List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast is taken, since the shortcut request is sent after any others.
		final Intent install = broadcasts.get(broadcasts.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertEquals("Tintin 01.cbz", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		final Bitmap icon = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
		// The icon's centre must have the first page's colour, showing that the cover was used.
		assertEquals(TestApp.COLORS[0], icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));

		// The shortcut starts the viewer, which opens the comic
		final Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertNotNull(shortcut);
		// The shortcut intent alone must be enough for the viewer to find and open the comic.
		final ChallengerViewer viewer = TestApp.start(shortcut).get();
		TestApp.shown(viewer, () -> viewer.getCurrentView() instanceof ChallengerImageView
				&& ((ChallengerImageView) viewer.getCurrentView()).getPageCount() == 3);
		assertEquals(comic.getName(), preferences.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, null));
	}
}

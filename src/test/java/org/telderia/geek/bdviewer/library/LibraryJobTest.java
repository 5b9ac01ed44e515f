/*
 * End-to-end tests of the library screens, each child activity built from the intent its parent
 * queued, with its result passed back by hand. start() and next() read the parent's queued request
 * without removing it, and answer() later removes that request and delivers the child's result, so
 * each start must be answered in the same order. choose() picks a row of the latest alert dialog
 * by position or label, and groups() and nodes() turn the adapters into strings for array
 * assertions. The tests cover adding a folder, searching, sorting, filtering, marking and deleting
 * in list mode, browsing in folder mode, refreshing when the library is left, and scanning rules
 * including missing files.
 */
package org.telderia.geek.bdviewer.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestApp;
import org.telderia.geek.bdviewer.gui.ChallengerImageView;
import org.telderia.geek.bdviewer.gui.option.LibraryDisplay;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.gui.ComicGroup;
import org.telderia.geek.bdviewer.library.gui.ComicItem;
import org.telderia.geek.bdviewer.library.gui.FolderViewNode;
import org.telderia.geek.bdviewer.library.gui.LibraryList;
import org.telderia.geek.bdviewer.library.gui.provider.FolderDialog;
import org.telderia.geek.bdviewer.provider.Provider;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;

import com.android.internal.view.menu.MenuBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.ManagedDialogs.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryJobTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void addsALocalFolderAndBrowsesIt() throws Exception {
		// Three archives in two subfolders, which become two collections.
		final File root = folder.newFolder("Comics");
		TestApp.cbz(new File(root, "Tintin/Tintin 01.cbz"), 3);
		TestApp.cbz(new File(root, "Tintin/Tintin 02.cbz"), 2);
		TestApp.cbz(new File(root, "Asterix/Asterix 01.cbz"), 2);
		TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();
		// Starts a chain: the collection grid, then LibraryList, then FolderDialog, each built
		// below from its parent's queued request.
		viewer.addLocalLibrary(null);
		final LibraryCollectionGridDialog grid = next(viewer, LibraryCollectionGridDialog.class);
		final LibraryList list = next(grid, LibraryList.class);
		// The extra goes on the queued intent before next() builds the folder dialog from it, so
		// the dialog opens at root.
		shadowOf(list).peekNextStartedActivityForResult().intent.putExtra("START_PATH", root.getPath()); // the user browses there
		final FolderDialog folderDialog = next(list, FolderDialog.class);
		final Button select = (Button) folderDialog.findViewById(R.id.fdButtonSelect);
		// The Select button becomes usable only once the folder has loaded.
		TestApp.waitFor(() -> select.isEnabled());
		select.performClick();
		// The folder dialog's result goes to LibraryList, which scans the folder and then
		// finishes.
		answer(folderDialog, list);
		TestApp.waitFor(() -> list.isFinishing());
		answer(list, grid);
		final GridView gridView = (GridView) grid.findViewById(R.id.gridview);
		// Two collections, Asterix and Tintin, once the scan is done.
		TestApp.waitFor(() -> gridView.getAdapter() != null && gridView.getAdapter().getCount() == 2);
		final LibraryDBHelper db = LibraryDBHelper.getInstance();
		assertEquals(3, db.getComicCount(true));
		for (final Comic comic : db.listOfComic()) {
			assertTrue(comic.getName(), db.hasCover(comic.getComicId()));
		}
		// Index 1 is Tintin, because Asterix comes first.
		assertEquals("Tintin", ((ComicGroup) gridView.getAdapter().getItem(1)).getTitle());
		gridView.performItemClick(null, 1, 1);
		final LibraryComicGridDialog comics = next(grid, LibraryComicGridDialog.class);
		final GridView comicView = (GridView) comics.findViewById(R.id.gridview);
		TestApp.waitFor(() -> comicView.getAdapter() != null && comicView.getAdapter().getCount() == 2);
		// At first the titles are ascending, so Tintin 01 comes first.
		assertEquals("Tintin 01.cbz", ((ComicItem) comicView.getAdapter().getItem(0)).getTitle());
		shadowOf(comics).clickMenuItem(R.id.sort_library);
		choose(1); // descending titles
		final GridView sorted = (GridView) comics.findViewById(R.id.gridview);
		// In descending order Tintin 01 moves to index 1.
		assertEquals("Tintin 01.cbz", ((ComicItem) sorted.getAdapter().getItem(1)).getTitle());
		// Picking the comic finishes the comic grid with its path, which the collection grid
		// passes on as RESULT_PATH.
		sorted.performItemClick(null, 1, 1);
		TestApp.waitFor(() -> comics.isFinishing());
		answer(comics, grid);
		assertTrue(grid.isFinishing());
		assertEquals(new File(root, "Tintin/Tintin 01.cbz").getPath(), shadowOf(grid).getResultIntent().getStringExtra("RESULT_PATH"));
		answer(grid, viewer);
		TestApp.shown(viewer, () -> viewer.getCurrentView() instanceof ChallengerImageView);
		final View page = viewer.getCurrentView().getView();
		TestApp.waitFor(() -> TestApp.draw(page).getPixel(page.getWidth() / 2, page.getHeight() / 2) == TestApp.COLORS[0]);
		// Opening the comic makes it the most recent entry.
		assertEquals(db.findComics(new File(root, "Tintin/Tintin 01.cbz").getPath()).get(0).getComicId(), db.listOfRecent(4).get(0).getComicId());
	}

	@Test
	public void listSearchSortMarkFilterAndRemove() throws Exception {
		final File root = folder.newFolder("Comics");
		TestApp.cbz(new File(root, "Tintin/Tintin 01.cbz"), 1);
		TestApp.cbz(new File(root, "Tintin/Tintin 02.cbz"), 1);
		TestApp.cbz(new File(root, "Asterix/Asterix 01.cbz"), 1);
		final SharedPreferences preferences = TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();
		// List mode is set before the library opens, so openLibrary starts LibraryDialog.
		preferences.edit().putString(ChallengerViewer.PROPERTY_LIBRARY_DISPLAY_MODE, LibraryDisplay.LIST.name()).commit();
		TestApp.library(root);
		viewer.openLibrary(null);
		final LibraryDialog library = next(viewer, LibraryDialog.class);
		TestApp.waitFor(() -> groups(library).length == 2);
		final Menu menu = new MenuBuilder(library);
		library.onCreateOptionsMenu(menu);
		// The SearchView comes from the hand-built menu; setQuery with false filters without
		// submitting.
		final SearchView search = (SearchView) menu.findItem(R.id.search).getActionView();
		// Only the Tintin titles contain "tin".
		search.setQuery("tin", false);
		assertArrayEquals(new String[] { "Tintin: Tintin 01.cbz, Tintin 02.cbz" }, groups(library));
		search.setQuery("", false);
		shadowOf(library).clickMenuItem(R.id.sort_library);
		choose(1); // descending titles
		// The descending order applies to the collections and to the comics inside them.
		assertArrayEquals(new String[] { "Tintin: Tintin 02.cbz, Tintin 01.cbz", "Asterix: Asterix 01.cbz" }, groups(library));

		// Group 0 is Tintin after the sort; all its comics are marked read.
		library.onItemLongClick(null, null, 0, ExpandableListView.getPackedPositionForGroup(0));
		choose(library.getString(R.string.collection_action_mark_all_read));
		shadowOf(library).clickMenuItem(R.id.filter_library);
		// Tintin, now fully read, is hidden by the not-read filter.
		choose(1); // only not read
		assertArrayEquals(new String[] { "Asterix: Asterix 01.cbz" }, groups(library));
		search.setQuery("a", false);
		search.setQuery("", false); // the search, cleared, keeps the filter
		assertArrayEquals(new String[] { "Asterix: Asterix 01.cbz" }, groups(library));
		shadowOf(library).clickMenuItem(R.id.filter_library);
		choose(2); // only read, still in the order chosen above
		assertArrayEquals(new String[] { "Tintin: Tintin 02.cbz, Tintin 01.cbz" }, groups(library));
		// Child (0, 1) is Tintin 01 in descending order.
		library.onItemLongClick(null, null, 0, ExpandableListView.getPackedPositionForChild(0, 1));
		choose(library.getString(R.string.comic_action_mark_not_read));
		final LibraryDBHelper db = LibraryDBHelper.getInstance();
		// The not-read mark is written to the database.
		assertFalse(db.findComics(new File(root, "Tintin/Tintin 01.cbz").getPath()).get(0).isAlreadyRead());
		shadowOf(library).clickMenuItem(R.id.filter_library);
		// With the filter back to all, Asterix is listed again for the delete below.
		choose(0); // all

		// Child (1, 0) is Asterix 01; after the delete is confirmed, its file and database entry
		// are removed.
		library.onItemLongClick(null, null, 0, ExpandableListView.getPackedPositionForChild(1, 0));
		choose(library.getString(R.string.collection_action_delete));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(new File(root, "Asterix/Asterix 01.cbz").exists());
		assertEquals(2, db.getComicCount(true));
		// The Asterix collection stays, with no comics under its title.
		assertArrayEquals(new String[] { "Tintin: Tintin 02.cbz, Tintin 01.cbz", "Asterix" }, groups(library));
	}

	@Test
	public void folderViewOpensAComic() throws Exception {
		final File root = folder.newFolder("Comics");
		// A two-level tree: BD holds two series and Manga holds one.
		TestApp.cbz(new File(root, "BD/Tintin/Tintin 01.cbz"), 1);
		TestApp.cbz(new File(root, "BD/Asterix/Asterix 01.cbz"), 1);
		TestApp.cbz(new File(root, "Manga/Akira/Akira 01.cbz"), 1);
		final SharedPreferences preferences = TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();
		preferences.edit().putString(ChallengerViewer.PROPERTY_LIBRARY_DISPLAY_MODE, LibraryDisplay.FOLDER.name()).commit();
		TestApp.library(root);
		viewer.openLibrary(null);
		final LibraryFolderViewGridDialog library = next(viewer, LibraryFolderViewGridDialog.class);
		TestApp.waitFor(() -> nodes(library).length > 0);
		// The top level lists only the first-level folders, in alphabetical order.
		assertArrayEquals(new String[] { "BD", "Manga" }, nodes(library));
		final GridView grid = (GridView) library.findViewById(R.id.gridview);
		TestApp.waitFor(() -> TestApp.coverShows(grid, TestApp.COLORS[0])); // a folder's tile: the cover of a comic in it
		// Clicking BD goes down into its series.
		grid.performItemClick(null, 0, 0);
		assertArrayEquals(new String[] { "Asterix", "Tintin" }, nodes(library));
		// Back goes up one level instead of closing the screen.
		library.onBackPressed();
		assertArrayEquals(new String[] { "BD", "Manga" }, nodes(library));
		grid.performItemClick(null, 0, 0);
		// BD, then Tintin at index 1, shows its single comic.
		grid.performItemClick(null, 1, 1);
		assertArrayEquals(new String[] { "Tintin 01.cbz" }, nodes(library));
		// Clicking a comic node finishes the screen with that comic's path.
		grid.performItemClick(null, 0, 0);
		TestApp.waitFor(() -> library.isFinishing());
		assertEquals(new File(root, "BD/Tintin/Tintin 01.cbz").getPath(), shadowOf(library).getResultIntent().getStringExtra("RESULT_PATH"));
	}

	@Test
	public void autoRefreshWhenTheLibraryIsLeft() throws Exception {
		final File root = folder.newFolder("Comics");
		TestApp.cbz(new File(root, "Tintin/Tintin 01.cbz"), 1);
		final SharedPreferences preferences = TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();
		TestApp.library(root);
		final LibraryDBHelper db = LibraryDBHelper.getInstance();
		// Each pass adds a comic while the library is open and then leaves it; only ONLY_LOCAL
		// should pick the new file up.
		for (final String mode : new String[] { "NEVER", "ONLY_LOCAL" }) {
			preferences.edit().putString(ChallengerViewer.PROPERTY_LIBRARY_AUTOREFRESH, mode).commit();
			viewer.openLibrary(null);
			final ActivityController<LibraryCollectionGridDialog> library = start(viewer, LibraryCollectionGridDialog.class);
			final File added = TestApp.cbz(new File(root, "Tintin/Tintin " + mode + ".cbz"), 1);
			// The library is left and destroyed, as it would be when the user closes it.
			library.get().onBackPressed();
			answer(library.get(), viewer);
			library.pause().stop().destroy();
			Thread.sleep(1000L); // time for a refresh that should not happen
			// With NEVER, the added file stays unknown; with ONLY_LOCAL, it is found.
			TestApp.waitFor(() -> mode.equals("NEVER") == db.findComics(added.getPath()).isEmpty());
		}
		assertEquals(3, db.getComicCount(true)); // the second refresh found both new comics
	}

	@Test
	public void scanRulesAndMissingFiles() throws Exception {
		final File root = folder.newFolder("Comics");
		TestApp.cbz(new File(root, "Tintin/Tintin 01.cbz"), 1);
		Files.write(new File(root, "Tintin/Tintin 01.png").toPath(), TestApp.png(60, 80, Color.BLUE)); // its cover file
		// A folder of images counts as one comic; 02.png is written before 01.png, so the check on
		// the first page depends on names, not order.
		final File pages = new File(root, "Tintin/Tintin 02");
		pages.mkdirs();
		Files.write(new File(pages, "02.png").toPath(), TestApp.png(60, 80, Color.GREEN));
		Files.write(new File(pages, "01.png").toPath(), TestApp.png(60, 80, Color.RED));
		// A file that is not a comic is not counted.
		Files.write(new File(root, "Tintin/notes.txt").toPath(), new byte[] { 'x' });
		// An empty folder gives no comic.
		new File(root, "Empty").mkdirs();
		TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();

		// A folder that does not exist gives a toast; the screen stays open and adds no library.
		final LibraryList missing = list(new File(root, "Missing"));
		TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(missing.getString(R.string.library_folder_not_found_message), ShadowToast.getTextOfLatestToast());
		assertFalse(missing.isFinishing());
		final LibraryDBHelper db = LibraryDBHelper.getInstance();
		assertEquals(0, db.getLibraryCount());

		TestApp.library(root);
		TestApp.library(root); // added twice: still one library
		assertEquals(1, db.getLibraryCount());
		// One collection, Tintin; Empty adds none.
		assertEquals(1, db.getCollectionCount());
		final Comic cbz = db.findComics(new File(root, "Tintin/Tintin 01.cbz").getPath()).get(0);
		final Comic images = db.findComics(pages.getPath()).get(0);
		// Two comics: the archive and the image folder, not the text file.
		assertEquals(2, db.getComicCount(true));
		assertEquals(2, images.getPageCount());
		// The first page is 01.png, although it was written last.
		assertEquals(new File(pages, "01.png").getPath(), images.getFirstPage());
		final Bitmap cover = db.findComicCover(cbz.getComicId());
		final int pixel = cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 2); // blue, from the cover file (a JPEG)
		assertTrue(Color.blue(pixel) > 240 && Color.red(pixel) < 16 && Color.green(pixel) < 16);

		// The file is deleted behind the database's back, so the grid still lists it.
		new File(cbz.getPath()).delete();
		final Intent intent = new Intent(viewer, LibraryComicGridDialog.class);
		intent.putExtra(LibraryComicGridDialog.COLLECTION_ID, new long[] { cbz.getCollectionId() });
		final LibraryComicGridDialog comics = Robolectric.buildActivity(LibraryComicGridDialog.class, intent).setup().get();
		final GridView grid = (GridView) comics.findViewById(R.id.gridview);
		TestApp.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		grid.performItemClick(null, 0, 0);
		// Opening the missing file shows the not-found toast, and the grid stays open.
		TestApp.waitFor(() -> comics.getString(R.string.library_file_not_found_message).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(comics.isFinishing());
	}

	/** The titles of the folder view's nodes. */
	private static String[] nodes(final Activity library) {
		final GridView grid = (GridView) library.findViewById(R.id.gridview);
		// An empty array while no adapter is set, so waits can poll this safely.
		final String[] result = new String[grid.getAdapter() == null ? 0 : grid.getAdapter().getCount()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((FolderViewNode) grid.getAdapter().getItem(i)).getTitle();
		}
		return result;
	}

	/** Picks the item of the dialog's list shown last. */
	private static void choose(final Object item) {
		ShadowLooper.idleMainLooper();
		final ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// An Integer is used as the position; any other value is matched against the row labels,
		// with -1 meaning not yet found.
		int position = item instanceof Integer ? (Integer) item : -1;
		// The loop stops at the first match, since a position of 0 or more ends it.
		for (int i = 0; i < items.getCount() && position < 0; i++) {
			position = item.equals(items.getItemAtPosition(i).toString()) ? i : -1;
		}
		assertTrue(item + " offered", position >= 0);
		items.performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
	}

	/** The titles of the collections the list shows, with their comics. */
	private static String[] groups(final LibraryDialog library) {
		final ExpandableListAdapter adapter = library.getExpandableListView().getExpandableListAdapter();
		// Zero groups while no adapter is set.
		final String[] result = new String[adapter == null ? 0 : adapter.getGroupCount()];
		for (int i = 0; i < result.length; i++) {
			final ComicGroup group = (ComicGroup) adapter.getGroup(i);
			result[i] = group.getTitle();
			for (int j = 0; j < adapter.getChildrenCount(i); j++) {
				// Builds "Title: a, b"; a group with no children stays as its title alone, as with
				// "Asterix" after the delete.
				result[i] += (j == 0 ? ": " : ", ") + ((ComicItem) adapter.getChild(i, j)).getTitle();
			}
		}
		return result;
	}

	/** LibraryList adding the folder as a library, as TestApp.library does, without waiting. */
	private static LibraryList list(final File root) {
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), LibraryList.class);
		// The trigger extras make LibraryList add this folder as a FILE library when it starts.
		intent.putExtra(LibraryList.TRIGGER_LIBRARY_PATH, root.getPath());
		intent.putExtra(LibraryList.TRIGGER_LIBRARY_PROVIDER, Provider.Type.FILE.name());
		return Robolectric.buildActivity(LibraryList.class, intent).setup().get();
	}

	/** The activity the given one started for a result, created as Android would. */
	private static <T extends Activity> T next(final Activity from, final Class<T> type) {
		return start(from, type).get();
	}

	private static <T extends Activity> ActivityController<T> start(final Activity from, final Class<T> type) {
		// peek leaves the request queued, so answer() can later take it and reply.
		final Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		final ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		// Idling lets the loading that was posted while the activity was created run before the
		// caller reads views.
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/** Hands the finished activity's result back to the one that started it. */
	private static void answer(final Activity child, final Activity parent) {
		final ShadowActivity shadow = shadowOf(child);
		assertTrue(child.isFinishing());
		// Takes the parent's oldest queued request, the one start() peeked at, and delivers the
		// child's code and intent for it.
		final ShadowActivity.IntentForResult request = shadowOf(parent).getNextStartedActivityForResult();
		shadowOf(parent).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
	}
}

/*
 * Tests bookmarks in the viewer. A comic page is bookmarked, listed by LibraryBookmarkGridDialog
 * with its page number and thumbnail, and opened again at that page. A book bookmark restores the
 * stored book position. A file outside the library gets no bookmark, and the bookmark screen then
 * shows no grid. bookmarks() stores the screen's intent in the started field, and openFirst() uses
 * it to hand the result to the viewer, so openFirst() must come after bookmarks().
 */
package org.telderia.geek.bdviewer.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestApp;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.gui.BookView;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.gui.BookmarkItem;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.GridView;

/** A bookmark added while reading, listed by the bookmark screen, and opened from there. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.ManagedDialogs.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookmarkTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The intent of the bookmark screen opened last; receiveResult needs it to match the viewer's
	 * request.
	 */
	private Intent started;

	/** Menu "bookmarks": runs LibraryBookmarkGridDialog as the viewer started it and waits for its grid of the given size. */
	private LibraryBookmarkGridDialog bookmarks(final ChallengerViewer viewer, final int count) throws Exception {
		viewer.onOptionsItemSelected(R.id.bookmark);
		started = shadowOf(viewer).getNextStartedActivityForResult().intent;
		final LibraryBookmarkGridDialog dialog = Robolectric.buildActivity(LibraryBookmarkGridDialog.class, started).setup().get();
		final GridView grid = (GridView) dialog.findViewById(R.id.gridview);
		// The grid's adapter is set asynchronously, so the test waits for it and for the expected
		// count.
		TestApp.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
		return dialog;
	}

	/** Taps the first bookmark and hands the dialog's result back to the viewer. */
	private void openFirst(final ChallengerViewer viewer, final LibraryBookmarkGridDialog dialog) throws Exception {
		final GridView grid = (GridView) dialog.findViewById(R.id.gridview);
		// Tapping the first cell makes the dialog finish with a result, which the next lines wait
		// for and forward.
		grid.performItemClick(grid, 0, 0);
		TestApp.waitFor(() -> dialog.isFinishing());
		// Robolectric does not deliver the result itself, so it is handed to the viewer under the
		// intent it started.
		shadowOf(viewer).receiveResult(started, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
	}

	@Test
	public void addsListsAndOpensABookmarkOfAComic() throws Exception {
		final SharedPreferences preferences = TestApp.preferences();
		// With VOL_UP_PAGE_UP, volume down goes forward and volume up goes back, as the key
		// presses below use them.
		preferences.edit().putString(ChallengerViewer.PROPERTY_COMIC_VIEW_DISPLAY_MODE, "SIMPLE")
				.putString(ChallengerViewer.PROPERTY_VOLUME_BUTTON_ACTION, "VOL_UP_PAGE_UP").commit();
		final File comic = TestApp.cbz(new File(folder.getRoot(), "Tintin/Tintin 01.cbz"), 3);
		// The folder is added as a library, so the comic has a library entry that bookmarks can
		// refer to.
		TestApp.library(comic.getParentFile());
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();
		TestApp.open(viewer, comic);
		final AbstractChallengerImageView view = (AbstractChallengerImageView) TestApp.shown(viewer,
				() -> viewer.getCurrentView() instanceof AbstractChallengerImageView);

		// Page 2 is bookmarked while reading, then the reader goes back to page 1
		viewer.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		// Waits for both the page index and the drawn colour, so the bookmark is taken on the
		// second page once it is shown.
		TestApp.waitFor(() -> view.getCurrentPage() == 1 && TestApp.draw(view).getPixel(view.getWidth() / 2, view.getHeight() / 2) == TestApp.COLORS[1]);
		viewer.onOptionsItemSelected(R.id.add_bookmark);
		viewer.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		TestApp.waitFor(() -> view.getCurrentPage() == 0);

		// The bookmark screen lists it; a tap opens the comic at the bookmarked page
		final LibraryBookmarkGridDialog dialog = bookmarks(viewer, 1);
		final GridView grid = (GridView) dialog.findViewById(R.id.gridview);
		// The title is the file name and the page number counted from 1: index 1 shows as "- 2".
		assertEquals("Tintin 01.cbz - 2", ((BookmarkItem) grid.getAdapter().getItem(0)).getTitle());
		TestApp.waitFor(() -> TestApp.coverShows(grid, TestApp.COLORS[1])); // its thumbnail: the bookmarked page
		openFirst(viewer, dialog);
		TestApp.shown(viewer, () -> viewer.getCurrentView() instanceof AbstractChallengerImageView
				&& ((AbstractChallengerImageView) viewer.getCurrentView()).getCurrentPage() == 1);
	}

	@Test
	public void aBookBookmarkKeepsThePositionInTheBook() throws Exception {
		final SharedPreferences preferences = TestApp.preferences();
		final File book = TestApp.epub(new File(folder.getRoot(), "Books/Novel.epub"), Color.RED);
		TestApp.library(book.getParentFile());
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();
		TestApp.open(viewer, book);
		// Waits for a laid-out view, so the taps below have a width to aim at.
		final BookView view = (BookView) TestApp.shown(viewer, () -> viewer.getCurrentView() instanceof BookView
				&& viewer.getCurrentView().getView().getWidth() > 0);
		// A tap near the right edge moves forward, so the stored position is no longer "0".
		tap(view, view.getWidth() - 10);
		final String bookmarked = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_BOOK_POSITION, null);
		assertNotEquals("0", bookmarked);
		viewer.onOptionsItemSelected(R.id.add_bookmark);
		// A tap near the left edge moves back to the start, position "0".
		tap(view, 10);
		assertEquals("0", preferences.getString(ChallengerViewer.PROPERTY_CURRENT_BOOK_POSITION, null));

		openFirst(viewer, bookmarks(viewer, 1));
		// The position is restored asynchronously, so the test polls until it equals the
		// bookmarked one.
		TestApp.waitFor(() -> bookmarked.equals(preferences.getString(ChallengerViewer.PROPERTY_CURRENT_BOOK_POSITION, null)));
	}

	@Test
	public void aFileOutsideTheLibraryHasNoBookmarks() throws Exception {
		TestApp.preferences();
		final File book = TestApp.epub(new File(folder.getRoot(), "Novel.epub"), Color.RED);
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();
		TestApp.open(viewer, book);
		TestApp.shown(viewer, () -> viewer.getCurrentView() instanceof BookView);
		viewer.onOptionsItemSelected(R.id.add_bookmark);
		// The add action on a file with no library entry leaves the count at zero.
		assertEquals(0, LibraryDBHelper.getInstance().getBookmarkCount(-1));
		viewer.onOptionsItemSelected(R.id.bookmark);
		final Intent list = shadowOf(viewer).getNextStartedActivityForResult().intent;
		final LibraryBookmarkGridDialog dialog = Robolectric.buildActivity(LibraryBookmarkGridDialog.class, list).setup().get();
		// The screen's progress dialog closes without a grid adapter being set.
		TestApp.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(null, ((GridView) dialog.findViewById(R.id.gridview)).getAdapter());
	}

	private static void tap(final BookView view, final float x) {
		final long now = SystemClock.uptimeMillis();
		// Only an ACTION_UP event is sent, at height/2 and the given x.
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
	}
}

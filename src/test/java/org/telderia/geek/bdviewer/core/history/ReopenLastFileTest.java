/*
 * Checks two ways back to a comic read before. The first test reads a three-page comic to page 2,
 * restarts the viewer with autoload off and clicks the last-file line of the home screen, which
 * must reopen the comic at that page. The second opens two comics through TestApp.open, builds the
 * options screen, checks its history group newest first and feeds the result of a click on the
 * older entry back to the viewer.
 */
package org.telderia.geek.bdviewer.core.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestApp;
import org.telderia.geek.bdviewer.gui.ChallengerImageView;
import org.telderia.geek.bdviewer.gui.option.AutoLoad;
import org.telderia.geek.bdviewer.gui.option.Option;
import org.telderia.geek.bdviewer.gui.option.OptionDialog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

/** The home screen offers the last file read, and reopens it; the options' history lists the files read and opens one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReopenLastFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void reopensTheLastFileFromTheHomeScreen() throws Exception {
		final SharedPreferences preferences = TestApp.preferences();
		final File comic = TestApp.cbz(new File(folder.getRoot(), "Tintin 01.cbz"), 3);
		final ChallengerViewer reading = TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(comic))).get();
		TestApp.shown(reading, () -> reading.getCurrentView() instanceof ChallengerImageView);
		((ChallengerImageView) reading.getCurrentView()).setCurrentPage(1, true);
		// The current file id may be written only after the looper runs, so the test waits for it
		// before changing the autoload mode.
		TestApp.waitFor(() -> "02.png".equals(preferences.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, null)));
		// The app started again, with the option to load the last file at start off: the home screen offers it
		preferences.edit().putString(ChallengerViewer.PROPERTY_AUTOLOAD_MODE, AutoLoad.NEVER.name()).commit();

		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();
		TestApp.waitFor(() -> viewer.isDefaultPageDisplayed());
		TestApp.drawScreen();
		final TextView last = (TextView) viewer.findViewById(R.id.menu_last_file_details);
		// Only the end is matched, and the text itself is the failure message.
		assertTrue(String.valueOf(last.getText()), last.getText().toString().endsWith("FILE : " + comic.getParent() + "/Tintin 01.cbz/02.png"));
		last.performClick();
		TestApp.shown(viewer, () -> viewer.getCurrentView() instanceof ChallengerImageView);
		final View page = viewer.getCurrentView().getView();
		// Green, COLORS[1], shows that the comic reopened on its second page rather than its
		// first.
		TestApp.waitFor(() -> TestApp.draw(page).getPixel(page.getWidth() / 2, page.getHeight() / 2) == TestApp.COLORS[1]);
		assertEquals(3, ((ChallengerImageView) viewer.getCurrentView()).getPageCount());
	}

	@Test
	public void historyListsTheComicsReadAndOpensOne() throws Exception {
		TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();
		// Each open waits for the first page of its comic, told apart by page count, so the two
		// reads happen in order.
		TestApp.open(viewer, TestApp.cbz(new File(folder.getRoot(), "Tintin 01.cbz"), 3));
		TestApp.waitFor(() -> showsFirstPageOf(viewer, 3));
		TestApp.open(viewer, TestApp.cbz(new File(folder.getRoot(), "Asterix 02.cbz"), 2));
		TestApp.waitFor(() -> showsFirstPageOf(viewer, 2));

		// The options screen as the viewer starts it before Android 3.0: its history group lists the comics read, newest first
		final Intent intent = new Intent(viewer, OptionDialog.class);
		// Records the request on the viewer so that receiveResult below can match the intent;
		// Robolectric does not run the activity itself, so it is built on the next line.
		viewer.startActivityForResult(intent, ChallengerViewer.REQUEST_OPTION);
		final OptionDialog options = Robolectric.buildActivity(OptionDialog.class, intent).setup().get();
		final ExpandableListAdapter history = options.getExpandableListView().getExpandableListAdapter();
		// Group 0 is the history; its first two children are the comics, newest first.
		assertEquals(3, history.getChildrenCount(0));
		assertEquals("FILE : " + folder.getRoot() + "/Asterix 02.cbz/01.png", ((Option) history.getChild(0, 0)).getDescription());
		assertEquals("FILE : " + folder.getRoot() + "/Tintin 01.cbz/01.png", ((Option) history.getChild(0, 1)).getDescription());
		options.onChildClick(options.getExpandableListView(), null, 0, 1, 0);
		// Hands the options screen's result to the viewer as the answer to the recorded request.
		shadowOf(viewer).receiveResult(intent, Activity.RESULT_OK, shadowOf(options).getResultIntent());
		TestApp.waitFor(() -> showsFirstPageOf(viewer, 3));
	}

	/** The viewer, off the home screen, draws the first page of the comic that has this many pages. */
	private static boolean showsFirstPageOf(final ChallengerViewer viewer, final int pages) {
		// Used inside waitFor: false keeps the loop going until the home screen is gone and red
		// page 1 of the comic with this page count is drawn.
		final View page = viewer.getCurrentView().getView();
		return !viewer.isDefaultPageDisplayed() && ((ChallengerImageView) viewer.getCurrentView()).getPageCount() == pages
				&& TestApp.draw(page).getPixel(page.getWidth() / 2, page.getHeight() / 2) == TestApp.COLORS[0];
	}
}

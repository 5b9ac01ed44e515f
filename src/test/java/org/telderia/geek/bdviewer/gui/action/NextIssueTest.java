/*
 * Tests what happens past the last page, and before the first page, of a comic in a library
 * collection, as the autoload options decide. start builds a folder of two-page CBZ issues, hands
 * it to the library, and opens the first issue. key turns pages with the volume keys. When the
 * viewer starts LoadOtherComicIssueActivity for a result, loadOtherIssue builds that activity from
 * the recorded intent and passes its result back, since Robolectric only records started
 * activities. The first test walks NEXT, PREVIOUS, ASK, NEXT_LOCAL and LIBRARY in turn on one
 * viewer, so each step begins where the previous one stopped.
 */
package org.telderia.geek.bdviewer.gui.action;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestApp;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.library.LibraryCollectionGridDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.ListView;

/** At the last (first) page of a library comic, the next (previous) issue of its collection, as the options say. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.ManagedDialogs.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NextIssueTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Both fields are set by start, which each test calls first.
	 */
	private SharedPreferences preferences;

	private ChallengerViewer viewer;

	/**
	 * The test waits on the stored archive name and the page together, so it ends only once the
	 * other issue has loaded at the expected page.
	 */
	private AbstractChallengerImageView shown(final String name, final int page) throws Exception {
		return (AbstractChallengerImageView) TestApp.shown(viewer, () -> name.equals(preferences.getString(
				ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, null)) && viewer.getCurrentView() instanceof AbstractChallengerImageView
				&& ((AbstractChallengerImageView) viewer.getCurrentView()).getCurrentPage() == page);
	}

	/** Turns the page with a volume key (volume down is the next page, volume up the previous one). */
	private void key(final int keyCode) {
		// A full press, down then up, is sent straight to the activity.
		viewer.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		viewer.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/** The viewer asked LoadOtherComicIssueActivity for the other issue: run it and hand its result back. */
	private void loadOtherIssue() throws Exception {
		// peek leaves the request in place for the get below, which removes it, so later waits
		// only see newer requests.
		TestApp.waitFor(() -> shadowOf(viewer).peekNextStartedActivityForResult() != null);
		final ShadowActivity.IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
		assertEquals(LoadOtherComicIssueActivity.class.getName(), started.intent.getComponent().getClassName());
		final LoadOtherComicIssueActivity load = Robolectric.buildActivity(LoadOtherComicIssueActivity.class, started.intent).setup().get();
		// The built activity's result code and intent are passed back to the viewer as if it had
		// finished.
		shadowOf(viewer).receiveResult(started.intent, shadowOf(load).getResultCode(), shadowOf(load).getResultIntent());
	}

	private ListView question() throws Exception {
		// The test waits until the latest dialog is an AlertDialog and is also showing, before its
		// list is read.
		TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	private void start(final int issues) throws Exception {
		preferences = TestApp.preferences();
		// With VOL_UP_PAGE_UP, volume down is the next page and volume up the previous one.
		preferences.edit().putString(ChallengerViewer.PROPERTY_COMIC_VIEW_DISPLAY_MODE, "SIMPLE")
				.putString(ChallengerViewer.PROPERTY_VOLUME_BUTTON_ACTION, "VOL_UP_PAGE_UP").commit();
		final File collection = new File(folder.getRoot(), "Tintin");
		for (int i = 1; i <= issues; i++) {
			// Each issue has two pages, so one press reaches the last page and the next press goes
			// past it.
			TestApp.cbz(new File(collection, "Tintin 0" + i + ".cbz"), 2);
		}
		// The library is built from the folder before the viewer starts, so the opened comic
		// belongs to a collection.
		TestApp.library(collection);
		viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();
		TestApp.open(viewer, new File(collection, "Tintin 01.cbz"));
		// The test waits for page 0 of the first issue, so every later step starts from a known
		// place.
		shown("Tintin 01.cbz", 0);
	}

	@Test
	public void opensTheNextAndPreviousIssues() throws Exception {
		start(3);
		// Next: past the last page comes the next issue of the collection
		preferences.edit().putString(ChallengerViewer.PROPERTY_NEXT_PAGE_AUTOLOAD, "NEXT").commit();
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		shown("Tintin 01.cbz", 1);
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		loadOtherIssue();
		shown("Tintin 02.cbz", 0);

		// Previous: before the first page comes the previous issue, at the page where it was left
		preferences.edit().putString(ChallengerViewer.PROPERTY_PREVIOUS_PAGE_AUTOLOAD, "PREVIOUS").commit();
		// From page 0 of issue 02, going back opens issue 01 at page 1, where it was left.
		key(KeyEvent.KEYCODE_VOLUME_UP);
		loadOtherIssue();
		shown("Tintin 01.cbz", 1);

		// Ask: the question lists the next issue first
		preferences.edit().putString(ChallengerViewer.PROPERTY_NEXT_PAGE_AUTOLOAD, "ASK").commit();
		// Issue 01 is at its last page, so this press goes past it and ASK shows the question.
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		final ListView question = question();
		// The first row must equal the first entry of the array that includes the next issue.
		assertEquals(viewer.getResources().getStringArray(R.array.nextpage_autoload_ask_values_with_next)[0], question.getAdapter().getItem(0));
		question.performItemClick(question.getChildAt(0), 0, 0);
		loadOtherIssue();
		shown("Tintin 02.cbz", 0);

		// Next local: the comic is a local file, so the next issue comes without a question
		preferences.edit().putString(ChallengerViewer.PROPERTY_NEXT_PAGE_AUTOLOAD, "NEXT_LOCAL").commit();
		// From page 0 of issue 02: one press to page 1, then the next press loads issue 03.
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		shown("Tintin 02.cbz", 1);
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		loadOtherIssue();
		shown("Tintin 03.cbz", 0);

		// Library: the library's collections open
		preferences.edit().putString(ChallengerViewer.PROPERTY_NEXT_PAGE_AUTOLOAD, "LIBRARY").commit();
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		shown("Tintin 03.cbz", 1);
		// Past the last page of issue 03, LIBRARY starts the collection grid instead of the
		// loader.
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		TestApp.waitFor(() -> shadowOf(viewer).peekNextStartedActivityForResult() != null);
		assertEquals(LibraryCollectionGridDialog.class.getName(),
				shadowOf(viewer).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void atTheLastIssueNextAsksWithoutANextEntry() throws Exception {
		// With a single issue there is no next issue in the collection.
		start(1);
		preferences.edit().putString(ChallengerViewer.PROPERTY_NEXT_PAGE_AUTOLOAD, "NEXT").commit();
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		shown("Tintin 01.cbz", 1);
		// Even with NEXT set, the viewer asks, because there is no next issue to load.
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		final ListView question = question();
		final String[] withoutNext = viewer.getResources().getStringArray(R.array.nextpage_autoload_ask_values);
		// The question uses the array without the next entry: the same count, starting with the
		// same first row.
		assertEquals(withoutNext.length, question.getAdapter().getCount());
		assertEquals(withoutNext[0], question.getAdapter().getItem(0));
	}
}

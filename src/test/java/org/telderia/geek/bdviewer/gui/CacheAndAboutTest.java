/*
 * Checks with Robolectric that reading a three-page CBZ fills the "bitmaps" folder under the
 * viewer's cache folder, that the clear-cache option of the options screen empties it, and that
 * the About option starts AboutDialog, whose first text begins with the app name. The helpers
 * click, texts and files walk the option list, a view tree and a folder tree, so the test can find
 * options by their visible text and count cache files at any depth.
 */
package org.telderia.geek.bdviewer.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestApp;
import org.telderia.geek.bdviewer.gui.option.OptionDialog;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

/** Pages read go to the bitmap cache, the option "clear cache" empties it; the About screen. */
@RunWith(RobolectricTestRunner.class)
public class CacheAndAboutTest {
	/**
	 * The rule gives each test a fresh folder for the comic and deletes it afterwards, so runs
	 * share no files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void cachesThePagesReadClearsTheCacheAndShowsAbout() throws Exception {
		TestApp.preferences();
		// Three pages, which is why the wait below asks for at least three cache files.
		final File comic = TestApp.cbz(new File(folder.getRoot(), "Tintin 01.cbz"), 3);
		// ACTION_VIEW with a file URI opens the comic directly, without going through the file
		// browser.
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(comic))).get();
		final File cache = new File(AbstractChallengerImageView.getCacheFolder(viewer, TestApp.preferences()), "bitmaps");
		// The test polls for three or more files rather than an exact count, because files counts
		// every file at any depth under the folder.
		TestApp.shown(viewer, () -> files(cache).size() >= 3);

		// setup() runs the whole create-to-resume cycle, so the option list has its adapter before
		// click searches it.
		final OptionDialog options = Robolectric.buildActivity(OptionDialog.class).setup().get();
		click(options, R.string.option_clear_file_cache);
		// The test polls rather than asserting at once, so a clear that finishes after the click
		// still passes.
		TestApp.waitFor(() -> files(cache).isEmpty());

		click(options, R.string.option_about);
		// Robolectric only records the started intent, so the test builds AboutDialog from that
		// intent itself.
		final Intent about = shadowOf(options).getNextStartedActivity();
		assertEquals(AboutDialog.class.getName(), about.getComponent().getClassName());
		final View screen = Robolectric.buildActivity(AboutDialog.class, about).setup().get().getWindow().getDecorView();
		assertTrue(texts(screen).toString(), texts(screen).get(0).startsWith(viewer.getString(R.string.app_name)));
	}

	/** Clicks the option of the options screen that has the text. */
	private static void click(final OptionDialog options, final int text) {
		// Each child row is rendered with getChildView, with no view to reuse, and matches if any
		// TextView in it shows exactly the string; the first match in group order is clicked.
		final ExpandableListAdapter adapter = options.getExpandableListView().getExpandableListAdapter();
		for (int group = 0; group < adapter.getGroupCount(); group++) {
			for (int child = 0; child < adapter.getChildrenCount(group); child++) {
				if (texts(adapter.getChildView(group, child, false, null, options.getExpandableListView())).contains(options.getString(text))) {
					options.onChildClick(options.getExpandableListView(), null, group, child, 0);
					return;
				}
			}
		}
		// This is reached when no row in any group shows the text, so the failure names the option
		// that is missing.
		throw new AssertionError("No option " + options.getString(text));
	}

	/**
	 * Collects texts depth-first in pre-order: the view's own text comes first, then each child's
	 * text in index order. Views that are neither a TextView nor a ViewGroup add nothing.
	 */
	private static List<String> texts(final View view) {
		final List<String> texts = new ArrayList<String>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		// Because the instanceof test sits in the loop condition, the loop ends at once for a
		// plain View and the cast never runs on a non-group.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

	/**
	 * Returns only non-directory entries, going down into every subfolder. listFiles gives null
	 * for a missing folder, which yields an empty list, so the test can poll before the cache
	 * folder exists.
	 */
	public static List<File> files(final File folder) {
		final List<File> files = new ArrayList<File>();
		final File[] children = folder.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			if (children[i].isDirectory()) {
				files.addAll(files(children[i]));
			} else {
				files.add(children[i]);
			}
		}
		return files;
	}
}

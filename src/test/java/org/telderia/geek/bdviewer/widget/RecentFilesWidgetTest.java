/*
 * Checks that the recent-files home-screen widgets show the covers of the files last read, newest
 * first, and that tapping a cover reopens that file, running under Robolectric with native
 * graphics so bitmap pixels can be read. The test builds a library of one comic and two books,
 * then opens the comic and one book through the viewer. It creates one widget of each size through
 * the shadow widget manager and reads each cover's centre pixel with cover. Finally it clicks a
 * cover and starts, by hand, the activity that the click launched.
 */
package org.telderia.geek.bdviewer.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestApp;
import org.telderia.geek.bdviewer.gui.ChallengerImageView;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.ManagedDialogs.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecentFilesWidgetTest {
	/**
	 * JUnit gives each test a fresh root folder and deletes it afterwards, so every run starts
	 * with an empty shelf.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Returns the centre colour of the cover in the image view with this id, or transparent when
	 * the view holds no bitmap drawable, which is how an empty slot reads.
	 */
	private static int cover(final View widget, final int id) {
		final ImageView image = (ImageView) widget.findViewById(id);
		if (!(image.getDrawable() instanceof BitmapDrawable)) {
			return Color.TRANSPARENT;
		}
		final Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// Samples the middle of the bitmap; a 100x150 cover is read at pixel (50, 75).
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	@Test
	public void showsTheRecentFilesAndATapOpensOne() throws Exception {
		final SharedPreferences preferences = TestApp.preferences();
		final File red = TestApp.cbz(new File(folder.getRoot(), "shelf/Red.cbz"), 2);
		final File green = TestApp.epub(new File(folder.getRoot(), "shelf/Green.epub"), Color.GREEN);
		// The blue book is in the library but never opened, so it must not appear among the
		// covers.
		TestApp.epub(new File(folder.getRoot(), "shelf/Blue.epub"), Color.BLUE);
		TestApp.library(red.getParentFile());

		// A comic and a book of the library are read, the green book last
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();
		TestApp.open(viewer, red);
		// Waits until the comic's image view shows, so the red comic is recorded before the green
		// book is opened.
		TestApp.shown(viewer, () -> viewer.getCurrentView() instanceof ChallengerImageView);
		// Keeps the two opens at least 10 ms apart, so the green book is strictly the later one.
		Thread.sleep(10L);
		TestApp.open(viewer, green);
		TestApp.shown(viewer, () -> green.getName().equals(preferences.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, null)));

		// The widgets show the recent files, newest first, in 1 line of 4 covers up to 4 lines of 16
		final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		// With two files read, the one-row widget shows green in slot 1, red in slot 2, and slot 3
		// stays empty.
		final View oneLine = widgets.getViewFor(widgets.createWidget(RecentFiles1Line.class, R.layout.widget_recent_band_1_row));
		assertEquals(Color.GREEN, cover(oneLine, R.id.comic_cover1));
		assertEquals(Color.RED, cover(oneLine, R.id.comic_cover2));
		assertEquals(Color.TRANSPARENT, cover(oneLine, R.id.comic_cover3));
		final View fourLines = widgets.getViewFor(widgets.createWidget(RecentFiles4Lines.class, R.layout.widget_recent_band_4_row));
		assertEquals(Color.GREEN, cover(fourLines, R.id.comic_cover1));
		// Slot 16 is the last slot of the four-row layout and stays empty with only two files
		// read.
		assertEquals(Color.TRANSPARENT, cover(fourLines, R.id.comic_cover16));
		assertEquals(Color.RED, cover(widgets.getViewFor(widgets.createWidget(RecentFiles2Lines.class, R.layout.widget_recent_band_2_row)),
				R.id.comic_cover2));
		assertEquals(Color.RED, cover(widgets.getViewFor(widgets.createWidget(RecentFiles3Lines.class, R.layout.widget_recent_band_3_row)),
				R.id.comic_cover2));

		// A tap on the second cover starts the viewer, which opens the red comic
		oneLine.findViewById(R.id.comic_cover2).performClick();
		// Under Robolectric the click only records the launched intent, so the test takes that
		// intent and starts the viewer with it itself.
		final Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ChallengerViewer.class.getName(), tapped.getComponent().getClassName());
		final ChallengerViewer opened = TestApp.start(tapped).get();
		TestApp.shown(opened, () -> opened.getCurrentView() instanceof ChallengerImageView);
		// The viewer stores the name of the opened archive, which shows that the tapped intent
		// carried the red comic.
		assertEquals(red.getName(), preferences.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, null));
	}
}

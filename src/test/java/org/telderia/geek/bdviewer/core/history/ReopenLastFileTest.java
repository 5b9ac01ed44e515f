package org.telderia.geek.bdviewer.core.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestApp;
import org.telderia.geek.bdviewer.gui.ChallengerImageView;
import org.telderia.geek.bdviewer.gui.option.AutoLoad;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

/** Job 13: the home screen offers the last file read, and reopens it. */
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
		TestApp.waitFor(() -> "02.png".equals(preferences.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, null)));
		// The app started again, with the option to load the last file at start off: the home screen offers it
		preferences.edit().putString(ChallengerViewer.PROPERTY_AUTOLOAD_MODE, AutoLoad.NEVER.name()).commit();

		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();
		TestApp.waitFor(() -> viewer.isDefaultPageDisplayed());
		TestApp.drawScreen();
		final TextView last = (TextView) viewer.findViewById(R.id.menu_last_file_details);
		assertTrue(String.valueOf(last.getText()), last.getText().toString().endsWith("FILE : " + comic.getParent() + "/Tintin 01.cbz/02.png"));
		last.performClick();
		TestApp.shown(viewer, () -> viewer.getCurrentView() instanceof ChallengerImageView);
		final View page = viewer.getCurrentView().getView();
		TestApp.waitFor(() -> TestApp.draw(page).getPixel(page.getWidth() / 2, page.getHeight() / 2) == TestApp.COLORS[1]);
		assertEquals(3, ((ChallengerImageView) viewer.getCurrentView()).getPageCount());
	}
}

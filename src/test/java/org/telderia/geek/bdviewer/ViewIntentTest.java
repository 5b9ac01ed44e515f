/*
 * Checks that ChallengerViewer opens a comic sent by a VIEW intent, first as a file: URI at start,
 * then as a content: URI handed to the running activity. assertShown waits for the expected page
 * count and the red first page drawn at the centre. Attachments only answers the type; the bytes
 * come from the stream registered on the resolver.
 */
package org.telderia.geek.bdviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.telderia.geek.bdviewer.gui.ChallengerImageView;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

/** A comic handed over by another app with a VIEW intent, as a file: and as a content: URI. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewIntentTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void opensAComicHandedOverByAnotherApp() throws Exception {
		// Disclaimer accepted, so the intent opens the comic rather than the wizard.
		final SharedPreferences preferences = TestApp.preferences();
		// Three 60x80 pages in red, green and blue.
		final File comic = TestApp.cbz(new File(folder.getRoot(), "Tintin 01.cbz"), 3);
		final ActivityController<ChallengerViewer> controller = TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(comic)));
		final ChallengerViewer viewer = controller.get();
		assertShown(viewer, 3);
		assertEquals(comic.getParent(), preferences.getString(ChallengerViewer.PROPERTY_CURRENT_FOLDER, null));

		// A content: URI (a mail attachment, a download): the app copies it into its cache and reads the copy
		final Uri uri = Uri.parse("content://attachments/42");
		// Registers the provider under the URI's authority so that its type can be asked.
		Robolectric.setupContentProvider(Attachments.class, "attachments");
		final File attachment = TestApp.cbz(new File(folder.getRoot(), "mail/Asterix.cbz"), 2);
		// The shadow resolver serves this stream for the URI; the provider returns no data itself.
		Shadows.shadowOf(viewer.getContentResolver()).registerInputStream(uri, new FileInputStream(attachment));
		// newIntent hands the second intent to the activity already running rather than starting
		// another.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, uri));
		assertShown(viewer, 2);
		final String copy = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_TEMP_FOLDER, null);
		assertNotNull(copy);
		// The copy of the attachment is the only file in the temp folder.
		assertEquals(1, new File(copy).list().length);
	}

	private static void assertShown(final ChallengerViewer viewer, final int pages) throws Exception {
		// The page count tells the two comics apart: 3, then 2.
		TestApp.shown(viewer, () -> viewer.getCurrentView() instanceof ChallengerImageView
				&& ((ChallengerImageView) viewer.getCurrentView()).getPageCount() == pages);
		final View view = viewer.getCurrentView().getView();
		// Pages are one colour each, so the centre pixel equals COLORS[0] once page 1 is drawn;
		// the NATIVE graphics mode gives real pixels.
		TestApp.waitFor(() -> TestApp.draw(view).getPixel(view.getWidth() / 2, view.getHeight() / 2) == TestApp.COLORS[0]);
	}

	/** Another app's provider telling the type of what it hands over (its stream is registered on the resolver). */
	public static class Attachments extends ContentProvider {
		@Override
		public String getType(final Uri uri) {
			return "application/vnd.comicbook+zip";
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] args, final String order) {
			return null;
		}

		@Override
		public Uri insert(final Uri uri, final ContentValues values) {
			return null;
		}

		@Override
		public int delete(final Uri uri, final String selection, final String[] args) {
			return 0;
		}

		@Override
		public int update(final Uri uri, final ContentValues values, final String selection, final String[] args) {
			return 0;
		}
	}
}

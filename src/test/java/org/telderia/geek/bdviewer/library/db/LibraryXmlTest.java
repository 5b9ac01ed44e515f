/*
 * Checks that the system options' database export writes a zipped XML dump of the library, and
 * that importing that dump restores libraries, comics, reading state and covers after the library
 * was deleted. It also checks that an import with no dump reports the missing file and adds no
 * library. Both tests set preferences and start the viewer through TestApp before reaching the
 * options. The run helper opens a fresh options screen each time, clicks the action by its title
 * and returns the text of the toast that the action's task ends with.
 */
package org.telderia.geek.bdviewer.library.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestApp;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.gui.option.OptionPreference;

import android.app.Fragment;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.ManagedDialogs.class)
public class LibraryXmlTest {
	/**
	 * Each test gets its own root, removed afterwards, so comics created in one test never reach
	 * another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void exportsTheLibraryAndImportsItBack() throws Exception {
		final File root = folder.newFolder("Comics");
		final File tintin = TestApp.cbz(new File(root, "Tintin/Tintin 01.cbz"), 2);
		TestApp.cbz(new File(root, "Tintin/Tintin 02.cbz"), 1);
		TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();
		TestApp.library(root);
		final LibraryDBHelper db = LibraryDBHelper.getInstance();
		final Comic comic = db.findComics(tintin.getPath()).get(0);
		// Marks Tintin 01 as read at page 02.png, so the later asserts can tell that the imported
		// state came from the dump.
		db.updateComicStat(viewer, tintin.getPath(), "02.png", 1, true, 2);

		final File dump = new File(CoreHelper.getComicsDownloadFolder(), "database_dump.xml.zip");
		assertEquals("Database exported into file: " + dump.getPath(), run(R.string.option_export_database));
		// The first entry of the dump is read as UTF-8; finding the second comic's name in it
		// shows the export covered the whole library, not only the comic just updated.
		try (ZipFile zip = new ZipFile(dump)) {
			final String xml = new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes(), "UTF-8");
			assertTrue(xml, xml.contains("Tintin 02.cbz"));
		}
		// With the library gone there are 0 comics, so anything found after the import came from
		// the dump.
		db.deleteLibrary(comic.getLibraryId());
		assertEquals(0, db.getComicCount(false));

		assertEquals("Database imported from file: " + dump.getPath(), run(R.string.option_import_database));
		assertEquals(1, db.getLibraryCount());
		assertEquals(2, db.getComicCount(true));
		final Comic imported = db.findComics(tintin.getPath()).get(0);
		assertTrue(imported.isAlreadyRead());
		assertEquals("02.png", imported.getCurrentPage());
		assertTrue(db.hasCover(imported.getComicId()));
	}

	@Test
	public void importWithoutADumpSaysSo() throws Exception {
		TestApp.preferences();
		TestApp.start(new Intent(Intent.ACTION_MAIN));
		final File dump = new File(CoreHelper.getComicsDownloadFolder(), "database_dump.xml.zip");
		// The download folder is not per test, so a dump left by the other test is removed to make
		// the import fail; delete just returns false when no file is there.
		dump.delete();
		assertEquals("Unable to import database.: Unable to import database because dump file does not exist: " + dump.getPath(),
				run(R.string.option_import_database));
		assertEquals(0, LibraryDBHelper.getInstance().getLibraryCount());
	}

	/** Clicks the action of the system options and waits for the toast its task ends with. */
	private static String run(final int action) throws Exception {
		final OptionPreference options = Robolectric.buildActivity(OptionPreference.class).setup().get();
		shadowOf(options.getListView()).performItemClick(5); // the system options
		// Idling lets the header click's fragment work run before the attached fragments are
		// searched.
		ShadowLooper.idleMainLooper();
		PreferenceFragment system = null;
		// Keeps the last PreferenceFragment among the attached fragments; if none is attached,
		// system stays null and getView throws.
		for (final Fragment fragment : options.getFragmentManager().getFragments()) {
			system = fragment instanceof PreferenceFragment ? (PreferenceFragment) fragment : system;
		}
		final ListView list = (ListView) system.getView().findViewById(android.R.id.list);
		// Reset before the click, so the wait below only sees a toast produced by this action.
		ShadowToast.reset();
		// Every preference whose title equals the action's string is clicked; with no match
		// nothing is clicked and no toast is awaited in vain but still awaited.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (options.getString(action).equals(String.valueOf(((Preference) list.getAdapter().getItem(i)).getTitle()))) {
				shadowOf(list).performItemClick(i);
			}
		}
		TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}
}

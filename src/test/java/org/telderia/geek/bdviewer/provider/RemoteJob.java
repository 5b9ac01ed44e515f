package org.telderia.geek.bdviewer.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestApp;
import org.telderia.geek.bdviewer.gui.ChallengerImageView;
import org.telderia.geek.bdviewer.library.db.Collection;
import org.telderia.geek.bdviewer.library.db.Library;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.gui.LibraryList;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

/** The steps a user takes with a network share: the connection dialog, the share browser, and the result handed back. */
public final class RemoteJob {

	private RemoteJob() {
	}

	/** The launcher's start, then "open other" on the home screen and the protocol's item: gives the connection dialog. */
	public static Dialog openOther(final ChallengerViewer viewer, final int protocol) throws Exception {
		viewer.openRemoteFile(null);
		TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(protocol);
		// The protocol chooser is an AlertDialog; once the latest dialog is anything else, it is
		// the connection dialog.
		TestApp.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog));
		return ShadowDialog.getLatestDialog();
	}

	/** Types the values into the dialog's fields (pairs of field id and text). */
	public static void type(final Dialog dialog, final Object... fields) {
		// The arguments are pairs of an Integer id and a String text; an odd count throws on the
		// missing text.
		for (int i = 0; i < fields.length; i += 2) {
			((TextView) dialog.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		}
	}

	/** Presses the dialog's connect button: gives the browser the activity started for a result. */
	public static ShadowActivity.IntentForResult connect(final Activity from, final Dialog dialog, final int button) throws Exception {
		dialog.findViewById(button).performClick();
		TestApp.waitFor(() -> true);
		// getNext consumes the start, so a second call for the same click finds nothing.
		final ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertTrue("the connect button starts the share browser", started != null);
		return started;
	}

	/** Starts the share browser. */
	public static <T extends ProviderEntryDialog> T browse(final Class<T> type, final Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The names the browser lists now. */
	@SuppressWarnings("unchecked")
	public static String listed(final ProviderEntryDialog dialog) {
		final StringBuilder names = new StringBuilder();
		final Adapter adapter = dialog.getListAdapter();
		// A browser with no adapter yet lists nothing and gives "".
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Each name ends in '|', so callers match an entry with name + "|".
			names.append(((HashMap<String, Object>) adapter.getItem(i)).get(ProviderEntryDialog.ITEM_KEY)).append('|');
		}
		return names.toString();
	}

	/** Taps each name in turn (folders are entered), then the select button: gives the browser's result. */
	@SuppressWarnings("unchecked")
	public static Intent pick(final ProviderEntryDialog dialog, final String... names) throws Exception {
		final ListView list = dialog.getListView();
		for (final String name : names) {
			// Waits until the name is listed, so the scan below always finds it.
			TestApp.waitFor(() -> listed(dialog).contains(name + "|"));
			final Adapter adapter = dialog.getListAdapter();
			int position = 0;
			while (!name.equals(((HashMap<String, Object>) adapter.getItem(position)).get(ProviderEntryDialog.ITEM_KEY))) {
				position++;
			}
			final View row = adapter.getView(position, null, list);
			list.performItemClick(row, position, position);
			// A folder tap replaces the adapter with the folder's contents, while a file tap only
			// selects its row.
			TestApp.waitFor(() -> dialog.getListAdapter() != adapter || row.isSelected());
		}
		TestApp.waitFor(() -> dialog.findViewById(R.id.fdButtonSelect).isEnabled());
		dialog.findViewById(R.id.fdButtonSelect).performClick();
		// The browser must finish with RESULT_OK; its result intent is what gets handed on.
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		return shadowOf(dialog).getResultIntent();
	}

	/** After the browser's result reached the viewer: the comic is downloaded whole to the cache, its provider saved, and it is read. */
	public static void opened(final ChallengerViewer viewer, final File comic, final Provider.Type type) throws Exception {
		final SharedPreferences preferences = TestApp.preferences();
		// The cache path comes from the preferences and must already be set, since a null path
		// throws here.
		final File cache = new File(preferences.getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, null));
		// Waits for the file to appear, then compares it byte for byte, so a partial download
		// fails.
		TestApp.waitFor(() -> cached(cache, comic.getName()) != null);
		assertArrayEquals(Files.readAllBytes(comic.toPath()), Files.readAllBytes(cached(cache, comic.getName()).toPath()));
		assertEquals(type.name(), preferences.getString(ChallengerViewer.PROPERTY_PROVIDER, null));
		TestApp.shown(viewer, () -> viewer.getCurrentView() instanceof ChallengerImageView);
	}

	/** Finds the file of that name under the folder (the provider's download cache). */
	public static File cached(final File folder, final String name) {
		// listFiles gives null for a missing folder, and the search then returns null.
		final File[] files = folder.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			// The search is depth-first in listing order, and the first file with that name wins.
			final File found = files[i].isDirectory() ? cached(files[i], name) : (files[i].getName().equals(name) ? files[i] : null);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * "Add other library" on the home screen and the protocol's item, through the library screen to the library list's
	 * connection dialog.
	 */
	public static LibraryList addLibrary(final ChallengerViewer viewer, final int protocol) throws Exception {
		viewer.addRemoteLibrary(null);
		TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(protocol);
		TestApp.waitFor(() -> true);
		// Takes the library screen's start and creates that screen as Android would.
		final Intent library = shadowOf(viewer).getNextStartedActivityForResult().intent;
		final Activity libraryScreen = Robolectric.buildActivity(Class.forName(library.getComponent().getClassName()).asSubclass(Activity.class),
				library).setup().get();
		TestApp.waitFor(() -> true);
		// The library screen in turn starts the library list.
		final Intent list = shadowOf(libraryScreen).getNextStartedActivityForResult().intent;
		final LibraryList libraryList = Robolectric.buildActivity(LibraryList.class, list).setup().get();
		// The list's connection dialog is up once the latest dialog is showing.
		TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return libraryList;
	}

	/** Hands the folder browser's result to the library list, waits for the scan to end: gives the library made. */
	public static Library scanned(final LibraryList libraryList, final ShadowActivity.IntentForResult started, final Intent result,
			final int comics) throws Exception {
		shadowOf(libraryList).receiveResult(started.intent, Activity.RESULT_OK, result);
		// The list finishes itself when the scan ends, and RESULT_OK is then required.
		TestApp.waitFor(() -> libraryList.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(libraryList).getResultCode());
		final LibraryDBHelper db = LibraryDBHelper.getInstance();
		db.open();
		final List<Library> libraries = db.listOfLibrary(false);
		// Exactly one library is expected, the one just made.
		assertEquals(1, libraries.size());
		int found = 0;
		for (final Collection collection : db.listOfCollection(libraries.get(0))) {
			// Comics are counted over every collection, so the total covers the whole library.
			found += db.listOfComic(collection.getCollectionIds()).size();
		}
		assertEquals(comics, found);
		return libraries.get(0);
	}
}

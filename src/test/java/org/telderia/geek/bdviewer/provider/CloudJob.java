package org.telderia.geek.bdviewer.provider;

import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.library.gui.LibraryList;

import android.app.Activity;
import android.content.Intent;

/** The steps of a cloud job (Dropbox, Drive, SkyDrive), whose browsers start without a connection dialog. */
public final class CloudJob {

	private CloudJob() {
	}

	/** "Add other library" on the home screen and the cloud's item (its label): gives the library list, which has started the folder browser. */
	public static LibraryList addLibrary(final ChallengerViewer viewer, final int label) throws Exception {
		viewer.addRemoteLibrary(null);
		final ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The item is found by its label, so the order of the items does not matter; a label that
		// is not listed gives index -1.
		choice.clickOnItem(Arrays.asList(choice.getItems()).indexOf(viewer.getString(label)));
		// Two hops: the viewer starts the library screen, and that screen starts the list.
		return (LibraryList) started(started(viewer));
	}

	/** The activity the given one started for a result, created as Android would. */
	public static Activity started(final Activity from) throws Exception {
		// Peeks, so the start stays queued and can still be taken later.
		final Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
		final Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
				intent).setup().get();
		// Lets the work the new activity posted on the main looper run before it is returned.
		ShadowLooper.idleMainLooper();
		return activity;
	}
}

package org.telderia.geek.bdviewer.core.access;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.Preference;

/**
 * Access to Dropbox: sessions built from the stored access token, and
 * sign-in.
 *
 */
public final class DropboxHelper {

	/** Application key and secret of Challenger. */
	private static final AppKeyPair APP_KEYS = new AppKeyPair("challenger", "challenger");

	private DropboxHelper() {
	}

	/**
	 * Gets a session: runs onLinked at once when the stored token links it,
	 * otherwise starts the sign-in, finished by {@link #finishAuthentication}.
	 */
	public static AndroidAuthSession getSession(Activity activity, Runnable onLinked) {
		AndroidAuthSession session = getExistingSession(activity);
		if (session != null) {
			onLinked.run();
		} else {
			session = new AndroidAuthSession(APP_KEYS);
			session.startOAuth2Authentication(activity);
		}
		return session;
	}

	/**
	 * @return the session of the stored access token, null if none was stored.
	 */
	public static AndroidAuthSession getExistingSession(Context context) {
		String token = Preference.getPreference(context).getString(ChallengerViewer.PROPERTY_DROPBOX_ACCESS_SECRET, null);
		return token != null ? new AndroidAuthSession(APP_KEYS, token) : null;
	}

	/**
	 * Ends a successful sign-in: stores the access token, then runs onLinked.
	 * Does nothing when no sign-in has succeeded.
	 */
	public static void finishAuthentication(Activity activity, AndroidAuthSession session, Runnable onLinked) {
		if (session != null && session.authenticationSuccessful()) {
			session.finishAuthentication();
			SharedPreferences.Editor editor = Preference.getPreference(activity).edit();
			editor.putString(ChallengerViewer.PROPERTY_DROPBOX_ACCESS_SECRET, session.getOAuth2AccessToken());
			editor.commit();
			onLinked.run();
		}
	}
}

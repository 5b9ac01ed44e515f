package org.telderia.geek.bdviewer.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Access point to the preferences of the application.
 *
 */
public final class Preference {

	/** Name of the preference file, the one written by the option screens. */
	private static final String PREFERENCE_NAME = "BDViewer";

	private Preference() {
	}

	public static final SharedPreferences getPreference(final Context context) {
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}
}

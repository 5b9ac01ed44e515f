/*
 * Phone preset for the option wizard: vertical scrolling, fit-to-width pages and swipe turned off,
 * each written into the shared preferences by enum name or boolean.
 */
package org.telderia.geek.bdviewer.gui.option.wizard;

import android.content.SharedPreferences;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;

public final class PhoneTemplate implements Template {

	@Override
	public void applyConfiguration(ChallengerViewer challengerViewer) {
		SharedPreferences preference = Preference.getPreference(challengerViewer);
		SharedPreferences.Editor edit = preference.edit();
		edit.putString(ChallengerViewer.PROPERTY_SCROLLING_ORIENTATION, ScrollingOrientation.VERTICAL.name());
		edit.putString(ChallengerViewer.PROPERTY_FITTING_TYPE, FittingType.FIT_TO_WIDTH.name());
		edit.putBoolean(ChallengerViewer.PROPERTY_SWIPE, false);
		// All three values go through one editor and one commit, so they are stored together
		// rather than one at a time.
		edit.commit();
	}
}

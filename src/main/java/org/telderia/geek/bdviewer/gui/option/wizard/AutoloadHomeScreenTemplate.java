/*
 * Wizard preset that writes AutoLoad.NEVER, stored by its enum name, under the autoload-mode
 * preference key, replacing whatever mode was saved before.
 */
package org.telderia.geek.bdviewer.gui.option.wizard;

import android.content.SharedPreferences;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.gui.option.AutoLoad;

public final class AutoloadHomeScreenTemplate implements Template {

	@Override
	public void applyConfiguration(ChallengerViewer challengerViewer) {
		SharedPreferences preference = Preference.getPreference(challengerViewer);
		SharedPreferences.Editor edit = preference.edit();
		edit.putString(ChallengerViewer.PROPERTY_AUTOLOAD_MODE, AutoLoad.NEVER.name());
		// commit() writes to storage before returning, so later reads already see the new mode.
		edit.commit();
	}
}

/*
 * Wizard preset that writes AutoLoad.ONLY_LOCAL, stored by its enum name, under the autoload-mode
 * preference key, replacing whatever mode was saved before.
 */
package org.telderia.geek.bdviewer.gui.option.wizard;

import android.content.SharedPreferences;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.gui.option.AutoLoad;

public final class AutoloadLastFileIfLocalTemplate implements Template {

	@Override
	public void applyConfiguration(ChallengerViewer challengerViewer) {
		SharedPreferences preference = Preference.getPreference(challengerViewer);
		SharedPreferences.Editor edit = preference.edit();
		edit.putString(ChallengerViewer.PROPERTY_AUTOLOAD_MODE, AutoLoad.ONLY_LOCAL.name());
		// The commit is synchronous, so the new mode is stored by the time this method returns.
		edit.commit();
	}
}

/*
 * Fragment that loads the header preference resource and reads and stores its values in the shared
 * preferences file named BDViewer rather than the default file.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import org.telderia.geek.bdviewer.R;

@SuppressLint("NewApi")
public final class OptionPreferenceFragment extends PreferenceFragment {

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("BDViewer");
		addPreferencesFromResource(R.xml.preference_headers);
	}
}

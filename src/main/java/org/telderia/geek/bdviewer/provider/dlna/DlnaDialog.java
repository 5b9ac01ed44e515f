package org.telderia.geek.bdviewer.provider.dlna;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.telderia.geek.bdviewer.provider.ProviderEntryDialog;

/**
 * Configuration dialog.
 *
 */
public class DlnaDialog extends ProviderEntryDialog {

	/**
	 * Constructor.
	 */
	public DlnaDialog() {
		// Every instance works on the one DlnaProvider returned by getInstance.
		super(DlnaProvider.getInstance());
	}

	/**
	 * Initialization of the properties based on the view.
	 * @param view
	 * @param prefs
	 */
	public static final void initPropertiesFromView(View view, SharedPreferences prefs, Intent intent) {
	}

	/**
	 * Initialization of the view as per current properties.
	 * @param view
	 * @param prefs
	 */
	public static final void initViewFromProperties(SharedPreferences prefs, View view) {
	}
}

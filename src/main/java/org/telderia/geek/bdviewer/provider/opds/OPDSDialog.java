/*
 * Shows and collects the OPDS catalogue settings for the provider configuration dialog.
 * initViewFromProperties fills the URL, login and password widgets from saved preferences.
 * initPropertiesFromView reads those widgets back, adds a scheme to a bare URL and copies the
 * values, plus the current cache root, into the Intent under OPDSProvider's property keys. The two
 * methods share no state. They meet only through the preference keys and widget ids.
 */
package org.telderia.geek.bdviewer.provider.opds;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import java.net.URLDecoder;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.provider.ProviderEntryDialog;

/**
 * OPDS configuration dialog.
 * 
 */
public class OPDSDialog extends ProviderEntryDialog {
	private static final String HTTPS = "https://";

	private static final String OPDS = "opds://";
	private static final String HTTP = "http://";

	private static final Logger LOG = LoggerBuilder.getLogger(OPDSDialog.class
			.getName());

	/**
	 * Constructor
	 */
	public OPDSDialog() {
		// Binds the dialog to the single shared OPDSProvider instance.
		super(OPDSProvider.getInstance());
	}

	/**
	 * Widget initialization.
	 * 
	 * @param aSharedPref
	 *            preferences
	 * @param aDialogView
	 *            dialog view
	 */
	public static final void initViewFromProperties(
			final SharedPreferences aSharedPref, final View aDialogView) {

		String lPath = aSharedPref.getString(
				OPDSProvider.OPDS_PROPERTY_PATH, null);
		if (lPath != null) {
			// The stored path is URL-decoded before display, so percent escapes and '+' appear as
			// plain characters in the field.
			lPath = URLDecoder.decode(lPath);
		}

		// The URL field is written even when no path is saved (null), unlike login and password
		// below.
		setTextValue(aDialogView, R.id.opds_url, lPath);

		String lLogin = aSharedPref.getString(
				OPDSProvider.OPDS_PROPERTY_LOGIN, null);
		// A missing or empty login is skipped, so the widget keeps whatever text it already had.
		if (lLogin != null && lLogin.length() > 0) {
			setTextValue(aDialogView, R.id.opds_login, lLogin);
		}

		String lPassword = aSharedPref.getString(
				OPDSProvider.OPDS_PROPERTY_PASSWORD, null);
		if (lPassword != null && lPassword.length() > 0) {
			setTextValue(aDialogView, R.id.opds_password, lPassword);
		}
	}

	/**
	 * Initialize provider configuration.
	 * 
	 * @param aDialog
	 *            dialog view
	 * @param aSharedPref
	 *            preferences
	 * @param aIntent
	 *            intent to initialize
	 */
	public static final void initPropertiesFromView(final View aDialog,
			final SharedPreferences aSharedPref, final Intent aIntent) {

		String lpath = getTextValue(aDialog, R.id.opds_url);

		if (lpath != null && !lpath.startsWith(HTTP)
				&& !lpath.startsWith(OPDS) && !lpath.startsWith(HTTPS)) {
			lpath = HTTP + lpath;
		}

		// The cache root comes from the viewer's current cache preference and may be null if none
		// is set.
		String lCacheRoot = aSharedPref.getString(
				ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, null);
		aIntent.putExtra(OPDSProvider.OPDS_PROPERTY_CACHE_ROOT, lCacheRoot);

		// The same normalised path is stored twice: once as the start path and once under the
		// provider's own path key.
		aIntent.putExtra("START_PATH", lpath);
		aIntent.putExtra(OPDSProvider.OPDS_PROPERTY_PATH, lpath);

		String lLogin = getTextValue(aDialog, R.id.opds_login);
		aIntent.putExtra(OPDSProvider.OPDS_PROPERTY_LOGIN, lLogin);

		String lPassword = getTextValue(aDialog, R.id.opds_password);
		aIntent.putExtra(OPDSProvider.OPDS_PROPERTY_PASSWORD, lPassword);
	}
}

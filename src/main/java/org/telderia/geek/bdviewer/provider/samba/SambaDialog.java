/*
 * Moves Samba connection settings between a settings form and storage. One static method fills the
 * form's host, domain, port, login and password fields from shared preferences. The other reads
 * those fields back into extras of an intent, adding the current cache path taken from preferences
 * and a start path of the share root. The dialog itself binds to the single Samba provider
 * instance.
 */
package org.telderia.geek.bdviewer.provider.samba;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.provider.ProviderEntryDialog;

public class SambaDialog extends ProviderEntryDialog {
	
	public SambaDialog() {
		super(SambaProvider.getInstance());
	}

	/**
	 * Only non-empty stored values overwrite a field, so a missing or empty preference leaves the
	 * layout's own text in place.
	 */
	public static final void initViewFromProperties(SharedPreferences preferences, View target) {
		String value = preferences.getString(SambaProvider.SAMBA_PROPERTY_HOST, null);
		if (value != null && value.length() > 0) {
			setTextValue(target,R.id.samba_hostname, value);
		}
		
		value = preferences.getString(SambaProvider.SAMBA_PROPERTY_DOMAIN, null);
		if (value != null && value.length() > 0) {
			setTextValue(target,R.id.samba_domain, value);
		}
		
		value = preferences.getString(SambaProvider.SAMBA_PROPERTY_PORT, null);
		if (value != null && value.length() > 0) {
			setTextValue(target,R.id.samba_port, value);
		}
		
		value = preferences.getString(SambaProvider.SAMBA_PROPERTY_LOGIN, null);
		if (value != null && value.length() > 0) {
			setTextValue(target,R.id.samba_login, value);
		}
		
		value = preferences.getString(SambaProvider.SAMBA_PROPERTY_PASSWORD, null);
		if (value != null && value.length() > 0) {
			setTextValue(target,R.id.samba_password, value);
		}
	}

	/**
	 * Fills the intent, not the preferences: the preferences are only read for the cache path, and
	 * that extra stays null when no cache path is stored.
	 */
	public static final void initPropertiesFromView(View target, SharedPreferences preferences, Intent intent) {
		String value = getTextValue(target,R.id.samba_hostname);
		intent.putExtra(SambaProvider.SAMBA_PROPERTY_HOST, value);
		
		value = getTextValue(target,R.id.samba_domain);
		intent.putExtra(SambaProvider.SAMBA_PROPERTY_DOMAIN, value);
		
		value = getTextValue(target,R.id.samba_port);
		intent.putExtra(SambaProvider.SAMBA_PROPERTY_PORT, value);
		
		value = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, null);
		intent.putExtra(SambaProvider.SAMBA_PROPERTY_CACHE_ROOT, value);
		
		value = getTextValue(target,R.id.samba_login);
		intent.putExtra(SambaProvider.SAMBA_PROPERTY_LOGIN, value);
		
		value = getTextValue(target,R.id.samba_password);
		intent.putExtra(SambaProvider.SAMBA_PROPERTY_PASSWORD, value);
		
		intent.putExtra("START_PATH", "/");
	}
}

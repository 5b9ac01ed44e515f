/*
 * Moves SFTP connection settings between the form views, the intent and the stored preferences.
 * initPropertiesFromView reads host, port, login and password into intent extras, and splits a
 * path off the hostname by parsing it as a URI. When no path is given, it initialises the shared
 * SFtpProvider with those extras and starts at its home directory. initViewFromProperties refills
 * the same views from preferences, appending the stored path to the hostname.
 */
package org.telderia.geek.bdviewer.provider.sftp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import java.net.URI;
import java.net.URISyntaxException;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.provider.ProviderEntryDialog;
import org.telderia.geek.bdviewer.provider.property.IntentPropertyWrapper;

public class SFtpDialog extends ProviderEntryDialog {
	
	private static final String FTP = "ftp://"; //$NON-NLS-1$
	private static final String SFTP = "sftp://"; //$NON-NLS-1$

	private static final Logger LOG = LoggerBuilder.getLogger(SFtpDialog.class.getName());
	
	public SFtpDialog() {
		super(SFtpProvider.getInstance());
	}

	public static final void initPropertiesFromView(final View view, final SharedPreferences preferences, final Intent intent) {
		String hostname = getTextValue(view, R.id.sftp_hostname); 
		if (hostname != null && !hostname.startsWith(FTP) && !hostname.startsWith(SFTP)) {
			hostname = FTP + hostname;
		}
		// Kept as the path if parsing fails.
		String path = SFtpEntry.SEPARATOR;
		try {
			final URI uri = new URI(hostname);
			hostname = uri.getHost();
			path = uri.getPath();
			if (path != null && !path.endsWith(SFtpEntry.SEPARATOR)) {
				path = path + SFtpEntry.SEPARATOR;
			}
			
		} catch (final URISyntaxException e) {
			// On failure, hostname keeps its scheme-prefixed text, because the reassignment never
			// runs.
			LOG.error("Error while parsing URI : " + hostname, e);  //$NON-NLS-1$
		}
		intent.putExtra(SFtpProvider.SFTP_PROPERTY_HOST, hostname);
				 
		final String port = getTextValue(view, R.id.sftp_port); 
		intent.putExtra(SFtpProvider.SFTP_PROPERTY_PORT, port); 

		// The cache root comes from app preferences, not from the view.
		final String cacheRootPath = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, null);
		intent.putExtra(SFtpProvider.SFTP_PROPERTY_CACHE_ROOT, cacheRootPath); 
		
		final String username = getTextValue(view, R.id.sftp_login); 
		intent.putExtra(SFtpProvider.SFTP_PROPERTY_LOGIN, username);

		final String password = getTextValue(view, R.id.sftp_password); 
		intent.putExtra(SFtpProvider.SFTP_PROPERTY_PASSWORD, password);
		
		// The provider is initialised from the extras set above before getHome is called, so this
		// block must stay after them.
		if (path == null || path.equals(SFtpEntry.SEPARATOR)) {
			// Uses the home directory when no path is given
			SFtpProvider.getInstance().init(view.getContext(), new IntentPropertyWrapper(intent));
			path = SFtpProvider.getInstance().getHome();
		}
		// The same path is stored under two keys.
		intent.putExtra("START_PATH", path); //$NON-NLS-1$
		intent.putExtra(SFtpProvider.SFTP_PROPERTY_PATH, path);
	}

	public static final void initViewFromProperties(final SharedPreferences preferences, final View view) {
		// Missing or empty stored values leave the matching view untouched.
		String hostname = preferences.getString(SFtpProvider.SFTP_PROPERTY_HOST, null);
		if (hostname != null && hostname.length() > 0) {
			final String path = preferences.getString(SFtpProvider.SFTP_PROPERTY_PATH, null);
			if (path != null && path.length() > 0 && path != null && path.length() > 0) {
				// Shows the stored path as part of the hostname
				if (path.startsWith(SFtpEntry.SEPARATOR)) {
					// Host "nas" with path "/books/" is shown as "nas/books/", which
					// initPropertiesFromView splits apart again.
					hostname = hostname + path;
				} else {
					hostname = hostname + SFtpEntry.SEPARATOR + path;
				}
			}
			setTextValue(view, R.id.sftp_hostname, hostname);
		}
		
		final String port = preferences.getString(SFtpProvider.SFTP_PROPERTY_PORT, null);
		if (port != null && port.length() > 0) {
			setTextValue(view, R.id.sftp_port, port);
		}

		final String username = preferences.getString(SFtpProvider.SFTP_PROPERTY_LOGIN, null);
		if (username != null && username.length() > 0) {
			setTextValue(view, R.id.sftp_login, username);
		}
		
		final String password = preferences.getString(SFtpProvider.SFTP_PROPERTY_PASSWORD, null);
		if (password != null && password.length() > 0) {
			setTextValue(view, R.id.sftp_password, password);
		}
	}
}

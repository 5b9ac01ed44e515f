/*
 * Connects the FTP settings form to the intent and preferences used by FtpProvider.
 * initPropertiesFromView splits the host field into a host name and a start path, then copies the
 * fields and the cache path into the intent. initViewFromProperties works the other way, folding
 * the stored path back into the host field. The constructor binds the dialog to the FtpProvider
 * singleton.
 */
package org.telderia.geek.bdviewer.provider.ftp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.provider.ProviderEntryDialog;

public class FtpDialog extends ProviderEntryDialog {

	private static final String FTP = "ftp://"; //$NON-NLS-1$

	public FtpDialog() {
		super(FtpProvider.getInstance());
	}

	/**
	 * Reads the dialog fields into the intent. The host field may be "host", "host/path" or "ftp://host/path".
	 */
	public static final void initPropertiesFromView(final View view, final SharedPreferences preferences, final Intent intent) {
		String hostname = getTextValue(view, R.id.ftp_hostname);
		// Without a path in the host field, browsing starts at the separator, which is the root.
		String path = FtpEntry.SEPARATOR;
		if (hostname != null) {
			hostname = hostname.trim();
			if (hostname.startsWith(FTP)) {
				hostname = hostname.substring(FTP.length());
			}
			final int sep = hostname.indexOf(FtpEntry.SEPARATOR);
			if (sep >= 0) {
				path = hostname.substring(sep);
				hostname = hostname.substring(0, sep);
			}
		}
		intent.putExtra(FtpProvider.FTP_PROPERTY_HOST, hostname);
		intent.putExtra(FtpProvider.FTP_PROPERTY_PORT, getTextValue(view, R.id.ftp_port));
		intent.putExtra(FtpProvider.FTP_PROPERTY_CACHE_ROOT, preferences.getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, null));
		intent.putExtra(FtpProvider.FTP_PROPERTY_LOGIN, getTextValue(view, R.id.ftp_login));
		intent.putExtra(FtpProvider.FTP_PROPERTY_PASSWORD, getTextValue(view, R.id.ftp_password));
		// The same path is sent under both keys.
		intent.putExtra("START_PATH", path); //$NON-NLS-1$
		intent.putExtra(FtpProvider.FTP_PROPERTY_PATH, path);
	}

	public static final void initViewFromProperties(final SharedPreferences preferences, final View view) {
		String hostname = preferences.getString(FtpProvider.FTP_PROPERTY_HOST, null);
		if (hostname != null && hostname.length() > 0) {
			// Shows the stored path (saved encoded) as part of the hostname
			final String path = Uri.decode(preferences.getString(FtpProvider.FTP_PROPERTY_PATH, null));
			if (path != null && path.length() > 0) {
				// For example, host srv and stored path comics/a show as srv/comics/a, which
				// initPropertiesFromView later splits back into srv and /comics/a.
				hostname = hostname + (path.startsWith(FtpEntry.SEPARATOR) ? "" : FtpEntry.SEPARATOR) + path;
			}
			setTextValue(view, R.id.ftp_hostname, hostname);
		}

		// An empty or missing stored value leaves the field as it is.
		final String port = preferences.getString(FtpProvider.FTP_PROPERTY_PORT, null);
		if (port != null && port.length() > 0) {
			setTextValue(view, R.id.ftp_port, port);
		}

		final String username = preferences.getString(FtpProvider.FTP_PROPERTY_LOGIN, null);
		if (username != null && username.length() > 0) {
			setTextValue(view, R.id.ftp_login, username);
		}

		final String password = preferences.getString(FtpProvider.FTP_PROPERTY_PASSWORD, null);
		if (password != null && password.length() > 0) {
			setTextValue(view, R.id.ftp_password, password);
		}
	}
}

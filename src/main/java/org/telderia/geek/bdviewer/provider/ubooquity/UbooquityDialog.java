package org.telderia.geek.bdviewer.provider.ubooquity;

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
 * Implementation of an dialog to connect to a Ubooquity install.
 */
public class UbooquityDialog
    extends ProviderEntryDialog {

  /** Logger. */
  private static final Logger LOG = LoggerBuilder.getLogger(UbooquityDialog.class.getName());

  /** HTTP String. */
  private static final String HTTP = "http://";
  /** HTTPS String. */
  private static final String HTTPS = "https://";

  /** OPDS String. */
  private static final String OPDS = "opds://";

  /**
   * Constructor of the class.
   */
  public UbooquityDialog() {
    super(UbooquityProvider.getInstance());
  }

  /**
   * Initialize View with preferences.
   * 
   * @param prefs the preferences
   * @param dialog the view to initialize
   */
  public static final void initViewFromProperties(SharedPreferences prefs, View dialog) {

    // Get the OPDS URL
    String url = prefs.getString(UbooquityProvider.UBOOQUITY_PROPERTY_PATH, null);
    if (url != null) {
      // The stored path is URL-decoded before display. When nothing is stored, null goes to the
      // field unchanged.
      url = URLDecoder.decode(url);
    }
    setTextValue(dialog, R.id.opds_url, url);

    // Get the login
    String login = prefs.getString(UbooquityProvider.UBOOQUITY_PROPERTY_LOGIN, null);
    // A missing or empty login leaves the field as it is rather than clearing it.
    if (login != null && login.length() > 0) {
      setTextValue(dialog, R.id.opds_login, login);
    }

    // Get the password
    String pass = prefs.getString(UbooquityProvider.UBOOQUITY_PROPERTY_PASSWORD, null);
    if (pass != null && pass.length() > 0) {
      setTextValue(dialog, R.id.opds_password, pass);
    }
  }

  /**
   * Initialize the properties with the data from the view.
   * 
   * @param dialog the dialog
   * @param prefs the preferences
   * @param intent the intent to start
   */
  public static final void initPropertiesFromView(View dialog, SharedPreferences prefs, Intent intent) {

    // Parse URL
    String url = getTextValue(dialog, R.id.opds_url);
    if (url != null && !url.startsWith(HTTP) && !url.startsWith(OPDS) && !url.startsWith(HTTPS)) {
      url = HTTP + url;
    }

    // Get the cache path
    String cache = prefs.getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, null);
    // The cache root is null when no current cache path has been set.
    intent.putExtra(UbooquityProvider.UBOOQUITY_PROPERTY_CACHE_ROOT, cache);

    // The same URL serves both as the start path and as the stored path property.
    intent.putExtra("START_PATH", url);
    intent.putExtra(UbooquityProvider.UBOOQUITY_PROPERTY_PATH, url);

    // Get the login
    String login = getTextValue(dialog, R.id.opds_login);
    // Login and password are forwarded exactly as read, even when empty.
    intent.putExtra(UbooquityProvider.UBOOQUITY_PROPERTY_LOGIN, login);
    // Get the password
    String password = getTextValue(dialog, R.id.opds_password);
    intent.putExtra(UbooquityProvider.UBOOQUITY_PROPERTY_PASSWORD, password);

  }
}

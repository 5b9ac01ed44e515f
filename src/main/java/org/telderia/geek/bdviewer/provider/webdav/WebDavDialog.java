package org.telderia.geek.bdviewer.provider.webdav;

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

/**
 * Implementation of an dialog for WebDAV / HTTP / HTTPS sources.
 */
public class WebDavDialog
    extends ProviderEntryDialog {

  /** Logger. */
  private static final Logger LOG = LoggerBuilder.getLogger(WebDavDialog.class.getName());

  /** HTTP String. */
  private static final String HTTP = "http://";
  /** HTTPS String. */
  private static final String HTTPS = "https://";

  /**
   * Constructor of the class.
   */
  public WebDavDialog() {
    super(WebDavProvider.getInstance());
  }

  /**
   * Initialize View with preferences.
   * 
   * @param prefs the preferences
   * @param dialog the view to initialize
   */
  public static final void initViewFromProperties(SharedPreferences prefs, View dialog) {

    // Get the host
    String host = prefs.getString(WebDavProvider.WEBDAV_PROPERTY_HOST, null);
    // Host and path are saved separately but shown joined in one field. The path is added only
    // when a host exists, with a separator inserted only if the path lacks one: "nas" plus
    // "comics/" shows "nas/comics/".
    if (host != null && host.length() > 0) {

      String path = prefs.getString(WebDavProvider.WEBDAV_PROPERTY_PATH, null);
      if (path != null && path.length() > 0) {
        if (path.startsWith(WebDavEntry.SEPARATOR)) {
          host = host + path;
        } else {
          host = host + WebDavEntry.SEPARATOR + path;
        }
      }

      setTextValue(dialog, R.id.webdav_hostname, host);
    }

    // Get the port
    String port = prefs.getString(WebDavProvider.WEBDAV_PROPERTY_PORT, null);
    if (port != null && port.length() > 0) {
      setTextValue(dialog, R.id.webdav_port, port);
    }

    // Get the login
    String login = prefs.getString(WebDavProvider.WEBDAV_PROPERTY_LOGIN, null);
    if (login != null && login.length() > 0) {
      setTextValue(dialog, R.id.webdav_login, login);
    }

    // Get the password
    String pass = prefs.getString(WebDavProvider.WEBDAV_PROPERTY_PASSWORD, null);
    if (pass != null && pass.length() > 0) {
      setTextValue(dialog, R.id.webdav_password, pass);
    }

    // Get the secure property
    boolean secure = prefs.getBoolean(WebDavProvider.WEBDAV_PROPERTY_SECURE, false);
    // A missing secure flag defaults to false.
    setBooleanValue(dialog, R.id.webdav_secure, secure);
  }

  /**
   * Initialize the properties with the data from the view.
   * 
   * @param dialog the dialog
   * @param prefs the preferences
   * @param intent the intent to start
   */
  public static final void initPropertiesFromView(View dialog, SharedPreferences prefs, Intent intent) {

    // Parse Host name
    String host = getTextValue(dialog, R.id.webdav_hostname);
    // The scheme is prepended so that URI parsing yields a host. Without it, "nas/comics" parses
    // as a relative path and getHost() returns null.
    if (host != null && !host.startsWith(HTTP) && !host.startsWith(HTTPS)) {
      host = HTTP + host;
    }

    String path = WebDavEntry.SEPARATOR;

    // Get the host
    try {
      URI hostURI = new URI(host);

      host = hostURI.getHost();
      path = hostURI.getPath();
      if (path != null && !path.endsWith(WebDavEntry.SEPARATOR)) {
        path = path + WebDavEntry.SEPARATOR;
      }
    } catch (URISyntaxException e) {
      // On a parse failure, host keeps the prefixed text and path stays at the separator default.
      LOG.error("Error while parsing URI : " + host, e);
    }

    intent.putExtra(WebDavProvider.WEBDAV_PROPERTY_HOST, host);

    // Get the port
    String port = getTextValue(dialog, R.id.webdav_port);
    intent.putExtra(WebDavProvider.WEBDAV_PROPERTY_PORT, port);

    // Get the cache path
    String cache = prefs.getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, null);
    intent.putExtra(WebDavProvider.WEBDAV_PROPERTY_CACHE_ROOT, cache);

    // Get the login
    String login = getTextValue(dialog, R.id.webdav_login);
    intent.putExtra(WebDavProvider.WEBDAV_PROPERTY_LOGIN, login);
    // Get the password
    String password = getTextValue(dialog, R.id.webdav_password);
    intent.putExtra(WebDavProvider.WEBDAV_PROPERTY_PASSWORD, password);

    // The parsed path serves both as the start path and as the stored path property.
    intent.putExtra("START_PATH", path);
    intent.putExtra(WebDavProvider.WEBDAV_PROPERTY_PATH, path);

    // Get the secure property
    boolean secure = getBooleanValue(dialog, R.id.webdav_secure);
    intent.putExtra(WebDavProvider.WEBDAV_PROPERTY_SECURE, secure);
  }
}

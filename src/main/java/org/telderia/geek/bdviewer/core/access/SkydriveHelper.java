package org.telderia.geek.bdviewer.core.access;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.provider.skydrive.data.SkyDriveObject;

/**
 * Access to SkyDrive through the Live REST API (v5.0).
 *
 */
public final class SkydriveHelper {

	private static final Logger LOG = LoggerBuilder.getLogger(SkydriveHelper.class.getName());

	/** Setting (system property) giving the root URL of the Live REST API, ending with "/". */
	public static final String PROPERTY_SKYDRIVE_URL = "challenger.skydrive.url";

	/** Root URL of the API once signed in, null before. */
	private static String rootUrl;

	private SkydriveHelper() {
	}

	/**
	 * Signs in, then runs onSuccess, or onFailure when the service cannot be
	 * reached, on the UI thread.
	 */
	public static void getClient(final Activity activity, final Runnable onSuccess, final Runnable onFailure) {
		// Sign-in runs off the UI thread. Afterwards exactly one of the two callbacks runs on the
		// UI thread.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					connect();
					return Boolean.TRUE;
				} catch (Exception e) {
					LOG.error("Unable to sign in to SkyDrive", e);
					return Boolean.FALSE;
				}
			}

			@Override
			protected void onPostExecute(Boolean connected) {
				(connected ? onSuccess : onFailure).run();
			}
		}.execute();
	}

	/**
	 * Drops the session: the next call to the service signs in again.
	 */
	public static void refreshClient(Activity activity) {
		// The next call to connect probes the service again before setting rootUrl.
		rootUrl = null;
	}

	/**
	 * The file or folder of an id, or of a path such as /me/skydrive.
	 */
	public static SkyDriveObject find(String idOrPath) throws Exception {
		return new SkyDriveObject(get(idOrPath));
	}

	/**
	 * The files and folders inside a folder.
	 */
	public static ArrayList<SkyDriveObject> list(String folderId) throws Exception {
		// A reply without a "data" array throws JSONException.
		JSONArray data = get(folderId + "/files").getJSONArray("data");
		ArrayList<SkyDriveObject> ret = new ArrayList<SkyDriveObject>();
		for (int i = 0; i < data.length(); i++) {
			ret.add(new SkyDriveObject(data.getJSONObject(i)));
		}
		return ret;
	}

	/**
	 * synchronized so concurrent first calls probe once. rootUrl is set only after "me" answers,
	 * so a failed probe leaves it null and the next call retries.
	 */
	private static synchronized String connect() throws IOException, JSONException {
		if (rootUrl == null) {
			String root = System.getProperty(PROPERTY_SKYDRIVE_URL, "https://apis.live.net/v5.0/");
			read(root, "me");
			rootUrl = root;
		}
		return rootUrl;
	}

	private static JSONObject get(String path) throws IOException, JSONException {
		return read(connect(), path);
	}

	private static JSONObject read(String root, String path) throws IOException, JSONException {
		URL url = new URL(new URL(root), path.startsWith("/") ? path.substring(1) : path);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			// Any status other than 200 becomes an IOException. The connection is disconnected in
			// every case.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(url + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			InputStream in = connection.getInputStream();
			return new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
		} finally {
			connection.disconnect();
		}
	}
}

package org.telderia.geek.bdviewer.core.access;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.io.InputStream;

/**
 * Access to Google Drive (API v2).
 *
 */
public final class DriveHelper {

	/** Setting (system property) giving the root URL of the Drive service. */
	public static final String PROPERTY_DRIVE_ROOT_URL = "challenger.drive.url";

	private DriveHelper() {
	}

	/**
	 * Builds the Drive service for the given account credential.
	 */
	public static Drive getDriveService(GoogleAccountCredential credential) {
		return new Drive.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), credential)
				.setRootUrl(System.getProperty(PROPERTY_DRIVE_ROOT_URL, Drive.DEFAULT_ROOT_URL))
				.setApplicationName("Challenger").build();
	}

	/**
	 * Opens the content of a Drive file, or returns null when the file has
	 * no content to download (Google documents).
	 */
	public static InputStream downloadFile(Drive service, File file) throws IOException {
		String url = file.getDownloadUrl();
		if (url == null || url.length() == 0) {
			return null;
		}
		return service.getRequestFactory().buildGetRequest(new GenericUrl(url)).execute().getContent();
	}

	/**
	 * Tells whether Google Play services, needed for the Drive accounts, are
	 * available on the device.
	 */
	public static boolean isGoogleDriveServiceAvailable(Context context) {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}
}

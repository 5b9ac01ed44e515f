/*
 * Stands in for Google Play services' com.google.android.gms.common.ConnectionResult: the status code
 * DriveHelper.isGoogleDriveServiceAvailable compares with.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}

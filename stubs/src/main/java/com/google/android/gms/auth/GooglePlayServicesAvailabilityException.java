/*
 * Stands in for Google Play services' com.google.android.gms.auth.GooglePlayServicesAvailabilityException
 * (google-api-client-android catches it and reads its status code).
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

	private static final long serialVersionUID = 1L;

	private final int connectionStatusCode;

	public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
		super(message, intent);
		this.connectionStatusCode = connectionStatusCode;
	}

	public int getConnectionStatusCode() {
		return connectionStatusCode;
	}
}

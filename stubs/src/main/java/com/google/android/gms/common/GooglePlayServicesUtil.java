/*
 * Stands in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil:
 * the stand-in services (the com.google.android.gms.auth classes here) are always there.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}

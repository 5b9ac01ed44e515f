/*
 * Stands in for the old Dropbox Android SDK's com.dropbox.client2.session.AppKeyPair: the application key and secret,
 * which the stand-in session does not check.
 */
package com.dropbox.client2.session;

public final class AppKeyPair {

	public AppKeyPair(String key, String secret) {
	}
}

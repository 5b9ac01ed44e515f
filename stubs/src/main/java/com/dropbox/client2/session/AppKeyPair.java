/*
 * Stands in for the old Dropbox Android SDK's com.dropbox.client2.session.AppKeyPair: the application key and secret.
 */
package com.dropbox.client2.session;

public final class AppKeyPair {

	public final String key;
	public final String secret;

	public AppKeyPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}

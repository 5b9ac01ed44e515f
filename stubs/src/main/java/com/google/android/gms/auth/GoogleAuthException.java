/*
 * Stands in for Google Play services' com.google.android.gms.auth.GoogleAuthException,
 * which google-api-client-android (GoogleAccountCredential) links against.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	private static final long serialVersionUID = 1L;

	public GoogleAuthException(String message) {
		super(message);
	}
}

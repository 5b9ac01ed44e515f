/*
 * Stands in for Google Play services' com.google.android.gms.auth.UserRecoverableAuthException
 * (google-api-client-android reads its intent).
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

	private static final long serialVersionUID = 1L;

	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	/**
	 * The activity that lets the user recover (consent, sign-in).
	 */
	public Intent getIntent() {
		return intent == null ? null : new Intent(intent);
	}
}

/*
 * Stands in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil, the OAuth token source
 * of google-api-client-android's GoogleAccountCredential. Sign-in always succeeds: the token names the
 * account and is what the stand-in Drive server (org.telderia.stubs.drive.DriveServer) accepts.
 */
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {

	/** Start of every token handed out; the stand-in Drive server checks for it. */
	public static final String TOKEN_PREFIX = "stand-in-token:";

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
		if (accountName == null) {
			throw new GoogleAuthException("No account selected");
		}
		return TOKEN_PREFIX + accountName;
	}

	/**
	 * Tokens are not cached here, so there is nothing to forget.
	 */
	public static void invalidateToken(Context context, String token) {
	}
}

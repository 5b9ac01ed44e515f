/*
 * Stands in for the old Dropbox Android SDK's com.dropbox.client2.android.AndroidAuthSession (OAuth 2 calls).
 * The Dropbox v1 service is gone, so sign-in is a plain stand-in: startOAuth2Authentication links at once
 * (no AuthActivity), and finishAuthentication then hands out a stand-in access token.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession implements Session {

	/** The access token handed out by the stand-in sign-in. */
	private static final String STAND_IN_ACCESS_TOKEN = "stand-in-access-token";

	private String accessToken;
	private boolean authenticated;

	public AndroidAuthSession(AppKeyPair appKeyPair) {
		this(appKeyPair, null);
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, String oauth2AccessToken) {
		this.accessToken = oauth2AccessToken;
	}

	public void startOAuth2Authentication(Context context) {
		authenticated = true;
	}

	public boolean authenticationSuccessful() {
		return authenticated;
	}

	public String finishAuthentication() throws IllegalStateException {
		if (!authenticated) {
			throw new IllegalStateException("Authentication not successful");
		}
		authenticated = false;
		accessToken = STAND_IN_ACCESS_TOKEN;
		return accessToken;
	}

	public String getOAuth2AccessToken() {
		return accessToken;
	}

	@Override
	public boolean isLinked() {
		return accessToken != null;
	}
}

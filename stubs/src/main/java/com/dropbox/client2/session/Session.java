/*
 * Stands in for the old Dropbox Android SDK's com.dropbox.client2.session.Session: a session to Dropbox.
 */
package com.dropbox.client2.session;

public interface Session {

	boolean isLinked();
}

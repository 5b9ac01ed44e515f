/*
 * Stands in for the old Dropbox Android SDK's com.dropbox.client2.ProgressListener: told of a transfer's progress
 * at most every progressInterval() milliseconds, and at its end.
 */
package com.dropbox.client2;

public abstract class ProgressListener {

	public abstract void onProgress(long bytes, long total);

	public long progressInterval() {
		return 500;
	}
}

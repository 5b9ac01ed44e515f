/*
 * File checks for downloads: a zero-length file counts as missing, and a download's temporary file
 * is its path plus .tmp.
 */
package org.telderia.geek.bdviewer.provider;

import java.io.File;

public final class FileHelper {

	public static final boolean exists(File file) {
		return file.exists() && file.length() > 0;
	}

	public static final boolean exists(String path) {
		File file = new File(path);
		return file.exists() && file.length() > 0;
	}
	
	public static final File getTempFileForDownload(File file) {
		return new File(file.getPath() + ".tmp");
	}
}

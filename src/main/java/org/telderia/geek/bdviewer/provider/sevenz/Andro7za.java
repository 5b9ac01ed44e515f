package org.telderia.geek.bdviewer.provider.sevenz;

import android.util.Log;

import java.io.File;

public final class Andro7za {

	private static String JNI_TAG = "7zaJNI";

	static {
		// Loading compiled native library
		System.loadLibrary("7za");
	}

	/**
	 * Extract 7z file in a directory
	 * 
	 * @param archive7z
	 *            : File .7z named <archivename>.7z or <archivename>.cb7
	 * @param dirToExtract
	 *            : Directory to extract archive
	 * @param extractDestination
	 *            : Path of the item in the archive to extract
	 * @return the native return code, or 2 when the parameters are not valid
	 */
	public synchronized int extract(File archive7z, File dirToExtract, String extractDestination) {
		// Returns 2 without a native call unless the name ends in 7z or cb7 (ignoring case) and
		// the target directory exists.
		int returnCode = 2;
		if (archive7z.getName().matches("(?i)(.*?(.7z|cb7))") && dirToExtract.isDirectory()) {
			String pathArchive7z = archive7z.getAbsolutePath();
			// The output directory is joined to "-o" with no space, as the 7-Zip output switch
			// expects.
			String pathToExtract = "-o" + dirToExtract.getAbsolutePath();
			Log.d(JNI_TAG, "Call a7za_extract()");
			returnCode = a7za_extract(pathArchive7z, pathToExtract, extractDestination);
			Log.d(JNI_TAG, "a7za_extract() return code " + returnCode);
		}
		return returnCode;
	}
	
	public native int a7za_extract(String pathArchive, String pathToExtract, String extractDestination);
}

/*
 * Normalizes paths through java.io.File; for example, getPath("/a", "b") gives "/a/b".
 */
package org.telderia.geek.bdviewer.provider.dlna;

import java.io.File;

public final class UpnpUrlHelper {

	public static final String getPath(String parent,String name) {
		return new File(parent,name).getPath();
	}

	public final static String extractPath(String url) {
		return new File(url).getPath();
	}
}

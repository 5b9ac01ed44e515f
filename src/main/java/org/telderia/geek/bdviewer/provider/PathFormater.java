/*
 * Normalizes paths built with a given separator and joins parent and child without doubling the
 * separator.
 */
package org.telderia.geek.bdviewer.provider;

public final class PathFormater {

	private final String separator;

	public PathFormater(String separator) {
		this.separator = separator;
	}

	/**
	 * Example with "/": parent "a/" and name "b/" give "a/b", while parent "/" and name "c" give
	 * "/c".
	 */
	public String formatPath(String parent, String name) {

		String filePath = formatPath(parent);

		if (!separator.equals(filePath)) {
			filePath = filePath + separator;
		}

		return filePath + formatPath(name);
	}

	/**
	 * Null gives the separator alone; each recursion strips one character, so "a/b//" becomes
	 * "a/b" and "///x" becomes "/x".
	 */
	public String formatPath(String path) {

		String resPath = separator;

		if (path != null) {

			resPath = path;

			if (resPath.endsWith(separator) && !separator.equals(resPath)) {
				resPath = resPath.substring(0, resPath.length() - 1);
				resPath = formatPath(resPath);
			}

			if (resPath.startsWith(separator + separator)) {
				resPath = resPath.substring(1);
				resPath = formatPath(resPath);
			}
		}
		return resPath;
	}

}

package org.telderia.geek.bdviewer.provider.opds.utils;

/**
 * Emptiness helpers for arrays and strings.
 */
public final class LengthUtils {

	private LengthUtils() {
	}

	/**
	 * @return <code>true</code> if the array has at least one element
	 */
	public static <T> boolean isNotEmpty(final T[] array) {
		return array != null && array.length > 0;
	}

	/**
	 * @return <code>true</code> if the string has at least one character
	 */
	public static boolean isNotEmpty(final String s) {
		return s != null && s.length() > 0;
	}

	/**
	 * @return the string if it is not empty, else the default value
	 */
	public static String safeString(final String s, final String defaultValue) {
		return isNotEmpty(s) ? s : defaultValue;
	}
}

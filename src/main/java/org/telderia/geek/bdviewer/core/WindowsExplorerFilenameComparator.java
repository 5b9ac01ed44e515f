/*
 * Orders entries by name the way a file explorer does. Letters are compared case-insensitively and
 * runs of digits are compared by numeric value. The entry form takes the path, or the name when
 * there is no path, and hands it to the string form, which also breaks ties with plain String
 * order so that only identical names compare as equal.
 */
package org.telderia.geek.bdviewer.core;

import java.util.Comparator;

import org.telderia.geek.bdviewer.provider.ProviderEntry;

/**
 * Sorts file names like the Windows explorer does: case insensitive, and the
 * digit runs are compared as numbers ("page2" before "page10").
 *
 */
public final class WindowsExplorerFilenameComparator implements Comparator<ProviderEntry> {

	public static final WindowsExplorerFilenameComparator INSTANCE = new WindowsExplorerFilenameComparator();

	private WindowsExplorerFilenameComparator() {
	}

	@Override
	public int compare(final ProviderEntry entry1, final ProviderEntry entry2) {
		return compare(getSortName(entry1), getSortName(entry2));
	}

	/**
	 * The path is the sort key when present, so entries are ordered by their full location. A null
	 * entry, or one with neither path nor name, gives null, which the string comparison puts
	 * first.
	 */
	private static String getSortName(final ProviderEntry entry) {
		String name = null;
		if (entry != null) {
			name = entry.getPath();
			if (name == null) {
				name = entry.getName();
			}
		}
		return name;
	}

	public int compare(final String name1, final String name2) {
		// Two nulls, or the same instance, are equal. Otherwise a null name sorts before any
		// non-null one.
		if (name1 == name2) {
			return 0;
		}
		if (name1 == null) {
			return -1;
		}
		if (name2 == null) {
			return 1;
		}
		final int length1 = name1.length();
		final int length2 = name2.length();
		int i = 0;
		int j = 0;
		while (i < length1 && j < length2) {
			final char c1 = name1.charAt(i);
			final char c2 = name2.charAt(j);
			if (Character.isDigit(c1) && Character.isDigit(c2)) {
				// Skip the leading zeros, then the longest number is the biggest
				int start1 = i;
				// Only the leading zeros of each run are skipped, so "007" is compared as "7". A
				// run made only of zeros ends up with no significant digits and equals another
				// all-zero run.
				while (start1 < length1 && name1.charAt(start1) == '0') {
					start1++;
				}
				int start2 = j;
				while (start2 < length2 && name2.charAt(start2) == '0') {
					start2++;
				}
				int end1 = start1;
				while (end1 < length1 && Character.isDigit(name1.charAt(end1))) {
					end1++;
				}
				int end2 = start2;
				while (end2 < length2 && Character.isDigit(name2.charAt(end2))) {
					end2++;
				}
				final int digitCount1 = end1 - start1;
				final int digitCount2 = end2 - start2;
				// With the zeros stripped, a longer digit run is a larger number. This avoids
				// parsing, so runs of any length work: "page2" comes before "page10" because 1
				// digit is less than 2 digits. Equal lengths are then compared digit by digit.
				if (digitCount1 != digitCount2) {
					return digitCount1 < digitCount2 ? -1 : 1;
				}
				for (int k = 0; k < digitCount1; k++) {
					final int diff = Character.digit(name1.charAt(start1 + k), 10) - Character.digit(name2.charAt(start2 + k), 10);
					if (diff != 0) {
						return diff < 0 ? -1 : 1;
					}
				}
				i = end1;
				j = end2;
			} else {
				final char lower1 = Character.toLowerCase(c1);
				final char lower2 = Character.toLowerCase(c2);
				if (lower1 != lower2) {
					return lower1 < lower2 ? -1 : 1;
				}
				i++;
				j++;
			}
		}
		// When one name is a prefix of the other, the longer one sorts last, so "page" comes
		// before "page1".
		if (i < length1) {
			return 1;
		}
		if (j < length2) {
			return -1;
		}
		// Same name for the explorer ("a01" and "A1"): keep a stable order anyway
		final int result = name1.compareTo(name2);
		// The result is reduced to -1, 0 or 1, like every other return of this method.
		return result < 0 ? -1 : (result > 0 ? 1 : 0);
	}
}

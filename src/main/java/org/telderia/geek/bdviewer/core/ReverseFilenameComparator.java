/*
 * Puts entries in the opposite order to WindowsExplorerFilenameComparator, as a shared singleton.
 */
package org.telderia.geek.bdviewer.core;

import java.util.Comparator;

import org.telderia.geek.bdviewer.provider.ProviderEntry;

/**
 * Reverse order of {@link WindowsExplorerFilenameComparator} (manga reading).
 *
 */
public final class ReverseFilenameComparator implements Comparator<ProviderEntry> {

	public static final ReverseFilenameComparator INSTANCE = new ReverseFilenameComparator();

	private ReverseFilenameComparator() {
	}

	@Override
	public int compare(final ProviderEntry entry1, final ProviderEntry entry2) {
		// Swapping the arguments reverses the order while keeping the name and number rules of the
		// forward comparator.
		return WindowsExplorerFilenameComparator.INSTANCE.compare(entry2, entry1);
	}
}

/*
 * Accepts stream entries and folders; folders are also accepted whatever happens.
 */
package org.telderia.geek.bdviewer.provider;

public final class StreamEntryFilter implements ProviderEntryFilter {

	@Override
	public boolean accept(ProviderEntry entry) {
		return entry.isStream() || entry.isFolder();
	}

	@Override
	public boolean isFolderAccepted() {
		return true;
	}
}

/*
 * Accepts entries whose names some archive provider supports; folders get no blanket acceptance.
 */
package org.telderia.geek.bdviewer.provider;

public final class CompressedFileManagerEntryFilter implements ProviderEntryFilter {

	@Override
	public boolean accept(ProviderEntry entry) {
		return CompressedFileManager.isSupported(entry);
	}

	@Override
	public boolean isFolderAccepted() {
		return false;
	}
}

package org.telderia.geek.bdviewer.provider.file;

import java.io.File;
import java.io.FileFilter;

import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;

/**
 * A {@link FileFilter} based on a {@link ProviderEntryFilter}.
 * 
 *
 */
public final class FileFilterWrapper implements FileFilter {
	
	private ProviderEntryFilter filter;

	/**
	 * Constructor.
	 * 
	 * @param pvFilter
	 *            the filter applied to each file
	 */
	public FileFilterWrapper(ProviderEntryFilter pvFilter) {
		this.filter = pvFilter;
	}
	
	@Override
	public boolean accept(File file) {
		// Each candidate File gets a fresh FileEntry so the provider-level filter judges it like
		// any other entry.
		FileEntry entry = new FileEntry(file);
		return filter.accept(entry);
	}
}

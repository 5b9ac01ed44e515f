/*
 * Accepts only file entries whose name ends in ".epub", ignoring case, and never accepts folders.
 */
package org.telderia.geek.bdviewer.provider;

public final class BookProviderEntryFilter implements ProviderEntryFilter
{

	public BookProviderEntryFilter()
	{
		super();
	}

	@Override
	public boolean accept(ProviderEntry entry)
	{
		String name = entry.getName().toLowerCase();
		return entry.isFile() && name.endsWith(BookFileManager.EPUB_EXTENSION);
	}

	@Override
	public boolean isFolderAccepted()
	{
		return false;
	}
}

package org.telderia.geek.bdviewer.provider;

/**
 * Filter to apply on list of {@link ProviderEntry}
 * 
 */
public interface ProviderEntryFilter {

	/**
	 * Filter given provider.
	 * 
	 * @param entry
	 *            Provider to filter.
	 * @return {@code true} if provider should be accepted, {@code false} if not.
	 */
	boolean accept(ProviderEntry entry);

	/**
	 * Is folder accepted in the filter ?
	 * 
	 * @return True if folder should be accepted whatever happens.
	 */
	public boolean isFolderAccepted();
}

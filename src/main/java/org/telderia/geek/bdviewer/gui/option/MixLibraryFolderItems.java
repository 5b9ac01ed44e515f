package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Folder view: show folders first, or mix folders and comics.
 */
public enum MixLibraryFolderItems
{
	/** Folders first. */
	NO(false, R.string.option_library_folder_mix_items_no),

	/** Folders and comics mixed. */
	MIX(true, R.string.option_library_folder_mix_items_mix);

	/** Default value. */
	public static final MixLibraryFolderItems DEFAULT = NO;

	/** Mix. */
	private final boolean mix;

	/** Human readable name. */
	private final String text;

	private MixLibraryFolderItems(final boolean mixParam, final int textId)
	{
		this.mix = mixParam;
		this.text = ChallengerViewer.getContext().getString(textId);
	}

	public boolean isMixItems()
	{
		return this.mix;
	}

	@Override
	public String toString()
	{
		return this.text;
	}
}

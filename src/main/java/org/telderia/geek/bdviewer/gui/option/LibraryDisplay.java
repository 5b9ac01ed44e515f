package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Library layout: list, grid or folder navigation, with GRID as DEFAULT. Each constant holds only
 * its localised label, resolved at enum initialisation.
 */
public enum LibraryDisplay
{
	/** Display library as a list. */
	LIST(R.string.option_library_display_list),

	/** Display library as a grid. */
	GRID(R.string.option_library_display_grid),

	/** Display library as a navigation folder. */
	FOLDER(R.string.option_library_display_folder);

	/** Default value. */
	public static final LibraryDisplay DEFAULT = GRID;

	/** Human readable text. */
	private final String text;

	/**
	 * Constructor.
	 * 
	 * @param textId
	 *            Text id
	 */
	private LibraryDisplay(final int textId)
	{
		this.text = ChallengerViewer.getContext().getString(textId);
	}

	/**
	 * Use text as toString result.
	 */
	@Override
	public String toString()
	{
		return this.text;
	}
}

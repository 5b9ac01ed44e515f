package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Indicate how to display item display in grid mode.
 */
public enum LibraryGridItemDisplay
{
	/** Do not display title & count. */
	NOTHING(R.string.option_library_grid_item_display_nothing),

	/** Display title. */
	TITLE(R.string.option_library_grid_item_display_title),

	/** Display count. */
	COUNT(R.string.option_library_grid_item_display_count),

	/** Display read count. */
	READ_COUNT(R.string.option_library_grid_item_display_read_count),

	/** Display title and count. */
	TITLE_AND_COUNT(R.string.option_library_grid_item_display_title_and_count),

	/** Display title and read count. */
	TITLE_AND_READ_COUNT(
			R.string.option_library_grid_item_display_title_and_read_count);

	/** Default value. */
	public static final LibraryGridItemDisplay DEFAULT = TITLE_AND_COUNT;

	/** Human readable text. */
	private final String text;

	/**
	 * Constructor.
	 * 
	 * @param textId
	 *            Text id
	 */
	private LibraryGridItemDisplay(final int textId)
	{
		// Constants show title, count or read count alone, or the title paired with one count;
		// none combines count with read count. Each label is resolved once at enum initialisation.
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

package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Sort keys are alphabetical, creation and refresh, each followed by its inverted variant; DEFAULT
 * is ALPHA. Labels come from the application context once, at enum initialisation.
 */
public enum LibrarySortMode
{
	/** Sort alphabetically (default mode). */
	ALPHA(R.string.option_library_sort_alpha),
	
	/** Sort alphabetically, inverted. */
	INVERT_ALPHA(R.string.option_library_sort_invert_alpha),
	
	/** Sort by creation. */
	CREATION(R.string.option_library_sort_creation),
	
	/** Sort by creation, inverted. */
	INVERT_CREATION(R.string.option_library_sort_invert_creation),
	
	/** Sort by refresh. */
	REFRESHED(R.string.option_library_sort_refreshed),
	
	/** Sort by refresh, inverted. */
	INVERT_REFRESHED(R.string.option_library_sort_invert_refreshed);
	
	/** Default value. */
	public static final LibrarySortMode DEFAULT = ALPHA;
	
	/** Human readable text. */
	private final String text;
	
	/**
	 * Constructor.
	 * 
	 * @param textId
	 *            Text id
	 */
	private LibrarySortMode(final int textId)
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

package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Option to indicate how library handles default selection (which
 * collection is selected).
 */
public enum LibraryDefaultSelection
{
	/** Always select current collection. */
	SELECT_CURRENT(R.string.option_library_select_current),

	/** No default selection. */
	NO_SELECTION(R.string.option_library_no_selection);

	/** Default value. */
	public static final LibraryDefaultSelection DEFAULT = SELECT_CURRENT;

	/** Human readable name. */
	private final String text;

	/**
	 * Constructor.
	 * 
	 * @param textId
	 *            Human readable text.
	 */
	private LibraryDefaultSelection(final int textId)
	{
		// Label resolved once from the application context when the enum class initialises;
		// toString returns this localised text, not the constant name.
		this.text = ChallengerViewer.getContext().getString(textId);
	}

	/**
	 * Human readable text.
	 */
	@Override
	public String toString()
	{
		return this.text;
	}
}

package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Filters library elements by read state: all, only read or only unread. The label is resolved
 * once from the application context at enum initialisation.
 */
public enum LibraryFilterMode
{
	/** All elements (default mode). */
	ALL(R.string.option_library_filter_all),

	/** Only read elements. */
	ONLY_READ(R.string.option_library_filter_only_read),

	/** Only unread elements. */
	ONLY_NOT_READ(R.string.option_library_filter_only_not_read);

	/** Default value. */
	public static final LibraryFilterMode DEFAULT = ALL;

	/** Human readable text. */
	private final String text;

	/**
	 * Constructor.
	 * 
	 * @param textId
	 *            Text id
	 */
	private LibraryFilterMode(final int textId)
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

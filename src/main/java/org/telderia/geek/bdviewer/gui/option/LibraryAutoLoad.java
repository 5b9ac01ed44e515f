package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Library autoload mode: nothing, or the last browsed collection, which is DEFAULT. The label is
 * resolved once at enum initialisation.
 */
public enum LibraryAutoLoad
{
	/** No library autoload mode. */
	NOTHING(R.string.option_library_autoload_nothing),

	/** Autoload mode: last browsed collection. */
	LAST(R.string.option_library_autoload_last);

	/** Default value. */
	public static final LibraryAutoLoad DEFAULT = LAST;

	/** Human readable text. */
	private String text;

	/**
	 * Constructor.
	 * 
	 * @param textId
	 *            Text id
	 */
	private LibraryAutoLoad(final int textId)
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

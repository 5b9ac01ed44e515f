package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Whether collections are grouped by prefix, and whether the prefix stays shown when they are;
 * DEFAULT is no grouping.
 */
public enum LibraryCollectionGrouping
{
	/** No grouping (default mode). */
	NO(R.string.option_library_collection_no_grouping),

	/** Grouping by prefix. */
	YES_WITH_PREFIX(R.string.option_library_collection_grouping_with_prefix),

	/** Grouping without displaying prefix. */
	YES_WITHOUT_PREFIX(
			R.string.option_library_collection_grouping_without_prefix);

	/** Default value. */
	public static final LibraryCollectionGrouping DEFAULT = NO;

	/** Human readable text. */
	private String text;

	/**
	 * Constructor.
	 * 
	 * @param textId
	 *            Text id
	 */
	private LibraryCollectionGrouping(final int textId)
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

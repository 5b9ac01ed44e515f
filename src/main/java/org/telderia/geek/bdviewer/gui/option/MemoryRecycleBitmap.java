package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Whether bitmaps are recycled explicitly, YES by default. Only the localised label is stored,
 * resolved at enum initialisation.
 */
public enum MemoryRecycleBitmap
{
	/** Don't perform explicit bitmap recycling. */
	NO(R.string.option_memory_recycle_bitmap_no),

	/** Perform explicit bitmap recycling. */
	YES(R.string.option_memory_recycle_bitmap_yes);

	/** Default value. */
	public static final MemoryRecycleBitmap DEFAULT = YES;

	/** Human readable text. */
	private final String text;

	/**
	 * Constructor.
	 * 
	 * @param textId
	 *            Text id
	 */
	private MemoryRecycleBitmap(final int textId)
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

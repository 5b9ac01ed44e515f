package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Number of pages on each side of the current one that get a high definition bitmap.
 */
public enum HighResolutionBitmapRange
{
	/** Only current page. */
	ONLY_CURRENT(R.string.option_high_res_bitmap_range_only_current, 0),

	/** Create high definition bitmap for previous and next page. */
	PREVIOUS_AND_NEXT(R.string.option_high_res_bitmap_range_previous_next_1, 1),

	/** Create high definition bitmap for 2 previous and 2 next pages. */
	PREVIOUS_AND_NEXT_2(R.string.option_high_res_bitmap_range_previous_next_2,
			2),

	/** Create high definition bitmap for 3 previous and 3 next pages. */
	PREVIOUS_AND_NEXT_3(R.string.option_high_res_bitmap_range_previous_next_3,
			3),

	/** Create high definition bitmap for 4 previous and 4 next pages. */
	PREVIOUS_AND_NEXT_4(R.string.option_high_res_bitmap_range_previous_next_4,
			4),

	/** Create high definition bitmap for 5 previous and 5 next pages. */
	PREVIOUS_AND_NEXT_5(R.string.option_high_res_bitmap_range_previous_next_5,
			5);

	/** Default value. */
	public static final HighResolutionBitmapRange DEFAULT = PREVIOUS_AND_NEXT;

	/** Human readable text. */
	private final String text;

	/** Range. */
	private final int range;

	/**
	 * Constructor.
	 * 
	 * @param textId
	 *            Text id
	 * @param rangeParam
	 *            Range
	 */
	private HighResolutionBitmapRange(final int textId, final int rangeParam)
	{
		this.text = ChallengerViewer.getContext().getString(textId);
		// Range 0 is the current page alone; range 2 covers two before and two after, five pages
		// in all. Values stay within 0 to 5.
		this.range = rangeParam;
	}

	/**
	 * Use text as toString result.
	 */
	@Override
	public String toString()
	{
		return this.text;
	}

	/**
	 * Getter for range.
	 * 
	 * @return Range
	 */
	public int getRange()
	{
		return this.range;
	}
}

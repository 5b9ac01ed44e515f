package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Pairs a font size of 12, 24 or 36 with a clean line rendering flag; each size has one pretty and
 * one clean constant.
 */
public enum LibraryText
{
	/** Small text. */
	SMALL(12, false, R.string.option_library_text_small_pretty),

	/** Small text: clean line rendering. */
	SMALL_CLEAN(12, true, R.string.option_library_text_small_clean),

	/** Medium text. */
	MEDIUM(24, false, R.string.option_library_text_medium_pretty),

	/** Medium text: clean line rendering. */
	MEDIUM_CLEAN(24, true, R.string.option_library_text_medium_clean),

	/** Large text. */
	LARGE(36, false, R.string.option_library_text_large_pretty),

	/** Large text: clean line rendering. */
	LARGE_CLEAN(36, true, R.string.option_library_text_large_clean);

	/** Default value. */
	public static final LibraryText DEFAULT = MEDIUM;

	/** Text font size. */
	private int fontSize;

	/** Clean rendering indicator. */
	private boolean clean;

	/** Human readable text. */
	private String text;

	/**
	 * Constructor.
	 * 
	 * @param fontSize
	 *            Font size
	 * @param cleanParam
	 *            Clean rendering
	 * @param textId
	 *            Text id
	 */
	private LibraryText(final int fontSize, final boolean cleanParam,
			final int textId)
	{
		this.fontSize = fontSize;
		this.clean = cleanParam;
		this.text = ChallengerViewer.getContext().getString(textId);
	}

	/**
	 * Getter for font size.
	 * 
	 * @return Font size
	 */
	public int getFontSize()
	{
		return this.fontSize;
	}

	/**
	 * Getter for clean.
	 * 
	 * @return Clean
	 */
	public boolean isClean()
	{
		return this.clean;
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
	 * Getter for option by its parameters.
	 * 
	 * @param fontSize
	 *            Font size
	 * @param clean
	 *            Clean
	 * 
	 * @return Options
	 */
	public static final LibraryText get(final int fontSize, final boolean clean)
	{
		// Null when no constant matches the pair, such as a font size of 18; unlike the float
		// lookups there is no DEFAULT fallback.
		LibraryText result = null;

		for (final LibraryText value : LibraryText.values())
		{
			if (value.fontSize == fontSize && value.clean == clean)
			{
				result = value;
				break;
			}
		}

		return result;
	}
}

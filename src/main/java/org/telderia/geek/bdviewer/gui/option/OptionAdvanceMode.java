/*
 * Maps the option screen's basic or advanced choice to a boolean flag and a localized label;
 * ADVANCED is the default, and get turns a stored flag back into a constant.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Option screen mode: basic options only, or every option.
 */
public enum OptionAdvanceMode
{
	/** Only basic options. */
	BASIC(false, R.string.option_advanced_mode_basic),

	/** Every option. */
	ADVANCED(true, R.string.option_advanced_mode_advanced);

	/** Default value. */
	public static final OptionAdvanceMode DEFAULT = ADVANCED;

	/** Advance. */
	private final boolean advance;

	/** Human readable name. */
	private final String text;

	private OptionAdvanceMode(final boolean advanceParam, final int textId)
	{
		this.advance = advanceParam;
		// Labels resolve when the enum first loads, so the application context must already be
		// set.
		this.text = ChallengerViewer.getContext().getString(textId);
	}

	public boolean isAdvance()
	{
		return this.advance;
	}

	@Override
	public String toString()
	{
		return this.text;
	}

	/**
	 * Returns the first constant whose flag equals the argument: false gives BASIC and true gives
	 * ADVANCED.
	 */
	public static final OptionAdvanceMode get(final boolean advance)
	{
		OptionAdvanceMode result = null;

		for (final OptionAdvanceMode value : OptionAdvanceMode.values())
		{
			if (value.advance == advance)
			{
				result = value;
				break;
			}
		}

		return result;
	}
}

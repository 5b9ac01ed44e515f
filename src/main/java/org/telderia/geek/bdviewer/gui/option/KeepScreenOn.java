package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Keep screen on mode.
 */
public enum KeepScreenOn
{
	/** Avoid phone from sleeping. */
	KEEP_ON(true, R.string.option_keep_screen_on_on),

	/** Let phone sleep. */
	DONT_KEEP(false, R.string.option_keep_screen_on_off);

	/** Default value. */
	public static final KeepScreenOn DEFAULT = KEEP_ON;

	/** Keep. */
	private final boolean keep;

	/** Human readable name. */
	private final String text;

	/**
	 * Constructor.
	 * 
	 * @param keepParam
	 *            Keep
	 * @param textId
	 *            Human readable text.
	 */
	private KeepScreenOn(final boolean keepParam, final int textId)
	{
		this.keep = keepParam;
		// Label resolved once at enum initialisation; a later language change is not reflected.
		this.text = ChallengerViewer.getContext().getString(textId);
	}

	/**
	 * Indicate if option is active.
	 * 
	 * @return true if active
	 */
	public boolean isActive()
	{
		return this.keep;
	}

	/**
	 * Human readable text.
	 */
	@Override
	public String toString()
	{
		return this.text;
	}

	/**
	 * Retrieve KeepScreenOn by its toggle property.
	 * 
	 * @param keep
	 *            Toggle keep
	 * 
	 * @return Option
	 */
	public static final KeepScreenOn get(final boolean keep)
	{
		// Each boolean has a constant, so this null is always overwritten: true gives KEEP_ON,
		// false DONT_KEEP.
		KeepScreenOn result = null;

		for (final KeepScreenOn value : KeepScreenOn.values())
		{
			if (value.keep == keep)
			{
				result = value;
				break;
			}
		}

		return result;
	}
}

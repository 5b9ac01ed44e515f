package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Cache option for files.
 */
public enum FileCache
{
	/** No cache. */
	NONE(false, R.string.option_file_cache_none),

	/** Cache is active. */
	ACTIVE(true, R.string.option_file_cache_active);

	/** Default value. */
	public static final FileCache DEFAULT = ACTIVE;

	/** Activated. */
	private final boolean activated;

	/** Human readable name. */
	private final String text;

	/**
	 * Constructor.
	 * 
	 * @param activatedParam
	 *            Activated
	 * @param textId
	 *            Human readable text.
	 */
	private FileCache(final boolean activatedParam, final int textId)
	{
		this.activated = activatedParam;
		// Label resolved once at enum initialisation; toString returns this localised text, so it
		// is not a stable key.
		this.text = ChallengerViewer.getContext().getString(textId);
	}

	/**
	 * Indicate if cache is active.
	 * 
	 * @return true if cache is enabled
	 */
	public boolean isActive()
	{
		return this.activated;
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
	 * Retrieve FileCache by its toggle property.
	 * 
	 * @param active
	 *            Toggle active
	 * 
	 * @return Option
	 */
	public static final FileCache get(final boolean active)
	{
		// Both boolean values have a constant, so this null is always replaced and the method
		// never returns null.
		FileCache result = null;

		for (final FileCache value : FileCache.values())
		{
			if (value.activated == active)
			{
				result = value;
				break;
			}
		}

		return result;
	}
}

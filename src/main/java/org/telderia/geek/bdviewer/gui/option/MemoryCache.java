package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Device memory cache size from none to large, MEDIUM by default; constants carry only their
 * label, resolved once from the application context.
 */
public enum MemoryCache
{
	/** No device memory cache. */
	NONE(R.string.option_memory_cache_none),

	/** Small device memory cache. */
	SMALL(R.string.option_memory_cache_small),

	/** Medium device memory cache. */
	MEDIUM(R.string.option_memory_cache_medium),

	/** Large device memory cache. */
	LARGE(R.string.option_memory_cache_large);

	/** Default value. */
	public static final MemoryCache DEFAULT = MEDIUM;

	/** Human readable text. */
	private final String text;

	/**
	 * Constructor.
	 * 
	 * @param textId
	 *            Text id
	 */
	private MemoryCache(final int textId)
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

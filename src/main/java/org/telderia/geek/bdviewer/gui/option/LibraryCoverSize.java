package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Option to handle library cover size.
 */
public enum LibraryCoverSize
{
	/** Tiny cover size. */
	TINY(8f, R.string.option_library_cover_size_tiny),

	/** Small cover size. */
	SMALL(5f, R.string.option_library_cover_size_small),

	/** Medium cover size. */
	MEDIUM(3f, R.string.option_library_cover_size_medium),

	/** Large cover size. */
	LARGE(2f, R.string.option_library_cover_size_large);

	/** Default value. */
	public static final LibraryCoverSize DEFAULT = MEDIUM;

	/** Size in screen dimension. */
	private final float size;

	/** Human readable name. */
	private final String text;

	/**
	 * Constructor.
	 * 
	 * @param size
	 *            Cover scale size.
	 * @param textId
	 *            Human readable text.
	 */
	private LibraryCoverSize(final float size, final int textId)
	{
		// Size is a divisor of the screen dimension, so a larger value gives a smaller cover: TINY
		// is 8, LARGE is 2.
		this.size = size;
		this.text = ChallengerViewer.getContext().getString(textId);
	}

	/**
	 * Cover size in screen dimension.
	 * 
	 * @return Size
	 */
	public float getSize()
	{
		return this.size;
	}

	/**
	 * Retrieve scale to apply to screen dimension. Cover size is stored as
	 * such. MEDIUM cover size means medium / 3 of screen dimension. However
	 * scale are interesting to scale bitmap. So caller need to inverse cover
	 * size as scale.
	 * 
	 * @return Scale to apply
	 */
	public float getScale()
	{
		// Inverse of the divisor: MEDIUM 3 gives about 0.333, TINY 8 gives 0.125. No constant has
		// a zero size.
		return 1f / this.size;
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
	 * Retrieve cover size.
	 * 
	 * @param size
	 *            Cover size
	 * 
	 * @return Cover size
	 */
	public static final LibraryCoverSize get(final float size)
	{
		// Unmatched sizes, such as 4f, fall back to DEFAULT (MEDIUM) instead of null.
		LibraryCoverSize result = DEFAULT;

		for (final LibraryCoverSize value : LibraryCoverSize.values())
		{
			if (Float.compare(value.size, size) == 0)
			{
				result = value;
				break;
			}
		}

		return result;
	}

	/**
	 * Provide all possible sizes.
	 * 
	 * @return Possible sizes
	 */
	public static final float[] sizes()
	{
		final LibraryCoverSize[] values = LibraryCoverSize.values();

		// Follows declaration order, {8, 5, 3, 2}, and is rebuilt on each call.
		final float[] sizes = new float[values.length];
		int i = 0;

		for (final LibraryCoverSize value : values)
		{
			sizes[i++] = value.getSize();
		}

		return sizes;
	}

	/**
	 * Provide preferenceProvider for easy usage.
	 * 
	 * @return Preference provider
	 */
	public static final FloatPreferenceProvider<LibraryCoverSize> getProvider()
	{
		// Works with the divisor, not the scale, so a value of 3f reads back as MEDIUM.
		return new FloatPreferenceProvider<LibraryCoverSize>()
		{
			@Override
			public float[] getPossibles()
			{
				return LibraryCoverSize.sizes();
			}

			@Override
			public float getDefault()
			{
				return LibraryCoverSize.DEFAULT.getSize();
			}

			@Override
			public LibraryCoverSize getEnum(final float value)
			{
				return LibraryCoverSize.get(value);
			}

			@Override
			public float getFloat(final LibraryCoverSize value)
			{
				return value.getSize();
			}
		};
	}
}

package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Zoom factor applied on a double tap, exposed as its float scale through getProvider.
 */
public enum DoubleTapZoomScale
{
	/** x2 scale. */
	X2(2f, R.string.option_double_tap_zoom_scale_2),

	/** x3 scale. */
	X3(3f, R.string.option_double_tap_zoom_scale_3),

	/** x4 scale. */
	X4(4f, R.string.option_double_tap_zoom_scale_4),

	/** x5 scale. */
	X5(5f, R.string.option_double_tap_zoom_scale_5);

	/** Default value. */
	public static final DoubleTapZoomScale DEFAULT = X3;

	/** Scale. */
	private final float scale;

	/** Human readable text. */
	private final String text;

	/**
	 * Constructor enum.
	 * 
	 * @param scaleParameter
	 *            Scale
	 * @param textId
	 *            Human readable text
	 */
	private DoubleTapZoomScale(final float scaleParameter, final int textId)
	{
		this.scale = scaleParameter;
		// Resolved once, when the enum class is initialised, so the application context must
		// already exist and the label keeps the language of that moment.
		this.text = ChallengerViewer.getContext().getString(textId);
	}

	/**
	 * Getter for scale.
	 * 
	 * @return Scale
	 */
	public float getScale()
	{
		return this.scale;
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
	 * Getter by scale.
	 * 
	 * @param scale
	 *            Scale
	 * @return Possible double tap zoom scale. {@link #DEFAULT} if not
	 *         recognize.
	 */
	public static final DoubleTapZoomScale get(final float scale)
	{
		// Any float matching no constant, such as 2.5f, falls back to DEFAULT (X3) rather than
		// null.
		DoubleTapZoomScale result = DEFAULT;

		for (final DoubleTapZoomScale value : DoubleTapZoomScale.values())
		{
			// Exact comparison: 3.0f matches X3, 2.9999f does not.
			if (Float.compare(value.scale, scale) == 0)
			{
				result = value;
				break;
			}
		}

		return result;
	}

	/**
	 * Provide all possible scales.
	 * 
	 * @return Possible scales
	 */
	public static final float[] scales()
	{
		final DoubleTapZoomScale[] values = DoubleTapZoomScale.values();

		// A fresh array in declaration order on each call, here {2, 3, 4, 5}.
		final float[] scales = new float[values.length];
		int i = 0;

		for (final DoubleTapZoomScale value : values)
		{
			scales[i++] = value.getScale();
		}

		return scales;
	}

	/**
	 * Provide preferenceProvider for easy usage.
	 * 
	 * @return Preference provider
	 */
	public static final FloatPreferenceProvider<DoubleTapZoomScale> getProvider()
	{
		// Each scale is distinct, so getFloat followed by getEnum returns the same constant.
		return new FloatPreferenceProvider<DoubleTapZoomScale>()
		{
			@Override
			public float[] getPossibles()
			{
				return DoubleTapZoomScale.scales();
			}

			@Override
			public float getDefault()
			{
				return DoubleTapZoomScale.DEFAULT.getScale();
			}

			@Override
			public DoubleTapZoomScale getEnum(final float value)
			{
				return DoubleTapZoomScale.get(value);
			}

			@Override
			public float getFloat(final DoubleTapZoomScale value)
			{
				return value.getScale();
			}
		};
	}
}

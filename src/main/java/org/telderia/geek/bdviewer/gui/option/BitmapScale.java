/*
 * Lists image scale factors from 0.75 to 5.0, each with a label read when the enum initializes.
 * get converts a stored float back to a constant, scales lists every factor in declaration order,
 * and getProvider bundles both into a FloatPreferenceProvider whose default is MEDIUM's 1.0.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum BitmapScale
{
    SMALL(0.75f, R.string.option_image_scale_small),
    MEDIUM(1.0f, R.string.option_image_scale_medium),
    LARGE(1.5f, R.string.option_image_scale_large),
    HUGE(2.5f, R.string.option_image_scale_huge),
    MAX(5.0f, R.string.option_image_scale_max);

    public static final BitmapScale DEFAULT = MEDIUM;

    private final float scale;
    private final String text;

    private BitmapScale(final float scale, final int textId)
    {
        this.scale = scale;
        this.text = ChallengerViewer.getContext().getString(textId);
    }

    public float getScale()
    {
        return scale;
    }

    @Override
    public String toString()
    {
        return text;
    }

    /**
     * Unlike AnimatedScrollSpeed.get and Border.get, an unmatched value falls back to DEFAULT
     * rather than null; Float.compare makes matching exact, e.g. get(1.5f) gives LARGE while
     * get(1.25f) gives MEDIUM.
     */
    public static final BitmapScale get(final float scale)
    {
        BitmapScale result = DEFAULT;
        for (final BitmapScale value : values())
        {
            if (Float.compare(value.scale, scale) == 0)
            {
                result = value;
                break;
            }
        }
        return result;
    }

    /**
     * Result order follows the declaration, giving 0.75, 1.0, 1.5, 2.5 and 5.0.
     */
    public static final float[] scales()
    {
        final BitmapScale values[] = values();
        final float[] scales = new float[values.length];
        int i = 0;
        for (final BitmapScale value : values)
        {
            scales[i++] = value.getScale();
        }
        return scales;
    }

    /**
     * Because get never returns null, the provider's getEnum always yields a constant; getFloat
     * still needs a non-null argument.
     */
    public static final FloatPreferenceProvider<BitmapScale> getProvider()
    {
        return new FloatPreferenceProvider<BitmapScale>()
        {
            @Override
            public float[] getPossibles()
            {
                return scales();
            }

            @Override
            public float getDefault()
            {
                return DEFAULT.getScale();
            }

            @Override
            public BitmapScale getEnum(final float value)
            {
                return get(value);
            }

            @Override
            public float getFloat(final BitmapScale value)
            {
                return value.getScale();
            }
        };
    }
}

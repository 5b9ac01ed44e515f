/*
 * Enumerates the animated-scroll speed choices, each pairing a speed in pixels per second with a
 * label read from the application context when the enum class initializes, so that context must be
 * available first. get maps a stored long back to its constant, speeds lists every speed in
 * declaration order, and getProvider wraps both in a LongPreferenceProvider so a preference can
 * store the long and convert it back.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum AnimatedScrollSpeed
{
    /**
     * NONE is stored as the long 10000000, so a saved preference holds that number for it.
     */
    NONE(10000000L, R.string.option_animatedscroll_none),
    SLOWEST(250L, R.string.option_animatedscroll_slowest),
    VERY_SLOW(500L, R.string.option_animatedscroll_very_slow),
    SLOW(1000L, R.string.option_animatedscroll_slow),
    MEDIUM(2000L, R.string.option_animatedscroll_medium),
    FAST(3000L, R.string.option_animatedscroll_fast);

    public static final AnimatedScrollSpeed DEFAULT = MEDIUM;

    private final long speedInPxlPerSec;
    private final String text;

    private AnimatedScrollSpeed(final long speedInPxlPerSec, final int textId)
    {
        this.speedInPxlPerSec = speedInPxlPerSec;
        this.text = ChallengerViewer.getContext().getString(textId);
    }

    public long getSpeedInPxlPerSec()
    {
        return speedInPxlPerSec;
    }

    @Override
    public String toString()
    {
        return text;
    }

    /**
     * Returns the first constant whose speed matches exactly, or null when none does, e.g.
     * get(2000) gives MEDIUM and get(1500) gives null.
     */
    public static final AnimatedScrollSpeed get(final long speedInPxlPerSec)
    {
        AnimatedScrollSpeed result = null;
        for (final AnimatedScrollSpeed value : values())
        {
            if (value.speedInPxlPerSec == speedInPxlPerSec)
            {
                result = value;
                break;
            }
        }
        return result;
    }

    /**
     * Index i of the result is the speed of the i-th declared constant, e.g. index 0 holds
     * 10000000 and index 4 holds 2000.
     */
    public static final long[] speeds()
    {
        final AnimatedScrollSpeed values[] = values();
        final long[] speeds = new long[values.length];
        int i = 0;
        for (final AnimatedScrollSpeed value : values)
        {
            speeds[i++] = value.getSpeedInPxlPerSec();
        }
        return speeds;
    }

    /**
     * Builds a new provider on each call; its getEnum can return null for an unmatched long.
     */
    public static final LongPreferenceProvider<AnimatedScrollSpeed> getProvider()
    {
        return new LongPreferenceProvider<AnimatedScrollSpeed>()
        {
            @Override
            public long[] getPossibles()
            {
                return speeds();
            }

            @Override
            public long getDefault()
            {
                return DEFAULT.getSpeedInPxlPerSec();
            }

            @Override
            public AnimatedScrollSpeed getEnum(final long value)
            {
                return get(value);
            }

            @Override
            public long getLong(final AnimatedScrollSpeed value)
            {
                return value.getSpeedInPxlPerSec();
            }
        };
    }
}

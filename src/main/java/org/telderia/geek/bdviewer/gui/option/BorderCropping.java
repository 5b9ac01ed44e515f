/*
 * Defines four border-cropping levels, each carrying a label and two fractions, tolerance and
 * skipLimit, that grow with the level, from 0 and 0 for NO to 0.2 and 0.05 for AGGRESSIVE. Getters
 * expose both numbers, and NO is the default.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum BorderCropping
{
    NO(R.string.option_border_cropping_no, 0d, 0d),
    LIGHT(R.string.option_border_cropping_light, 0.1d, 0d),
    SIMPLE(R.string.option_border_cropping_simple, 0.15d, 0.01d),
    AGGRESSIVE(R.string.option_border_cropping_aggressive, 0.2d, 0.05d);

    public static final BorderCropping DEFAULT = BorderCropping.NO;

    private String text;
    private double tolerance;
    private double skipLimit;

    private BorderCropping(final int textId, final double tolerance,
            final double skipLimit)
    {
        this.text = ChallengerViewer.getContext().getString(textId);
        this.tolerance = tolerance;
        this.skipLimit = skipLimit;
    }

    public double getTolerance()
    {
        return tolerance;
    }

    public double getSkipLimit()
    {
        return skipLimit;
    }

    @Override
    public String toString()
    {
        return text;
    }
}

/*
 * Pairs an on/off bitmap filtering flag with a label loaded at enum initialization; isActive
 * exposes the flag, and get maps a boolean back to its constant.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum BitmapFilter
{
    NONE(false, R.string.option_bitmap_filter_none),
    ACTIVE(true, R.string.option_bitmap_filter_active);

    public static final BitmapFilter DEFAULT = ACTIVE;

    private final boolean filter;
    private final String text;

    private BitmapFilter(final boolean filter, final int textId)
    {
        this.filter = filter;
        this.text = ChallengerViewer.getContext().getString(textId);
    }

    public boolean isActive()
    {
        return filter;
    }

    @Override
    public String toString()
    {
        return text;
    }

    /**
     * Scans in declaration order for the constant with the matching flag; both booleans are
     * covered, so the loop always finds one and the null start value is never returned.
     */
    public static final BitmapFilter get(final boolean filter)
    {
        BitmapFilter result = null;
        for (final BitmapFilter value : values())
        {
            if (value.filter == filter)
            {
                result = value;
                break;
            }
        }
        return result;
    }
}

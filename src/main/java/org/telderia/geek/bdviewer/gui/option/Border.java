/*
 * Defines four border widths, each with a label read at enum initialization; getLineWidth exposes
 * the width, and get maps a stored width back to its constant.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum Border
{
    NONE(0, R.string.option_border_none),
    THIN(5, R.string.option_border_thin),
    MEDIUM(10, R.string.option_border_medium),
    THICK(15, R.string.option_border_thick);

    public static final Border DEFAULT = THIN;

    private int lineWidth;
    private String text;

    private Border(final int lineWidth, final int textId)
    {
        this.lineWidth = lineWidth;
        this.text = ChallengerViewer.getContext().getString(textId);
    }

    public int getLineWidth()
    {
        return lineWidth;
    }

    @Override
    public String toString()
    {
        return text;
    }

    /**
     * Matches exactly and returns null for any other width, e.g. get(10) gives MEDIUM while get(7)
     * gives null.
     */
    public static final Border get(final int lineWidth)
    {
        Border result = null;
        for (final Border value : values())
        {
            if (value.lineWidth == lineWidth)
            {
                result = value;
                break;
            }
        }
        return result;
    }
}

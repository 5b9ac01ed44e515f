/*
 * Pairs a day or night reading flag with a label read at enum initialization; isNightMode exposes
 * the flag, and get maps a boolean back to its constant.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum BookNightMode
{
    DAY(false, R.string.option_book_night_mode_day),
    NIGHT(true, R.string.option_book_night_mode_night);

    public static final BookNightMode DEFAULT = DAY;

    private final boolean nightMode;
    private final String text;

    private BookNightMode(final boolean nightMode, final int textId)
    {
        this.nightMode = nightMode;
        this.text = ChallengerViewer.getContext().getString(textId);
    }

    public boolean isNightMode()
    {
        return nightMode;
    }

    @Override
    public String toString()
    {
        return text;
    }

    /**
     * Both booleans have a constant, so the scan always matches and the null start value is never
     * returned, e.g. get(true) gives NIGHT.
     */
    public static final BookNightMode get(final boolean nightMode)
    {
        BookNightMode result = null;
        for (final BookNightMode value : values())
        {
            if (value.nightMode == nightMode)
            {
                result = value;
                break;
            }
        }
        return result;
    }
}

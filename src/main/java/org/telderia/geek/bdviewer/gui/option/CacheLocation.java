/*
 * Lists three cache location choices, LOCAL, INTERNAL_SDCARD and EXTERNAL_SDCARD, each with a
 * label resolved from the application context at enum initialization; toString returns the label,
 * and LOCAL is the default.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum CacheLocation
{
    LOCAL(
            R.string.option_cache_location_local),
    INTERNAL_SDCARD(
            R.string.option_cache_location_internal_sdcard),
    EXTERNAL_SDCARD(
            R.string.option_cache_location_sdcard);

    public static final CacheLocation DEFAULT = LOCAL;

    private final String text;

    private CacheLocation(final int textId)
    {
        this.text = ChallengerViewer.getContext().getString(textId);
    }

    @Override
    public String toString()
    {
        return text;
    }
}

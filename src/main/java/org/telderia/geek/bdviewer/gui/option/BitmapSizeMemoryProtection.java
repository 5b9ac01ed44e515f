/*
 * Toggles bitmap size memory protection, each of its two constants pairing a label, read from the
 * application context at enum initialization, with the flag that isActive returns; ACTIVE is the
 * default.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum BitmapSizeMemoryProtection
{
    ACTIVE(R.string.option_bitmap_size_memory_protection_active, true),
    NOT_ACTIVE(R.string.option_bitmap_size_memory_protection_not_active, false);

    public static final BitmapSizeMemoryProtection DEFAULT = ACTIVE;

    private final String text;
    private final boolean active;

    private BitmapSizeMemoryProtection(final int textId, final boolean active)
    {
        this.text = ChallengerViewer.getContext().getString(textId);
        this.active = active;
    }

    @Override
    public String toString()
    {
        return text;
    }

    public boolean isActive()
    {
        return active;
    }
}

/*
 * Offers two bitmap memory modes, each tying a label to a Bitmap.Config: RGB_565 for OPTIMIZED,
 * the default, and ARGB_8888 for NOT_OPTIMIZED.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.graphics.Bitmap;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum BitmapMemoryOptimization
{
    OPTIMIZED(
            R.string.option_bitmap_memory_optimization_optimized,
            Bitmap.Config.RGB_565),
    NOT_OPTIMIZED(
            R.string.option_bitmap_memory_optimization_not_optimized,
            Bitmap.Config.ARGB_8888);

    public static final BitmapMemoryOptimization DEFAULT = OPTIMIZED;

    private String text;

    /**
     * RGB_565 uses 2 bytes per pixel without alpha and ARGB_8888 uses 4, e.g. a 1000 x 2000 image
     * takes about 4 MB instead of 8 MB.
     */
    private final Bitmap.Config bitmapConfig;

    private BitmapMemoryOptimization(final int textId,
            final Bitmap.Config bitmapConfig)
    {
        this.text = ChallengerViewer.getContext().getString(textId);
        this.bitmapConfig = bitmapConfig;
    }

    @Override
    public String toString()
    {
        return text;
    }

    public Bitmap.Config getBitmapConfig()
    {
        return bitmapConfig;
    }
}

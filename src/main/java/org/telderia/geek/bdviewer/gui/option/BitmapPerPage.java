/*
 * Chooses how page images are laid out: single, double or split double page. Each constant holds a
 * label and one BitmapDirectory object created once when the enum initializes, which
 * getBitmapDirectory hands out.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.gui.page.BitmapDirectory;
import org.telderia.geek.bdviewer.gui.page.DoublePageBitmapDirectory;
import org.telderia.geek.bdviewer.gui.page.SinglePageBitmapDirectory;
import org.telderia.geek.bdviewer.gui.page.SplitDoublePageBitmapDirectory;

public enum BitmapPerPage
{
    SINGLE(
            R.string.option_bitmap_per_page_single,
            new SinglePageBitmapDirectory()),

    DOUBLE(
            R.string.option_bitmap_per_page_double,
            new DoublePageBitmapDirectory()),

    SPLIT(
            R.string.option_split_double_page,
            new SplitDoublePageBitmapDirectory());

    public static final BitmapPerPage DEFAULT = SINGLE;

    private final String text;
    /**
     * Every caller asking the same constant gets this same instance, so any state kept inside the
     * directory object is shared across them.
     */
    private final BitmapDirectory bitmapDirectory;

    private BitmapPerPage(final int textId,
            final BitmapDirectory bitmapDirectory)
    {
        this.text = ChallengerViewer.getContext().getString(textId);
        this.bitmapDirectory = bitmapDirectory;
    }

    @Override
    public String toString()
    {
        return text;
    }

    public BitmapDirectory getBitmapDirectory()
    {
        return bitmapDirectory;
    }
}

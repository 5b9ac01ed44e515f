/*
 * Shows one page while double-page mode is on, using the bitmap handling of PreLoadedBitmap as it
 * stands. Only drawing differs. Before delegating, the page number is mapped through
 * DoublePageBitmapDirectory.getIndexForDoublePage. Sizing, availability, caching and purging are
 * inherited, so the displayed and cached flags decide when the bitmap is recycled.
 */
package org.telderia.geek.bdviewer.gui.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.telderia.geek.bdviewer.gui.option.Border;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;
import org.telderia.geek.bdviewer.gui.page.DoublePageBitmapDirectory;

/**
 * SinglePageInDoublePageModePreLoadedBitmap.
 * Class used to display a single page in double page mode.
 *
 */
public final class SinglePageInDoublePageModePreLoadedBitmap extends PreLoadedBitmap {
  /**
   * Build a new instance.
   * @param bitmap Bitmap to save.
   */
  public SinglePageInDoublePageModePreLoadedBitmap(final Bitmap bitmap) {
    // The parent keeps this bitmap and recycles it on purge.
    super(bitmap);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void draw(final Canvas canvas,
                   final Matrix matrix,
                   final int pageNumber,
                   final int viewWidth,
                   final int viewHeight,
                   final float xScale,
                   final int deltaWidth,
                   final float pagePerRow,
                   final ScrollingOrientation scrollingOrientation,
                   final Border border,
                   final Paint paint) {
    // Every argument except the page number is passed on unchanged, so the delta-width shift and
    // the border drawing stay the parent's.
    super.draw(canvas,
               matrix,
               DoublePageBitmapDirectory.getIndexForDoublePage(pageNumber),
               viewWidth,
               viewHeight,
               xScale,
               deltaWidth,
               pagePerRow,
               scrollingOrientation,
               border,
               paint);
  }
}

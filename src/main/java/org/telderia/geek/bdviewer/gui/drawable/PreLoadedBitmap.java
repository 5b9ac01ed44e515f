package org.telderia.geek.bdviewer.gui.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.telderia.geek.bdviewer.core.ImageCache;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.option.Border;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;

/**
 * PreLoadedBitmap. Drawable item backed by an already loaded bitmap.
 *
 */
public class PreLoadedBitmap implements DrawableItem {
  /**
   * Logger.
   */
  private static final Logger LOG = LoggerBuilder.getLogger(PreLoadedBitmap.class.getName());

  /**
   * Bitmap to display.
   */
  private Bitmap bitmap;

  /**
   * Cached flag.
   */
  private boolean cached;

  /**
   * Displayed flag.
   */
  private boolean displayed;

  /**
   * Build a new instance.
   * @param bitmap Bitmap to save.
   */
  public PreLoadedBitmap(final Bitmap bitmap) {
    // The bitmap may be null. Every query then reports the item as unavailable.
    this.bitmap = bitmap;
  }

  /**
   * {@inheritDoc}
   * @see org.telderia.geek.bdviewer.gui.drawable.DrawableItem#isThumbNail()
   */
  public boolean isThumbNail() {
    // Always displayed as a full image.
    return Boolean.FALSE;
  }

  /**
   * {@inheritDoc}
   * @see org.telderia.geek.bdviewer.gui.drawable.DrawableItem#getHeight(int, int, org.telderia.geek.bdviewer.gui.option.ScrollingOrientation)
   */
  public int getHeight(final int maxWidth, final int maxHeight, final ScrollingOrientation scrollingOrientation) {
    // Returns the bitmap's own height, or -1 when it is null or recycled. The max sizes and
    // orientation are ignored.
    final int result;

    if (isAvailable() && (bitmap != null)) {
      result = bitmap.getHeight();
    } else {
      result = -1;
    }
    return result;
  }

  /**
   * {@inheritDoc}
   * @see org.telderia.geek.bdviewer.gui.drawable.DrawableItem#getWidth(int, int, org.telderia.geek.bdviewer.gui.option.ScrollingOrientation)
   */
  public int getWidth(final int maxWidth, final int maxHeight, final ScrollingOrientation scrollingOrientation) {
    final int result;

    if (isAvailable() && (bitmap != null)) {
      result = bitmap.getWidth();
    } else {
      result = -1;
    }
    return result;
  }

  /**
   * {@inheritDoc}
   * @see org.telderia.geek.bdviewer.gui.drawable.DrawableItem#isAvailable()
   */
  public boolean isAvailable() {
    // A recycled bitmap counts as unavailable, so no caller draws or measures it.
    return (bitmap != null) && (!bitmap.isRecycled());
  }

  /**
   * {@inheritDoc}
   * @see org.telderia.geek.bdviewer.gui.drawable.DrawableItem#purge()
   */
  public void purge() {
    // The field is cleared before the bitmap goes to ImageCache. isAvailable is then false, and a
    // second purge does nothing.
    if (isAvailable()) {
      // Recycle the bitmap.
      final Bitmap bitmapToRecycle = bitmap;
      bitmap = null;
      if (bitmapToRecycle != null) {
        ImageCache.getInstance().recycleBitmap(bitmapToRecycle);
      }
    }
  }

  /**
   * {@inheritDoc}
   * @see org.telderia.geek.bdviewer.gui.drawable.DrawableItem#draw(android.graphics.Canvas, android.graphics.Matrix, int, int, int, float, int, float, org.telderia.geek.bdviewer.gui.option.ScrollingOrientation, org.telderia.geek.bdviewer.gui.option.Border, android.graphics.Paint)
   */
  public void draw(final Canvas canvas,
                   Matrix matrix,
                   final int pageNumber,
                   final int viewWidth,
                   final int viewHeight,
                   final float xScale,
                   final int deltaWidth,
                   final float pagePerRow,
                   final ScrollingOrientation scrollingOrientation,
                   final Border border,
                   final Paint paint) {
    // Nothing is drawn with a null matrix or a missing or recycled bitmap.
    if ((matrix != null) && isAvailable()) {
      try {
        // The caller's matrix is copied rather than changed. preTranslate applies the shift before
        // the matrix, so deltaWidth is in bitmap pixels.
        if (deltaWidth != 0) {
          // Copy matrix.
          final Matrix newMatrix = new Matrix(matrix);
          newMatrix.preTranslate(deltaWidth, 0);
          matrix = newMatrix;
        }
        if (bitmap != null) {
          canvas.drawBitmap(bitmap,
                            matrix,
                            paint);
          BorderHelper.drawBitmapBorder(bitmap,
                                        canvas,
                                        matrix,
                                        border);
        }
      } catch (final Throwable th) {
        // Any Throwable while drawing is logged and swallowed, so a failed page does not abort the
        // caller's drawing.
        LOG.error("Error while drawing preloaded bitmap.",
                  th);
      }
    }
  }

  /**
   * {@inheritDoc}
   * @see org.telderia.geek.bdviewer.gui.drawable.DrawableItem#isCacheable()
   */
  public boolean isCacheable() {
    // Cacheable only while the bitmap is live.
    return isAvailable();
  }

  /**
   * {@inheritDoc}
   * @see org.telderia.geek.bdviewer.gui.drawable.DrawableItem#isVirtual()
   */
  public boolean isVirtual() {
    // Backed by a real bitmap.
    return Boolean.FALSE;
  }

  /**
   * {@inheritDoc}
   * @see org.telderia.geek.bdviewer.gui.drawable.DrawableItem#getBitmapToCache()
   */
  public Bitmap getBitmapToCache() {
    // Returns null after purge.
    return bitmap;
  }

  /**
   * {@inheritDoc}
   * @see org.telderia.geek.bdviewer.gui.drawable.DrawableItem#setCached(boolean)
   */
  public void setCached(final boolean cached) {
    // The bitmap is purged once it is neither cached nor displayed. Both flags start false, so
    // clearing either one before the other has been set purges at once.
    this.cached = cached;
    if (!cached && !displayed) {
      // If not cached and not displayed, then go away.
      purge();
    }
  }

  /**
   * {@inheritDoc}
   * @see org.telderia.geek.bdviewer.gui.drawable.DrawableItem#setDisplayed(boolean)
   */
  public void setDisplayed(final boolean displayed) {
    // Same purge rule as setCached.
    this.displayed = displayed;
    if (!cached && !displayed) {
      // If not cached and not displayed, then go away.
      purge();
    }
  }
}

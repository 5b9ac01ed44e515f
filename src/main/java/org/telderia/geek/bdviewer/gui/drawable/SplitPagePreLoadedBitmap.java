package org.telderia.geek.bdviewer.gui.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.telderia.geek.bdviewer.gui.option.Border;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;

/**
 * SplitPagePreLoadedBitmap. Class used to draw a single part of splitted page.
 */
public final class SplitPagePreLoadedBitmap implements DrawableItem {
  /**
   * Real bitmap.
   */
  private DrawableItem doublePage;
  /**
   * true if the left page is displayed, false else.
   */
  private final boolean leftPage;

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
   */
  public SplitPagePreLoadedBitmap(final DrawableItem doublePage,
                                 final boolean leftPage) {
    // doublePage may be null. The item is then unavailable, sizes are -1, and flags are false.
    // leftPage selects which half is drawn.
    this.doublePage = doublePage;
    this.leftPage = leftPage;
  }

  /**
   * {@inheritDoc}
   * @see org.telderia.geek.bdviewer.gui.drawable.DrawableItem#isThumbNail()
   */
  public boolean isThumbNail() {
    // Returns false when the underlying page is unavailable.
    final boolean result;

    if (isAvailable()) {
      result = doublePage.isThumbNail();
    } else {
      result = Boolean.FALSE;
    }
    return result;
  }

  /**
   * {@inheritDoc}
   * @see org.telderia.geek.bdviewer.gui.drawable.DrawableItem#getHeight(int, int, org.telderia.geek.bdviewer.gui.option.ScrollingOrientation)
   */
  public int getHeight(final int maxWidth, final int maxHeight, final ScrollingOrientation scrollingOrientation) {
    final int result;

    if (isAvailable()) {
      result = doublePage.getHeight(maxWidth,
                                    maxHeight,
                                    scrollingOrientation);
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
    // Half the double page width, rounded down by integer division: 801 gives 400. The height
    // stays that of the full page.
    final int result;

    if (isAvailable()) {
      result = doublePage.getWidth(maxWidth,
                                   maxHeight,
                                   scrollingOrientation) / 2;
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
    final boolean result;

    if (doublePage != null) {
      result = doublePage.isAvailable();
    } else {
      result = Boolean.FALSE;
    }
    return result;
  }

  /**
   * {@inheritDoc}
   * @see org.telderia.geek.bdviewer.gui.drawable.DrawableItem#purge()
   */
  public void purge() {
    // Purging recycles the whole double page, not only this half. Any other holder of the same
    // item loses it too.
    if (isAvailable()) {
      // Recycle the double image.
      doublePage.purge();
    }
  }

  /**
   * {@inheritDoc}
   * @see org.telderia.geek.bdviewer.gui.drawable.DrawableItem#draw(android.graphics.Canvas, android.graphics.Matrix, int, int, int, float, int, float, org.telderia.geek.bdviewer.gui.option.ScrollingOrientation, org.telderia.geek.bdviewer.gui.option.Border, android.graphics.Paint)
   */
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
    // The clip is saved here and restored at the end, so the half-page clip does not affect later
    // drawing on this canvas.
    canvas.save(Canvas.CLIP_SAVE_FLAG);

    final int height = canvas.getHeight();
    
    // Get transformation values
    final float[] values = new float[9];
    
    // matrix must not be null here, unlike in PreLoadedBitmap.draw.
    matrix.getValues(values);
    
    final float xBitmapTransl = values[Matrix.MTRANS_X];

    final int width = getWidth(viewWidth,
                               viewHeight,
                               scrollingOrientation);

    // Only x is limited; the clip spans the full canvas height. Example: translation 10, half
    // width 400, scale 0.5 clips x to 10..210.
    canvas.clipRect(xBitmapTransl,
                    0,
                    xBitmapTransl + width * values[Matrix.MSCALE_X],
                    height);

    // Now update delta width for real image, because
    // we have to draw only the wanted bitmap part.
    final int newDeltaWidth;
    // For the right half, the image is shifted left by one half width in bitmap pixels so that
    // half falls inside the clip. Example: deltaWidth 0 with width 400 gives -400.
    if (!leftPage) {
      newDeltaWidth = deltaWidth - width;
    } else {
      // Delta width is ok.
      newDeltaWidth = deltaWidth;
    }

    doublePage.draw(canvas,
                    matrix,
                    pageNumber,
                    viewWidth,
                    viewHeight,
                    xScale,
                    newDeltaWidth,
                    pagePerRow,
                    scrollingOrientation,
                    border,
                    paint);

    canvas.restore();
  }

  /**
   * {@inheritDoc}
   * @see org.telderia.geek.bdviewer.gui.drawable.DrawableItem#isCacheable()
   */
  public boolean isCacheable() {
    // A split page cannot be cached.
    return Boolean.FALSE;
  }

  /**
   * {@inheritDoc}
   * @see org.telderia.geek.bdviewer.gui.drawable.DrawableItem#isVirtual()
   */
  public boolean isVirtual() {
    final boolean result;

    // Returns false when the underlying page is unavailable.
    if (isAvailable()) {
      result = doublePage.isVirtual();
    } else {
      result = Boolean.FALSE;
    }
    return result;
  }

  /**
   * {@inheritDoc}
   * @see org.telderia.geek.bdviewer.gui.drawable.DrawableItem#getBitmapToCache()
   */
  public Bitmap getBitmapToCache() {
    // Not cacheable...
    return null;
  }

  /**
   * {@inheritDoc}
   * @see org.telderia.geek.bdviewer.gui.drawable.DrawableItem#setCached(boolean)
   */
  public void setCached(final boolean cached) {
    // Purges the shared double page once this half is neither cached nor displayed. Both flags
    // start false.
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
    this.displayed = displayed;
    if (!cached && !displayed) {
      // If not cached and not displayed, then go away.
      purge();
    }
  }
}

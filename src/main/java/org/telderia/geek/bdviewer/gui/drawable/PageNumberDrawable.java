package org.telderia.geek.bdviewer.gui.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import org.telderia.geek.bdviewer.gui.option.Border;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;

/**
 * Drawable item used to display page number.
 * @see DrawableItem
 */
public final class PageNumberDrawable implements DrawableItem {
  /**
   * Text size.
   */
  private static final int TEXT_HEIGHT = 20;

  /**
   * Border width.
   */
  private static final int BORDER_WIDTH = 2;

  /**
   * Ratio.
   */
  private static final float RATIO = 0.34f;

  /**
   * Paint used to draw page number.
   */
  private Paint paintText;

  /**
   * Paint used to draw page border.
   */
  private Paint paintBorder;

  /**
   * Build a new instance. 
   */
  public PageNumberDrawable() {
    // Both paints are built once and reused on every draw: white 20px sans-serif text and a 2px
    // white outline.
    paintText = new Paint();
    paintText.setAntiAlias(Boolean.TRUE);
    paintText.setTextSize(TEXT_HEIGHT);
    paintText.setTypeface(Typeface.SANS_SERIF);
    paintText.setColor(Color.WHITE);

    paintBorder = new Paint();
    paintBorder.setColor(Color.WHITE);
    paintBorder.setStyle(Paint.Style.STROKE);
    paintBorder.setStrokeWidth(BORDER_WIDTH);
  }

  /**
   * {@inheritDoc}
   * @see org.telderia.geek.bdviewer.gui.drawable.DrawableItem#purge()
   */
  public void purge() {
    // Nothing to do.
  }

  /**
   * {@inheritDoc}
   * @see org.telderia.geek.bdviewer.gui.drawable.DrawableItem#isAvailable()
   */
  public boolean isAvailable() {
    // Always available.
    return Boolean.TRUE;
  }

  /**
   * {@inheritDoc}
   * @see org.telderia.geek.bdviewer.gui.drawable.DrawableItem#isThumbNail()
   */
  public boolean isThumbNail() {
    // Always displayed as a thumbnail.
    return Boolean.TRUE;
  }

  /**
   * {@inheritDoc}
   * @see org.telderia.geek.bdviewer.gui.drawable.DrawableItem#getHeight(int, int, org.telderia.geek.bdviewer.gui.option.ScrollingOrientation)
   */
  public int getHeight(final int maxWidth, final int maxHeight, final ScrollingOrientation scrollingOrientation) {
    // Horizontal scrolling takes the full height; vertical takes RATIO of it, e.g. maxHeight 1000
    // gives 340. maxWidth is ignored here.
    final int result;

    if (scrollingOrientation == ScrollingOrientation.HORIZONTAL) {
      // In this case, the page uses the whole height.
      result = maxHeight;
    } else {
      // Use a fixed ratio of the screen.
      result = (int) (maxHeight * RATIO);
    }
    return result;
  }

  /**
   * {@inheritDoc}
   * @see org.telderia.geek.bdviewer.gui.drawable.DrawableItem#getWidth(int, int, org.telderia.geek.bdviewer.gui.option.ScrollingOrientation)
   */
  public int getWidth(final int maxWidth, final int maxHeight, final ScrollingOrientation scrollingOrientation) {
    // Mirror of getHeight: horizontal takes RATIO of the width (600 gives 204); vertical takes the
    // full width. maxHeight is ignored.
    final int result;

    if (scrollingOrientation == ScrollingOrientation.HORIZONTAL) {
      // Use a fixed ratio of the screen.
      result = (int) (maxWidth * RATIO);
    } else {
      // In this case, the page uses the whole width.
      result = maxWidth;
    }
    return result;
  }

  /**
   * {@inheritDoc}
   * @see org.telderia.geek.bdviewer.gui.drawable.DrawableItem#draw(android.graphics.Canvas, android.graphics.Matrix, int, int, int, float, int, float, org.telderia.geek.bdviewer.gui.option.ScrollingOrientation, org.telderia.geek.bdviewer.gui.option.Border, android.graphics.Paint)
   */
  public void draw(final Canvas canvas,
                   final Matrix transformation,
                   final int pageNumber,
                   final int viewWidth,
                   final int viewHeight,
                   final float xScale,
                   final int deltaWidth,
                   final float pagePerRow,
                   final ScrollingOrientation scrollingOrientation,
                   final Border border,
                   final Paint paint) {
    // Page numbers are shown one-based: pageNumber 0 displays "1".
    final String text = String.valueOf(pageNumber + 1);
    final Rect bounds = new Rect();
    paintText.getTextBounds(text,
                            0,
                            text.length(),
                            bounds);
    final float[] elements = new float[9];
    transformation.getValues(elements);

    // Map the top/left corner through the transformation.
    final float[] originalTransformValues = new float[2];
    final float[] values = new float[2];
    values[0] = 0;
    values[1] = 0;
    // The item's on-screen origin is where (0,0) lands under the transformation, so translation is
    // included.
    transformation.mapPoints(originalTransformValues,
                             values);
    
    // This is the text's origin.
    float originalXText = originalTransformValues[0];
    float originalYText = originalTransformValues[1];

    // Shift by the delta width, shared between the pages of the row.
    final float deltaXText = deltaWidth / pagePerRow;
    originalXText += deltaXText;

    // The box is the orientation size divided by pagePerRow, then truncated: horizontal, viewWidth
    // 600, pagePerRow 2 gives 204 / 2 = 102.
    final int width = (int) (getWidth(viewWidth,
                                      viewHeight,
                                      scrollingOrientation) / pagePerRow);
    final int height = (int) (getHeight(viewWidth,
                                        viewHeight,
                                        scrollingOrientation) / pagePerRow);

    // Both branches run the same arithmetic. Orientation affects the result only through getWidth
    // and getHeight above.
    if (scrollingOrientation == ScrollingOrientation.HORIZONTAL) {
      // Compute position to display the text.
      final float xText = (width * elements[Matrix.MSCALE_X] * xScale - bounds.width()) / 2;
      // drawText places the baseline, so half the text height is added to centre the glyphs
      // vertically. xScale scales both axes.
      final float yText = (height * elements[Matrix.MSCALE_Y] * xScale + bounds.height()) / 2;

      canvas.drawText(text,
                      originalXText + xText,
                      originalYText + yText,
                      paintText);

      // The outline covers the whole scaled box, starting at the shifted origin.
      final float yBottomRectangle = originalYText + height * elements[Matrix.MSCALE_Y] * xScale;
      final float xRightRectangle = originalXText + width * elements[Matrix.MSCALE_X] * xScale;
      canvas.drawRect(originalXText,
                      originalYText,
                      xRightRectangle,
                      yBottomRectangle,
                      paintBorder);
    } else {
      // Compute position to display the text.
      final float xText = (width * elements[Matrix.MSCALE_X] * xScale - bounds.width()) / 2;
      final float yText = (height * elements[Matrix.MSCALE_Y] * xScale + bounds.height()) / 2;

      canvas.drawText(text,
                      originalXText + xText,
                      originalYText + yText,
                      paintText);

      final float yBottomRectangle = originalYText + height * elements[Matrix.MSCALE_Y] * xScale;
      final float xRightRectangle = originalXText + width * elements[Matrix.MSCALE_X] * xScale;
      canvas.drawRect(originalXText,
                      originalYText,
                      xRightRectangle,
                      yBottomRectangle,
                      paintBorder);
    }
  }

  /**
   * {@inheritDoc}
   * @see org.telderia.geek.bdviewer.gui.drawable.DrawableItem#isCacheable()
   */
  public boolean isCacheable() {
    // No need for this kind of image to cache it.
    return Boolean.FALSE;
  }

  /**
   * {@inheritDoc}
   * @see org.telderia.geek.bdviewer.gui.drawable.DrawableItem#setCached(boolean)
   */
  public void setCached(final boolean cached) {
    // Not cacheable.
  }

  /**
   * {@inheritDoc}
   * @see org.telderia.geek.bdviewer.gui.drawable.DrawableItem#setDisplayed(boolean)
   */
  public void setDisplayed(final boolean displayed) {
    // Not cacheable.
  }

  /**
   * {@inheritDoc}
   * @see org.telderia.geek.bdviewer.gui.drawable.DrawableItem#getBitmapToCache()
   */
  public Bitmap getBitmapToCache() {
    // No bitmap available here.
    return null;
  }

  /**
   * {@inheritDoc}
   * @see org.telderia.geek.bdviewer.gui.drawable.DrawableItem#isVirtual()
   */
  public boolean isVirtual() {
    // No bitmap available here.
    return Boolean.TRUE;
  }
}

/*
 * A gallery cell that draws one thumbnail scaled to fill the cell, then its border, then a centred
 * page label on a rounded translucent box. GalleryBitmapAdapter calls setViewSize, then
 * setDrawableItem, and the scale matrix is built from that size. On each draw, the stored reading
 * orientation and the already-read overlay setting decide whether the thumbnail is drawn
 * greyscale. They also decide how the label numbers its pages. With no item, the cell is filled
 * light grey.
 */
package org.telderia.geek.bdviewer.gui.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.option.AlreadyReadOverlay;
import org.telderia.geek.bdviewer.gui.option.Border;
import org.telderia.geek.bdviewer.gui.option.ReadingOrientation;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;

/**
 * Stores a fixed size given by setViewSize in its own width and height fields. Rectangles, text
 * size and the matrix use those fields, while item.draw gets the View's laid-out getWidth and
 * getHeight.
 */
public final class GalleryImageView extends View {
  /**
   * Rectangle radius round.
   */
  private static final int ROUND_RECTANGLE_RADIUS = 12;

  /**
   * Rectangle margin.
   */
  private static final int ROUND_RECTANGLE_MARGIN = 10;

  /**
   * Text size.
   */
  private static final int TEXT_HEIGHT = 20;

  /**
   * Semi transparent color.
   */
  private static final int SEMI_TRANSPARENT = Color.argb(0x60,
                                                         0,
                                                         0,
                                                         0);

  /**
   * Paint for gallery text.
   */
  private Paint paintText;

  /**
   * Black 3 px outline of the label's rounded box.
   */
  private Paint paintRectangleBorder;

  /**
   * Translucent black fill behind the label.
   */
  private Paint paintFill;

  /**
   * Outline of the whole cell; its stroke width is set from border on each draw.
   */
  private Paint paintBorder;
 
  /**
   * Paint from setPaint, used for pages not shown as read; it may be null.
   */
  private Paint paint;

  /**
   * Light grey fill drawn when there is no item.
   */
  private Paint paintFillEmpty;

  /**
   * Greyscale paint for pages already read; its bitmap filtering follows paint.
   */
  private Paint paintRead;

  /**
   * Cell size from setViewSize; zero until that call.
   */
  private int width;
  private int height;

  private DrawableItem item;

  /**
   * Read by onDraw and passed to item.draw.
   */
  private Border border = Border.DEFAULT;
  
  /**
   * Page compared with page to choose the greyscale overlay.
   */
  private int readIndex;

  /**
   * Gallery position; in split mode its parity picks the a/b suffix.
   */
  private int index;

  /**
   * File page used for the label and the read test; pageCount is used for manga numbering.
   */
  private int page;
  private int pageCount;
  private final int textColor;

  /**
   * 2 shows a pair of pages, 0.5 half of a split page, and any other value a single page; it is
   * also passed to item.draw.
   */
  private float pagePerRow;

  /**
   * Scales the item's full size down to the cell; reset by each setDrawableItem.
   */
  private Matrix matrix = new Matrix();

  /**
   * Reused on every draw to hold the measured text and the label box.
   */
  private Rect textBounds = new Rect();
  private RectF drawingBounds = new RectF();

  public GalleryImageView(final Context context) {
    super(context);

    // textColor must be set before initPaint, which copies it into paintText.
    textColor = CoreHelper.getTextColorFromTheme(context);
    initPaint();
  }

  public GalleryImageView(final Context context, final AttributeSet attrs) {
    super(context, attrs);

    textColor = CoreHelper.getTextColorFromTheme(context);
    initPaint();
  }

  public GalleryImageView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);

    textColor = CoreHelper.getTextColorFromTheme(context);
    initPaint();
  }

  /**
   * Initialize all paints needed.
   */
  private void initPaint() {
    paintText = new Paint();
    paintText.setAntiAlias(Boolean.TRUE);
    paintText.setTextSize(TEXT_HEIGHT);
    paintText.setTypeface(Typeface.SANS_SERIF);
    paintText.setColor(textColor);
    
    paintFill = new Paint();
    paintFill.setAntiAlias(Boolean.TRUE);
    paintFill.setColor(SEMI_TRANSPARENT);
    paintFill.setStyle(Paint.Style.FILL);
    
    paintRectangleBorder = new Paint();
    paintRectangleBorder.setAntiAlias(Boolean.TRUE);
    paintRectangleBorder.setColor(Color.BLACK);
    paintRectangleBorder.setStyle(Paint.Style.STROKE);
    paintRectangleBorder.setStrokeWidth(3);
    
    paintBorder = new Paint();
    paintBorder.setColor(Color.BLACK);
    paintBorder.setStrokeWidth(Border.DEFAULT.getLineWidth());
    paintBorder.setStyle(Paint.Style.STROKE);
    
    paintFillEmpty = new Paint();
    paintFillEmpty.setColor(Color.LTGRAY);
    paintFillEmpty.setStyle(Paint.Style.FILL);

    paintRead = new Paint();
    // Greyscale filter, so read pages look faded next to unread ones.
    paintRead.setColorFilter(CoreHelper.getGreyScaleColorFilter());
  }


  @Override
  public void onDraw(final Canvas canvas) {
    final String readingOrientationString = CoreHelper.getStaticStringParameters(ChallengerViewer.PROPERTY_READING_ORIENTATION,
                                                                                 ReadingOrientation.DEFAULT.name());
    ReadingOrientation readingOrientation;
    try {
      // An unknown or malformed stored value falls back to the default orientation.
      readingOrientation = ReadingOrientation.valueOf(readingOrientationString);
    } catch (final Exception ex) {
      readingOrientation = ReadingOrientation.DEFAULT;
    }

    if (item != null) {
      final boolean useReadOverlay = CoreHelper.getStaticBooleanParameters(ChallengerViewer.PROPERTY_ALREADY_READ_OVERLAY_ACTIVE,
                                                                           AlreadyReadOverlay.DEFAULT.isActive());

      // Read means a lower page than readIndex in normal order, or a higher one in manga order;
      // with readIndex 5, page 3 turns grey in normal mode.
      if (useReadOverlay &&
          (((readingOrientation == ReadingOrientation.NORMAL) && (page < readIndex)) ||
           (readingOrientation == ReadingOrientation.MANGA) && (page > readIndex))) {
        // Scale 1 and delta width 0 because the matrix already fits the item to the cell.
        item.draw(canvas,
                  matrix,
                  page + 1,
                  getWidth(),
                  getHeight(),
                  1.f,
                  0,
                  pagePerRow,
                  ScrollingOrientation.HORIZONTAL,
                  border,
                  paintRead);
      } else {
        item.draw(canvas,
                  matrix,
                  page + 1,
                  getWidth(),
                  getHeight(),
                  1.f,
                  0,
                  pagePerRow,
                  ScrollingOrientation.HORIZONTAL,
                  border,
                  paint);
      }
    } else {
      canvas.drawRect(0,
                      0,
                      this.width - 1,
                      this.height - 1 ,
                      paintFillEmpty);
    }

    // Set again on each draw because setBorder may have changed the width since the last one.
    paintBorder.setStrokeWidth(border.getLineWidth());

    canvas.drawRect(0,
                    0,
                    this.width - 1,
                    this.height - 1 ,
                    paintBorder);
    final String text;
    // With page 4, a pair reads "5 - 6", and a split half reads "5a" at an odd index or "5b" at an
    // even one.
    if (readingOrientation == ReadingOrientation.NORMAL) {
      if (pagePerRow == 2.0f) {
        // 2 images
        text = String.valueOf(page + 1) + " - " + String.valueOf(page + 2);
      } else if (pagePerRow == 0.5f) {
        // Half of a split page.
        text = String.valueOf(page + 1) + ((index % 2 == 1) ?
                                           "a" :
                                           "b");
      } else {
        text = String.valueOf(page + 1);
      }
    } else {
      // Manga mode.
      final int mangaPage = pageCount - page;
 
      // With pageCount 20 and page 4, mangaPage is 16: a pair reads "16 - 15", and the split
      // suffixes are swapped, so an odd index gives "16b".
      if (pagePerRow == 2.0f) {
        // 2 images
        text = String.valueOf(mangaPage) + " - " + String.valueOf(mangaPage - 1);
      } else if (pagePerRow == 0.5f) {
        // Half of a split page.
        text = String.valueOf(mangaPage) + ((index % 2 == 1) ?
                                            "b" :
                                            "a");
      } else {
        text = String.valueOf(mangaPage);
      }
    }
    
    paintText.getTextBounds(text,
                            0,
                            text.length(),
                            textBounds);

    // Centres the text box. In a 270x405 cell with text 30 wide and 15 high, x = 120 and y = 210,
    // so the box spans 110,185 to 160,220.
    final int x = (width - textBounds.width()) / 2;
    final int y = (height + textBounds.height()) / 2;

    // Draw rectangular round.
    drawingBounds.set(x - ROUND_RECTANGLE_MARGIN,
                      y - textBounds.height() - ROUND_RECTANGLE_MARGIN,
                      x + textBounds.width() + ROUND_RECTANGLE_MARGIN,
                      y + ROUND_RECTANGLE_MARGIN);
    
    canvas.drawRoundRect(drawingBounds,
                         ROUND_RECTANGLE_RADIUS,
                         ROUND_RECTANGLE_RADIUS,
                         paintFill);

    canvas.drawRoundRect(drawingBounds,
                         ROUND_RECTANGLE_RADIUS,
                         ROUND_RECTANGLE_RADIUS,
                         paintRectangleBorder);
    
    // Text bounds are measured from the baseline. Taking away left and bottom puts the glyph box's
    // lower-left corner at x,y.
    canvas.drawText(text,
                    x - textBounds.left,
                    y - textBounds.bottom,
                    paintText);
  }

  public void setBorder(final Border border) {
    this.border = border;
  }

  public void setDrawableItem(final DrawableItem item) {
    this.item = item;
    if (item != null) {
    matrix.reset();
      // Scales each axis on its own: a 540x810 bitmap in a 270x405 cell gives 0.5 and 0.5. If
      // setViewSize has not yet been called, the scale is zero.
      final float xScale = width / (float)item.getWidth(width, height, ScrollingOrientation.HORIZONTAL);
      final float yScale = height / (float)item.getHeight(width, height, ScrollingOrientation.HORIZONTAL);
      matrix.postScale(xScale,
                       yScale);
    }
  }

  /**
   * setPage.
   * @param page new {@link #page} value.
   */
  public void setPage(final int page) {
    this.page = page;
  }

  /**
   * setPageCount.
   * @param pageCount new {@link #pageCount} value
   */
  public void setPageCount(final int pageCount) {
    this.pageCount = pageCount;
  }

  /**
   * setIndex.
   * @param index new {@link #index} value.
   */
  public void setIndex(final int index) {
    this.index = index;
  }

  /**
   * setReadIndex.
   * @param readIndex new {@link #readIndex} value.
   */
  public void setReadIndex(final int readIndex) {
    this.readIndex = readIndex;
  }

  public void setPagePerRow(final float number) {
    this.pagePerRow = number;
  }

  /**
   * setPaint.
   * @param paint new {@link #paint} value.
   */
  public void setPaint(final Paint paint) {
    this.paint = paint;
    if (paint == null) {
      // Bitmap filtering on read pages matches the normal paint, and is off when there is none.
      paintRead.setFilterBitmap(Boolean.FALSE);
    } else {
      paintRead.setFilterBitmap(paint.isFilterBitmap());
    }
  }
  
  public void setViewSize(final int width,
                          final int height) {
    this.width = width;
    this.height = height;
    // Text size grows with cell height using integer maths: 405*20/150 = 54.
    paintText.setTextSize(height * TEXT_HEIGHT / 150);
  }
}

package org.telderia.geek.bdviewer.gui.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.ImageCache;
import org.telderia.geek.bdviewer.gui.option.AlreadyReadOverlay;
import org.telderia.geek.bdviewer.gui.option.Border;

/**
 * GalleryLibraryComicView.
 */
public final class GalleryLibraryComicView extends ImageView {
  /** Empty string. */
  private static final String EMPTY = ""; //$NON-NLS-1$
  /** Margin for round rectangle. */
  private static final int ROUND_RECTANGLE_MARGIN = 10;
  /** Round rectangle radius. */
  private static final int ROUND_RECTANGLE_RADIUS = 12;
  /** Default text height. */
  private static final int TEXT_HEIGHT = 20;
  /** Semi transparent value. */
  private static final int SEMI_TRANSPARENT = Color.argb(96, 0, 0, 0);
  /** Point. */
  private static final char POINT = '.';
  /** Text color. */
  private final int textColor;
  /** View's height. */
  private int height;
  /** View's width. */
  private int width;
  /** Bitmap for view. */
  private Bitmap item;
  /** Matrix. */
  private Matrix matrix;
  /** Drawing name. */
  private String name;
  /** Paint for item. */
  private Paint paint;
  /** Paint for semi transparent filled rectangle behind name. */
  private Paint paintFill;
  /** Paint for drawing name. */
  private Paint paintText;
  /** Paint for border around name. */
  private Paint paintRectangleBorder;
  /** Paint for border around item. */
  private Paint paintBorder;
  /** Border parameter. */
  private Border border = Border.DEFAULT;
  /** Rectangle for text bounds. */
  private Rect textBounds = new Rect();
  /** Rectangle used for drawing bounds. */
  private RectF drawingBounds = new RectF();
  /** Paint fill empty. */
  private Paint paintFillEmpty;
  /** Paint fill readed comic item. */
  private Paint paintRead;
  /** Is read comic ? */
  private boolean read;

  /**
   * Constructor.
   * 
   * @param context
   *          Context.
   */
  public GalleryLibraryComicView(final Context context) {
    super(context);
    // The text color must be read before initPaint, which copies it into the text paint.
    this.textColor = CoreHelper.getTextColorFromTheme(context);
    initPaint();
  }

  /**
   * Constructor.
   * 
   * @param context
   *          Context.
   * @param attrs
   *          Attributes set.
   */
  public GalleryLibraryComicView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    this.textColor = CoreHelper.getTextColorFromTheme(context);
    initPaint();
  }

  /**
   * Constructor.
   * 
   * @param context
   *          Context.
   * @param attrs
   *          Attributes set.
   * @param defStyle
   *          Style definition.
   */
  public GalleryLibraryComicView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    this.textColor = CoreHelper.getTextColorFromTheme(context);
    initPaint();
  }

  /**
   * Initialize needed drawing object.
   */
  private void initPaint() {
    // Paint for text
    this.paintText = new Paint();
    this.paintText.setAntiAlias(true);
    this.paintText.setTextSize(TEXT_HEIGHT);
    this.paintText.setTypeface(Typeface.SANS_SERIF);
    this.paintText.setColor(this.textColor);

    // Paint for filled text rectangle.
    this.paintFill = new Paint();
    this.paintFill.setAntiAlias(true);
    this.paintFill.setColor(SEMI_TRANSPARENT);
    this.paintFill.setStyle(Style.FILL);

    // Paint for text bounds
    this.paintRectangleBorder = new Paint();
    this.paintRectangleBorder.setAntiAlias(true);
    this.paintRectangleBorder.setColor(Color.BLACK);
    this.paintRectangleBorder.setStyle(Style.STROKE);
    this.paintRectangleBorder.setStrokeWidth(3);

    // Paint for border of item.
    this.paintBorder = new Paint();
    this.paintBorder.setColor(Color.BLACK);
    // This is only the starting width; onDraw sets it again from the current border on every draw.
    this.paintBorder.setStrokeWidth(Border.DEFAULT.getLineWidth());
    this.paintBorder.setStyle(Style.STROKE);

    // Paint for draw empty box when item is not yet loaded.
    this.paintFillEmpty = new Paint();
    this.paintFillEmpty.setColor(Color.LTGRAY);
    this.paintFillEmpty.setStyle(Style.FILL);

    // Paint filter for alreay readed comic.
    this.paintRead = new Paint();
    this.paintRead.setColorFilter(CoreHelper.getGreyScaleColorFilter());
  }

  /** {@inheritDoc} */
  public void onDraw(final Canvas canvas) {
    // Without a bitmap, a light grey box fills the view in place of the cover.
    if (this.item != null) {
      final boolean useReadOverlay = CoreHelper.getStaticBooleanParameters(
          ChallengerViewer.PROPERTY_ALREADY_READ_OVERLAY_ACTIVE, AlreadyReadOverlay.DEFAULT.isActive());
      // The grey-scale paint is used only when the comic is read and the overlay option is on.
      // Otherwise the paint from setPaint is used, which may be null.
      if (this.read && useReadOverlay) {
        canvas.drawBitmap(this.item, this.matrix, this.paintRead);
      } else {
        canvas.drawBitmap(this.item, this.matrix, this.paint);
      }
    } else {
      canvas.drawRect(0, 0, this.width - 1, this.height - 1, this.paintFillEmpty);
    }
    if (this.name != null) {
      String nameTmp = this.name;
      // The width is refreshed here because setBorder can replace the border after the paints are
      // built.
      this.paintBorder.setStrokeWidth(this.border.getLineWidth());
      canvas.drawRect(0, 0, this.width - 1, this.height - 1, this.paintBorder);
      this.paintText.getTextBounds(nameTmp, 0, nameTmp != null ? nameTmp.length() : 0, this.textBounds);
      // The margin and the border line are taken off both sides. For example, a width of 200 with
      // a line width of 2 gives 200 - 10 - 10 - 4 = 176.
      int allowedWidth = this.width - ROUND_RECTANGLE_MARGIN - ROUND_RECTANGLE_MARGIN
          - (this.border.getLineWidth() * 2);
      if (this.textBounds.width() > allowedWidth) {
        // This estimates how many characters fit, assuming they are all about the same width. For
        // example, 40 characters measuring 300 px with 176 allowed gives 40 * 176 / 300 = 23.
        int maxLenght = nameTmp.length() * allowedWidth / this.textBounds.width();
        String extension = EMPTY;
        if (maxLenght > 0) {
          // The last three characters are kept aside so they can follow the "..." at the end.
          if (nameTmp.length() > 3) {
            extension = nameTmp.substring(nameTmp.length() - 3);
            nameTmp = nameTmp.substring(0, nameTmp.length() - 3);
            maxLenght -= 3;
          }

          if (nameTmp.charAt(nameTmp.length() - 1) == POINT && nameTmp.length() > 4) {
            extension = nameTmp.substring(nameTmp.length() - 4) + extension;
            nameTmp = nameTmp.substring(0, nameTmp.length() - 4);
            maxLenght -= 4;
          }

          if (maxLenght > 0 && maxLenght < nameTmp.length()) {
            // One character below the estimate is kept, leaving room for the dots.
            nameTmp = nameTmp.substring(0, maxLenght - 1);
          }

        }

        // The loop runs at least once, removing two characters per pass, until the shortened label
        // fits or one character is left. It measures the full displayed string, so textBounds ends
        // up matching what is drawn.
        do {
          if (nameTmp.length() > 2) {
            nameTmp = nameTmp.substring(0, nameTmp.length() - 2);
          }
          final String test = nameTmp + "..." + extension; //$NON-NLS-1$
          this.paintText.getTextBounds(test, 0, test != null ? test.length() : 0, this.textBounds);
        } while (this.textBounds.width() > allowedWidth && nameTmp.length() > 1);

        nameTmp += "..."; //$NON-NLS-1$
        nameTmp += extension;
      }

      // The label is centred using the bounds of the text actually drawn, which may be the
      // shortened one.
      final int x = (this.width - this.textBounds.width()) / 2;
      // The box bottom sits one margin above the view's bottom edge. The box rises by the text
      // height, one margin and TEXT_HEIGHT.
      this.drawingBounds.set(x - ROUND_RECTANGLE_MARGIN, this.height - 1 - this.textBounds.height()
          - ROUND_RECTANGLE_MARGIN - TEXT_HEIGHT, x + this.textBounds.width() + ROUND_RECTANGLE_MARGIN,
          this.height - 1 - ROUND_RECTANGLE_MARGIN);
      // The fill is drawn first so that the outline stays visible on top of it.
      canvas.drawRoundRect(this.drawingBounds, ROUND_RECTANGLE_RADIUS, ROUND_RECTANGLE_RADIUS, this.paintFill);
      canvas.drawRoundRect(this.drawingBounds, ROUND_RECTANGLE_RADIUS, ROUND_RECTANGLE_RADIUS,
          this.paintRectangleBorder);
      // The baseline sits TEXT_HEIGHT above the bottom edge and is lifted by the part of the text
      // below the baseline.
      canvas.drawText(nameTmp, x, this.height - 1 - TEXT_HEIGHT - this.textBounds.bottom,
          this.paintText);
    }
  }

  /**
   * Set border parameter.
   * 
   * @param border
   *          Border.
   */
  public void setBorder(final Border border) {
    this.border = border;
  }

  /**
   * Set bitmap item.
   * 
   * @param item
   *          New bitmap item.
   */
  public void setBitmapItem(final Bitmap item) {
    // The previous bitmap is held until the new one is installed, and only then handed back to the
    // cache.
    final Bitmap last = this.item;
    this.item = item;
    if (item != null) {
      // The bitmap is stretched to exactly the view size, so its aspect ratio is not kept. For
      // example, a 300x400 bitmap in a 150x200 view gives a scale of 0.5 by 0.5. setViewSize must
      // run first; with a width or height of 0 the scale is 0.
      final float ratioWidth = this.width / (float) item.getWidth();
      final float ratioHeight = this.height / (float) item.getHeight();
      this.matrix = new Matrix();
      this.matrix.postScale(ratioWidth, ratioHeight);
    }

    if (last != null) {
      ImageCache.getInstance().recycleBitmap(last);
    }
  }

  /**
   * Set comic's name.
   * 
   * @param name
   *          Item's name.
   */
  public void setName(final String name) {
    this.name = name;
  }

  /**
   * Is the comic already read.
   * 
   * @param read
   *          TRue if comic is already read, false otherwise.
   */
  public void setRead(final boolean read) {
    this.read = read;
  }

  /**
   * Set paint.
   * 
   * @param paint
   *          New paint object.
   */
  public void setPaint(final Paint paint) {
    this.paint = paint;
    if (paint == null) {
      // The grey-scale paint follows the bitmap filtering of the normal paint, so read and unread
      // covers scale alike.
      this.paintRead.setFilterBitmap(false);
    } else {
      this.paintRead.setFilterBitmap(paint.isFilterBitmap());
    }
  }

  /**
   * Set the view size.
   * 
   * @param w
   *          View's width.
   * @param h
   *          View's height.
   */
  public void setViewSize(final int w, final int h) {
    // The matrix is not rebuilt here, so call this before setBitmapItem. Text size uses integer
    // math: h = 300 gives 20, and h = 150 gives 10.
    this.width = w;
    this.height = h;
    // Text size scales with the view height.
    this.paintText.setTextSize(h * TEXT_HEIGHT / 300);
  }

}

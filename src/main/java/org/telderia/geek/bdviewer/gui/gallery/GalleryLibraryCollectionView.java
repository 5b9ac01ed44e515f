/*
 * An ImageView that draws a collection thumbnail by hand. It draws the cover stretched to the slot
 * through a scale matrix, greyed when marked read and the overlay option is on, or a light-gray
 * box when there is no bitmap. If a name is set, it then adds a border, a semi-transparent rounded
 * caption box and the name, cut with "..." to fit. The matrix is computed from the current width
 * and height, so setViewSize must come before setBitmapItem. The paints are built once per
 * instance; setViewSize rescales the text.
 */
package org.telderia.geek.bdviewer.gui.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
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

public final class GalleryLibraryCollectionView extends ImageView
{

   /**
    * Base text size in pixels for a 300-pixel-high view; setViewSize scales it in proportion.
    */
   private static final int TEXT_HEIGHT = 20;

   private static final int ROUND_RECTANGLE_RADIUS = 12;

   private final int textColor;

   private static final int ROUND_RECTANGLE_MARGIN = 10;

   /**
    * Black at alpha 96 of 255, the caption background.
    */
   private static final int SEMI_TRANSPARENT = Color.argb(96, 0, 0, 0);

   private Paint paint;

   private Paint paintText;

   private Paint paintFill;

   private Paint paintFillEmpty;

   private Paint paintBorder;

   private Paint paintRectangleBorder;

   /**
    * Draws read covers through a greyscale color filter.
    */
   private Paint paintRead;

   private Border border = Border.DEFAULT;

   private Rect textBounds = new Rect();

   private RectF drawingBounds = new RectF();

   private boolean read;

   /**
    * Scales the bitmap to width and height; it is rebuilt by every non-null setBitmapItem.
    */
   private Matrix matrix;

   /**
    * Slot size given by setViewSize; drawing uses it instead of the measured view size.
    */
   private int width;

   private int height;

   private Bitmap item;

   private String name;

   public GalleryLibraryCollectionView(Context context)
   {
      super(context);

      textColor = CoreHelper.getTextColorFromTheme(context);
      initPaint();
   }

   public GalleryLibraryCollectionView(Context context, AttributeSet attrs)
   {
      super(context, attrs);

      textColor = CoreHelper.getTextColorFromTheme(context);
      initPaint();
   }

   public GalleryLibraryCollectionView(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);

      textColor = CoreHelper.getTextColorFromTheme(context);
      initPaint();
   }

   /**
    * Called by every constructor after textColor is assigned, because the text paint takes that
    * color.
    */
   private void initPaint()
   {
      paintText = new Paint();
      paintText.setAntiAlias(true);
      paintText.setTextSize(TEXT_HEIGHT);
      paintText.setTypeface(Typeface.SANS_SERIF);
      paintText.setColor(textColor);

      paintFill = new Paint();
      paintFill.setAntiAlias(true);
      paintFill.setColor(SEMI_TRANSPARENT);
      paintFill.setStyle(Paint.Style.FILL);

      paintRectangleBorder = new Paint();
      paintRectangleBorder.setAntiAlias(true);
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
      paintRead.setColorFilter(CoreHelper.getGreyScaleColorFilter());
   }

   @Override
   public void onDraw(Canvas canvas)
   {
      if (item != null)
      {
         // The preference is read on every draw, so switching the overlay takes effect at the next
         // redraw.
         boolean useReadOverlay = CoreHelper.getStaticBooleanParameters(ChallengerViewer.PROPERTY_ALREADY_READ_OVERLAY_ACTIVE,
                                                                        AlreadyReadOverlay.DEFAULT.isActive());
         if (read && useReadOverlay)
         {
            canvas.drawBitmap(item, matrix, paintRead);
         }
         else
         {
            canvas.drawBitmap(item, matrix, paint);
         }
      }
      else
      {
         // When no image is provided, fill rectangle with LTGRAY
         canvas.drawRect(0, 0, width - 1, height - 1, paintFillEmpty);
      }

      // If name is null, no caption is displayed
      if (name != null)
      {
         String nameToDisplay = name;

         // Applied on each draw because setBorder can replace the border after the paints were
         // built.
         paintBorder.setStrokeWidth(border.getLineWidth());
         canvas.drawRect(0, 0, width - 1, height - 1, paintBorder);

         // Calculate, if necessary, a subString of the collection name with
         // "..." at the end of the caption
         paintText.getTextBounds(nameToDisplay, 0, nameToDisplay != null ? nameToDisplay.length() : 0, textBounds);
         // Room left for the text inside the caption box margins and the border, e.g. 253 - 20 -
         // 2*2 = 229 pixels for a two-pixel border.
         int widthLimit = width - ROUND_RECTANGLE_MARGIN * 2 - border.getLineWidth() * 2;
         if (textBounds.width() > widthLimit)
         {
            // First guess in proportion to the measured width, e.g. 30 characters measuring 300
            // pixels against 229 gives 30 * 229 / 300 = 22, cut to 21 characters.
            int cutLimit = nameToDisplay.length() * widthLimit / textBounds.width();
            if (cutLimit > 0)
            {
               nameToDisplay = nameToDisplay.substring(0, cutLimit - 1);
            }
            // Drops two characters per pass and re-measures with "..." appended, stopping when it
            // fits or one character is left; textBounds ends up holding the size of the final
            // text.
            do
            {
               nameToDisplay = nameToDisplay.substring(0, Math.max(0, nameToDisplay.length() - 2));
               int subStringLength = (nameToDisplay + "...").length();
               paintText.getTextBounds(nameToDisplay + "...", 0, subStringLength, textBounds);
            }
            while (textBounds.width() > widthLimit && nameToDisplay.length() > 1);

            nameToDisplay = nameToDisplay + "...";
         }

         // Knowing the size of the text, get the center position of the
         // rectangle!
         int xPos = (width - textBounds.width()) / 2;

         // Create rounded rectangle to draw the background of the text
         // according to the center of the text and the size of its bounds
         drawingBounds.set(xPos - ROUND_RECTANGLE_MARGIN, //
                           height - 1 - textBounds.height() - 3 * ROUND_RECTANGLE_MARGIN, //
                           xPos + textBounds.width() + ROUND_RECTANGLE_MARGIN, //
                           height - 1 - ROUND_RECTANGLE_MARGIN);
         // Fill first, then outline, so the outline stays visible over the fill.
         canvas.drawRoundRect(drawingBounds,
                              ROUND_RECTANGLE_RADIUS,
                              ROUND_RECTANGLE_RADIUS,
                              paintFill);
         canvas.drawRoundRect(drawingBounds,
                              ROUND_RECTANGLE_RADIUS,
                              ROUND_RECTANGLE_RADIUS,
                              paintRectangleBorder);
         // Subtracting the bounds offsets puts the glyphs' left edge at xPos and their bottom
         // TEXT_HEIGHT pixels above the last row.
         canvas.drawText(nameToDisplay,
                         xPos - textBounds.left,
                         height - 1 - TEXT_HEIGHT - textBounds.bottom,
                         paintText);
      }
   }

   public void setBorder(Border iBorder)
   {
      border = iBorder;
   }

   /**
    * Swaps in a new bitmap and recycles the previous one through ImageCache, so a caller must not
    * use the old bitmap after replacing it.
    */
   public void setBitmapItem(Bitmap iItem)
   {
      Bitmap oldItem = item;

      item = iItem;

      if (iItem != null)
      {
         // Each axis is scaled on its own, e.g. an 80x120 bitmap in a 253x380 slot gets factors of
         // about 3.16 and 3.17, so the aspect ratio can shift slightly.
         float scaleW = ((float) width) / iItem.getWidth();
         float scaleH = ((float) height) / iItem.getHeight();

         matrix = new Matrix();
         matrix.postScale(scaleW, scaleH);
      }

      // Recycle old image
      if (oldItem != null)
      {
         ImageCache.getInstance().recycleBitmap(oldItem);
      }
   }

   public void setName(String iName)
   {
      name = iName;
   }

   public void setAlreadyRead(boolean iRead)
   {
      read = iRead;
   }

   public void setPaint(Paint iPaint)
   {
      paint = iPaint;
   }

   public void setViewSize(int iWidth, int iHeight)
   {
      width = iWidth;
      height = iHeight;

      // Integer arithmetic, e.g. a height of 380 gives 20 * 380 / 300 = 25.
      paintText.setTextSize(TEXT_HEIGHT * iHeight / 300); // Must be dynamic
   }
}

/*
 * Renders one cell of the library grid: a cover bitmap scaled to fit inside the cell and centred,
 * greyed when the item is read and the overlay option is on, or a light grey fill when there is no
 * bitmap. On top of it sits a comic-count badge in the upper right for folders and a title label
 * along the bottom, cut to fit with an ellipsis. Display mode and text size are read from static
 * parameters on every draw. The caller must call setViewSize before setImageBitmap, because the
 * fit matrix is built from those sizes. Nothing shows until setInitialized(true) is called. The
 * plain setters do not request a redraw.
 */
package org.telderia.geek.bdviewer.library.gui;

import android.content.Context;
import android.content.SharedPreferences;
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
import org.telderia.geek.bdviewer.core.DrawHelper;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.gui.option.AlreadyReadOverlay;
import org.telderia.geek.bdviewer.gui.option.LibraryGridItemDisplay;
import org.telderia.geek.bdviewer.gui.option.LibraryText;

public final class FolderViewNodeThumbnailView extends ImageView {
    
    private static final int TEXT_HEIGHT = 24;
    /**
     * Padding in pixels between the text and the edge of its badge or label box: 20 for the
     * rounded "pretty" style and 10 for the square "clean" style.
     */
    private static final int ROUND_RECTANGLE_MARGIN_PRETTY = 20;
    private static final int ROUND_RECTANGLE_MARGIN_CLEAN = 10;
    private static final int ROUND_RECTANGLE_RADIUS = 12;
    /**
     * Black at alpha 96 of 255, about 38% opaque. It is the badge and label fill and the star's
     * second colour.
     */
    private static final int SEMI_TRANSPARENT = Color.argb(96, 0, 0, 0);
    
    /**
     * The bitmap last passed to setImageBitmap; null means onDraw paints the grey placeholder
     * instead.
     */
    private Bitmap bitmap;
    /**
     * Fit-inside transform from bitmap pixels to cell pixels, rebuilt on each non-null
     * setImageBitmap.
     */
    private Matrix matrix = new Matrix();
  
    private Paint paintLargeCleanCountText;
    private Paint paintMediumCleanCountText;
    private Paint paintSmallCleanCountText;
    private Paint paintLargePrettyCountText;
    private Paint paintMediumPrettyCountText;
    private Paint paintSmallPrettyCountText;
    
    private Paint paintLargeCleanNameText;
    private Paint paintMediumCleanNameText;
    private Paint paintSmallCleanNameText;
    private Paint paintLargePrettyNameText;
    private Paint paintMediumPrettyNameText;
    private Paint paintSmallPrettyNameText;
    
    private Paint paintFill;
    private Paint paintBitmap;
    private Paint paintRead;
    private Paint paintFillBlack;
    private Paint paintBorder;

    private Paint paintFillBackground;
    private Paint paintFillEmpty;
    
    /**
     * Scratch objects reused by every onDraw so drawing allocates no rectangles. textBounds always
     * holds the bounds of the text measured most recently.
     */
    private Rect textBounds = new Rect();
    private RectF drawingBounds = new RectF();
    
    /**
     * Cell size as given by setViewSize, not the measured size of the view. All layout and scaling
     * here uses these two values.
     */
    private int width ;
    private int height;
    private int comicCount;
    private int readComicCount;
    /**
     * Empty margin left or right (deltaX) or above and below (deltaY) of the scaled bitmap. The
     * title border uses them to frame only the image area.
     */
    private float deltaX;
    private float deltaY;
    private String name;
    private boolean read;
    private boolean bookmark;
    private FolderViewNodeType type;
    
    /**
     * Volatile, so a value written on any thread is seen by the next onDraw. While false, onDraw
     * paints only a transparent rectangle.
     */
    private volatile boolean initialized;

    /**
     * Colour taken from the context theme, used for all text and for the bookmark star.
     */
    private final int textColor;
    
    public FolderViewNodeThumbnailView(final Context context) {
        super(context);
        textColor = CoreHelper.getTextColorFromTheme(context);
        initPaint();
    }
    
    public FolderViewNodeThumbnailView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        textColor = CoreHelper.getTextColorFromTheme(context);
        initPaint();
    }
    
    public FolderViewNodeThumbnailView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        textColor = CoreHelper.getTextColorFromTheme(context);
        initPaint();
    }
    
    /**
     * Builds all paints once per instance: twelve text paints for three sizes times two styles for
     * names and counts, plus the fills, the border and the bitmap paints.
     */
    private void initPaint() {
        
        // The text sizes set below from this scale are replaced in onDraw from the cell width, so
        // they only last until the first draw.
        final int screenScale = Math.min(getHeight(), getWidth());
        
        paintLargePrettyNameText = new Paint();
        paintLargePrettyNameText.setAntiAlias(true);
        paintLargePrettyNameText.setTextSize(TEXT_HEIGHT);
        paintLargePrettyNameText.setTextSize(LibraryText.LARGE.getFontSize() * screenScale / 1000);
        paintLargePrettyNameText.setTypeface(Typeface.SANS_SERIF);
        paintLargePrettyNameText.setColor(textColor);
        
        paintMediumPrettyNameText = new Paint();
        paintMediumPrettyNameText.setAntiAlias(true);
        paintMediumPrettyNameText.setTextSize(TEXT_HEIGHT);
        paintMediumPrettyNameText.setTextSize(LibraryText.MEDIUM.getFontSize() * screenScale / 1000);
        paintMediumPrettyNameText.setTypeface(Typeface.SANS_SERIF);
        paintMediumPrettyNameText.setColor(textColor);
        
        paintSmallPrettyNameText = new Paint();
        paintSmallPrettyNameText.setAntiAlias(true);
        paintSmallPrettyNameText.setTextSize(TEXT_HEIGHT);
        paintSmallPrettyNameText.setTextSize(LibraryText.SMALL.getFontSize() * screenScale / 1000);
        paintSmallPrettyNameText.setTypeface(Typeface.SANS_SERIF);
        paintSmallPrettyNameText.setColor(textColor);
        
        paintLargeCleanNameText = new Paint();
        paintLargeCleanNameText.setAntiAlias(true);
        paintLargeCleanNameText.setTextSize(TEXT_HEIGHT);
        paintLargeCleanNameText.setTextSize(LibraryText.LARGE.getFontSize() * screenScale / 1000);
        paintLargeCleanNameText.setTypeface(Typeface.SANS_SERIF);
        paintLargeCleanNameText.setColor(textColor);
        
        paintMediumCleanNameText = new Paint();
        paintMediumCleanNameText.setAntiAlias(true);
        paintMediumCleanNameText.setTextSize(TEXT_HEIGHT);
        paintMediumCleanNameText.setTextSize(LibraryText.MEDIUM.getFontSize() * screenScale / 1000);
        paintMediumCleanNameText.setTypeface(Typeface.SANS_SERIF);
        paintMediumCleanNameText.setColor(textColor);
        
        paintSmallCleanNameText = new Paint();
        paintSmallCleanNameText.setAntiAlias(true);
        paintSmallCleanNameText.setTextSize(TEXT_HEIGHT);
        paintSmallCleanNameText.setTextSize(LibraryText.SMALL.getFontSize() * screenScale / 1000);
        paintSmallCleanNameText.setTypeface(Typeface.SANS_SERIF);
        paintSmallCleanNameText.setColor(textColor);
        
        paintLargePrettyCountText = new Paint();
        paintLargePrettyCountText.setAntiAlias(true);
        paintLargePrettyCountText.setTextSize(TEXT_HEIGHT);
        paintLargePrettyCountText.setTextSize(LibraryText.LARGE.getFontSize() * screenScale / 1000);
        paintLargePrettyCountText.setTypeface(Typeface.SANS_SERIF);
        paintLargePrettyCountText.setColor(textColor);
        
        paintMediumPrettyCountText = new Paint();
        paintMediumPrettyCountText.setAntiAlias(true);
        paintMediumPrettyCountText.setTextSize(TEXT_HEIGHT);
        paintMediumPrettyCountText.setTextSize(LibraryText.MEDIUM.getFontSize() * screenScale / 1000);
        paintMediumPrettyCountText.setTypeface(Typeface.SANS_SERIF);
        paintMediumPrettyCountText.setColor(textColor);
        
        paintSmallPrettyCountText = new Paint();
        paintSmallPrettyCountText.setAntiAlias(true);
        paintSmallPrettyCountText.setTextSize(TEXT_HEIGHT);
        paintSmallPrettyCountText.setTextSize(LibraryText.SMALL.getFontSize() * screenScale / 1000);
        paintSmallPrettyCountText.setTypeface(Typeface.SANS_SERIF);
        paintSmallPrettyCountText.setColor(textColor);
        
        paintLargeCleanCountText = new Paint();
        paintLargeCleanCountText.setAntiAlias(true);
        paintLargeCleanCountText.setTextSize(TEXT_HEIGHT);
        paintLargeCleanCountText.setTextSize(LibraryText.LARGE.getFontSize() * screenScale / 1000);
        paintLargeCleanCountText.setTypeface(Typeface.SANS_SERIF);
        paintLargeCleanCountText.setColor(textColor);
        
        paintMediumCleanCountText = new Paint();
        paintMediumCleanCountText.setAntiAlias(true);
        paintMediumCleanCountText.setTextSize(TEXT_HEIGHT);
        paintMediumCleanCountText.setTextSize(LibraryText.MEDIUM.getFontSize() * screenScale / 1000);
        paintMediumCleanCountText.setTypeface(Typeface.SANS_SERIF);
        paintMediumCleanCountText.setColor(textColor);
        
        paintSmallCleanCountText = new Paint();
        paintSmallCleanCountText.setAntiAlias(true);
        paintSmallCleanCountText.setTextSize(TEXT_HEIGHT);
        paintSmallCleanCountText.setTextSize(LibraryText.SMALL.getFontSize() * screenScale / 1000);
        paintSmallCleanCountText.setTypeface(Typeface.SANS_SERIF);
        paintSmallCleanCountText.setColor(textColor);
        
        paintFill = new Paint();
        paintFill.setAntiAlias(true);
        paintFill.setColor(SEMI_TRANSPARENT);
        paintFill.setStyle(Paint.Style.FILL);
        
        paintFillBlack = new Paint();
        paintFillBlack.setAntiAlias(true);
        paintFillBlack.setColor(Color.BLACK);
        paintFillBlack.setStyle(Paint.Style.FILL);
        
        paintBorder = new Paint();
        paintBorder.setAntiAlias(true);
        paintBorder.setColor(Color.BLACK);
        paintBorder.setStyle(Paint.Style.STROKE);
        paintBorder.setStrokeWidth(3);
        
        paintFillBackground = new Paint();
        paintFillBackground.setColor(Color.LTGRAY);
        paintFillBackground.setStyle(Paint.Style.FILL);
        
        paintFillEmpty = new Paint();
        paintFillEmpty.setColor(Color.TRANSPARENT);
        paintFillEmpty.setStyle(Paint.Style.FILL);
        
        // Paint for read items: a greyscale colour filter turns the cover grey.
        paintRead = new Paint();
        paintRead.setColorFilter(CoreHelper.getGreyScaleColorFilter());
        final SharedPreferences preference = Preference.getPreference(getContext());
        final boolean filterActivated = preference.getBoolean(ChallengerViewer.PROPERTY_FILTER_ACTIVE, true);
        // With filtering off, paintBitmap stays null and drawBitmap falls back to Canvas defaults.
        // paintRead keeps its greyscale filter but turns bitmap smoothing off.
        if (filterActivated) {
            paintBitmap = new Paint();
            paintBitmap.setFilterBitmap(true);
            paintRead.setFilterBitmap(true);
        } else {
            paintBitmap = null;
            paintRead.setFilterBitmap(false);
        }
    }
    
    /**
     * Keeps the bitmap for onDraw and builds a uniform scale by the smaller of the two ratios, so
     * the whole bitmap fits. The leftover space is split evenly on the long axis.
     */
    @Override
    public void setImageBitmap(final Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        this.bitmap = bitmap;
        if (bitmap != null) {
            matrix.reset();
            final int bitmapWidth = bitmap.getWidth();
            final int bitmapHeight = bitmap.getHeight();
            // Example: cell 200x300, bitmap 100x100 gives xRatio 2 and yRatio 3. The scale is 2,
            // giving a 200x200 image with deltaY (300-200)/2 = 50, centred vertically.
            final float xRatio = (float) this.width / bitmapWidth;
            final float yRatio = (float) this.height / bitmapHeight;
            if(xRatio < yRatio) {
                matrix.postScale(xRatio, xRatio);
                deltaX = 0;
                deltaY = (this.height - (bitmapHeight * xRatio)) / 2;
                matrix.postTranslate(0, deltaY);
            } else {
                matrix.postScale(yRatio, yRatio);
                deltaX = (this.width - (bitmapWidth * yRatio)) / 2;
                deltaY = 0;
                matrix.postTranslate(deltaX, 0);
            }
        } else {
            // With no bitmap the offsets are zeroed, so the title border spans the whole cell.
            deltaX = 0;
            deltaY = 0;
        }
    }
    
    /**
     * Draws in layers: bitmap or placeholder, then the count badge, then the bookmark star, then
     * the title border and label. Later layers cover earlier ones.
     */
    @Override
    public void onDraw(final Canvas canvas) {
        Paint paint;
        int startX;
        int startY;
        if (initialized) {
            if (bitmap != null) {
                // The read look needs both the item's read flag and the global overlay option.
                // Otherwise the normal bitmap paint is used.
                final boolean useReadOverlay = CoreHelper.getStaticBooleanParameters(ChallengerViewer.PROPERTY_ALREADY_READ_OVERLAY_ACTIVE, AlreadyReadOverlay.DEFAULT.isActive());
                if (read && useReadOverlay) {
                    paint = paintRead;
                } else {
                    paint = paintBitmap;
                } 
                canvas.drawBitmap(bitmap, matrix, paint);
            } else {
                // Placeholder fill for a cell with no cover yet.
                canvas.drawRect(0 , 0 , width - 1, height - 1, paintFillBackground);
            }
            
            // The stored names are parsed with valueOf. An unknown or null name throws, and the
            // catch falls back to DEFAULT so a bad stored value cannot break drawing.
            final String libraryGridItemDisplayString = CoreHelper.getStaticStringParameters(ChallengerViewer.PROPERTY_LIBRARY_GRID_ITEM_DISPLAY_MODE, LibraryGridItemDisplay.DEFAULT.name());
            LibraryGridItemDisplay libraryGridItemDisplay;
            try {
                libraryGridItemDisplay = LibraryGridItemDisplay.valueOf(libraryGridItemDisplayString);
            } catch (Exception e) {
                libraryGridItemDisplay = LibraryGridItemDisplay.DEFAULT;
            }
            final String libraryTextString = CoreHelper.getStaticStringParameters(ChallengerViewer.PROPERTY_LIBRARY_TEXT_TYPE, LibraryText.DEFAULT.name());
            LibraryText libraryText;
            try {
                libraryText = LibraryText.valueOf(libraryTextString);
            } catch (Exception e) {
                libraryText = LibraryText.DEFAULT;
            }
            final Paint textFontPaint;
            final Paint countFontPaint;
            // Picks the matching name and count paints for each of the six text settings: plain
            // sizes use the pretty paints, *_CLEAN sizes use the clean ones.
            switch (libraryText) {
                case SMALL:
                    textFontPaint = paintSmallPrettyNameText;
                    countFontPaint = paintSmallPrettyCountText;
                    break;
                case MEDIUM:
                    textFontPaint = paintMediumPrettyNameText;
                    countFontPaint = paintMediumPrettyCountText;
                    break;
                case LARGE:
                    textFontPaint = paintLargePrettyNameText;
                    countFontPaint = paintLargePrettyCountText;
                    break;
                case SMALL_CLEAN:
                    textFontPaint = paintSmallCleanNameText;
                    countFontPaint = paintSmallCleanCountText;
                    break;
                case MEDIUM_CLEAN:
                    textFontPaint = paintMediumCleanNameText;
                    countFontPaint = paintMediumCleanCountText;
                    break;
                case LARGE_CLEAN:
                    textFontPaint = paintLargeCleanNameText;
                    countFontPaint = paintLargeCleanCountText;
                    break;
                default:
                    textFontPaint = null;
                    countFontPaint = null;
                    break;
            }
            // Sizes scale with cell width, and count text is three times the name text. Example:
            // font size 30 and width 300 give name text 30 and count text 90.
            textFontPaint.setTextSize(libraryText.getFontSize() * width / 300);
            countFontPaint.setTextSize(libraryText.getFontSize() * width / 100);
            
            // The badge shows only on folders, in the four modes that include a count.
            if (type == FolderViewNodeType.FOLDER && (libraryGridItemDisplay == LibraryGridItemDisplay.COUNT || libraryGridItemDisplay == LibraryGridItemDisplay.TITLE_AND_COUNT || libraryGridItemDisplay == LibraryGridItemDisplay.READ_COUNT || libraryGridItemDisplay == LibraryGridItemDisplay.TITLE_AND_READ_COUNT)) {
                final String text;
                if (libraryGridItemDisplay == LibraryGridItemDisplay.COUNT || libraryGridItemDisplay == LibraryGridItemDisplay.TITLE_AND_COUNT) {
                    text = String.valueOf(comicCount);
                } else {
                    text = readComicCount + "/" + comicCount;
                }
                countFontPaint.getTextBounds(text, 0, text.length(), textBounds);
                
                // The text's right edge sits at 4/5 of the width and its bottom at one tenth of
                // the height plus the text height. Example: width 200, height 300, text 40x30
                // gives startX 120, startY 60.
                startX = (width * 4 / 5) - textBounds.width();
                startY = (height / 10) + textBounds.height();
                
                if (libraryText.isClean()) {
                    drawingBounds.set(startX - ROUND_RECTANGLE_MARGIN_CLEAN, startY - textBounds.height() - ROUND_RECTANGLE_MARGIN_CLEAN, startX + textBounds.width() + ROUND_RECTANGLE_MARGIN_CLEAN, startY + ROUND_RECTANGLE_MARGIN_CLEAN);
                    canvas.drawRect(drawingBounds, paintFillBlack);
                    // Subtracting textBounds.left and bottom moves the glyph box onto the
                    // rectangle startX..startX+w, startY-h..startY, so the padding comes out even
                    // on all sides.
                    canvas.drawText(text, startX - textBounds.left, startY - textBounds.bottom, countFontPaint);
                } else {
                    drawingBounds.set(startX - ROUND_RECTANGLE_MARGIN_PRETTY, startY - textBounds.height() - ROUND_RECTANGLE_MARGIN_PRETTY, startX + textBounds.width() + ROUND_RECTANGLE_MARGIN_PRETTY, startY + ROUND_RECTANGLE_MARGIN_PRETTY);
                    // The pretty style fills a semi-transparent rounded box, then strokes the same
                    // box with the 3-pixel black border.
                    canvas.drawRoundRect(drawingBounds, ROUND_RECTANGLE_RADIUS, ROUND_RECTANGLE_RADIUS, paintFill);
                    canvas.drawRoundRect(drawingBounds, ROUND_RECTANGLE_RADIUS, ROUND_RECTANGLE_RADIUS, paintBorder);
                    canvas.drawText(text, startX - textBounds.left, startY - textBounds.bottom, countFontPaint);
                }
            }
            // The title layer applies to any node type in the three title modes. The star is drawn
            // even when the name is null.
            if (libraryGridItemDisplay == LibraryGridItemDisplay.TITLE || libraryGridItemDisplay == LibraryGridItemDisplay.TITLE_AND_COUNT || libraryGridItemDisplay == LibraryGridItemDisplay.TITLE_AND_READ_COUNT) {
                if (bookmark) {
                    // Star coordinates and sizes are fractions of the cell size, so the star
                    // scales with the cell.
                    DrawHelper.drawStar(canvas, width / 8, width / 6, width / 8, height / 8, textColor, SEMI_TRANSPARENT);
                }
                String nameToDisplay = name;
                if (nameToDisplay != null) {
                    // Frames the fitted image area, using the offsets from setImageBitmap, just
                    // inside the cell edge.
                    canvas.drawRect(deltaX, deltaY, width - deltaX - 1, height - deltaY - 1, paintBorder);
                    int nameLength;
                    if (nameToDisplay != null) {
                        nameLength = nameToDisplay.length();
                    } else {
                        nameLength = 0;
                    }
                    textFontPaint.getTextBounds(nameToDisplay, 0, nameLength, textBounds);
                    // Usable label width: the cell width less 42 pixels.
                    final int widthLimit = width - 40 - 2;
                    if (textBounds.width() > widthLimit) {
                        // Shorten the name until it fits with an ellipsis appended
                        int cutLimit = (nameLength * widthLimit) / textBounds.width(); 
                        
                        // First estimate, in proportion to how far the text overflows. Example: 40
                        // characters measuring 400 with widthLimit 200 gives cutLimit 20, so the
                        // name is cut to 19 characters. A cutLimit of zero or less skips this
                        // step.
                        if (cutLimit > 0) {
                            nameToDisplay = nameToDisplay.substring(0, cutLimit - 1);
                        }
                        // Each pass drops two more characters and measures the result with "..."
                        // added. The Math.max guard lets the name shrink to empty, which ends the
                        // loop even when nothing fits. In the example above, the first pass tries
                        // 17 characters plus "...".
                        do {
                            nameToDisplay = nameToDisplay.substring(0, Math.max(0, nameToDisplay.length() - 2));
                            String toDisplay = nameToDisplay + "...";
                            if (toDisplay != null) {
                                nameLength = toDisplay.length();
                            } else {
                                nameLength = 0;
                            }
                            textFontPaint.getTextBounds(toDisplay, 0, nameLength, textBounds);
                        } while (textBounds.width() > widthLimit && nameToDisplay.length() > 0);
                        // After the loop, textBounds already holds the bounds of this ellipsised
                        // string, which the layout below relies on.
                        nameToDisplay = nameToDisplay + "...";
                    }
                    // Centres the label horizontally on its measured width.
                    startX = (width - textBounds.width()) / 2;
                    if (libraryText.isClean()) {
                        // Clean label: the box bottom sits 10 above the last row and its height is
                        // the text plus 30. The text bottom sits at 20 above, which leaves 10 of
                        // padding above and below the text.
                        drawingBounds.set(startX - ROUND_RECTANGLE_MARGIN_CLEAN, height - 1 - textBounds.height() - ROUND_RECTANGLE_MARGIN_CLEAN - ROUND_RECTANGLE_MARGIN_CLEAN - ROUND_RECTANGLE_MARGIN_CLEAN, startX + textBounds.width() + ROUND_RECTANGLE_MARGIN_CLEAN, height - 1 - ROUND_RECTANGLE_MARGIN_CLEAN);
                        canvas.drawRect(drawingBounds, paintFillBlack);
                        canvas.drawText(nameToDisplay, startX - textBounds.left, height - 1 - ROUND_RECTANGLE_MARGIN_CLEAN - ROUND_RECTANGLE_MARGIN_CLEAN - textBounds.bottom, textFontPaint);
                    } else {
                        // Pretty label: all margins double. Example: height 300 and text height 30
                        // give a box from 209 to 279 and text from 229 to 259, with 20 of padding
                        // each side.
                        drawingBounds.set(startX - ROUND_RECTANGLE_MARGIN_PRETTY, height - 1 - textBounds.height() - ROUND_RECTANGLE_MARGIN_PRETTY - ROUND_RECTANGLE_MARGIN_PRETTY - ROUND_RECTANGLE_MARGIN_PRETTY, startX + textBounds.width() + ROUND_RECTANGLE_MARGIN_PRETTY, height - 1 - ROUND_RECTANGLE_MARGIN_PRETTY);
                        canvas.drawRoundRect(drawingBounds, ROUND_RECTANGLE_RADIUS, ROUND_RECTANGLE_RADIUS, paintFill);
                        canvas.drawRoundRect(drawingBounds, ROUND_RECTANGLE_RADIUS, ROUND_RECTANGLE_RADIUS, paintBorder);
                        canvas.drawText(nameToDisplay, startX - textBounds.left, height - 1 - ROUND_RECTANGLE_MARGIN_PRETTY - ROUND_RECTANGLE_MARGIN_PRETTY - textBounds.bottom, textFontPaint);
                    }
                }
                
            }
        } else {
            // An uninitialised cell draws only a transparent fill, so it looks empty.
            canvas.drawRect(0 , 0 , width - 1, height - 1, paintFillEmpty);
        }
    }

    /**
     * This and the following setters only store state. None of them invalidates the view, so the
     * caller must cause the redraw.
     */
    public void setComicCount(final int comicCount) {
        this.comicCount = comicCount;
    }

    public void setReadComicCount(final int readComicCount) {
        this.readComicCount = readComicCount;
    }

    public void setName(final String name) {
        this.name = name;
    }
    
    public void setRead(final boolean read) {
        this.read = read;
    }
    
    public void setFolderType(final FolderViewNodeType type) {
        this.type = type;
    }

    /**
     * Must come before setImageBitmap; with width and height still zero, the fit ratios are zero
     * and the bitmap scales to nothing.
     */
    public void setViewSize(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Returns the full name; the ellipsised form exists only inside onDraw.
     */
    public String getName() {
        return name;
    }

    /**
     * Gates all drawing in onDraw. It is meant to be set once the other fields are filled in.
     */
    public void setInitialized(final boolean initialized) {
        this.initialized = initialized;
    }

    public void setBookmark(final boolean bookmark) {
        this.bookmark = bookmark;
    }
}

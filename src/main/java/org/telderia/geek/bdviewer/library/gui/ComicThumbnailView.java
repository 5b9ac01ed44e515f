/*
 * Draws one library grid cell for a book: the cover scaled to fit inside a fixed cell, greyed out
 * when the book is read and the overlay option is on, a star when bookmarked, and the name in a
 * box near the bottom edge. Callers must call setViewSize before setImageBitmap, because the fit
 * matrix is built from the stored width and height. Nothing but a transparent rectangle is painted
 * until setInitialized(true) is called. The bitmap filtering preference is read once while the
 * paints are built, while the overlay, display mode and text type options are read again on every
 * draw.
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

/**
 * Thumbnail view implementation for books.
 * 
 */
public final class ComicThumbnailView extends ImageView {

	/** Empty string */
	private static final String EMPTY= "";

	/** Point */
	private static final char POINT= '.';

	/** Text height */
	private static final int TEXT_HEIGHT= 24;

	/** Round rectangle radius */
	private static final int ROUND_RECTANGLE_RADIUS= 12;

	/** Round rectangle margin for clean text */
	private static final int ROUND_RECTANGLE_MARGIN_CLEAN= 10;

	/** Round rectangle margin for pretty text */
	private static final int ROUND_RECTANGLE_MARGIN_PRETTY= 20;

	/** Semi transparent color */
	private static final int SEMI_TRANSPARENT= Color.argb(96, 0, 0, 0);

	/** Text color */
	private final int textColor;

	/** Is initialized ? */
	private volatile boolean initialized;

	/** Small pretty name text Paint */
	private Paint paintSmallPrettyNameText;

	/** Medium pretty name text Paint */
	private Paint paintMediumPrettyNameText;

	/** Large pretty name text Paint */
	private Paint paintLargePrettyNameText;

	/** Small clean name text Paint */
	private Paint paintSmallCleanNameText;

	/** Medium clean name text Paint */
	private Paint paintMediumCleanNameText;

	/** Large clean name text Paint */
	private Paint paintLargeCleanNameText;

	/** Fill Paint */
	private Paint paintFill;

	/** Fill black Paint */
	private Paint paintFillBlack;

	/** Border Paint */
	private Paint paintBorder;

	/** Fill background Paint */
	private Paint paintFillBackground;

	/** Matrix */
	private Matrix matrix= new Matrix();

	/** Bitmap Paint */
	private Paint paintBitmap;

	/** Fill empty paint */
	private Paint paintFillEmpty;

	/** Text bounds */
	private Rect textBounds= new Rect();

	/** Drawing bounds */
	private RectF drawingBounds= new RectF();

	/** Delta X */
	private float deltaX;

	/** Delta Y */
	private float deltaY;

	/** Width */
	private int width;

	/** Height */
	private int height;

	/** Paint for read overlay */
	private Paint paintRead;

	/** Bitmap */
	private Bitmap bitmap;

	/** Name */
	private String name;

	/** Is comic book read ? */
	private boolean read;

	/** Bookmark */
	private boolean bookmark;

	/**
	 * Constructor.
	 * 
	 * @param context the Android {@link Context}.
	 */
	public ComicThumbnailView(Context context) {
		super(context);

		// Must be set before initPaint, which gives this color to every caption paint; onDraw also
		// passes it to the bookmark star.
		textColor= CoreHelper.getTextColorFromTheme(context);

		this.initPaint();
	}

	/**
	 * Constructor.
	 * 
	 * @param context the Android {@link Context}.
	 * @param attrs the {@link AttributeSet}.
	 */
	public ComicThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);

		textColor= CoreHelper.getTextColorFromTheme(context);

		this.initPaint();
	}

	/**
	 * Constructor.
	 * 
	 * @param context the Android {@link Context}.
	 * @param attrs the {@link AttributeSet}.
	 * @param defStyle style definition.
	 */
	public ComicThumbnailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		textColor= CoreHelper.getTextColorFromTheme(context);

		this.initPaint();
	}

	/**
	 * Init {@link Paint} instances.
	 */
	private void initPaint() {
		// Scale === smallest size
		final int scale= Math.min(this.getHeight(), this.getWidth());

		// Small
		paintSmallPrettyNameText= new Paint();
		// The scale comes from getHeight/getWidth while the constructor is still running, so it
		// reflects the view size at that moment; onDraw sets the caption size again from the
		// stored width before measuring, so the size chosen here does not reach the screen.
		paintSmallPrettyNameText.setAntiAlias(true);
		paintSmallPrettyNameText.setTextSize(TEXT_HEIGHT);
		paintSmallPrettyNameText.setTextSize((LibraryText.SMALL.getFontSize() * scale) / 1000);
		paintSmallPrettyNameText.setTypeface(Typeface.SANS_SERIF);
		paintSmallPrettyNameText.setColor(textColor);

		// Medium
		paintMediumPrettyNameText= new Paint();
		paintMediumPrettyNameText.setAntiAlias(true);
		paintMediumPrettyNameText.setTextSize(TEXT_HEIGHT);
		paintMediumPrettyNameText.setTextSize((LibraryText.MEDIUM.getFontSize() * scale) / 1000);
		paintMediumPrettyNameText.setTypeface(Typeface.SANS_SERIF);
		paintMediumPrettyNameText.setColor(textColor);

		// Large
		paintLargePrettyNameText= new Paint();
		paintLargePrettyNameText.setAntiAlias(true);
		paintLargePrettyNameText.setTextSize(TEXT_HEIGHT);
		paintLargePrettyNameText.setTextSize((LibraryText.LARGE.getFontSize() * scale) / 1000);
		paintLargePrettyNameText.setTypeface(Typeface.SANS_SERIF);
		paintLargePrettyNameText.setColor(textColor);

		// Small
		paintSmallCleanNameText= new Paint();
		paintSmallCleanNameText.setAntiAlias(true);
		paintSmallCleanNameText.setTextSize(TEXT_HEIGHT);
		paintSmallCleanNameText.setTextSize((LibraryText.SMALL.getFontSize() * scale) / 1000);
		paintSmallCleanNameText.setTypeface(Typeface.SANS_SERIF);
		paintSmallCleanNameText.setColor(textColor);

		// Medium
		paintMediumCleanNameText= new Paint();
		paintMediumCleanNameText.setAntiAlias(true);
		paintMediumCleanNameText.setTextSize(TEXT_HEIGHT);
		paintMediumCleanNameText.setTextSize((LibraryText.MEDIUM.getFontSize() * scale) / 1000);
		paintMediumCleanNameText.setTypeface(Typeface.SANS_SERIF);
		paintMediumCleanNameText.setColor(textColor);

		// Large
		paintLargeCleanNameText= new Paint();
		paintLargeCleanNameText.setAntiAlias(true);
		paintLargeCleanNameText.setTextSize(TEXT_HEIGHT);
		paintLargeCleanNameText.setTextSize((LibraryText.LARGE.getFontSize() * scale) / 1000);
		paintLargeCleanNameText.setTypeface(Typeface.SANS_SERIF);
		paintLargeCleanNameText.setColor(textColor);

		paintFill= new Paint();
		paintFill.setAntiAlias(true);
		paintFill.setColor(SEMI_TRANSPARENT);
		paintFill.setStyle(Paint.Style.FILL);

		paintFillBlack= new Paint();
		paintFillBlack.setAntiAlias(true);
		paintFillBlack.setColor(Color.BLACK);
		paintFillBlack.setStyle(Paint.Style.FILL);

		paintBorder= new Paint();
		paintBorder.setAntiAlias(true);
		paintBorder.setColor(Color.BLACK);
		paintBorder.setStyle(Paint.Style.STROKE);
		paintBorder.setStrokeWidth(3);

		paintFillBackground= new Paint();
		paintFillBackground.setColor(Color.LTGRAY);
		paintFillBackground.setStyle(Paint.Style.FILL);

		paintFillEmpty= new Paint();
		paintFillEmpty.setColor(Color.TRANSPARENT);
		paintFillEmpty.setStyle(Paint.Style.FILL);

		paintRead= new Paint();
		paintRead.setColorFilter(CoreHelper.getGreyScaleColorFilter());

		// Filtering
		final SharedPreferences preference= Preference.getPreference(this.getContext());
		// Filtering defaults to on. When it is off, paintBitmap stays null, and Canvas.drawBitmap
		// accepts a null paint and draws with default settings. paintRead keeps its greyscale
		// color filter in both cases; only its bitmap filtering flag changes.
		final boolean filterActivated= preference.getBoolean(ChallengerViewer.PROPERTY_FILTER_ACTIVE, true);
		if (filterActivated) {
			this.paintBitmap= new Paint();
			this.paintBitmap.setFilterBitmap(true);
			this.paintRead.setFilterBitmap(true);
		} else {
			this.paintBitmap= null;

			this.paintRead.setFilterBitmap(false);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.ImageView#setImageBitmap(android.graphics.Bitmap)
	 */
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// The bitmap is kept in a field because onDraw draws it itself through the fit matrix.
		super.setImageBitmap(bitmap);

		this.bitmap= bitmap;

		if (bitmap != null) {
			// The matrix is rebuilt from scratch on each call, so a new bitmap never stacks on an
			// earlier scale or translation.
			this.matrix.reset();

			final int bitmapWidth= bitmap.getWidth();
			final int bitmapHeight= bitmap.getHeight();

			// Both ratios depend on width and height from setViewSize. If those are still zero,
			// both ratios are zero and the cover collapses to nothing.
			final float xRatio= this.width / (float)bitmapWidth;
			final float yRatio= this.height / (float)bitmapHeight;

			// The smaller ratio is used so the whole cover fits, and the leftover space is split
			// equally on both sides. Example: a 200x300 cell and a 400x500 bitmap give xRatio 0.5
			// and yRatio 0.6, so the scale is 0.5, the image becomes 200x250, and deltaY = (300 -
			// 250) / 2 = 25.
			if (xRatio < yRatio) {
				this.matrix.postScale(xRatio, xRatio);

				this.deltaX= 0;
				this.deltaY= (this.height - (bitmapHeight * xRatio)) / 2;

				this.matrix.postTranslate(0, this.deltaY);
			} else {
				this.matrix.postScale(yRatio, yRatio);

				this.deltaX= (this.width - (bitmapWidth * yRatio)) / 2;
				this.deltaY= 0;

				this.matrix.postTranslate(this.deltaX, 0);
			}
		} else {
			// With no bitmap the offsets go back to zero, so the caption border frames the whole
			// cell around the grey background.
			this.deltaX= 0;
			this.deltaY= 0;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	public void onDraw(Canvas canvas) {
		// Is initialized
		if (this.initialized) {
			// Draw bitmap
			if (bitmap != null) {
				// Already read ?
				final boolean alreadyRead= CoreHelper
						.getStaticBooleanParameters(ChallengerViewer.PROPERTY_ALREADY_READ_OVERLAY_ACTIVE, AlreadyReadOverlay.DEFAULT.isActive());
				// The greyscale paint is used only when this book is marked read and the overlay
				// option, read fresh on each draw, is on.
				if (this.read && alreadyRead) {
					canvas.drawBitmap(bitmap, this.matrix, this.paintRead);
				} else {
					// paintBitmap may be null here when filtering is off.
					canvas.drawBitmap(bitmap, this.matrix, this.paintBitmap);
				}
			} else {
				// Draw empty background (grey)
				canvas.drawRect(0, 0, this.width - 1, this.height - 1, this.paintFillBackground);
			}

			// Draw text ?
			LibraryGridItemDisplay libraryGridItemDisplay;
			final String libraryGridItemDisplayString= CoreHelper
					.getStaticStringParameters(ChallengerViewer.PROPERTY_LIBRARY_GRID_ITEM_DISPLAY_MODE, LibraryGridItemDisplay.DEFAULT.name());
			try {
				// An unknown or missing stored name makes valueOf throw, and the catch falls back
				// to the default, so a bad preference never stops the drawing.
				libraryGridItemDisplay= LibraryGridItemDisplay.valueOf(libraryGridItemDisplayString);
			} catch (Exception e) {
				libraryGridItemDisplay= LibraryGridItemDisplay.DEFAULT;
			}
			LibraryText libraryText;
			final String libraryTextString= CoreHelper.getStaticStringParameters(ChallengerViewer.PROPERTY_LIBRARY_TEXT_TYPE, LibraryText.DEFAULT.name());
			try {
				libraryText= LibraryText.valueOf(libraryTextString);
			} catch (Exception e) {
				libraryText= LibraryText.DEFAULT;
			}

			// Only these three modes show the star and caption; in any other mode only the cover
			// or the grey background is drawn.
			if ((libraryGridItemDisplay == LibraryGridItemDisplay.TITLE) || (libraryGridItemDisplay == LibraryGridItemDisplay.TITLE_AND_COUNT)
					|| (libraryGridItemDisplay == LibraryGridItemDisplay.TITLE_AND_READ_COUNT)) {

				// Draw bookmark ?
				if (this.bookmark) {
					// The star gets the theme text color and SEMI_TRANSPARENT, and its dimensions
					// are fractions of the cell size, so it grows with the cell.
					DrawHelper.drawStar(canvas, this.width / 8, this.width / 6, this.width / 8, this.height / 8, this.textColor, SEMI_TRANSPARENT);
				}

				String nameToDisplay= this.name;
				if (nameToDisplay != null) {
					int nameLength;

					// Font
					Paint fontPaint= null;
					// Pretty and clean paints share the same font settings; the text type differs
					// only in the box drawn behind the text and its margin.
					switch (libraryText) {
						case SMALL:
							fontPaint= this.paintSmallPrettyNameText;
						break;

						case MEDIUM:
							fontPaint= this.paintMediumPrettyNameText;
						break;

						case LARGE:
							fontPaint= this.paintLargePrettyNameText;
						break;

						case SMALL_CLEAN:
							fontPaint= this.paintSmallCleanNameText;
						break;

						case MEDIUM_CLEAN:
							fontPaint= this.paintMediumCleanNameText;
						break;

						case LARGE_CLEAN:
							fontPaint= this.paintLargeCleanNameText;
						break;

						default:
						break;
					}

					// The size scales with the cell width, so a 300-pixel cell uses the enum's
					// font size as it is and a 150-pixel cell halves it. Next, the border is drawn
					// around the fitted image area using the fit offsets, not around the whole
					// cell.
					fontPaint.setTextSize((libraryText.getFontSize() * this.width) / 300);

					// Draw border rect
					canvas.drawRect(this.deltaX, this.deltaY, this.width - this.deltaX - 1, this.height - this.deltaY - 1, paintBorder);

					// Compute text position
					if (nameToDisplay != null) {
						nameLength= nameToDisplay.length();
					} else {
						nameLength= 0;
					}
					// textBounds now holds the full name's pixel bounds. If the name fits, these
					// bounds are used as they are to center it.
					fontPaint.getTextBounds(nameToDisplay, 0, nameLength, this.textBounds);

					String suffix= EMPTY;

					// The room left inside the pretty margins on both sides, minus 2 pixels. For
					// example, a 200-pixel cell gives 200 - 40 - 2 = 158.
					final int widthLimit= (this.width - 2 * ROUND_RECTANGLE_MARGIN_PRETTY) - 2;
					if (this.textBounds.width() > widthLimit) {
						// Estimates how many characters fit by assuming equal character widths.
						// Example: 40 characters measuring 316 pixels with a 158 limit give 40 *
						// 158 / 316 = 20.
						int cutLimit= (nameLength * widthLimit) / this.textBounds.width();

						if (cutLimit > 0) {
							// Extract the extension
							if (nameLength > 3) {
								// The last three characters are moved to a suffix so they survive
								// the cut. The cut estimate drops by the same amount, since the
								// suffix is still drawn.
								suffix= nameToDisplay.substring(nameLength - 3);
								nameToDisplay= nameToDisplay.substring(0, nameLength - 3);
								cutLimit-= 3;
							}

							// Extract point ?
							nameLength= nameToDisplay.length();
							// If the remaining text now ends with a point, its last four
							// characters, point included, also join the suffix. Example:
							// "Volume_01.cbz" keeps "Volume" and gets the suffix "_01.cbz".
							if (nameToDisplay.charAt(nameLength - 1) == POINT) {
								if (nameLength > 4) {
									suffix= nameToDisplay.substring(nameLength - 4) + suffix;
									nameToDisplay= nameToDisplay.substring(0, nameLength - 4);
									cutLimit-= 4;
								}
							}

							// Cut
							if ((cutLimit > 0) && (cutLimit < nameToDisplay.length())) {
								// The text is cut to one character fewer than the estimate. This
								// step runs only when the estimate is still positive and shorter
								// than the remaining text.
								nameToDisplay= nameToDisplay.substring(0, cutLimit - 1);
							}
						}

						// Add an ellipsis and recompute the length and the bounds
						while (true) {
							// Remove some characters
							if (nameToDisplay.length() > 2) {
								// Each pass removes two more characters before measuring, so the
								// first measured string is already shorter than the cut. The text
								// keeps at least two characters, so the loop stops once it fits or
								// it cannot shrink further.
								nameToDisplay= nameToDisplay.substring(0, nameToDisplay.length() - 2);
							}

							String ellipsis= nameToDisplay + "..." + suffix;
							if (ellipsis != null) {
								nameLength= ellipsis.length();
							} else {
								nameLength= 0;
							}
							// Measuring the full string with the ellipsis and suffix leaves
							// textBounds describing exactly the text that will be drawn, which the
							// centering and box layout below depend on.
							fontPaint.getTextBounds(ellipsis, 0, nameLength, this.textBounds);

							// Stop once it fits or nothing more can be removed
							if ((this.textBounds.width() <= widthLimit) || (nameToDisplay.length() <= 2)) {
								// If the loop ended because the text could not shrink further, the
								// result can still be wider than the limit. It is drawn anyway,
								// centered, and may overflow the margins.
								nameToDisplay+= "..." + suffix;
								break;
							}
						}
					}

					// Compute x position
					final int x= (this.width - this.textBounds.width()) / 2;

					// x centers the measured text in the cell. In both styles the text's lowest
					// pixel sits two margins above the bottom edge, and the box reaches one margin
					// beyond the text above and below. Subtracting textBounds.left and
					// textBounds.bottom aligns the glyphs themselves, not the pen origin, with
					// that layout.
					if (libraryText.isClean()) {
						// Draw rect
						this.drawingBounds.set((x - ROUND_RECTANGLE_MARGIN_CLEAN),
								(this.height - 1) - this.textBounds.height() - 3 * ROUND_RECTANGLE_MARGIN_CLEAN, x + this.textBounds.width()
										+ ROUND_RECTANGLE_MARGIN_CLEAN,
								(this.height - 1) - ROUND_RECTANGLE_MARGIN_CLEAN);
						// Clean style puts a solid black, square-cornered box behind the text,
						// using the 10-pixel margin.
						canvas.drawRect(this.drawingBounds, this.paintFillBlack);

						// Draw text
						canvas.drawText(nameToDisplay, x - this.textBounds.left, (this.height - 1) - 2 * ROUND_RECTANGLE_MARGIN_CLEAN
								- this.textBounds.bottom, fontPaint);
					} else {
						// Draw rect
						this.drawingBounds.set((x - ROUND_RECTANGLE_MARGIN_PRETTY),
								(this.height - 1) - this.textBounds.height() - 3 * ROUND_RECTANGLE_MARGIN_PRETTY, x + this.textBounds.width()
										+ ROUND_RECTANGLE_MARGIN_PRETTY,
								(this.height - 1) - ROUND_RECTANGLE_MARGIN_PRETTY);
						// Pretty style puts a semi-transparent rounded box behind the text, with a
						// black border drawn over it, using the 20-pixel margin that also set
						// widthLimit.
						canvas.drawRoundRect(this.drawingBounds, ROUND_RECTANGLE_RADIUS, ROUND_RECTANGLE_RADIUS, this.paintFill);
						canvas.drawRoundRect(this.drawingBounds, ROUND_RECTANGLE_RADIUS, ROUND_RECTANGLE_RADIUS, this.paintBorder);

						// Draw text
						canvas.drawText(nameToDisplay, x - this.textBounds.left, (this.height - 1) - 2 * ROUND_RECTANGLE_MARGIN_PRETTY
								- this.textBounds.bottom, fontPaint);
					}
				}
			}
		} else {
			// Draw empty background
			canvas.drawRect(0, 0, this.width - 1, this.height - 1, this.paintFillEmpty);
		}
	}

	/**
	 * Setter for name.
	 * 
	 * @param name the name to set.
	 */
	public void setName(String name) {
		this.name= name;
	}

	/**
	 * Setter for read.
	 * 
	 * @param read the read to set.
	 */
	public void setRead(boolean read) {
		this.read= read;
	}

	/**
	 * Setter for bookmark.
	 * 
	 * @param bookmark the bookmark to set.
	 */
	public void setBookmark(boolean bookmark) {
		this.bookmark= bookmark;
	}

	/**
	 * Setter for width and height.
	 * 
	 * @param width the width to set.
	 * @param height the height to set.
	 */
	public void setViewSize(int width, int height) {
		// These values must be set before setImageBitmap, which builds the fit matrix from them.
		// onDraw also uses them for the background, the border, the star and the caption layout.
		this.width= width;
		this.height= height;
	}

	/**
	 * Getter for name.
	 * 
	 * @return the name.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Setter for initialized.
	 * 
	 * @param initialized the initialized state to set.
	 */
	public void setInitialized(boolean initialized) {
		// The field is volatile, so a flag set from another thread is seen by the next onDraw on
		// the UI thread. Until it is true, onDraw paints only a transparent rectangle and ignores
		// the bitmap and name.
		this.initialized= initialized;
	}
}

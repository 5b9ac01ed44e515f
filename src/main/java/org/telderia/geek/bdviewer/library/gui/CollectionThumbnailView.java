/*
 * Draws one collection tile for the library grid: the cover scaled to fit and centred, greyed when
 * the collection is read and the overlay setting is on, or a grey box when there is no cover. On
 * top it draws a count badge and/or a shortened title, as chosen by the stored display-mode and
 * text-style settings. The caller sets the size with setViewSize before setImageBitmap, because
 * the fit matrix is computed there from that size. Nothing visible is drawn until
 * setInitialized(true). The setters only store values and do not ask for a redraw.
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
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.gui.option.AlreadyReadOverlay;
import org.telderia.geek.bdviewer.gui.option.LibraryGridItemDisplay;
import org.telderia.geek.bdviewer.gui.option.LibraryText;

public final class CollectionThumbnailView extends ImageView
{
	private static final int TEXT_HEIGHT = 24;
	private static final int ROUND_RECTANGLE_RADIUS = 12;
	/**
	 * Padding around the badge and title boxes: 20 px in the rounded "pretty" style, 10 px in the
	 * plain "clean" style.
	 */
	private static final int ROUND_RECTANGLE_MARGIN_PRETTY = 20;
	private static final int ROUND_RECTANGLE_MARGIN_CLEAN = 10;
	/**
	 * Black at alpha 96 of 255, used to fill the pretty-style boxes so the cover shows through.
	 */
	private static final int SEMI_TRANSPARENT = Color.argb(96, 0, 0, 0);

	private Bitmap bitmap;
	/**
	 * Scale-and-centre transform from bitmap pixels to the tile, rebuilt on each setImageBitmap.
	 */
	private Matrix matrix = new Matrix();
	/**
	 * Tile size as given to setViewSize, not the measured layout size; all drawing positions
	 * derive from these two values.
	 */
	private int width;
	private int height;
	private boolean read;
	private int comicCount;
	private int readComicCount;
	private String name;
	private Paint paintSmallPrettyNameText;
	private Paint paintLargePrettyNameText;
	private Paint paintMediumPrettyNameText;
	private Paint paintSmallPrettyCountText;
	private Paint paintLargePrettyCountText;
	private Paint paintMediumPrettyCountText;
	private Paint paintSmallCleanNameText;
	private Paint paintLargeCleanNameText;
	private Paint paintMediumCleanNameText;
	private Paint paintSmallCleanCountText;
	private Paint paintLargeCleanCountText;
	private Paint paintMediumCleanCountText;
	private Paint paintBitmap;
	private Paint paintRead;
	private Paint paintFillEmpty;
	private Paint paintFillBackground;
	private Paint paintFillBlack;
	private Paint paintFill;
	private Paint paintBorder;
	/**
	 * volatile, so a value written on one thread is seen by onDraw on the UI thread.
	 */
	private volatile boolean initialized;
	private final int textColor;
	private Rect textBounds = new Rect();
	private RectF drawingBounds = new RectF();
	/**
	 * Letterbox offsets of the scaled cover inside the tile; the title border uses them to frame
	 * only the image area.
	 */
	private float deltaX;
	private float deltaY;

	public CollectionThumbnailView(final Context context)
	{
		super(context);
		this.textColor = CoreHelper.getTextColorFromTheme(context);
		initPaint();
	}

	public CollectionThumbnailView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		this.textColor = CoreHelper.getTextColorFromTheme(context);
		initPaint();
	}

	public CollectionThumbnailView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		this.textColor = CoreHelper.getTextColorFromTheme(context);
		initPaint();
	}

	/**
	 * Builds every paint once per view. Text sizes here are per-mille of the smaller view side.
	 * onDraw sets the size of the chosen name and count paints from width before each use, so
	 * these first sizes are replaced.
	 */
	private void initPaint()
	{
		final int screenScale = Math.min(getHeight(), getWidth());

		paintSmallPrettyNameText = new Paint();
		paintSmallPrettyNameText.setAntiAlias(true);
		paintSmallPrettyNameText.setTextSize(24F);
		paintSmallPrettyNameText.setTextSize((LibraryText.SMALL.getFontSize() * screenScale) / 1000);
		paintSmallPrettyNameText.setTypeface(Typeface.SANS_SERIF);
		paintSmallPrettyNameText.setColor(textColor);

		paintMediumPrettyNameText = new Paint();
		paintMediumPrettyNameText.setAntiAlias(true);
		paintMediumPrettyNameText.setTextSize(24F);
		paintMediumPrettyNameText.setTextSize((LibraryText.MEDIUM.getFontSize() * screenScale) / 1000);
		paintMediumPrettyNameText.setTypeface(Typeface.SANS_SERIF);
		paintMediumPrettyNameText.setColor(textColor);

		paintLargePrettyNameText = new Paint();
		paintLargePrettyNameText.setAntiAlias(true);
		paintLargePrettyNameText.setTextSize(24F);
		paintLargePrettyNameText.setTextSize((LibraryText.LARGE.getFontSize() * screenScale) / 1000);
		paintLargePrettyNameText.setTypeface(Typeface.SANS_SERIF);
		paintLargePrettyNameText.setColor(textColor);

		paintSmallCleanNameText = new Paint();
		paintSmallCleanNameText.setAntiAlias(true);
		paintSmallCleanNameText.setTextSize(24F);
		paintSmallCleanNameText.setTextSize((LibraryText.SMALL.getFontSize() * screenScale) / 1000);
		paintSmallCleanNameText.setTypeface(Typeface.SANS_SERIF);
		paintSmallCleanNameText.setColor(textColor);

		paintMediumCleanNameText = new Paint();
		paintMediumCleanNameText.setAntiAlias(true);
		paintMediumCleanNameText.setTextSize(24F);
		paintMediumCleanNameText.setTextSize((LibraryText.MEDIUM.getFontSize() * screenScale) / 1000);
		paintMediumCleanNameText.setTypeface(Typeface.SANS_SERIF);
		paintMediumCleanNameText.setColor(textColor);

		paintLargeCleanNameText = new Paint();
		paintLargeCleanNameText.setAntiAlias(true);
		paintLargeCleanNameText.setTextSize(24F);
		paintLargeCleanNameText.setTextSize((LibraryText.LARGE.getFontSize() * screenScale) / 1000);
		paintLargeCleanNameText.setTypeface(Typeface.SANS_SERIF);
		paintLargeCleanNameText.setColor(textColor);

		paintSmallPrettyCountText = new Paint();
		paintSmallPrettyCountText.setAntiAlias(true);
		paintSmallPrettyCountText.setTextSize(24F);
		paintSmallPrettyCountText.setTextSize((LibraryText.SMALL.getFontSize() * screenScale) / 1000);
		paintSmallPrettyCountText.setTypeface(Typeface.SANS_SERIF);
		paintSmallPrettyCountText.setColor(textColor);

		paintMediumPrettyCountText = new Paint();
		paintMediumPrettyCountText.setAntiAlias(true);
		paintMediumPrettyCountText.setTextSize(24F);
		paintMediumPrettyCountText.setTextSize((LibraryText.MEDIUM.getFontSize() * screenScale) / 1000);
		paintMediumPrettyCountText.setTypeface(Typeface.SANS_SERIF);
		paintMediumPrettyCountText.setColor(textColor);

		paintLargePrettyCountText = new Paint();
		paintLargePrettyCountText.setAntiAlias(true);
		paintLargePrettyCountText.setTextSize(24F);
		paintLargePrettyCountText.setTextSize((LibraryText.LARGE.getFontSize() * screenScale) / 1000);
		paintLargePrettyCountText.setTypeface(Typeface.SANS_SERIF);
		paintLargePrettyCountText.setColor(textColor);

		paintSmallCleanCountText = new Paint();
		paintSmallCleanCountText.setAntiAlias(true);
		paintSmallCleanCountText.setTextSize(24F);
		paintSmallCleanCountText.setTextSize((LibraryText.SMALL.getFontSize() * screenScale) / 1000);
		paintSmallCleanCountText.setTypeface(Typeface.SANS_SERIF);
		paintSmallCleanCountText.setColor(textColor);

		paintMediumCleanCountText = new Paint();
		paintMediumCleanCountText.setAntiAlias(true);
		paintMediumCleanCountText.setTextSize(24F);
		paintMediumCleanCountText.setTextSize((LibraryText.MEDIUM.getFontSize() * screenScale) / 1000);
		paintMediumCleanCountText.setTypeface(Typeface.SANS_SERIF);
		paintMediumCleanCountText.setColor(textColor);

		paintLargeCleanCountText = new Paint();
		paintLargeCleanCountText.setAntiAlias(true);
		paintLargeCleanCountText.setTextSize(24F);
		paintLargeCleanCountText.setTextSize((LibraryText.LARGE.getFontSize() * screenScale) / 1000);
		paintLargeCleanCountText.setTypeface(Typeface.SANS_SERIF);
		paintLargeCleanCountText.setColor(textColor);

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

		// Draws read covers through a grey-scale colour filter.
		paintRead = new Paint();
		paintRead.setColorFilter(CoreHelper.getGreyScaleColorFilter());

		final boolean filterActivated;
		final SharedPreferences preference;
		preference = Preference.getPreference(getContext());
		// Bitmap filtering is on unless the stored preference turns it off. When it is off,
		// paintBitmap stays null, and Canvas draws the bitmap with no paint and so without
		// filtering.
		filterActivated = preference.getBoolean(ChallengerViewer.PROPERTY_FILTER_ACTIVE, true);
		if (filterActivated)
		{
			paintBitmap = new Paint();
			paintBitmap.setFilterBitmap(true);
			paintRead.setFilterBitmap(true);
		}
		else
		{
			paintBitmap = null;
			paintRead.setFilterBitmap(false);
		}
	}

	/**
	 * Keeps the bitmap and fits it inside width x height while keeping its aspect ratio. The
	 * smaller of the two scale ratios wins, and the leftover space on the other axis is split
	 * evenly.
	 */
	@Override
	public void setImageBitmap(final Bitmap bitmap)
	{
		super.setImageBitmap(bitmap);
		this.bitmap = bitmap;
		if (bitmap != null)
		{
			matrix.reset();
			final int bitmapWidth;
			final int bitmapHeight;

			bitmapWidth = bitmap.getWidth();
			bitmapHeight = bitmap.getHeight();

			final float xRatio;
			final float yRatio;
			xRatio = (float) width / (float) bitmapWidth;
			yRatio = (float) height / (float) bitmapHeight;

			// Example: a 200x300 tile and a 100x100 cover give xRatio 2 and yRatio 3. The scale is
			// 2, so the cover is 200x200 and is moved down by deltaY = (300-200)/2 = 50.
			if (xRatio < yRatio)
			{
				matrix.postScale(xRatio, xRatio);
				deltaX = 0.0f;
				deltaY = (height - (bitmapHeight * xRatio)) / 2;
				matrix.postTranslate(0, deltaY);
			}
			else
			{
				matrix.postScale(yRatio, yRatio);
				deltaX = (width - (bitmapWidth * yRatio)) / 2;
				deltaY = 0.0f;
				matrix.postTranslate(deltaX, 0);
			}
		}
		else
		{
			deltaX = 0.0f;
			deltaY = 0.0f;
		}
	}

	@Override
	public void onDraw(final Canvas canvas)
	{
		// Until initialized is true, only a transparent rectangle is drawn, so the tile looks
		// empty.
		if (initialized)
		{
			if (bitmap != null)
			{

				final boolean useReadOverlay;

				useReadOverlay = CoreHelper.getStaticBooleanParameters(ChallengerViewer.PROPERTY_ALREADY_READ_OVERLAY_ACTIVE, AlreadyReadOverlay.DEFAULT.isActive());
				// The grey paint is used only when the comic is read and the read-overlay setting
				// is on; otherwise the normal paint is used.
				if (read && useReadOverlay)
				{
					canvas.drawBitmap(bitmap, matrix, paintRead);
				}
				else
				{
					canvas.drawBitmap(bitmap, matrix, paintBitmap);
				}

			}
			else
			{
				canvas.drawRect(0, 0, width - 1, height - 1, paintFillBackground);
			}

			final String libraryGridItemDisplayString;
			LibraryGridItemDisplay libraryGridItemDisplay;

			libraryGridItemDisplayString = CoreHelper.getStaticStringParameters(ChallengerViewer.PROPERTY_LIBRARY_GRID_ITEM_DISPLAY_MODE, LibraryGridItemDisplay.DEFAULT.name());
			// Any stored name that is not a valid enum constant, or a failure to parse it, falls
			// back to DEFAULT instead of breaking the draw.
			try
			{
				libraryGridItemDisplay = LibraryGridItemDisplay.valueOf(libraryGridItemDisplayString);
			}
			catch (final Exception e)
			{
				libraryGridItemDisplay = LibraryGridItemDisplay.DEFAULT;
			}

			final String libraryTextString;
			LibraryText libraryText;

			libraryTextString = CoreHelper.getStaticStringParameters(ChallengerViewer.PROPERTY_LIBRARY_TEXT_TYPE, LibraryText.DEFAULT.name());
			try
			{
				libraryText = LibraryText.valueOf(libraryTextString);
			}
			catch (final Exception e)
			{
				libraryText = LibraryText.DEFAULT;
			}

			Paint textFontPaint = null;
			Paint countFontPaint = null;
			// Picks a name paint and a count paint for the text size and style. The pretty and
			// clean pairs are set up the same way; the style changes only the boxes drawn behind
			// the text.
			switch (libraryText)
			{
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
					break;
			}

			// Sizes follow the tile width on every draw. The count divisor is a third of the name
			// divisor, so count text is three times the name text height at any width.
			textFontPaint.setTextSize((libraryText.getFontSize() * width) / 300);
			countFontPaint.setTextSize((libraryText.getFontSize() * width) / 100);
			// Count badge for the two count modes and the two read-count modes. The plain modes
			// show the total; the read modes show "read/total", e.g. "3/12".
			if (libraryGridItemDisplay == LibraryGridItemDisplay.COUNT || libraryGridItemDisplay == LibraryGridItemDisplay.TITLE_AND_COUNT || libraryGridItemDisplay == LibraryGridItemDisplay.READ_COUNT || libraryGridItemDisplay == LibraryGridItemDisplay.TITLE_AND_READ_COUNT)
			{
				final String text;
				if (libraryGridItemDisplay == LibraryGridItemDisplay.COUNT || libraryGridItemDisplay == LibraryGridItemDisplay.TITLE_AND_COUNT)
				{
					text = String.valueOf(this.comicCount);
				}
				else
				{
					text = readComicCount + "/" + comicCount;
				}
				countFontPaint.getTextBounds(text, 0, text.length(), textBounds);
				// The badge's right edge sits at 4/5 of the width and its top at a tenth of the
				// height, so wider text grows leftwards.
				final int startX = (width * 4 / 5) - textBounds.width();
				final int startY = (height / 10) + textBounds.height();

				if (libraryText.isClean())
				{
					// Clean style: a solid black rectangle with 10 px padding.
					drawingBounds.set(startX - ROUND_RECTANGLE_MARGIN_CLEAN, startY - textBounds.height() - ROUND_RECTANGLE_MARGIN_CLEAN, startX + textBounds.width() + ROUND_RECTANGLE_MARGIN_CLEAN, startY + ROUND_RECTANGLE_MARGIN_CLEAN);
					canvas.drawRect(drawingBounds, paintFillBlack);
					// Offsetting by textBounds.left and bottom puts the glyph box exactly at
					// startX and ends it at startY, matching the box drawn around it.
					canvas.drawText(text, startX - textBounds.left, startY - textBounds.bottom, countFontPaint);
				}
				else
				{
					// Pretty style: a translucent rounded box with a 3 px black outline and 20 px
					// padding.
					drawingBounds.set(startX - ROUND_RECTANGLE_MARGIN_PRETTY, startY - textBounds.height() - ROUND_RECTANGLE_MARGIN_PRETTY, startX + textBounds.width() + ROUND_RECTANGLE_MARGIN_PRETTY, startY + ROUND_RECTANGLE_MARGIN_PRETTY);
					canvas.drawRoundRect(drawingBounds, ROUND_RECTANGLE_RADIUS, ROUND_RECTANGLE_RADIUS, paintFill);
					canvas.drawRoundRect(drawingBounds, ROUND_RECTANGLE_RADIUS, ROUND_RECTANGLE_RADIUS, paintBorder);
					canvas.drawText(text, startX - textBounds.left, startY - textBounds.bottom, countFontPaint);
				}

			}
			// The title is drawn only in the modes that include it, and only when a name was set.
			if (libraryGridItemDisplay == LibraryGridItemDisplay.TITLE || libraryGridItemDisplay == LibraryGridItemDisplay.TITLE_AND_COUNT || libraryGridItemDisplay == LibraryGridItemDisplay.TITLE_AND_READ_COUNT)
			{
				String nameToDisplay = name;
				if (nameToDisplay != null)
				{
					// Frames the visible cover area, using the letterbox offsets from
					// setImageBitmap.
					canvas.drawRect(deltaX, deltaY, width - deltaX - 1, height - deltaY - 1, paintBorder);
					int length;
					if (nameToDisplay != null)
					{
						length = nameToDisplay.length();
					}
					else
					{
						length = 0;
					}
					textFontPaint.getTextBounds(nameToDisplay, 0, length, textBounds);
					// The title may use the tile width less 42 px of side margin.
					int maxWidth = width - 40 - 2;
					int maxLength;

					String textToDisplay;
					// To shorten the title, first guess the length in proportion to the measured
					// width. Example: 40 chars measuring 400 px against maxWidth 158 gives
					// maxLength 15, so the name is cut to 14 chars. After that, drop two chars per
					// pass and measure again with "..." until it fits or the name is empty.
					if (textBounds.width() > maxWidth)
					{
						maxLength = length * maxWidth / textBounds.width();
						if (maxLength > 0)
						{
							nameToDisplay = nameToDisplay.substring(0, maxLength - 1);
						}

						do
						{
							nameToDisplay = nameToDisplay.substring(0, Math.max(0, nameToDisplay.length() - 2));
							textToDisplay = nameToDisplay + "...";
							if (textToDisplay != null)
							{
								length = textToDisplay.length();
							}
							else
							{
								length = 0;
							}
							textFontPaint.getTextBounds(textToDisplay, 0, length, textBounds);
						}
						while (textBounds.width() > maxWidth && nameToDisplay.length() > 0);
						// After the loop, textBounds holds the bounds of the shortened text with
						// "...", so the centring below uses the final width.
						nameToDisplay = nameToDisplay + "...";
					}

					// Centres the title across the full tile width.
					final int startX = (width - textBounds.width()) / 2;

					if (libraryText.isClean())
					{
						// Clean-style title box, fixed to the bottom edge with a 10 px gap below
						// it; the text baseline is set 20 px above the bottom, less the glyph
						// descent.
						drawingBounds.set(startX - ROUND_RECTANGLE_MARGIN_CLEAN, height - 1 - textBounds.height() - 30, startX + textBounds.width() + ROUND_RECTANGLE_MARGIN_CLEAN, height - 1 - ROUND_RECTANGLE_MARGIN_CLEAN);
						canvas.drawRect(drawingBounds, paintFillBlack);
						canvas.drawText(nameToDisplay, startX - textBounds.left, height - 1 - ROUND_RECTANGLE_MARGIN_PRETTY - textBounds.bottom, textFontPaint);
					}
					else
					{
						// Pretty-style title box with a 20 px gap below and a taller top margin;
						// the text sits 40 px above the bottom edge, less the descent.
						drawingBounds.set(startX - ROUND_RECTANGLE_MARGIN_PRETTY, height - 1 - textBounds.height() - 60, startX + textBounds.width() + ROUND_RECTANGLE_MARGIN_PRETTY, height - 1 - ROUND_RECTANGLE_MARGIN_PRETTY);
						canvas.drawRoundRect(drawingBounds, ROUND_RECTANGLE_RADIUS, ROUND_RECTANGLE_RADIUS, paintFill);
						canvas.drawRoundRect(drawingBounds, ROUND_RECTANGLE_RADIUS, ROUND_RECTANGLE_RADIUS, paintBorder);
						canvas.drawText(nameToDisplay, startX - textBounds.left, height - 1 - (ROUND_RECTANGLE_MARGIN_PRETTY * 2) - textBounds.bottom, textFontPaint);
					}
				}
			}
		}
		else
		{
			canvas.drawRect(0, 0, width - 1, height - 1, paintFillEmpty);
		}
	}

	/**
	 * @param comicCount
	 *            the comicCount to set
	 */
	public void setComicCount(final int comicCount)
	{
		this.comicCount = comicCount;
	}

	/**
	 * @param readComicCount
	 *            the readComicCount to set
	 */
	public void setReadComicCount(final int readComicCount)
	{
		this.readComicCount = readComicCount;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(final String name)
	{
		this.name = name;
	}

	/**
	 * @param read
	 *            the read to set
	 */
	public void setRead(final boolean read)
	{
		this.read = read;
	}

	/**
	 * @param width
	 *            the view width
	 * @param height
	 *            the view height
	 */
	public void setViewSize(final int width, final int height)
	{
		this.width = width;
		this.height = height;
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Drawing stays blank until this is set to true.
	 */
	public void setInitialized(final boolean initialized)
	{
		this.initialized = initialized;
	}
}

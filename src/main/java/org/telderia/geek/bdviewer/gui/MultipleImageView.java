package org.telderia.geek.bdviewer.gui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import java.util.concurrent.ExecutorService;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.thread.BalkableTask;
import org.telderia.geek.bdviewer.core.thread.BalkingThreadService;
import org.telderia.geek.bdviewer.core.thread.ThreadHelper;
import org.telderia.geek.bdviewer.gui.action.ActionHelper;
import org.telderia.geek.bdviewer.gui.action.ActionRepository;
import org.telderia.geek.bdviewer.gui.action.AnimatedScrollerAction;
import org.telderia.geek.bdviewer.gui.action.AutoScrollerAction;
import org.telderia.geek.bdviewer.gui.action.Switch;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.option.Border;
import org.telderia.geek.bdviewer.gui.option.ComicViewDisplay;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.ReadingOrientation;
import org.telderia.geek.bdviewer.gui.option.ScrollStep;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;
import org.telderia.geek.bdviewer.gui.option.Velocity;

/**
 * Implementation of the view that show the comic strip with multiple pictures display.<br>
 * It's a scrolled view.
 */
public final class MultipleImageView extends AbstractChallengerImageView {

	// Limit for automatic page switching
	private static final int MINIMUM_DELTA_TO_GO_PREVIOUS_VOLUME = 5;
	/**
	 * The start event fires when less than 5 px remain before the border, and the end event fires
	 * when the end is within 10 px of the view edge.
	 */
	private static final int MINIMUM_DELTA_TO_GO_NEXT_VOLUME = -10;

	// Maximum page offset from the current page to refresh the view when an
	// image is loaded
	private static final int LIMIT_PAGE_OFFSET_TO_REFRESH = 2;

	// Threads names
	private static final String VELOCITY_THREAD_SERVICE_NAME = "Velocity Thread Service";
	private static final String COMPUTE_INDEX_THREAD_SERVICE_NAME = "Compute Current Index Service";

	// Used to limit objects allocation
	// Matrix values for the scrolling method
	private float[] scrollMatrixValues = new float[9];
	// Defines the scrolling limits
	// 0 -> Left limit
	// 1 -> Upper limit
	// 2 -> Right limit
	// 3 -> Lower limit
	private float[] scrollOriginAndExtrem = new float[4];
	// Matrix values for the offset/switch method
	private float[] switchOffsetMatrixValues = new float[9];
	// Matrix values for the zoom method
	private float[] zoomMatrixValues = new float[9];
	// Defines the zoom limits
	// 0 -> Left limit
	// 1 -> Upper limit
	// 2 -> Right limit
	// 3 -> Lower limit
	private float[] zoomOriginAndExtrem = new float[4];

	// Direction of scrolling
	protected ScrollingOrientation scrollingOrientation = ScrollingOrientation.DEFAULT;

	// Velocity printing thread service if activated
	private BalkingThreadService velocityThreadService = null;

	// Current index compute thread service
	private ExecutorService computeIndexThreadService = null;

	/**
	 * Constructor with shared preferences.
	 * @param context Current context
	 * @param preference Shared preferences
	 */
	public MultipleImageView(Context context, SharedPreferences preference) {
		super(context, ComicViewDisplay.MULTI, preference);
        this.velocityThreadService = ThreadHelper.createHighPriorityBalkingThreadService(VELOCITY_THREAD_SERVICE_NAME);
        this.computeIndexThreadService = ThreadHelper.createLowPrioritySingleThreadExecutorService(COMPUTE_INDEX_THREAD_SERVICE_NAME);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.telderia.geek.bdviewer.gui.AbstractChallengerImageView#scroll(float,
	 * float, org.telderia.geek.bdviewer.gui.AbstractChallengerImageView.ScrollSource)
	 */
	@Override
	public PointF scroll(float decallageX, float decallageY, ScrollSource source) {
		// Get current variables
		int tempPageIndex = this.getCurrentPage();
		long tempDeltaBitmap = this.deltaBitmap;
		int tempBitmapCount = this.getPageCount();
		int screenWidth = this.getViewWidth();
		int screenHeight = this.getViewHeight();
		// Get current matrix for scrolling animation
		float bitmapScale = this.getBitmapScale(screenWidth, screenHeight);
		// Offsets are applied to a copy of savedMatrix, the matrix saved when the gesture began.
		// decallageX and decallageY are therefore totals since that point, not steps since the
		// last call. Touch moves pass newX - start.x, and the velocity task passes absolute
		// scroller positions.
		Matrix tempMatrix = new Matrix(this.savedMatrix);
		tempMatrix.getValues(this.scrollMatrixValues);
		// Points (0,0) and (width*scale, height*scale) are mapped through the matrix. Slots 0-1
		// then hold the on-screen origin of the content and slots 2-3 its far corner. Pages are
		// drawn with deltaBitmap added after the matrix, so the current page starts at deltaBitmap
		// + scrollOriginAndExtrem[1] (or [0] when horizontal).
		this.scrollOriginAndExtrem[0] = 0;
		this.scrollOriginAndExtrem[1] = 0;
		this.scrollOriginAndExtrem[2] = screenWidth * bitmapScale;
		this.scrollOriginAndExtrem[3] = screenHeight * bitmapScale;
		tempMatrix.mapPoints(this.scrollOriginAndExtrem);

		// Get current page after the first and before the last
		int currentPageCountFromBeginning;
		// In reversed reading the count runs from the other end. With 20 pages and index 3, normal
		// gives 3 from the start and 17 to the end, while reversed gives 17 and 3. Preloading
		// starts when either count is below 10.
		if (this.readingOrientation == ReadingOrientation.NORMAL) {
			currentPageCountFromBeginning = tempPageIndex;
		} else {
			currentPageCountFromBeginning = tempBitmapCount - tempPageIndex;
		}

		int currentPageCountTillEnd;
		if (this.readingOrientation == ReadingOrientation.NORMAL) {
			currentPageCountTillEnd = tempBitmapCount - tempPageIndex;
		} else {
			currentPageCountTillEnd = tempPageIndex;
		}

		// Engage the pre loading of first pages
		if ((source == ScrollSource.MANUAL || source == ScrollSource.ANIMATEDSCROLL)
		        && currentPageCountFromBeginning < 10) {
			// compareAndSet fires the preload only on the call that sets the flag. Later scrolls
			// do nothing until the flag is set back to false.
			if (this.previousPreloadDone.compareAndSet(false, true)) {
				this.firePreloadFirstPageEvent();
			}
		}

		// Engage the pre loading of last pages
		if ((source == ScrollSource.MANUAL || source == ScrollSource.ANIMATEDSCROLL)
		        && currentPageCountTillEnd < 10) {
			if (this.nextPreloadDone.compareAndSet(false, true)) {
				this.firePreloadLastPageEvent();
			}
		}

		// Get current bitmap
		DrawableItem item = this.getBitmap(tempPageIndex, true);
		if (item != null) {
			if (scrollingOrientation == ScrollingOrientation.VERTICAL) {
				// Get current scale
				float scrollMatrixScaleY = this.scrollMatrixValues[Matrix.MSCALE_Y];

				// Manage vertical scrolling
				if (!this.isImageCourte(item, this.scrollMatrixValues)) {
					// The current displayed page is bigger than the screen
					// including the first and the last

					// Check if the matrix is correctly positioned
					if (this.isFirstPage(tempPageIndex)) {
						if (decallageY > 0) {
							// Algorithm to avoid displaying the top of the
							// first bitmap before moving to the previous page
							// Get the delta before the matrix move
							float limit = -this.scrollOriginAndExtrem[1] - tempDeltaBitmap;
							// limit is the move that puts the top of the first page at the top of
							// the view. With origin -300 and deltaBitmap 100, limit is 200, and a
							// drag of 250 is cut to 200. Once less than 5 px remain, a manual or
							// animated scroll fires the start event instead of moving.
							if ((source == ScrollSource.MANUAL || source == ScrollSource.ANIMATEDSCROLL)
							        && (limit < MINIMUM_DELTA_TO_GO_PREVIOUS_VOLUME)) {
								// Automatic move to previous page before moving
								// to the previous one
								if (this.previousActionDone.compareAndSet(false, true)) {
									if (this.readingOrientation == ReadingOrientation.NORMAL) {
										this.fireFirstPageEvent();
									} else {
										this.fireLastPageEvent();
									}
									// null tells callers nothing moved. The velocity task treats
									// this as blocked and stops its scroller.
									return null;
								}
							}
							// Update the value to be used
							decallageY = Math.min(limit, decallageY);
						}
					}
					// limit is the view height minus the bottom of the last page, and it is
					// negative while the bottom is still below the view. With page top -500, a
					// scaled height of 2000 and a view of 1200, limit is -300, so a drag of -400
					// is cut to -300. The end event fires once the bottom is within 10 px (limit
					// above -10).
					if (this.isLastPage(tempPageIndex) && decallageY < 0) {
						// Algorithm to avoid moving the current page until we
						// see the bottom and before moving up before the next
						// page or turning back to the first page
						// Get current width & height
						float bitmapWidth = this.getBitmapWidth(item);
						float bitmapHeight = this.getBitmapHeight(item);
						// -1 means the size is not known yet. The move is then neither clamped nor
						// turned into an event.
						if (bitmapWidth != -1 && bitmapHeight != -1) {
							// Get the current size based on screen and other
							// parameters like fitting and so on
							float currentHeight = this.getBitmapHeightSizeToScreenSize(
							        bitmapWidth,
							        bitmapHeight,
							        screenWidth,
							        screenHeight);
							float limit = -this.scrollOriginAndExtrem[1]
							        - tempDeltaBitmap - currentHeight
							        * scrollMatrixScaleY + screenHeight;
							if ((source == ScrollSource.MANUAL || source == ScrollSource.ANIMATEDSCROLL)
							        && limit > MINIMUM_DELTA_TO_GO_NEXT_VOLUME) {
								// Automatic move to the next page or to the
								// first
								if (this.nextActionDone.compareAndSet(false, true)) {
									if (this.readingOrientation == ReadingOrientation.NORMAL) {
										this.fireLastPageEvent();
									} else {
										this.fireFirstPageEvent();
									}
									return null;
								}
							}
							// Update the value to be used
							decallageY = Math.max(limit, decallageY);
						}
					}
				} else {
					// Algorithm in the case of the previous page or the next
					// one are bigger than the current one
					// Display previous pages if decrease is requested or next
					// pages if increase is requested
					if (this.isFirstPage(tempPageIndex)) {
						// In this branch a page at either end never moves past its border. The
						// offset is forced to 0 before the source is checked, so a VELOCITY scroll
						// also stops here without firing any event.
						if (decallageY > 0) {
							decallageY = 0;
							// Automatic move to previous page before moving to
							// the previous one
							if (source == ScrollSource.MANUAL
							        || source == ScrollSource.ANIMATEDSCROLL) {
								if (this.previousActionDone.compareAndSet(false, true)) {
									if (this.readingOrientation == ReadingOrientation.NORMAL) {
										this.fireFirstPageEvent();
									} else {
										this.fireLastPageEvent();
									}
									return null;
								}
							}
						}
					} else if (tempPageIndex == 1) {
						if (decallageY > 0) {
							// Get current bitmap
							DrawableItem previous = this.getBitmap(0, true);
							// Get current width & height
							float bitmapWidth = this.getBitmapWidth(previous);
							float bitmapHeight = this.getBitmapHeight(previous);
							if (bitmapWidth != -1 && bitmapHeight != -1) {
								// Get the current size based on screen and
								// other parameters like fitting and so on
								float currentHeight = this.getBitmapHeightSizeToScreenSize(
								        bitmapWidth,
								        bitmapHeight,
								        screenWidth,
								        screenHeight);
								// On the second page, limit also counts the scaled height of page
								// 0. The move therefore stops when the top of page 0 reaches the
								// top of the view, not the top of the current page.
								float limit = -this.scrollOriginAndExtrem[1]
								        - tempDeltaBitmap + currentHeight
								        * scrollMatrixScaleY;
								if (source == ScrollSource.MANUAL
								        || source == ScrollSource.ANIMATEDSCROLL) {
									if (limit < MINIMUM_DELTA_TO_GO_PREVIOUS_VOLUME) {
										// Automatic move to previous page before
										// moving to the previous one
										if (this.previousActionDone.compareAndSet(false, true)) {
											if (this.readingOrientation == ReadingOrientation.NORMAL) {
												this.fireFirstPageEvent();
											} else {
												this.fireLastPageEvent();
											}
											return null;
										}
									}
								}
								decallageY = Math.min(limit, decallageY);
							}
						}
					} else if (tempPageIndex == 2) {
						if (decallageY > 0) {
							// Get current bitmap
							DrawableItem previous = this.getBitmap(0, true);
							// Get current width & height
							float bitmapWidth = this.getBitmapWidth(previous);
							float bitmapHeight = this.getBitmapHeight(previous);
							DrawableItem previousPrevious = this.getBitmap(1, true);
							// Get current width & height
							float lastBitmapWidth = this.getBitmapWidth(previousPrevious);
							float lastBitmapHeight = this.getBitmapHeight(previousPrevious);
							if (bitmapWidth != -1 && bitmapHeight != -1 && lastBitmapWidth != -1
							        && lastBitmapHeight != -1) {
								// Get the current size based on screen and
								// other parameters like fitting and so on
								float currentHeight = this.getBitmapHeightSizeToScreenSize(
								        bitmapWidth,
								        bitmapHeight,
								        screenWidth,
								        screenHeight);
								float lastCurrentHeight = this.getBitmapHeightSizeToScreenSize(
								        lastBitmapWidth,
								        lastBitmapHeight,
								        screenWidth,
								        screenHeight);
								// On the third page, the heights of pages 0 and 1 are both added,
								// so the stop point is still the top of page 0.
								float limit = -this.scrollOriginAndExtrem[1]
								        - tempDeltaBitmap + (currentHeight + lastCurrentHeight)
								        * scrollMatrixScaleY;
								if (source == ScrollSource.MANUAL
								        || source == ScrollSource.ANIMATEDSCROLL) {
									if (limit < MINIMUM_DELTA_TO_GO_PREVIOUS_VOLUME) {
										// Automatic move to previous page before
										// moving to the previous one
										if (this.previousActionDone.compareAndSet(false, true)) {
											if (this.readingOrientation == ReadingOrientation.NORMAL) {
												this.fireFirstPageEvent();
											} else {
												this.fireLastPageEvent();
											}
											return null;
										}
									}
								}
								decallageY = Math.min(limit, decallageY);
							}
						}
					}
					if (this.isLastPage(tempPageIndex)) {
						if (decallageY < 0) {
							decallageY = 0;
							// Automatic move to the next page or to the first
							if (source == ScrollSource.MANUAL
							        || source == ScrollSource.ANIMATEDSCROLL) {
								if (this.nextActionDone.compareAndSet(false, true)) {
									if (this.readingOrientation == ReadingOrientation.NORMAL) {
										this.fireLastPageEvent();
									} else {
										this.fireFirstPageEvent();
									}
									return null;
								}
							}
						}
					} else if (tempPageIndex == tempBitmapCount - 2) {
						// Mirror of the start case. The bottom of the last page may not rise above
						// the bottom of the view, and this page's height is counted as well.
						if (decallageY < 0) {
							// Get current width & height
							float bitmapWidth = this.getBitmapWidth(item);
							float bitmapHeight = this.getBitmapHeight(item);
							// Get current bitmap
							DrawableItem previous = this.getBitmap(tempBitmapCount - 1, true);
							// Get current width & height
							float lastBitmapWidth = this.getBitmapWidth(previous);
							float lastBitmapHeight = this.getBitmapHeight(previous);
							if (bitmapWidth != -1 && bitmapHeight != -1 && lastBitmapWidth != -1
							        && lastBitmapHeight != -1) {
								// Get the current size based on screen and
								// other parameters like fitting and so on
								float currentHeight = this.getBitmapHeightSizeToScreenSize(
								        bitmapWidth,
								        bitmapHeight,
								        screenWidth,
								        screenHeight);
								float lastCurrentHeight = this.getBitmapHeightSizeToScreenSize(
								        lastBitmapWidth,
								        lastBitmapHeight,
								        screenWidth,
								        screenHeight);
								// limit is the view height minus the bottom of the last page,
								// reached through this page and the last one. The end event fires
								// within 10 px.
								float limit = -this.scrollOriginAndExtrem[1]
								        - tempDeltaBitmap - (currentHeight + lastCurrentHeight)
								        * scrollMatrixScaleY + screenHeight;
								if (source == ScrollSource.MANUAL
								        || source == ScrollSource.ANIMATEDSCROLL) {
									if (limit > MINIMUM_DELTA_TO_GO_NEXT_VOLUME) {
										// Automatic move to the next page or to
										// the first
										if (this.nextActionDone.compareAndSet(false, true)) {
											if (this.readingOrientation == ReadingOrientation.NORMAL) {
												this.fireLastPageEvent();
											} else {
												this.fireFirstPageEvent();
											}
											return null;
										}
									}
								}
								decallageY = Math.max(limit, decallageY);
							}
						}
					} else if (tempPageIndex == tempBitmapCount - 3) {
						if (decallageY < 0) {
							// Get current width & height
							float bitmapWidth = this.getBitmapWidth(item);
							float bitmapHeight = this.getBitmapHeight(item);
							// Get current bitmap
							DrawableItem previous = this.getBitmap(tempBitmapCount - 1, true);
							// Get current width & height
							float lastBitmapWidth = this.getBitmapWidth(previous);
							float lastBitmapHeight = this.getBitmapHeight(previous);
							DrawableItem previousPrevious = this.getBitmap(tempBitmapCount - 2, true);
							// Get current width & height
							float lastLastBitmapWidth = this.getBitmapWidth(previousPrevious);
							float lastLastBitmapHeight = this.getBitmapHeight(previousPrevious);
							if (bitmapWidth != -1 && bitmapHeight != -1 && lastBitmapWidth != -1
							        && lastBitmapHeight != -1 && lastLastBitmapWidth != -1
							        && lastLastBitmapHeight != -1) {
								// Get the current size based on screen and
								// other parameters like fitting and so on
								float currentHeight = this.getBitmapHeightSizeToScreenSize(
								        bitmapWidth,
								        bitmapHeight,
								        screenWidth,
								        screenHeight);
								float lastCurrentHeight = this.getBitmapHeightSizeToScreenSize(
								        lastBitmapWidth,
								        lastBitmapHeight,
								        screenWidth,
								        screenHeight);
								float lastLastCurrentHeight = this.getBitmapHeightSizeToScreenSize(
								        lastLastBitmapWidth,
								        lastLastBitmapHeight,
								        screenWidth,
								        screenHeight);
								// Same as above, reaching the last page through three heights.
								float limit = -this.scrollOriginAndExtrem[1]
								        - tempDeltaBitmap
								        - (currentHeight + lastCurrentHeight + lastLastCurrentHeight)
								        * scrollMatrixScaleY + screenHeight;
								if (source == ScrollSource.MANUAL
								        || source == ScrollSource.ANIMATEDSCROLL) {
									if (limit > MINIMUM_DELTA_TO_GO_NEXT_VOLUME) {
										// Automatic move to the next page or to
										// the first
										if (this.nextActionDone.compareAndSet(false, true)) {
											if (this.readingOrientation == ReadingOrientation.NORMAL) {
												this.fireLastPageEvent();
											} else {
												this.fireFirstPageEvent();
											}
											return null;
										}
									}
								}
								decallageY = Math.max(limit, decallageY);
							}
						}
					}
				}
				// Manage horizontal scrolling
				if (decallageX > 0) {
					// On the cross axis the content cannot leave a gap. A positive move stops when
					// the left edge reaches 0, and a negative move stops when the right edge
					// reaches the view width. For a view 1000 px wide with the content spanning
					// -200..1300, the move is limited to -300..+200.
					decallageX = Math.min(-this.scrollOriginAndExtrem[0], decallageX);
				}
				if (decallageX < 0) {
					decallageX = Math.max(screenWidth - this.scrollOriginAndExtrem[2], decallageX);
				}
			} else {
				// Get current scale
				float scrollMatrixScaleX = this.scrollMatrixValues[Matrix.MSCALE_X];

				// Manage horizontal scrolling
				if (!this.isImageCourte(item, this.scrollMatrixValues)) {
					// The current displayed page is bigger than the screen
					// including the first and the last

					// Check if the matrix is correctly positioned
					if (this.isFirstPage(tempPageIndex)) {
						if (decallageX > 0) {
							// Algorithm to avoid displaying the start of the
							// first bitmap before moving to the previous page
							// Get the delta before the matrix move
							float limit = -this.scrollOriginAndExtrem[0] - tempDeltaBitmap;
							if ((source == ScrollSource.MANUAL || source == ScrollSource.ANIMATEDSCROLL)
							        && (limit < MINIMUM_DELTA_TO_GO_PREVIOUS_VOLUME)) {
								// Automatic move to previous page before moving
								// to the previous one
								if (this.previousActionDone.compareAndSet(false, true)) {
									if (this.readingOrientation == ReadingOrientation.NORMAL) {
										this.fireFirstPageEvent();
									} else {
										this.fireLastPageEvent();
									}
									return null;
								}
							}
							// Update the value to be used
							decallageX = Math.min(limit, decallageX);
						}
					}
					if (this.isLastPage(tempPageIndex) && decallageX < 0) {
						// Algorithm to avoid moving the current page until we
						// see the end and before moving to the next
						// page or turning back to the first page
						// Get current width & height
						float bitmapWidth = this.getBitmapWidth(item);
						float bitmapHeight = this.getBitmapHeight(item);
						if (bitmapWidth != -1 && bitmapHeight != -1) {
							// Get the current size based on screen and other
							// parameters like fitting and so on
							float currentWidth = this.getBitmapWidthSizeToScreenSize(
							        bitmapWidth,
							        bitmapHeight,
							        screenWidth,
							        screenHeight);
							float limit = -this.scrollOriginAndExtrem[0]
							        - tempDeltaBitmap - currentWidth
							        * scrollMatrixScaleX + screenWidth;
							if ((source == ScrollSource.MANUAL || source == ScrollSource.ANIMATEDSCROLL)
							        && limit > MINIMUM_DELTA_TO_GO_NEXT_VOLUME) {
								// Automatic move to the next page or to the
								// first
								if (this.nextActionDone.compareAndSet(false, true)) {
									if (this.readingOrientation == ReadingOrientation.NORMAL) {
										this.fireLastPageEvent();
									} else {
										this.fireFirstPageEvent();
									}
									return null;
								}
							}
							// Update the value to be used
							decallageX = Math.max(limit, decallageX);
						}
					}
				} else {
					// Algorithm in the case of the previous page or the next
					// one are bigger than the current one
					// Display previous pages if decrease is requested or next
					// pages if increase is requested
					if (this.isFirstPage(tempPageIndex)) {
						if (decallageX > 0) {
							decallageX = 0;
							// Automatic move to previous page before moving to
							// the previous one
							if (source == ScrollSource.MANUAL
							        || source == ScrollSource.ANIMATEDSCROLL) {
								if (this.previousActionDone.compareAndSet(false, true)) {
									if (this.readingOrientation == ReadingOrientation.NORMAL) {
										this.fireFirstPageEvent();
									} else {
										this.fireLastPageEvent();
									}
									return null;
								}
							}
						}
					} else if (tempPageIndex == 1) {
						if (decallageX > 0) {
							// Get current bitmap
							DrawableItem previous = this.getBitmap(0, true);
							// Get current width & height
							float bitmapWidth = this.getBitmapWidth(previous);
							float bitmapHeight = this.getBitmapHeight(previous);
							if (bitmapWidth != -1 && bitmapHeight != -1) {
								// Get the current size based on screen and
								// other parameters like fitting and so on
								float currentWidth = this.getBitmapWidthSizeToScreenSize(
								        bitmapWidth,
								        bitmapHeight,
								        screenWidth,
								        screenHeight);
								float limit = -this.scrollOriginAndExtrem[0]
								        - tempDeltaBitmap + currentWidth
								        * scrollMatrixScaleX;
								if (source == ScrollSource.MANUAL
								        || source == ScrollSource.ANIMATEDSCROLL) {
									if (limit < MINIMUM_DELTA_TO_GO_PREVIOUS_VOLUME) {
										// Automatic move to previous page before
										// moving to the previous one
										if (this.previousActionDone.compareAndSet(false, true)) {
											if (this.readingOrientation == ReadingOrientation.NORMAL) {
												this.fireFirstPageEvent();
											} else {
												this.fireLastPageEvent();
											}
											return null;
										}
									}
								}
								decallageX = Math.min(limit, decallageX);
							}
						}
					} else if (tempPageIndex == 2) {
						if (decallageX > 0) {
							// Get current bitmap
							DrawableItem previous = this.getBitmap(0, true);
							// Get current width & height
							float bitmapWidth = this.getBitmapWidth(previous);
							float bitmapHeight = this.getBitmapHeight(previous);
							DrawableItem previousPrevious = this.getBitmap(1, true);
							// Get current width & height
							float lastBitmapWidth = this.getBitmapWidth(previousPrevious);
							float lastBitmapHeight = this.getBitmapHeight(previousPrevious);
							if (bitmapWidth != -1 && bitmapHeight != -1 && lastBitmapWidth != -1
							        && lastBitmapHeight != -1) {
								// Get the current size based on screen and
								// other parameters like fitting and so on
								float currentWidth = this.getBitmapWidthSizeToScreenSize(
								        bitmapWidth,
								        bitmapHeight,
								        screenWidth,
								        screenHeight);
								float lastCurrentWidth = this.getBitmapWidthSizeToScreenSize(
								        lastBitmapWidth,
								        lastBitmapHeight,
								        screenWidth,
								        screenHeight);
								float limit = -this.scrollOriginAndExtrem[0]
								        - tempDeltaBitmap + (currentWidth + lastCurrentWidth)
								        * scrollMatrixScaleX;
								if (source == ScrollSource.MANUAL
								        || source == ScrollSource.ANIMATEDSCROLL) {
									if (limit < MINIMUM_DELTA_TO_GO_PREVIOUS_VOLUME) {
										// Automatic move to previous page before
										// moving to the previous one
										if (this.previousActionDone.compareAndSet(false, true)) {
											if (this.readingOrientation == ReadingOrientation.NORMAL) {
												this.fireFirstPageEvent();
											} else {
												this.fireLastPageEvent();
											}
											return null;
										}
									}
								}
								decallageX = Math.min(limit, decallageX);
							}
						}
					}
					if (this.isLastPage(tempPageIndex)) {
						if (decallageX < 0) {
							decallageX = 0;
							// Automatic move to the next page or to the first
							if (source == ScrollSource.MANUAL
							        || source == ScrollSource.ANIMATEDSCROLL) {
								if (this.nextActionDone.compareAndSet(false, true)) {
									if (this.readingOrientation == ReadingOrientation.NORMAL) {
										this.fireLastPageEvent();
									} else {
										this.fireFirstPageEvent();
									}
									return null;
								}
							}
						}
					} else if (tempPageIndex == tempBitmapCount - 2) {
						if (decallageX < 0) {
							// Get current width & height
							float bitmapWidth = this.getBitmapWidth(item);
							float bitmapHeight = this.getBitmapHeight(item);
							// Get current bitmap
							DrawableItem previous = this.getBitmap(tempBitmapCount - 1, true);
							// Get current width & height
							float lastBitmapWidth = this.getBitmapWidth(previous);
							float lastBitmapHeight = this.getBitmapHeight(previous);
							if (bitmapWidth != -1 && bitmapHeight != -1 && lastBitmapWidth != -1
							        && lastBitmapHeight != -1) {
								// Get the current size based on screen and
								// other parameters like fitting and so on
								float currentWidth = this.getBitmapWidthSizeToScreenSize(
								        bitmapWidth,
								        bitmapHeight,
								        screenWidth,
								        screenHeight);
								float lastCurrentWidth = this.getBitmapWidthSizeToScreenSize(
								        lastBitmapWidth,
								        lastBitmapHeight,
								        screenWidth,
								        screenHeight);
								float limit = -this.scrollOriginAndExtrem[0]
								        - tempDeltaBitmap
								        - (currentWidth + lastCurrentWidth) * scrollMatrixScaleX
								        + screenWidth;
								if (source == ScrollSource.MANUAL
								        || source == ScrollSource.ANIMATEDSCROLL) {
									if (limit > MINIMUM_DELTA_TO_GO_NEXT_VOLUME) {
										// Automatic move to the next page or to
										// the first
										if (this.nextActionDone.compareAndSet(false, true)) {
											if (this.readingOrientation == ReadingOrientation.NORMAL) {
												this.fireLastPageEvent();
											} else {
												this.fireFirstPageEvent();
											}
											return null;
										}
									}
								}
								decallageX = Math.max(limit, decallageX);
							}
						}
					} else if (tempPageIndex == tempBitmapCount - 3) {
						if (decallageX < 0) {
							// Get current width & height
							float bitmapWidth = this.getBitmapWidth(item);
							float bitmapHeight = this.getBitmapHeight(item);
							// Get current bitmap
							DrawableItem previous = this.getBitmap(tempBitmapCount - 1, true);
							// Get current width & height
							float lastBitmapWidth = this.getBitmapWidth(previous);
							float lastBitmapHeight = this.getBitmapHeight(previous);
							DrawableItem previousPrevious = this.getBitmap(tempBitmapCount - 2, true);
							// Get current width & height
							float lastLastBitmapWidth = this.getBitmapWidth(previousPrevious);
							float lastLastBitmapHeight = this.getBitmapHeight(previousPrevious);
							if (bitmapWidth != -1 && bitmapHeight != -1 && lastBitmapWidth != -1
							        && lastBitmapHeight != -1 && lastLastBitmapWidth != -1
							        && lastLastBitmapHeight != -1) {
								// Get the current size based on screen and
								// other parameters like fitting and so on
								float currentWidth = this.getBitmapWidthSizeToScreenSize(
								        bitmapWidth,
								        bitmapHeight,
								        screenWidth,
								        screenHeight);
								float lastCurrentWidth = this.getBitmapWidthSizeToScreenSize(
								        lastBitmapWidth,
								        lastBitmapHeight,
								        screenWidth,
								        screenHeight);
								float lastLastCurrentWidth = this.getBitmapWidthSizeToScreenSize(
								        lastLastBitmapWidth,
								        lastLastBitmapHeight,
								        screenWidth,
								        screenHeight);
								float limit = -this.scrollOriginAndExtrem[0]
								        - tempDeltaBitmap
								        - (currentWidth + lastCurrentWidth + lastLastCurrentWidth)
								        * scrollMatrixScaleX + screenWidth;
								if (source == ScrollSource.MANUAL
								        || source == ScrollSource.ANIMATEDSCROLL) {
									if (limit > MINIMUM_DELTA_TO_GO_NEXT_VOLUME) {
										// Automatic move to the next page or to
										// the first
										if (this.nextActionDone.compareAndSet(false, true)) {
											if (this.readingOrientation == ReadingOrientation.NORMAL) {
												this.fireLastPageEvent();
											} else {
												this.fireFirstPageEvent();
											}
											return null;
										}
									}
								}
								decallageX = Math.max(limit, decallageX);
							}
						}
					}
				}
				// Manage vertical scrolling
				if (decallageY > 0) {
					decallageY = Math.min(-this.scrollOriginAndExtrem[1], decallageY);
				}
				if (decallageY < 0) {
					decallageY = Math.max(screenHeight - this.scrollOriginAndExtrem[3], decallageY);
				}
			}

			// Do it only if current Thread is not interrupted
			if (!Thread.currentThread().isInterrupted()) {
				// A rounded move of 0 in both axes returns null, which callers read the same as a
				// blocked scroll. The unrounded float values are what get applied.
				int decallageIntX = Math.round(decallageX);
				int decallageIntY = Math.round(decallageY);
				if (decallageIntX != 0 || decallageIntY != 0) {
					// Apply the post translation and fire invalidate code
					tempMatrix.postTranslate(decallageX, decallageY);
					setViewMatrix(tempMatrix);
					this.postInvalidate();

					// Bye bye
					return new PointF(decallageX, decallageY);
				}
			}
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see org.telderia.geek.bdviewer.gui.AbstractChallengerImageView#zoom(float,
	 * android.graphics.PointF, android.graphics.PointF)
	 */
	@Override
	public void zoom(float newDist, PointF zoomCenter, PointF zoomOriginPoint) {
		// Get current values
		final PointF currentCenter = zoomCenter;
		final PointF currentMid = zoomOriginPoint;
		final int tempPageIndex = this.getCurrentPage();
		final long tempDeltaBitmap = this.deltaBitmap;
		final float tempScale = this.getBitmapScale();
		final int tempScreenHeight = this.getViewHeight();
		final int tempScreenWidth = this.getViewWidth();
		// The zoom always starts again from savedMatrix, so newDist / oldDist is the total pinch
		// ratio since the second finger went down, not a step.
		this.zoomMatrix.set(this.savedMatrix);
		// Get current matrix for zoom animation
		float[] tempValues = new float[9];
		this.zoomMatrix.getValues(tempValues);
		// What is identic for the zoom including images and BD choice
		if (this.scrollingOrientation == ScrollingOrientation.VERTICAL) {
			float deltaY = currentCenter.y - currentMid.y;
			// The combined scale MSCALE * scale * tempScale may not drop below 1. With MSCALE 2
			// and tempScale 1, a pinch ratio of 0.3 is raised to 0.5.
			float limitScaleX = 1 / (tempValues[Matrix.MSCALE_X] * tempScale);
			float scale = Math.max(limitScaleX, newDist / this.oldDist);
			// The pivot is moved by deltaBitmap because pages are drawn with deltaBitmap added
			// after the matrix. Screen y = matrix y + deltaBitmap.
			this.zoomMatrix.postTranslate(0, deltaY);
			this.zoomMatrix.postScale(scale, scale, currentCenter.x, currentCenter.y
			        - tempDeltaBitmap);
		} else {
			float deltaX = currentCenter.x - currentMid.x;
			float limitScaleY = 1 / (tempValues[Matrix.MSCALE_Y] * tempScale);
			float scale = Math.max(limitScaleY, newDist / this.oldDist);
			this.zoomMatrix.postTranslate(deltaX, 0);
			this.zoomMatrix.postScale(scale, scale, currentCenter.x - tempDeltaBitmap,
			        currentCenter.y);
		}

		// Save current values of the zoom matrix
		this.zoomMatrix.getValues(this.zoomMatrixValues);

		// Only the cross-axis extreme is refreshed. The other slot keeps an older value through
		// mapPoints and is not read in that branch.
		this.zoomOriginAndExtrem[0] = 0;
		this.zoomOriginAndExtrem[1] = 0;
		if (this.scrollingOrientation == ScrollingOrientation.VERTICAL) {
			this.zoomOriginAndExtrem[2] = tempScreenWidth * tempScale;
		} else {
			this.zoomOriginAndExtrem[3] = tempScreenHeight * tempScale;
		}
		this.zoomMatrix.mapPoints(this.zoomOriginAndExtrem);

		// Reset the center of the image
		if (this.scrollingOrientation == ScrollingOrientation.VERTICAL) {
			if (!this.isImageCourte(tempPageIndex, this.zoomMatrixValues)) {
				if (this.isFirstPage(tempPageIndex)) {
					// A negative value means a gap above the first page. The content is pulled
					// back so the page starts at the view top.
					float deltaCorrection = -this.zoomOriginAndExtrem[1] - tempDeltaBitmap;
					if (deltaCorrection < 0) {
						// Correction to translate to base offset
						this.zoomMatrix.postTranslate(0, deltaCorrection);
					}
				}
				if (this.isLastPage(tempPageIndex)) {
					DrawableItem currentBitmap = this.getBitmap(tempPageIndex, true);
					// Get current width & height
					float bitmapWidth = this.getBitmapWidth(currentBitmap);
					float bitmapHeight = this.getBitmapHeight(currentBitmap);
					if (bitmapWidth != -1 && bitmapHeight != -1) {
						// Get the current size based on screen and other
						// parameters like fitting and so on
						float currentBitmapHeight = this.getBitmapHeightSizeToScreenSize(
						        bitmapWidth,
						        bitmapHeight);
						// A positive value means a gap below the last page. The content is pushed
						// down so the page ends at the view bottom.
						float deltaCorrection = -this.zoomOriginAndExtrem[1] - tempDeltaBitmap
						        - (this.zoomMatrixValues[Matrix.MSCALE_Y] * currentBitmapHeight)
						        + tempScreenHeight;
						if (deltaCorrection > 0) {
							// Correction to translate to base offset
							this.zoomMatrix.postTranslate(0, deltaCorrection);
						}
					}
				}
			}
			// On the cross axis the zoomed content is pushed back so no gap shows at the left or
			// right edge.
			if (this.zoomOriginAndExtrem[0] > 0) {
				// Avoid problems when changing orientation
				this.zoomMatrix.postTranslate(-this.zoomOriginAndExtrem[0], 0);
			}
			if (this.zoomOriginAndExtrem[2] < tempScreenWidth) {
				// Avoid problems when changing orientation
				this.zoomMatrix.postTranslate(tempScreenWidth - this.zoomOriginAndExtrem[2], 0);
			}
		} else {
			if (!this.isCurrentImageCourte()) {
				if (this.isFirstPage(tempPageIndex)) {
					float deltaCorrection = -this.zoomOriginAndExtrem[0] - tempDeltaBitmap;
					if (deltaCorrection < 0) {
						// Correction to translate to base offset
						this.zoomMatrix.postTranslate(deltaCorrection, 0);
					}
				}
				if (this.isLastPage(tempPageIndex)) {
					// Get current width & height
					float bitmapWidth = this.getBitmapWidth(tempPageIndex);
					float bitmapHeight = this.getBitmapHeight(tempPageIndex);
					if (bitmapWidth != -1 && bitmapHeight != -1) {
						// Get the current size based on screen and other
						// parameters like fitting and so on
						float currentBitmapWidth = this.getBitmapWidthSizeToScreenSize(
						        bitmapWidth,
						        bitmapHeight);
						float deltaCorrection = -this.zoomOriginAndExtrem[0] - tempDeltaBitmap
						        - (this.zoomMatrixValues[Matrix.MSCALE_X] * currentBitmapWidth) + tempScreenWidth;
						if (deltaCorrection > 0) {
							// Correction to translate to base offset
							this.zoomMatrix.postTranslate(deltaCorrection, 0);
						}
					}
				}
			}

			if (this.zoomOriginAndExtrem[1] > 0) {
				// Avoid problems when changing orientation
				this.zoomMatrix.postTranslate(0, -this.zoomOriginAndExtrem[1]);
			}
			if (this.zoomOriginAndExtrem[3] < tempScreenHeight) {
				// Avoid problems when changing orientation
				this.zoomMatrix.postTranslate(0, tempScreenHeight - this.zoomOriginAndExtrem[3]);
			}
		}
		this.setViewMatrix(this.zoomMatrix);
		this.fireLayoutChanged();
	}

	@Override
	protected float drawBitmaps(Canvas canvas, Matrix temp, float matrixScaleX,
	        float matrixScaleY, int deltaIndex, float previouslyComputedDelta, boolean loadThumbNail,
	        int tempPageIndex, ScrollingOrientation tempScrollingOrientation, long tempDeltaBitmap,
	        FittingType tempFittingType, Border tempBorder, int viewWidth, int viewHeight) {
		// Set global matrix as original
		int currentIndex = tempPageIndex + deltaIndex;
		// sens is +1 for pages after the current one, -1 for pages before it, and 0 for the
		// current page.
		float sens = deltaIndex >= 0 ? +1f : -1f;
		// Going forward, the step is the height of the page just before currentIndex. Going back,
		// it is the height of currentIndex itself. For deltaIndex 1 the step is +height(current),
		// and for deltaIndex -1 it is -height(page-1).
		sens = deltaIndex == 0 ? 0 : sens;

		// If delta is positive the bitmap is the previous one
		// otherwise the bitmap is the next one
		int previousIndex = deltaIndex >= 0 ? currentIndex - 1 : currentIndex;

		// Get current delta to be used
		boolean deltaInit = true;
		float delta = 0;
		// Get current bitmap
		DrawableItem currentBitmap = this.getBitmap(currentIndex, false);
		// Get current bitmap display per page
		float bitmapPerPageCount = bitmapPerPage.getBitmapDirectory().getBitmapPerPage(currentIndex);
		// The returned delta is this step alone. Callers add it up and pass the sum back as
		// previouslyComputedDelta.
		if (deltaIndex != 0) {
			// Get previous bitmap
			DrawableItem previousBitmap = this.getBitmap(previousIndex, false);
			if (previousBitmap != null && previousBitmap.isAvailable()) {
				// Get current based on screen size
				if (tempScrollingOrientation == ScrollingOrientation.VERTICAL) {
					float bitmapSizeOnScreen = this.getBitmapHeightSizeToScreenSize(
					        previousBitmap.getWidth(viewWidth, viewHeight, tempScrollingOrientation),
					        previousBitmap.getHeight(viewWidth, viewHeight, tempScrollingOrientation),
					        viewWidth,
					        viewHeight);
					delta = sens * bitmapSizeOnScreen * matrixScaleY;
				} else {
					float bitmapSizeOnScreen = this.getBitmapWidthSizeToScreenSize(
					        previousBitmap.getWidth(viewWidth, viewHeight, tempScrollingOrientation),
					        previousBitmap.getHeight(viewWidth, viewHeight, tempScrollingOrientation),
					        viewWidth,
					        viewHeight);
					delta = sens * bitmapSizeOnScreen * matrixScaleX;
				}
			} else {
				// Without the neighbour's size the position cannot be known. The page is then
				// skipped and 0 is returned, which onDraw treats as not drawn.
				deltaInit = false;
			}
		}

		if (currentBitmap != null && currentBitmap.isAvailable() && deltaInit) {
			float bitmapScale = this.getBitmapScale(viewWidth, viewHeight);
			// Virtual items get no fitting scale, only the translation.
			if (!currentBitmap.isVirtual()) {
				// Manage fitting type, scrolling and scale at the same time if
				// bitmap is rebuilt
				switch (tempFittingType) {
					case FIT_TO_WIDTH:
						float bitmapWidth = currentBitmap.getWidth(viewWidth, viewHeight,
						        tempScrollingOrientation);
						float bitmapHeight = currentBitmap.getHeight(viewWidth, viewHeight,
						        tempScrollingOrientation);
						// The scale is applied before any translation, and centering is then added
						// in screen pixels on the cross axis only. For a view 1080 wide and a
						// bitmap 720 wide, the scale is 1.5 * bitmapScale.
						float scale = (viewWidth / bitmapWidth) * bitmapScale;
						temp.preScale(scale, scale);
						if (tempScrollingOrientation != ScrollingOrientation.VERTICAL) {
							float screenScale = viewWidth / bitmapWidth;
							// With a view 1920 high and a bitmap 1000 high, the fitted height is
							// 1500, so the page is shifted down (1920 - 1500) / 2 = 210. This
							// leaves out bitmapScale.
							int centerDelta = (int) ((viewHeight - bitmapHeight * screenScale) / 2);
							temp.postTranslate(0, centerDelta);
						}
						break;
					case FIT_TO_HEIGHT:
						bitmapWidth = currentBitmap.getWidth(viewWidth, viewHeight,
						        tempScrollingOrientation);
						bitmapHeight = currentBitmap.getHeight(viewWidth, viewHeight,
						        tempScrollingOrientation);
						scale = (viewHeight / bitmapHeight) * bitmapScale;
						temp.preScale(scale, scale);
						if (tempScrollingOrientation == ScrollingOrientation.VERTICAL) {
							float screenScale = viewHeight / bitmapHeight;
							int centerDelta = (int) ((viewWidth - bitmapWidth * screenScale) / 2);
							temp.postTranslate(centerDelta, 0);
						}
						break;
					case STRETCH_TO_SCREEN:
						// No break here to have same code as above
					case FIT_TO_SCREEN:
						bitmapWidth = currentBitmap.getWidth(viewWidth, viewHeight,
						        tempScrollingOrientation);
						bitmapHeight = currentBitmap.getHeight(viewWidth, viewHeight,
						        tempScrollingOrientation);
						// STRETCH_TO_SCREEN falls through and fits like FIT_TO_SCREEN here. A
						// bitmap wider than the screen ratio fits the width, and any other fits
						// the height.
						float bitmapRatio = bitmapWidth / bitmapHeight;
						float screenRatio = ((float) viewWidth / viewHeight);
						if (bitmapRatio > screenRatio) {
							float screenScale = viewWidth / bitmapWidth;
							scale = screenScale * bitmapScale;
							temp.preScale(scale, scale);
							if (tempScrollingOrientation != ScrollingOrientation.VERTICAL) {
								int centerDelta = (int) ((viewHeight - bitmapHeight * screenScale) / 2);
								temp.postTranslate(0, centerDelta);
							}
						} else {
							float screenScale = viewHeight / bitmapHeight;
							scale = screenScale * bitmapScale;
							temp.preScale(scale, scale);
							if (tempScrollingOrientation == ScrollingOrientation.VERTICAL) {
								int centerDelta = (int) ((viewWidth - bitmapWidth * screenScale) / 2);
								temp.postTranslate(centerDelta, 0);
							}
						}
						break;
					default:
						// Nothing to do
						break;
				}
			}

			// Manage translate according to the scroll view when
			// and when previous pages have modified delta
			if (tempScrollingOrientation == ScrollingOrientation.VERTICAL) {
				// This is the same layout rule that scroll(), getSwitchOffset() and onDraw()
				// assume: the matrix, then this page's step, then earlier steps, then deltaBitmap.
				temp.postTranslate(0, delta + previouslyComputedDelta + tempDeltaBitmap);
			} else {
				temp.postTranslate(delta + previouslyComputedDelta + tempDeltaBitmap, 0);
			}

			// Set the bitmap based on the calculated matrix
			currentBitmap.draw(
			        canvas,
			        temp,
			        currentIndex,
			        viewWidth,
			        viewHeight,
			        bitmapScale,
			        0,
			        bitmapPerPageCount,
			        tempScrollingOrientation,
			        this.border,
			        this.paint);

			// If bitmap was not available, request a load
			if (!currentBitmap.isAvailable()) {
				// The draw call may leave the item unavailable. A load is then requested, and
				// onImageLoaded redraws when it is near the current page.
				this.startLoadBitmapTask(currentIndex);
			}
		}
		return delta;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View,
	 * android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The mask drops the pointer index bits, so the POINTER_DOWN and POINTER_UP cases match
		// for any finger.
		int maskedEvent = event.getAction();
		maskedEvent &= MotionEvent.ACTION_MASK;
		// Check if current action is on action bar
		if (maskedEvent == MotionEvent.ACTION_DOWN
		        && CoreHelper.onActionBar(
		                event,
		                (Activity) getContext(),
		                viewConfiguration,
		                this.getViewWidth())) {
			// A touch on the action bar only shows the navigation bar. The gesture is not tracked
			// and is not passed to the action listeners.
			this.showNavigationBar();
		} else if (this.isDocumentLoaded()) {
			// Check if document is fully loaded to catch touches else just
			// ignore it
			switch (maskedEvent) {
				case MotionEvent.ACTION_DOWN:
					// Hide the action bar
					this.hideNavigationBar();

					// Prepare the velocity tracker
					if (this.velocityTracker == null) {
						this.velocityTracker = VelocityTracker.obtain();
					} else {
						this.velocityTracker.clear();
					}
					this.velocityTracker.addMovement(event);

					// Shutdown velocity thread service to shut down all running
					// velocity tasks and recreate it
					BalkingThreadService tempVelocityThreadService = velocityThreadService;
					// The new service is stored before the old one is shut down, so manageVelocity
					// always finds a live service. Running velocity tasks are stopped at once.
					this.velocityThreadService = ThreadHelper
					        .createHighPriorityBalkingThreadService(VELOCITY_THREAD_SERVICE_NAME);
					if (tempVelocityThreadService != null) {
						tempVelocityThreadService.shutdownNow();
					}

					// This is the baseline that every later scroll() and zoom() offset is relative
					// to.
					CoreHelper.update(this.savedMatrix, this.getViewMatrix());
					this.start.set(event.getX(), event.getY());
					this.fingerMode = FINGER_MODE.DRAG;
					break;
				case MotionEvent.ACTION_UP:
					this.fingerMode = FINGER_MODE.NONE;
					this.setInZoom(false);
					float decallageX = 0f;
					float decallageY = 0f;
					// moved is the last offset actually applied. A fling starts from it so
					// scroller positions stay relative to savedMatrix.
					if (this.moved != null) {
						decallageX = this.moved.x;
						decallageY = this.moved.y;
					}

					// Check if a scroll is done after getting some acceleration
					// and doing
					// some release
					if (this.velocityTracker != null) {
						// 1000 gives velocities in pixels per second.
						this.velocityTracker.computeCurrentVelocity(1000);
						float velocityX = this.velocityTracker.getXVelocity();
						float velocityY = this.velocityTracker.getYVelocity();

						// Release the tracker once the velocity is computed
						VelocityTracker tracker = this.velocityTracker;
						// The field is cleared before recycle so no other path reaches a recycled
						// tracker.
						this.velocityTracker = null;
						tracker.recycle();
						if (this.velocity != Velocity.NONE) {
							// The speed over both axes must exceed velocityMin. Each axis is then
							// clamped on its own: with velocityMax 4000, (5000, -100) becomes
							// (4000, -100).
							if (Math.sqrt(velocityX * velocityX + velocityY * velocityY) > this.velocityMin) {
								if (velocityX > this.velocityMax) {
									velocityX = this.velocityMax;
								}
								if (velocityX < -this.velocityMax) {
									velocityX = -this.velocityMax;
								}
								if (velocityY > this.velocityMax) {
									velocityY = this.velocityMax;
								}
								if (velocityY < -this.velocityMax) {
									velocityY = -this.velocityMax;
								}
								this.manageVelocity(decallageX, decallageY, velocityX, velocityY);
							}
						}
					}
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					// The zoom divides by oldDist. Requiring more than 10 px avoids a near-zero
					// divisor and treats fingers closer than that as not a pinch.
					this.oldDist = this.spacing(event);
					if (this.oldDist > 10) {
						CoreHelper.update(this.savedMatrix, this.getViewMatrix());
						this.midPoint(this.mid, event);
						this.fingerMode = FINGER_MODE.ZOOM;
					}

					break;
				case MotionEvent.ACTION_POINTER_UP:
					int pointerUpId = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					int pointerUpIndex = event.findPointerIndex(pointerUpId);
					// The finger that stays becomes the drag start. Only the first two pointers
					// are considered.
					int i = (pointerUpIndex == 0) ? 1 : 0;
					this.start.set(event.getX(i), event.getY(i));

					// Rebasing stops the content jumping when a pinch turns back into a drag.
					CoreHelper.update(this.savedMatrix, this.getViewMatrix());
					this.fingerMode = FINGER_MODE.DRAG;
					break;
				case MotionEvent.ACTION_CANCEL:
					if (this.velocityTracker != null) {
						// Release the tracker
						VelocityTracker tracker = this.velocityTracker;
						this.velocityTracker = null;
						tracker.recycle();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (this.fingerMode == FINGER_MODE.DRAG) {
						float newX = event.getX();
						float newY = event.getY();

						if (ActionHelper.hasMoved(this.start.x, this.start.y, newX, newY)) {
							// When an automatic or animated scroll is still running, the baseline
							// is taken again. The drag then continues from where the content is
							// now.
							if (!this.autoScroller.isFinished()
							        || !this.animatedScroller.isFinished()) {
								CoreHelper.update(this.savedMatrix, this.getViewMatrix());
								this.start.set(event.getX(), event.getY());
							}
							if (velocityTracker != null) {
								velocityTracker.addMovement(event);
							}

							// Current difference
							float decallX = newX - this.start.x;
							float decallY = newY - this.start.y;

							// Apply the translation and if not done, do nothing
							this.moved = this.scroll(decallX, decallY, ScrollSource.MANUAL);
						}
					} else if (this.fingerMode == FINGER_MODE.ZOOM) {
						float newDist = this.spacing(event);
						if (newDist > 10) {
							this.setInZoom(true);
							PointF currentMid = new PointF();
							this.midPoint(currentMid, event);
							this.zoom(newDist, currentMid, this.mid);
						}
					}
					break;
				default:
					break;
			}

			// Gesture actions see every event after the drag and zoom handling.
			if (tapToNextPrevious) {
				this.animatedScroller.addMovement(event);
			}

			// As the action is propagated, do it after drag management
			this.zoomAction.addMovement(event);
			this.longPressAction.addMovement(event);
			this.doublePressAction.addMovement(event);

			ActionRepository.addMovement(event);
		}
		// Touches are always consumed, including when no document is loaded.
		return true;
	}

	/**
	 * Compute the middle point of the two first pointers, corrected by the
	 * centering offset of the current image.
	 * @param point Point to update
	 * @param event Current touch event
	 */
	protected void midPoint(PointF point, MotionEvent event) {
		// Get position for touch
		int tempPageIndex = this.getCurrentPage();
		FittingType tempFittingType = this.fittingType;
		int tempScreenWidth = this.getViewWidth();
		int tempScreenHeight = this.getViewHeight();
		ScrollingOrientation tempScrollingOrientation = this.getScrollingOrientation();

		// Get image center based on screen and other parameters like fitting and
		// so on
		int offsetX = 0;
		int offsetY = 0;
		// Get current width & height
		DrawableItem item = this.getBitmap(tempPageIndex, true);
		int bitmapHeight = this.getBitmapHeight(item);
		int bitmapWidth = this.getBitmapWidth(item);
		// -1 means the size is unknown, and the midpoint is then left without a centering
		// correction.
		if (bitmapHeight != -1 && bitmapWidth != -1) {
			switch (tempFittingType) {
				case FIT_TO_WIDTH:
					if (tempScrollingOrientation != ScrollingOrientation.VERTICAL) {
						float screenScale = (float) tempScreenWidth / bitmapWidth;
						offsetY = (int) ((tempScreenHeight - bitmapHeight * screenScale) / 2);
					}
					break;
				case FIT_TO_HEIGHT:
					if (tempScrollingOrientation == ScrollingOrientation.VERTICAL) {
						float screenScale = (float) tempScreenHeight / bitmapHeight;
						offsetX = (int) ((tempScreenWidth - bitmapWidth * screenScale) / 2);
					}
					break;
				case STRETCH_TO_SCREEN:
					// No break here to have same code as above
				case FIT_TO_SCREEN:
					float bitmapRatio = (float) bitmapWidth / bitmapHeight;
					float screenRatio = ((float) tempScreenWidth / tempScreenHeight);
					if (bitmapRatio > screenRatio) {
						float screenScale = (float) tempScreenWidth / bitmapWidth;
						if (tempScrollingOrientation != ScrollingOrientation.VERTICAL) {
							offsetY = (int) ((tempScreenHeight - bitmapHeight * screenScale) / 2);
						}
					} else {
						float screenScale = (float) tempScreenHeight / bitmapHeight;
						if (tempScrollingOrientation == ScrollingOrientation.VERTICAL) {
							offsetX = (int) ((tempScreenWidth - bitmapWidth * screenScale) / 2);
						}
					}
					break;
				default:
					break;
			}
		}

		// This needs at least two pointers. It is only called on ACTION_POINTER_DOWN and in ZOOM
		// mode.
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		// The midpoint has the cross-axis centering offset removed, the same offset drawBitmaps
		// adds. With fingers at (100,400) and (300,800) and offsetY 210, the result is (200,390).
		point.set((x / 2) - offsetX, (y / 2) - offsetY);
	}

	/*
	 * (non-Javadoc)
	 * @see org.telderia.geek.bdviewer.gui.AbstractChallengerImageView#stopAnimation()
	 */
	@Override
	public void stopAnimation() {
		// Stop the scrollers
		AutoScrollerAction tempAutoScroller = this.autoScroller;
		if (tempAutoScroller != null) {
			tempAutoScroller.stop();
		}
		AnimatedScrollerAction tempAnimatedScroller = this.animatedScroller;
		if (tempAnimatedScroller != null) {
			tempAnimatedScroller.stop();
		}
		// Release the velocity tracker
		VelocityTracker tracker = this.velocityTracker;
		this.velocityTracker = null;
		if (tracker != null) {
			tracker.recycle();
		}
		// shutdown velocity thread service to shut down all running
		// velocity tasks and recreate it
		BalkingThreadService tempVelocityThreadService = velocityThreadService;
		// Both services are replaced before the old ones are shut down, so draw and touch code
		// never see a missing service.
		this.velocityThreadService = ThreadHelper
		        .createHighPriorityBalkingThreadService(VELOCITY_THREAD_SERVICE_NAME);
		if (tempVelocityThreadService != null) {
			tempVelocityThreadService.shutdownNow();
		}
		// Shutdown current index calculation
		ExecutorService tempComputeIndexThreadService = computeIndexThreadService;
		this.computeIndexThreadService = ThreadHelper
		        .createLowPrioritySingleThreadExecutorService(COMPUTE_INDEX_THREAD_SERVICE_NAME);
		if (tempComputeIndexThreadService != null) {
			tempComputeIndexThreadService.shutdownNow();
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Get screen values
		final int tempPageIndex = this.getCurrentPage();
		// Fields are read once so the whole frame uses one page index, delta and matrix.
		final long tempDeltaBitmap = this.deltaBitmap;

		// Get Configuration matrix
		CoreHelper.update(this.drawMatrixOriginal, this.getViewMatrix());

		// Get parameters
		final ScrollingOrientation tempScrollingOrientation = this.scrollingOrientation;
		final FittingType tempFittingType = this.fittingType;
		final Border tempBorder = this.border;
		final int orientedScreenWidth = this.getViewWidth();
		final int orientedScreenHeight = this.getViewHeight();

		// Define the offset from the java matrix
		float translation;
		this.drawMatrixOriginal.getValues(this.tempDrawMatrixValues);
		if (tempScrollingOrientation == ScrollingOrientation.VERTICAL) {
			translation = this.tempDrawMatrixValues[Matrix.MTRANS_Y];
		} else {
			translation = this.tempDrawMatrixValues[Matrix.MTRANS_X];
		}

		// Scroll from current bitmap to previous one
		// Idea is to start previous one as far as possible in the screen and to
		// include delta from previous to compute the place of the next one
		// Get backup values as first update is using original current index
		// value
		float currentIndexBitmapDelta = tempDeltaBitmap + translation;
		// maxLoop is one budget shared by every page drawn before the current one. Each retry of a
		// page that drew nothing uses one unit, and at 0 the walk stops.
		int maxLoop = 100;
		float previouslyComputedDelta = 0;
		// Get current matrix scale
		float tempMatrixScaleY = this.tempDrawMatrixValues[Matrix.MSCALE_Y];

		float tempMatrixScaleX = this.tempDrawMatrixValues[Matrix.MSCALE_X];

		// Draw previous pages if there is room before the current one
		if ((currentIndexBitmapDelta > 0) && !this.isFirstPage(tempPageIndex)) {
			// Update matrix
			Matrix temp = CoreHelper.update(this.drawMatrix, this.drawMatrixOriginal);
			// Pages before the current one are laid out backwards. drawBitmaps returns minus the
			// height of the page it drew, and the walk goes on while the running start position is
			// still inside the view. With the current page at 300 and page-1 800 px tall, the
			// start falls to -500 and the loop is skipped.
			previouslyComputedDelta = this.drawBitmaps(
			        canvas,
			        temp,
			        tempMatrixScaleX,
			        tempMatrixScaleY,
			        -1,
			        previouslyComputedDelta,
			        false,
			        tempPageIndex,
			        tempScrollingOrientation,
			        tempDeltaBitmap,
			        tempFittingType,
			        tempBorder,
			        orientedScreenWidth,
			        orientedScreenHeight);
			currentIndexBitmapDelta += previouslyComputedDelta;
			int previousIndex = -2;

			while ((currentIndexBitmapDelta > 0) && this.isBitmapExist(tempPageIndex
			        + previousIndex) && (maxLoop > 0)) {
				// Retry the same page while it is not drawn, within the
				// maximum number of loops
				while (true) {
					// Update matrix
					temp = CoreHelper.update(this.drawMatrix, this.drawMatrixOriginal);

					// The last argument is the total offset of the pages already placed, measured
					// from the current page's start. drawBitmaps adds the height of the page being
					// drawn to it.
					previouslyComputedDelta = this.drawBitmaps(
					        canvas,
					        temp,
					        tempMatrixScaleX,
					        tempMatrixScaleY,
					        previousIndex,
					        currentIndexBitmapDelta - (tempDeltaBitmap + translation),
					        true,
					        tempPageIndex,
					        tempScrollingOrientation,
					        tempDeltaBitmap,
					        tempFittingType,
					        tempBorder,
					        orientedScreenWidth,
					        orientedScreenHeight);
					// A return of 0 means the neighbour size was unknown and the page was not
					// drawn, so the same index is tried again until the budget runs out.
					if (previouslyComputedDelta == 0 && maxLoop > 0) {
						maxLoop--;
					} else {
						break;
					}
				}
				currentIndexBitmapDelta += previouslyComputedDelta;
				previousIndex--;
			}
		}

		// Scroll from current bitmap to next one
		int maxLoop1 = 100;
		// The current page is drawn after its neighbours, so it is painted over them where they
		// overlap. The forward walk starts again from the current page's on-screen start.
		currentIndexBitmapDelta = tempDeltaBitmap + translation;
		DrawableItem bitmap = this.getBitmap(tempPageIndex, true);
		if (bitmap != null) {
			// Get current width & height
			float bitmapWidth = this.getBitmapWidth(bitmap);
			float bitmapHeight = this.getBitmapHeight(bitmap);
			float currentIndexBitmapSizeForDelta;
			// Get current based on screen size
			if (tempScrollingOrientation == ScrollingOrientation.VERTICAL) {
				currentIndexBitmapSizeForDelta = this.getBitmapHeightSizeToScreenSize(
				        bitmapWidth,
				        bitmapHeight,
				        orientedScreenWidth,
				        orientedScreenHeight) * tempMatrixScaleY;
			} else {
				currentIndexBitmapSizeForDelta = this.getBitmapWidthSizeToScreenSize(
				        bitmapWidth,
				        bitmapHeight,
				        orientedScreenWidth,
				        orientedScreenHeight) * tempMatrixScaleX;
			}

			float screenLimit;
			if (tempScrollingOrientation == ScrollingOrientation.VERTICAL) {
				screenLimit = orientedScreenHeight;
			} else {
				screenLimit = orientedScreenWidth;
			}

			// Pages after the current one are drawn only when its end is inside the view. With a
			// view of 1920, the current page at -200 and 1500 tall, its end is at 1300, so page+1
			// is drawn at 1300.
			if (((currentIndexBitmapDelta + currentIndexBitmapSizeForDelta) < screenLimit)
			        && !this.isLastPage(tempPageIndex)) {
				Matrix temp = CoreHelper.update(this.drawMatrix, this.drawMatrixOriginal);

				previouslyComputedDelta = this.drawBitmaps(
				        canvas,
				        temp,
				        tempMatrixScaleX,
				        tempMatrixScaleY,
				        1,
				        0,
				        false,
				        tempPageIndex,
				        tempScrollingOrientation,
				        tempDeltaBitmap,
				        tempFittingType,
				        tempBorder,
				        orientedScreenWidth,
				        orientedScreenHeight);

				// Continue only if the next page does not fill the screen
				if ((currentIndexBitmapDelta + previouslyComputedDelta) < screenLimit) {
					// Set delta
					currentIndexBitmapDelta += previouslyComputedDelta;

					// Display next ones if possible
					int nextIndex = 2;

					// Each pass draws the next page at the running position, then moves that
					// position by the height just returned. This continues while the position is
					// before the view end, the page exists and budget remains.
					while ((currentIndexBitmapDelta < screenLimit) && this.isBitmapExist(tempPageIndex
					        + nextIndex) && (maxLoop1 > 0)) {
						// Retry the same page while it is not drawn, within
						// the maximum number of loops
						while (true) {
							temp = CoreHelper.update(this.drawMatrix, this.drawMatrixOriginal);

							previouslyComputedDelta = this.drawBitmaps(
							        canvas,
							        temp,
							        tempMatrixScaleX,
							        tempMatrixScaleY,
							        nextIndex,
							        currentIndexBitmapDelta - (tempDeltaBitmap + translation),
							        true,
							        tempPageIndex,
							        tempScrollingOrientation,
							        tempDeltaBitmap,
							        tempFittingType,
							        tempBorder,
							        orientedScreenWidth,
							        orientedScreenHeight);
							if (previouslyComputedDelta == 0 && maxLoop1 > 0) {
								maxLoop1--;
							} else {
								break;
							}
						}
						currentIndexBitmapDelta += previouslyComputedDelta;
						nextIndex++;
					}
				}
			}
		}

		// Draw current bitmap which is displayed on big screen
		// Update matrix
		Matrix temp = CoreHelper.update(this.drawMatrix, this.drawMatrixOriginal);

		// Draw current bitmap
		this.drawBitmaps(
		        canvas,
		        temp,
		        tempMatrixScaleX,
		        tempMatrixScaleY,
		        0,
		        0,
		        false,
		        tempPageIndex,
		        tempScrollingOrientation,
		        tempDeltaBitmap,
		        tempFittingType,
		        tempBorder,
		        orientedScreenWidth,
		        orientedScreenHeight);

		// Update the index of the comic strip in background, except when
		// zooming
		if (!this.isInZoom) {
			// One index task is queued per frame on a single-thread executor, so tasks run in draw
			// order. Nothing is queued while zooming or once the service is shut down.
			ExecutorService tempComputeIndexThreadService = this.computeIndexThreadService;
			if (tempComputeIndexThreadService != null
			        && !tempComputeIndexThreadService.isShutdown()) {
				tempComputeIndexThreadService.submit(new ComputeCurrentIndexTask(
				        tempPageIndex,
				        tempDeltaBitmap));
			}
		}

		// Draw other info
		this.drawProgressBar(canvas);
		// Overlays are drawn after the pages so they stay on top.
		this.drawComicsTitle(canvas);
		this.drawPageProgress(canvas);
	}

	@Override
	public void onImageLoaded(int pageIndex) {
		// Only the current page and its direct neighbours trigger a redraw. With current page 5,
		// loads of pages 4, 5 and 6 do.
		if (Math.abs(this.getCurrentPage() - pageIndex) < LIMIT_PAGE_OFFSET_TO_REFRESH) {
			// Refresh only if the loaded page is near the current one
			this.postInvalidate();
		}
	}

	@Override
	public void resetDeltaBitmap() {
		this.deltaBitmap = Long.valueOf(0);
	}

	@Override
	public long getSwitchOffset(Switch switchDirection) {
		return this.getSwitchOffset(switchDirection, this.scrollStep);
	}

	@Override
	public long getSwitchOffset(Switch switchDirection, ScrollStep scrollStep) {
		return this.getSwitchOffset(switchDirection, scrollStep, this.getCurrentPage());
	}

	@Override
	public long getSwitchOffset(Switch switchDirection, ScrollStep scrollStep, int pageIndex) {
		long offset = 0;
		long tempDeltaBitmap = this.deltaBitmap;
		int tempPageIndex = pageIndex;
		ScrollingOrientation tempScrollingOrientation = this.scrollingOrientation;

		// Get current matrix for scrolling animation
		this.getViewMatrix().getValues(this.switchOffsetMatrixValues);

		float translation;
		if (tempScrollingOrientation == ScrollingOrientation.VERTICAL) {
			translation = this.switchOffsetMatrixValues[Matrix.MTRANS_Y];
		} else {
			translation = this.switchOffsetMatrixValues[Matrix.MTRANS_X];
		}
		// Get real image start position delta
		long imageStart = (long) (tempDeltaBitmap + translation);

		// A negative offset moves content towards its end (next), and a positive one towards its
		// start (previous). CURRENT brings the start of the page back to the view edge.
		if (Switch.CURRENT == switchDirection) {
			offset = -imageStart;
		} else {
			int viewWidth = this.getViewWidth();
			int viewHeight = this.getViewHeight();

			switch (scrollStep) {
				case THIRD_SCREEN:
					if (Switch.NEXT == switchDirection) {
						if (tempScrollingOrientation == ScrollingOrientation.VERTICAL) {
							// Integer division, so a 1920 px view gives 640 and a 1000 px view
							// gives 333.
							offset = -viewHeight / 3;
						} else {
							offset = -viewWidth / 3;
						}
					} else if (Switch.PREVIOUS == switchDirection) {
						if (tempScrollingOrientation == ScrollingOrientation.VERTICAL) {
							offset = viewHeight / 3;
						} else {
							offset = viewWidth / 3;
						}
					}
					break;
				case HALF_SCREEN:
					if (Switch.NEXT == switchDirection) {
						if (tempScrollingOrientation == ScrollingOrientation.VERTICAL) {
							offset = -viewHeight / 2;
						} else {
							offset = -viewWidth / 2;
						}
					} else if (Switch.PREVIOUS == switchDirection) {
						if (tempScrollingOrientation == ScrollingOrientation.VERTICAL) {
							offset = viewHeight / 2;
						} else {
							offset = viewWidth / 2;
						}
					}
					break;
				case SCREEN:
					if (Switch.NEXT == switchDirection) {
						if (tempScrollingOrientation == ScrollingOrientation.VERTICAL) {
							offset = -viewHeight;
						} else {
							offset = -viewWidth;
						}
					} else if (Switch.PREVIOUS == switchDirection) {
						if (tempScrollingOrientation == ScrollingOrientation.VERTICAL) {
							offset = viewHeight;
						} else {
							offset = viewWidth;
						}
					}
					break;
				case BITMAP:
					// Get current scale
					float switchOffsetMatrixScaleY = this.switchOffsetMatrixValues[Matrix.MSCALE_Y];
					float switchOffsetMatrixScaleX = this.switchOffsetMatrixValues[Matrix.MSCALE_X];

					if (Switch.NEXT == switchDirection) {
						DrawableItem bitmap = this.getBitmap(tempPageIndex, true);
						if (bitmap != null && bitmap.isAvailable()) {
							long imageEnd = imageStart;
							// Get current width & height
							float bitmapWidth = bitmap.getWidth(
							        viewWidth,
							        viewHeight,
							        tempScrollingOrientation);
							float bitmapHeight = bitmap.getHeight(
							        viewWidth,
							        viewHeight,
							        tempScrollingOrientation);
							if (tempScrollingOrientation == ScrollingOrientation.VERTICAL) {
								// Get the current size based on screen and other
								// parameters like fitting and so on
								float bitmapSizeOnScreen = this.getBitmapHeightSizeToScreenSize(
								        bitmapWidth,
								        bitmapHeight,
								        viewWidth,
								        viewHeight);
								imageEnd += switchOffsetMatrixScaleY * bitmapSizeOnScreen;
							} else {
								// Get the current size based on screen and other
								// parameters like fitting and so on
								float bitmapSizeOnScreen = this.getBitmapWidthSizeToScreenSize(
								        bitmapWidth,
								        bitmapHeight,
								        viewWidth,
								        viewHeight);
								imageEnd += switchOffsetMatrixScaleX * bitmapSizeOnScreen;
							}
							// The page end is moved to the view start, so the next page begins at
							// the edge. With a start of -300 and a scaled height of 1500, the
							// offset is -1200. The offset stays 0 when the bitmap is not
							// available.
							offset = -imageEnd;
						}
					} else if (Switch.PREVIOUS == switchDirection) {
						// Idea is to iterate to the start of the current bitmap
						// to get the offset
						int previousIndexDelta = -1;
						// The walk adds earlier page heights until the offset is above 10 px, so
						// at least one earlier page is always added. With a start of -300 and
						// page-1 800 px tall, the result is 1100. With a start of +900, the first
						// sum is -100 and a second page is added.
						long imageEnd = -imageStart;
						while ((offset <= 10)
						        && this.isBitmapExist(tempPageIndex + previousIndexDelta)) {
							DrawableItem previousBitmap = this.getBitmap(
							        tempPageIndex + previousIndexDelta,
							        true);
							if (previousBitmap != null && previousBitmap.isAvailable()) {
								// Get current width & height
								float bitmapWidth = previousBitmap.getWidth(
								        viewWidth,
								        viewHeight,
								        tempScrollingOrientation);
								float bitmapHeight = previousBitmap.getHeight(
								        viewWidth,
								        viewHeight,
								        tempScrollingOrientation);
								if (tempScrollingOrientation == ScrollingOrientation.VERTICAL) {
									// Get the current size based on screen and
									// other
									// parameters like fitting and so on
									float bitmapSizeOnScreen = this.getBitmapHeightSizeToScreenSize(
									        bitmapWidth,
									        bitmapHeight,
									        viewWidth,
									        viewHeight);
									imageEnd += switchOffsetMatrixScaleY * bitmapSizeOnScreen;
								} else {
									// Get the current size based on screen and
									// other
									// parameters like fitting and so on
									float bitmapSizeOnScreen = this.getBitmapWidthSizeToScreenSize(
									        bitmapWidth,
									        bitmapHeight,
									        viewWidth,
									        viewHeight);
									imageEnd += switchOffsetMatrixScaleX * bitmapSizeOnScreen;
								}
								offset = imageEnd;
								previousIndexDelta--;
							} else {
								// An unavailable page stops the walk, and the offset reached so
								// far is kept. Without any earlier page, the result is 0.
								break;
							}
						}
					}
					break;
				default:
					break;
			}
		}
		return offset;
	}

	@Override
	public void manageVelocity(float decallageX, float decallageY, float velocityX, float velocityY) {
		BalkableTask velocityTask = new MultipleImageViewVelocityRunnable(
		        decallageX,
		        decallageY,
		        velocityX,
		        velocityY);
		BalkingThreadService tempVelocityThreadService = this.velocityThreadService;
		// No task is queued when the service is missing or shut down.
		if (tempVelocityThreadService != null && !tempVelocityThreadService.isShutdown()) {
			tempVelocityThreadService.pushTask(velocityTask);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.telderia.geek.bdviewer.gui.AbstractChallengerImageView#getScrollingOrientation
	 * ()
	 */
	@Override
	public ScrollingOrientation getScrollingOrientation() {
		return this.scrollingOrientation;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.telderia.geek.bdviewer.gui.AbstractChallengerImageView#setScrollingOrientation
	 * (org.telderia.geek.bdviewer.gui.option.ScrollingOrientation)
	 */
	@Override
	public int setScrollingOrientation(ScrollingOrientation scrollingOrientation) {
		int action = 0;

		// null and an unchanged value are ignored and return 0. A change returns 2 and is stored
		// at once with commit().
		if (this.scrollingOrientation != scrollingOrientation && scrollingOrientation != null) {
			this.scrollingOrientation = scrollingOrientation;
			// 2 is the value returned when the orientation changed.
			action = 2;
			// Store the new value
			SharedPreferences.Editor editor = this.preference.edit();
			editor.putString(
			        ChallengerViewer.PROPERTY_SCROLLING_ORIENTATION,
			        scrollingOrientation.name());
			editor.commit();
		}
		return action;
	}

	/*
	 * (non-Javadoc)
	 * @see org.telderia.geek.bdviewer.gui.AbstractChallengerImageView#pause()
	 */
	@Override
	public void pause() {
		super.pause();
		// Shutdown velocity thread service to shut down all running
		// velocity tasks and recreate it
		BalkingThreadService tempVelocityThreadService = this.velocityThreadService;
		// Same swap as on touch-down. After this the services are fresh, so resume() only
		// recreates them when one is missing or shut down.
		this.velocityThreadService = ThreadHelper
		        .createHighPriorityBalkingThreadService(VELOCITY_THREAD_SERVICE_NAME);
		if (tempVelocityThreadService != null) {
			tempVelocityThreadService.shutdownNow();
		}
		// Shutdown current index calculation
		ExecutorService tempComputeIndexThreadService = this.computeIndexThreadService;
		this.computeIndexThreadService = ThreadHelper
		        .createLowPrioritySingleThreadExecutorService(COMPUTE_INDEX_THREAD_SERVICE_NAME);
		if (tempComputeIndexThreadService != null) {
			tempComputeIndexThreadService.shutdownNow();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.telderia.geek.bdviewer.gui.AbstractChallengerImageView#resume()
	 */
	@Override
	public void resume() {
		super.resume();
		BalkingThreadService tempVelocityThreadService = this.velocityThreadService;
		// A service is recreated only when missing or shut down, so a live one keeps its queued
		// tasks.
		if (tempVelocityThreadService == null || tempVelocityThreadService.isShutdown()) {
			this.velocityThreadService = ThreadHelper
			        .createHighPriorityBalkingThreadService(VELOCITY_THREAD_SERVICE_NAME);
		}
		ExecutorService tempComputeIndexThreadService = this.computeIndexThreadService;
		if (tempComputeIndexThreadService == null || tempComputeIndexThreadService.isShutdown()) {
			this.computeIndexThreadService = ThreadHelper
			        .createLowPrioritySingleThreadExecutorService(COMPUTE_INDEX_THREAD_SERVICE_NAME);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.telderia.geek.bdviewer.gui.AbstractChallengerImageView#isVelocityScrolling()
	 */
	@Override
	public boolean isVelocityScrolling() {
		BalkingThreadService service = this.velocityThreadService;
		return service != null && service.isTaskRunning();
	}

	/**
	 * Minimal runnable used to compute the current index of the displayed image
	 * in a scheduled background task.
	 */
	private final class ComputeCurrentIndexTask implements Runnable {
		// Used to limit the number of memory access during execution
		private final int tempPageIndex;
		private final long tempDeltaBitmap;

		/**
		 * Constructor to set current values to display.
		 * @param tempPageIndex Current page
		 * @param tempDeltaBitmap Current page delta
		 */
		public ComputeCurrentIndexTask(int tempPageIndex, long tempDeltaBitmap) {
			this.tempPageIndex = tempPageIndex;
			this.tempDeltaBitmap = tempDeltaBitmap;
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			// The page index and delta are captured when the frame is drawn. The update then works
			// on one consistent pair even if the fields change while it waits.
			MultipleImageView.this.updateIndex(this.tempPageIndex, this.tempDeltaBitmap);
		}
	}

	/** Runnable used to scroll the comic strip. */
	class MultipleImageViewVelocityRunnable extends BalkableTask {
		private final float decallageX;
		private final float decallageY;
		private final float velocityX;
		private final float velocityY;
		private int currentScrollX;
		private int currentScrollY;
		// Scroller used to send back intermediate scroll request to be done and
		// to handle velocity by itself
		private Scroller scroller;

		/**
		 * Constructor for the scroller and required parameters.
		 * @param decallageX X offset between two ends of the gesture
		 * @param decallageY Y offset between two ends of the gesture
		 * @param velocityX Velocity on X axis
		 * @param velocityY Velocity on Y axis
		 */
		public MultipleImageViewVelocityRunnable(float decallageX, float decallageY,
		        float velocityX, float velocityY) {
			this.decallageX = decallageX;
			this.decallageY = decallageY;
			this.velocityX = velocityX;
			this.velocityY = velocityY;
		}

		/*
		 * (non-Javadoc)
		 * @see org.telderia.geek.bdviewer.core.thread.BalkableTask#beforeStart()
		 */
		@Override
		public void beforeStart() {
			// The Scroller is created here so each task has its own.
			this.scroller = new Scroller(MultipleImageView.this.getContext());
			int minX = Integer.MIN_VALUE;
			int maxX = Integer.MAX_VALUE;
			int minY = Integer.MIN_VALUE;
			int maxY = Integer.MAX_VALUE;
			boolean fling = true;
			int distanceX = 0;
			int distanceY = 0;

			// Check if swipe gesture is activated and if scroll conditions are
			// met
			if (MultipleImageView.this.isSwipeGestureActivated()) {
				int tempCurrentPage = MultipleImageView.this.getCurrentPage();

				// Check if the scroll must follow a bitmap switch
				// Calculate absolute values before calculation which avoid this
				// call twice
				float velocityYAbs = Math.abs(this.velocityY);
				float velocityXAbs = Math.abs(this.velocityX);

				// A fling becomes a page swipe when the speed along the scroll axis is over the
				// minimum and more than twice the cross-axis speed. For example, vY -3000 with vX
				// 1000 goes to the next page. A positive velocity moves content towards its start,
				// so it goes to the previous page.
				if (ScrollingOrientation.VERTICAL == MultipleImageView.this.scrollingOrientation) {
					// Check if the move is in the correct direction
					if (velocityYAbs > MultipleImageView.this.getSwipeVelocityMin()
					        && velocityYAbs > 2 * velocityXAbs) {
						if (this.velocityY > 0) {
							// Swipe to the previous bitmap
							distanceY = (int) MultipleImageView.this.getSwitchOffset(
							        Switch.PREVIOUS,
							        ScrollStep.BITMAP,
							        tempCurrentPage);
						} else {
							// Swipe to the next bitmap
							distanceY = (int) MultipleImageView.this.getSwitchOffset(
							        Switch.NEXT,
							        ScrollStep.BITMAP,
							        tempCurrentPage);
						}
						fling = false;
					}
				} else {
					// Check if the move is in the correct direction and use it
					// to call getSwitchOffset
					if (velocityXAbs > MultipleImageView.this.getSwipeVelocityMin()
					        && velocityXAbs > 2 * velocityYAbs) {
						if (this.velocityX > 0) {
							// Swipe to the previous bitmap
							distanceX = (int) MultipleImageView.this.getSwitchOffset(
							        Switch.PREVIOUS,
							        ScrollStep.BITMAP,
							        tempCurrentPage);
						} else {
							// Swipe to the next bitmap
							distanceX = (int) MultipleImageView.this.getSwitchOffset(
							        Switch.NEXT,
							        ScrollStep.BITMAP,
							        tempCurrentPage);
						}
						fling = false;
					}
				}
			}

			// A free fling has no bounds because scroll() clamps every step itself. A swipe
			// instead moves at a constant speed: 1200 px at 2400 px/s gives 500 ms. Both start
			// from the gesture's last offset.
			if (fling) {
				// The user velocity setting scales the fling speed.
				float velocityRatio = MultipleImageView.this.velocity.getRatio();
				float ratedVelocityX = this.velocityX * velocityRatio;
				float ratedVelocityY = this.velocityY * velocityRatio;
				this.scroller.fling(
				        (int) decallageX,
				        (int) decallageY,
				        (int) ratedVelocityX,
				        (int) ratedVelocityY,
				        minX,
				        maxX,
				        minY,
				        maxY);
			} else {
				// Calculate duration according to the velocity to have a
				// constant speed
				long duration = (Math.abs(distanceX) + Math.abs(distanceY)) * 1000
				        / MultipleImageView.this.animatedScroller.getVelocityInPxlPerSec();
				// Start a smooth scroll over the computed distance
				this.scroller.startScroll(
				        (int) this.decallageX,
				        (int) this.decallageY,
				        distanceX,
				        distanceY,
				        (int) duration);
			}
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			// Display velocity if thread is not interrupted
			// and while it's not done
			while (!Thread.currentThread().isInterrupted() && !this.scroller.isFinished()) {
				// currentScrollX and currentScrollY start at 0, so the first step is compared with
				// 0.
				boolean more = this.scroller.computeScrollOffset();

				// Get current offset
				int nowX = this.scroller.getCurrX();
				int nowY = this.scroller.getCurrY();

				// Calculate the offset from current values
				int deltaScrollX = Math.abs(nowX - this.currentScrollX);
				// The deltas only detect change. scroll() receives the absolute positions,
				// matching its offsets from savedMatrix.
				int deltaScrollY = Math.abs(nowY - this.currentScrollY);

				// Save current values for the next step
				this.currentScrollX = nowX;
				this.currentScrollY = nowY;

				if (!Thread.currentThread().isInterrupted()) {
					if (deltaScrollX > 0 || deltaScrollY > 0) {
						// Send scroll request and check if it's done
						MultipleImageView.this.moved = MultipleImageView.this.scroll(
						        nowX,
						        nowY,
						        ScrollSource.VELOCITY);
						// null means the scroll hit a border, fired a page event or moved less
						// than half a pixel.
						boolean blocked = MultipleImageView.this.moved == null;

						// Force finish of the scrolling if it is over or blocked
						if (!more || blocked) {
							// The scroller is stopped once the animation ends or a step is
							// blocked, so the loop exits.
							this.scroller.forceFinished(true);
						}
					} else if (more) {
						// Yield if no message request was sent to avoid CPU
						// greedy code
						Thread.yield();
					}
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * @see org.telderia.geek.bdviewer.core.thread.BalkableTask#getKey()
		 */
		@Override
		public String getKey() {
			// Every velocity task returns the same key.
			return "Velocity Task";
		}
	}
}

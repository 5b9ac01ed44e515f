/*
 * Shows one comic page at a time, fitted to the view, and turns touch input into dragging, pinch
 * zooming, page swipes and inertial flings. onTouch tracks each gesture. Drags and pinches rebuild
 * the view matrix from savedMatrix, which is captured at touch-down, plus the offset since then,
 * and scroll and zoom keep the page inside its fitted bounds. On release, manageVelocity either
 * turns the page or pushes a Scroller-driven task to a background velocity service. That task
 * calls scroll repeatedly until the page reaches an edge or the fling ends. onDraw and midPoint
 * use the same letterbox-margin arithmetic, so touch points line up with the drawn page.
 */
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
import android.view.ViewConfiguration;
import android.widget.Scroller;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.thread.BalkableTask;
import org.telderia.geek.bdviewer.core.thread.BalkingThreadService;
import org.telderia.geek.bdviewer.core.thread.ThreadHelper;
import org.telderia.geek.bdviewer.gui.action.ActionHelper;
import org.telderia.geek.bdviewer.gui.action.ActionRepository;
import org.telderia.geek.bdviewer.gui.action.NextPreviousPageAction;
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
 * This class intend to display a comic page by page on the entire screen
 */
public final class SimpleImageView extends AbstractChallengerImageView {

    /**
     * Name passed to every velocity service this view creates: in the constructor, on each
     * touch-down, and in stopAnimation, pause and resume.
     */
    private static final String VELOCITY_THREAD_SERVICE_NAME = "Velocity Thread Service";

    /**
     * Runs the fling task pushed by manageVelocity. To stop a fling, the field is swapped for a
     * fresh service and the old one is then shut down. Readers copy it into a local first because
     * it can be replaced between the read and the use.
     */
    private BalkingThreadService velocityThreadService = null;

    /**
     * Matrix used by the function scroll in order to limit scroll
     */
    private float[] scrollMatrixValues = new float[9];

    /**
     * Matrix used by the function scroll in order to limit scroll
     */
    private float[] scrollOrigin = new float[2];

    /**
     * Matrix used by the function zoom in order to limit zoom
     */
    private float[] zoomMatrixValues = new float[9];

    /**
     * Matrix used by the function zoom in order to limit zoom
     */
    private float[] zoomOrigin = new float[2];

    /**
     * Action used by this implementation to manage Tap on left and on right side of the screen
     */
    private final NextPreviousPageAction nextPreviousPageAction;

    /**
     * Create the ImageView
     *
     * @param context Context Used
     * @param preference Preference where to get user configuration
     */
    public SimpleImageView(final Context context, final SharedPreferences preference) {
        // The page-tap action gets the tap timeout from CoreHelper, the system double-tap timeout
        // and horizontal orientation, which matches the fixed value getScrollingOrientation
        // returns.
        super(context, ComicViewDisplay.SIMPLE, preference);
        final int shortPressTimeout = CoreHelper.getTapTimeout();
        final int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
        this.nextPreviousPageAction = new NextPreviousPageAction(this, shortPressTimeout,
                doubleTapTimeout, ScrollingOrientation.HORIZONTAL);
        // A service exists from construction on, so a fling can be pushed even before the first
        // touch-down replaces it.
        this.velocityThreadService = ThreadHelper
                .createHighPriorityBalkingThreadService(VELOCITY_THREAD_SERVICE_NAME);
    }

    /**
     * Always returns true, so the view consumes every event it receives. A down on the action-bar
     * area only shows the navigation bar, and that event goes to no gesture action. While no
     * document is loaded, all other events are ignored.
     */
    @Override
    public boolean onTouch(final View v, final MotionEvent paramMotionEvent) {
        // getAction packs the pointer index into its upper bits. Masking keeps only the action
        // kind, so pointer down and up events of any finger match the cases below.
        final int maskedEvent = paramMotionEvent.getAction() & MotionEvent.ACTION_MASK;

        if (maskedEvent == MotionEvent.ACTION_DOWN
                && CoreHelper.onActionBar(paramMotionEvent, (Activity) getContext(),
                        viewConfiguration, this.getViewWidth())) {
            this.showNavigationBar();
        }
        // Handle the gesture only if a comic is loaded
        else if (this.isDocumentLoaded()) {
            switch (maskedEvent) {
            case MotionEvent.ACTION_DOWN:
                this.hideNavigationBar();

                // One tracker per gesture: a tracker left by an earlier gesture is cleared and
                // reused, otherwise one is obtained. It is released on up, on cancel or in
                // stopAnimation.
                if (this.velocityTracker == null) {
                    this.velocityTracker = VelocityTracker.obtain();
                }
                else {
                    this.velocityTracker.clear();
                }
                this.velocityTracker.addMovement(paramMotionEvent);

                // A new touch cancels any running fling. The new service is installed before the
                // old one is shut down, so later pushes go to the new service.
                final BalkingThreadService tempVelocityThreadService = this.velocityThreadService;
                this.velocityThreadService = ThreadHelper
                        .createHighPriorityBalkingThreadService(VELOCITY_THREAD_SERVICE_NAME);
                if (tempVelocityThreadService != null) {
                    tempVelocityThreadService.shutdownNow();
                }

                // Snapshot of the current matrix. scroll and zoom both rebuild from savedMatrix
                // plus the offset since this touch, so each move is absolute from this point and
                // does not add to the previous move.
                CoreHelper.update(this.savedMatrix, this.getViewMatrix());

                this.start.set(paramMotionEvent.getX(), paramMotionEvent.getY());
                this.fingerMode = FINGER_MODE.DRAG;
                break;
            case MotionEvent.ACTION_UP: {
                this.fingerMode = FINGER_MODE.NONE;
                this.setInZoom(false);
                // The last offset that scroll actually applied, or zero when it applied none,
                // becomes the fling's starting position, so the fling carries on from where the
                // drag stopped.
                float decallageX = 0;
                float decallageY = 0;
                if (this.moved != null) {
                    decallageX = this.moved.x;
                    decallageY = this.moved.y;
                }
                if (this.velocityTracker != null) {
                    // A unit of 1000 gives velocities in pixels per second. The tracker is
                    // recycled and nulled before any fling starts, so nothing uses it after
                    // release.
                    this.velocityTracker.computeCurrentVelocity(1000);
                    float velocityX = this.velocityTracker.getXVelocity();
                    float velocityY = this.velocityTracker.getYVelocity();

                    final VelocityTracker tracker = this.velocityTracker;
                    this.velocityTracker = null;
                    tracker.recycle();

                    // Check if we have enough speeds
                    if (this.velocity != Velocity.NONE
                            && Math.sqrt(velocityX * velocityX + velocityY * velocityY) > this.velocityMin) {
                        // Each axis is clamped to plus or minus velocityMax on its own. For
                        // example, with velocityMax 4000, (5000, -300) becomes (4000, -300). The
                        // magnitude test above uses the unclamped values.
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
                        // Chooses between a page swipe and an inertial fling, using the clamped
                        // velocities.
                        this.manageVelocity(decallageX, decallageY, velocityX, velocityY);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                // Spacing is the distance between the first two fingers. Below 10 pixels no pinch
                // starts, which keeps oldDist, the divisor used in zoom, away from zero.
                this.oldDist = this.spacing(paramMotionEvent);
                if (this.oldDist > 10.0F) {
                    CoreHelper.update(this.savedMatrix, this.getViewMatrix());
                    // mid is the pinch origin in page-relative coordinates. zoom later translates
                    // the page by how far the current midpoint has moved from it.
                    this.midPoint(this.mid, paramMotionEvent);
                    this.fingerMode = FINGER_MODE.ZOOM;
                }
                break;
            // Cancel only releases the tracker and never starts a fling.
            case MotionEvent.ACTION_CANCEL:
                if (this.velocityTracker != null) {
                    final VelocityTracker tracker = this.velocityTracker;
                    this.velocityTracker = null;
                    tracker.recycle();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.fingerMode == FINGER_MODE.DRAG) {
                    final float newX = paramMotionEvent.getX();
                    final float newY = paramMotionEvent.getY();
                    // Movement below the ActionHelper.hasMoved threshold is ignored completely: it
                    // is neither tracked nor scrolled, so a tap does not nudge the page.
                    if (ActionHelper.hasMoved(this.start.x, this.start.y, newX, newY)) {
                        if (this.velocityTracker != null) {
                            this.velocityTracker.addMovement(paramMotionEvent);
                        }
                        // The offset is measured from the touch-down point, not from the previous
                        // event. scroll returns the clamped offset it applied, or null, and that
                        // value is kept for ACTION_UP.
                        final float decallageX = newX - this.start.x;
                        final float decallageY = newY - this.start.y;
                        this.moved = this.scroll(decallageX, decallageY, ScrollSource.MANUAL);
                    }
                }
                else if (this.fingerMode == FINGER_MODE.ZOOM) {
                    final float newDist = this.spacing(paramMotionEvent);
                    // Uses the same 10-pixel floor as pointer down. setInZoom(true) marks an
                    // active pinch until ACTION_UP clears it.
                    if (newDist > 10.0F) {
                        this.setInZoom(true);
                        final PointF currentMid = new PointF();
                        this.midPoint(currentMid, paramMotionEvent);
                        this.zoom(newDist, currentMid, this.mid);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The lifted pointer's index is looked up, and the other of the first two pointers
                // becomes the new drag anchor. For example, lifting index 0 anchors on index 1;
                // lifting any other index anchors on index 0.
                final int pointerUpId = (paramMotionEvent.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                final int pointerUpIndex = paramMotionEvent.findPointerIndex(pointerUpId);
                final int i = pointerUpIndex == 0 ? 1 : 0;
                this.start.set(paramMotionEvent.getX(i), paramMotionEvent.getY(i));
                // Re-snapshots the matrix as the pinch left it, so the next MOVE measures from the
                // remaining finger without a jump.
                CoreHelper.update(this.savedMatrix, this.getViewMatrix());
                // Start dragging after one finger goes up
                this.fingerMode = FINGER_MODE.DRAG;
                break;
            default:
                break;
            }
            // Every event of a loaded document, whatever case ran above, also goes to the zoom,
            // long-press and double-press actions and to the repository. It goes to the page-tap
            // action only when tapToNextPrevious is set.
            if (this.tapToNextPrevious) {
                this.nextPreviousPageAction.addMovement(paramMotionEvent);
            }
            this.zoomAction.addMovement(paramMotionEvent);
            this.longPressAction.addMovement(paramMotionEvent);
            this.doublePressAction.addMovement(paramMotionEvent);
            ActionRepository.addMovement(paramMotionEvent);
        }

        return true;
    }

    /** Calculate the mid point of the first two pointers, relative to the displayed page. */
    protected void midPoint(final PointF point, final MotionEvent event) {
        // Page index: normal
        final int tempPageIndex = this
                .getCurrentPage();

        // The offsets are the letterbox margins of the fitted page: half of the unused screen
        // along the axis the page does not fill, never below zero.
        final FittingType tempFittingType = this.fittingType;
        final int tempScreenWidth = this.getViewWidth();
        final int tempScreenHeight = this.getViewHeight();

        final DrawableItem currentBitmap = this.getBitmap(tempPageIndex, true);
        final int bitmapHeight = this.getBitmapHeight(currentBitmap);
        final int bitmapWidth = this.getBitmapWidth(currentBitmap);
        int offsetX = 0;
        int offsetY = 0;
        // When either size is -1, no margin is applied and the raw pointer midpoint is used.
        if (bitmapHeight != -1 && bitmapWidth != -1) {
            switch (tempFittingType) {
                case FIT_TO_WIDTH:
                    // The product and division run in int arithmetic before the float assignment.
                    // Example: a 1000x1500 page on an 800x1280 view gives 1500*800/1000 = 1200, so
                    // offsetY = (1280-1200)/2 = 40.
                    final float scaledHeight = bitmapHeight * tempScreenWidth / bitmapWidth;
                    offsetY = (tempScreenHeight - (int) scaledHeight) / 2;
                    if (offsetY < 0) {
                        offsetY = 0;
                    }
                    break;
                case FIT_TO_HEIGHT:
                    final float scaledWidth = bitmapWidth * tempScreenHeight / bitmapHeight;
                    offsetX = (tempScreenWidth - (int) scaledWidth) / 2;
                    if (offsetX < 0) {
                        offsetX = 0;
                    }
                    break;
                case STRETCH_TO_SCREEN:
                case FIT_TO_SCREEN:
                    // A page relatively wider than the screen fits the width and gets a vertical
                    // margin; otherwise it fits the height and gets a horizontal margin. Example:
                    // 1200x800 on 800x1280 is wider, so the height is 800*800/1200 = 533 and
                    // offsetY = (1280-533)/2 = 373.
                    final float bitmapRatio = (float) bitmapWidth / bitmapHeight;
                    final float screenRatio = (float) tempScreenWidth / tempScreenHeight;
                    if (bitmapRatio > screenRatio) {
                        final float scaledHeight2 = bitmapHeight * tempScreenWidth / bitmapWidth;
                        offsetY = (tempScreenHeight - (int) scaledHeight2) / 2;
                        if (offsetY < 0) {
                            offsetY = 0;
                        }
                    }
                    else {
                        final float scaledWidth2 = bitmapWidth * tempScreenHeight / bitmapHeight;
                        offsetX = (tempScreenWidth - (int) scaledWidth2) / 2;
                        if (offsetX < 0) {
                            offsetX = 0;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // Averages pointers 0 and 1 and removes the margin. The event must hold at least two
        // pointers, which holds in the pointer-down and pinch-move cases that call this method.
        final float x = event.getX(0) + event.getX(1);
        final float y = event.getY(0) + event.getY(1);
        point.set((x / 2) - (float) offsetX, (y / 2) - (float) offsetY);
    }

    /**
     * deltaBitmap is only read, in onDraw, and this view never changes it, so there is nothing to
     * reset.
     */
    @Override
    public void resetDeltaBitmap() {
        // Nothing to do;
    }

    /**
     * Notify that an image is loaded
     *
     * @param paramPageIndex Page loaded
     */
    @Override
    public void onImageLoaded(final int paramPageIndex) {
        // Repaints only when the loaded page is the one on screen. postInvalidate may be called
        // off the UI thread.
        if (this.getCurrentPage() == paramPageIndex) {
            this.postInvalidate();
        }
    }

    /**
     * A single-page view has no switch offset, so this overload and the two below always return 0.
     */
    @Override
    public long getSwitchOffset(final Switch paramSwitch) {
        return 0;
    }

    @Override
    public long getSwitchOffset(final Switch paramSwitch, final ScrollStep paramScrollStep) {
        return 0;
    }

    @Override
    public long getSwitchOffset(final Switch paramSwitch, final ScrollStep paramScrollStep,
            final int paramNumberPerPage) {
        return 0;
    }

    /**
     * Orientation is fixed to horizontal; setScrollingOrientation below ignores its argument and
     * returns 0.
     */
    @Override
    public ScrollingOrientation getScrollingOrientation() {
        return ScrollingOrientation.HORIZONTAL;
    }

    @Override
    public int setScrollingOrientation(final ScrollingOrientation paramOrientation) {
        return 0;
    }

    /**
     * Dropping the tracker means an ACTION_UP in the current gesture finds no tracker and starts
     * no fling. Swapping the service stops a fling that is already running.
     */
    @Override
    public void stopAnimation() {
        if (this.velocityTracker != null) {
            final VelocityTracker tracker = this.velocityTracker;
            this.velocityTracker = null;
            tracker.recycle();
        }

        final BalkingThreadService tempVelocityThreadService = this.velocityThreadService;
        this.velocityThreadService = ThreadHelper
                .createHighPriorityBalkingThreadService(VELOCITY_THREAD_SERVICE_NAME);
        if (tempVelocityThreadService != null) {
            tempVelocityThreadService.shutdownNow();
        }
    }

    @Override
    public void onDraw(final Canvas paramCanvas) {
        // Page index: normal
        final int tempPageIndex = this
                .getCurrentPage();

        // Fields are copied into locals so the whole frame is drawn from one consistent set of
        // values.
        final long tempDeltaBitmap = this.deltaBitmap;

        final ScrollingOrientation tempScrollingOrientation = this.getScrollingOrientation();
        final FittingType tempFittingType = this.fittingType;

        final Border tempBorder = this.border;

        final int tempScreenWidth = this.getViewWidth();
        final int tempScreenHeight = this.getViewHeight();

        final DrawableItem currentBitmap = this.getBitmap(tempPageIndex, true);
        final int bitmapHeight = this.getBitmapHeight(currentBitmap);
        final int bitmapWidth = this.getBitmapWidth(currentBitmap);
        // The letterbox margin along whichever axis has one, computed with the same arithmetic as
        // midPoint. drawBitmaps applies it as a translation along that same axis.
        int offset = 0;
        if (bitmapHeight != -1 && bitmapWidth != -1) {
            switch (tempFittingType) {
                case FIT_TO_WIDTH:
                    final float scaledHeight = bitmapHeight * tempScreenWidth / bitmapWidth;
                    offset = (tempScreenHeight - (int) scaledHeight) / 2;
                    if (offset < 0) {
                        offset = 0;
                    }
                    break;
                case FIT_TO_HEIGHT:
                    final float scaledWidth = bitmapWidth * tempScreenHeight / bitmapHeight;
                    offset = (tempScreenWidth - (int) scaledWidth) / 2;
                    if (offset < 0) {
                        offset = 0;
                    }
                    break;
                case STRETCH_TO_SCREEN:
                case FIT_TO_SCREEN:
                    final float bitmapRatio = (float) bitmapWidth / bitmapHeight;
                    final float screenRatio = (float) tempScreenWidth / tempScreenHeight;
                    if (bitmapRatio > screenRatio) {
                        final float scaledHeight2 = bitmapHeight * tempScreenWidth / bitmapWidth;
                        offset = (tempScreenHeight - (int) scaledHeight2) / 2;
                        if (offset < 0) {
                            offset = 0;
                        }
                    }
                    else {
                        final float scaledWidth2 = bitmapWidth * tempScreenHeight / bitmapHeight;
                        offset = (tempScreenWidth - (int) scaledWidth2) / 2;
                        if (offset < 0) {
                            offset = 0;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // drawMatrix is refreshed from the view matrix and passed as the base transform. The scale
        // and delta arguments are 0 because only the current page is drawn, and the return value
        // is not used. The overlays are drawn afterwards, so they sit on top of the page.
        this
                .drawBitmaps(paramCanvas, CoreHelper.update(this.drawMatrix, this.getViewMatrix()), 0, 0, 0,
                        offset, false, tempPageIndex, tempScrollingOrientation, tempDeltaBitmap,
                        tempFittingType, tempBorder, tempScreenWidth, tempScreenHeight);
        this.drawProgressBar(paramCanvas);
        this.drawComicsTitle(paramCanvas);
        this.drawPageProgress(paramCanvas);
    }

    @Override
    protected float drawBitmaps(final Canvas paramCanvas, final Matrix temp,
            final float paramMatrixScaleX, final float paramMatrixScaleY, final int delta,
            final float previouslyComputedDelta, final boolean loadThumbNail, final int tempPageIndex,
            final ScrollingOrientation tempScrollingOrientation,
            final long tempDeltaBitmap, final FittingType tempFittingType, final Border tempBorder,
            final int tempScreenWidth,
            final int tempScreenHeight) {

        // delta is 0 when called from onDraw, so this is the current page.
        final int currentIndex = tempPageIndex + delta;
        final DrawableItem currentBitmap = this.getBitmap(currentIndex, false);
        final float bitmapPerPageCount = this.bitmapPerPage.getBitmapDirectory()
                .getBitmapPerPage(currentIndex);

        if (currentBitmap != null && currentBitmap.isAvailable()) {
            // bitmapScale is folded into the fit scale here and into the zoom limits in zoom.
            final float bitmapScale = this.getBitmapScale(tempScreenWidth, tempScreenHeight);
            // Virtual items are drawn with the matrix unchanged, without fit scaling or margin.
            if (!currentBitmap.isVirtual()) {
                switch (tempFittingType) {
                    case FIT_TO_WIDTH:
                        final int bitmapWidth = currentBitmap.getWidth(tempScreenWidth,
                                tempScreenHeight, tempScrollingOrientation);
                        // Example: an 800-wide view, an item width of 1000 and a bitmapScale of 1
                        // give sx = 0.8. preScale applies the fit before the view matrix, so pinch
                        // zoom acts on the fitted page. postTranslate adds the margin in screen
                        // pixels after it, so zoom does not scale the margin.
                        final float sx = (float) tempScreenWidth / bitmapWidth * bitmapScale;
                        temp.preScale(sx, sx);
                        // FIT_TO_WIDTH shifts vertically and FIT_TO_HEIGHT horizontally, matching
                        // the axis of the margin computed in onDraw.
                        temp.postTranslate(0, tempDeltaBitmap + previouslyComputedDelta);
                        break;
                    case FIT_TO_HEIGHT:
                        final int bitmapHeight = currentBitmap.getHeight(tempScreenWidth,
                                tempScreenHeight, tempScrollingOrientation);
                        final float sy = (float) tempScreenHeight / bitmapHeight * bitmapScale;
                        temp.preScale(sy, sy);
                        temp.postTranslate(tempDeltaBitmap + previouslyComputedDelta, 0);
                        break;
                    case STRETCH_TO_SCREEN:
                    case FIT_TO_SCREEN:
                        final int scaledBitmapWidth = currentBitmap.getWidth(tempScreenWidth,
                                tempScreenHeight,
                                tempScrollingOrientation);
                        final int scaledBitmapHeight = currentBitmap.getHeight(tempScreenWidth,
                                tempScreenHeight,
                                tempScrollingOrientation);
                        final float bitmapRatio = (float) scaledBitmapWidth / scaledBitmapHeight;
                        final float screenRatio = (float) tempScreenWidth / tempScreenHeight;

                        // The same ratio test as onDraw, so the scaled axis and the margin axis
                        // agree.
                        if (bitmapRatio > screenRatio) {
                            final float sx2 = (float) tempScreenWidth / scaledBitmapWidth * bitmapScale;
                            temp.preScale(sx2, sx2);
                            temp.postTranslate(0, tempDeltaBitmap + previouslyComputedDelta);
                        }
                        else {
                            final float sy2 = (float) tempScreenHeight / scaledBitmapHeight * bitmapScale;
                            temp.preScale(sy2, sy2);
                            temp.postTranslate(tempDeltaBitmap + previouslyComputedDelta, 0);
                        }
                        break;
                    default:
                        break;
                }
            }

            currentBitmap.draw(paramCanvas, temp, currentIndex, tempScreenWidth, tempScreenHeight,
                    bitmapScale, 0, bitmapPerPageCount, tempScrollingOrientation, this.border, this.paint);

            // Availability is checked again after drawing. If the item no longer reports
            // available, a load task is started for that page.
            if (!currentBitmap.isAvailable()) {
                this.startLoadBitmapTask(currentIndex);
            }
        }

        // Always returns 0, because a single page leaves no delta to pass to a following page.
        return 0;
    }

    @Override
    public PointF scroll(float decallageX, float decallageY, final ScrollSource source) {

        // Page index: normal
        final int tempPageIndex = this
                .getCurrentPage();

        final int screenWidth = this.getViewWidth();
        final int screenHeight = this.getViewHeight();

        final DrawableItem currentBitmap = this.getBitmap(tempPageIndex, true);
        final int imageWidth = this.getBitmapWidth(currentBitmap);
        final int imageHeight = this.getBitmapHeight(currentBitmap);
        // Works on a copy of savedMatrix, so the offsets are absolute from the touch-down state.
        // The view matrix is replaced only if something actually moves.
        final Matrix tempMatrix = new Matrix(this.savedMatrix);
        int limitWidth = 0;
        int limitHeight = 0;

        // The limits are the on-screen size of the fitted page, capped at the view size. Example:
        // FIT_TO_WIDTH with 1000x1500 on 800x1280 gives limitWidth 800 and limitHeight min(1200,
        // 1280) = 1200. When the sizes are unknown, the whole view is used.
        if (imageWidth != -1 && imageHeight != -1) {
            switch (this.fittingType) {
                case FIT_TO_WIDTH:
                    limitWidth = screenWidth;
                    limitHeight = Math.min((int) ((float) imageHeight / (float) imageWidth * screenWidth),
                            screenHeight);
                    break;
                case FIT_TO_HEIGHT:
                    limitWidth = (int) ((float) imageWidth / imageHeight * screenHeight);
                    limitWidth = Math.min(limitWidth, screenWidth);
                    limitHeight = screenHeight;
                    break;
                case STRETCH_TO_SCREEN:
                case FIT_TO_SCREEN:
                    final float bitmapRatio = (float) imageWidth / imageHeight;
                    final float screenRatio = (float) screenWidth / screenHeight;
                    if (bitmapRatio > screenRatio) {
                        limitWidth = screenWidth;
                        limitHeight = Math.min((int) ((float) imageHeight / (float) imageWidth * screenWidth),
                                screenHeight);
                    }
                    else {
                        limitWidth = (int) ((float) imageWidth / imageHeight * screenHeight);
                        limitWidth = Math.min(limitWidth, screenWidth);
                        limitHeight = screenHeight;
                    }
                    break;
                default:
                    break;

            }
        }
        else {
            limitWidth = screenWidth;
            limitHeight = screenHeight;
        }

        // scrollOrigin becomes the page's top-left corner in view coordinates under the saved
        // matrix, and the values give its current scale.
        tempMatrix.getValues(this.scrollMatrixValues);
        this.scrollOrigin[0] = 0;
        this.scrollOrigin[1] = 0;
        tempMatrix.mapPoints(this.scrollOrigin);

        // Compute the number of pages from the begining
        final int currentPageCountFromBeginning;
        // Reversed reading swaps which end counts as the beginning.
        if (this.readingOrientation == ReadingOrientation.NORMAL) {
            currentPageCountFromBeginning = this.getCurrentPage();
        }
        else {
            currentPageCountFromBeginning = this.getPageCount() - this.getCurrentPage();
        }

        // Compute the number of pages to the end
        final int currentPageCountTillEnd;
        if (this.readingOrientation == ReadingOrientation.NORMAL) {
            currentPageCountTillEnd = this.getPageCount() - this.getCurrentPage();
        }
        else {
            currentPageCountTillEnd = this.getCurrentPage();
        }

        // Start preloading of pages if it is necessary
        if ((source == ScrollSource.MANUAL
                || source == ScrollSource.ANIMATEDSCROLL) && currentPageCountFromBeginning < 10) {

            if (this.previousPreloadDone.compareAndSet(false, true)) {
                this.firePreloadFirstPageEvent();
            }
        }
        if ((source == ScrollSource.MANUAL
                || source == ScrollSource.ANIMATEDSCROLL) && currentPageCountTillEnd < 10) {

            if (this.nextPreloadDone.compareAndSet(false, true)) {
                this.firePreloadLastPageEvent();
            }
        }

        // Scroll on the left
        if (decallageX > 0) {
            // A positive offset can at most bring the page's left edge to 0. Example: an origin x
            // of -150 allows up to 150, and an origin of 0 allows none.
            decallageX = Math.min(-this.scrollOrigin[0], decallageX);
        }
        // Scroll on the right
        if (decallageX < 0 && imageWidth != -1 && imageHeight != -1) {
            // The limit keeps the right edge from moving left past limitWidth. Example: origin
            // -150, scale 2, width 800, limitWidth 800 gives 150 - 1600 + 800 = -650. The right
            // edge is at -150 + 1600 = 1450 and may move to 800 at most.
            final float currentWidth = this.getBitmapWidthSizeToScreenSize(imageWidth, imageHeight);
            final float limit = -this.scrollOrigin[0] - this.scrollMatrixValues[Matrix.MSCALE_X]
                    * currentWidth
                    + limitWidth;
            decallageX = Math.max(limit, decallageX);
        }
        if (decallageY > 0) {
            // Same clamp for the top edge.
            decallageY = Math.min(-this.scrollOrigin[1], decallageY);
        }
        if (decallageY < 0 && imageWidth != -1 && imageHeight != -1) {
            // Same clamp for the bottom edge against limitHeight.
            final float currentHeight = this.getBitmapHeightSizeToScreenSize(imageWidth, imageHeight);
            final float limit = -this.scrollOrigin[1] - this.scrollMatrixValues[Matrix.MSCALE_Y]
                    * currentHeight
                    + limitHeight;
            decallageY = Math.max(limit, decallageY);
        }

        // Update if needed
        final PointF f;
        // Returns the clamped offset that was applied, or null when both axes were clamped to
        // zero. The fling loop stops on null, and ACTION_UP treats null as zero.
        if (decallageX != 0 || decallageY != 0) {
            tempMatrix.postTranslate(decallageX, decallageY);
            this.setViewMatrix(tempMatrix);
            this.postInvalidate();
            f = new PointF(decallageX, decallageY);
        }
        else {
            f = null;
        }

        return f;
    }

    @Override
    public void zoom(final float newDist, final PointF paramZoomCenter, final PointF paramOriginPoint) {
        PointF currentCenter = paramZoomCenter;
        PointF currentMid = paramOriginPoint;

        // Page index: normal
        final int tempPageIndex = this
                .getCurrentPage();

        final int screenWidth = this.getViewWidth();
        final int screenHeight = this.getViewHeight();
        final float tempBitmapScale = this.getBitmapScale(screenWidth, screenHeight);

        final DrawableItem currentBitmap = this.getBitmap(tempPageIndex, true);
        final int imageWidth = this.getBitmapWidth(currentBitmap);
        final int imageHeight = this.getBitmapHeight(currentBitmap);
        // Starts from savedMatrix as it was at the start of the pinch, so newDist/oldDist is a
        // ratio relative to the initial finger spacing.
        this.zoomMatrix.set(this.savedMatrix);
        int limitWidth = 0;
        int limitHeight = 0;

        // Same fitted limits as in scroll.
        if (imageWidth != -1 && imageHeight != -1) {
            switch (this.fittingType) {
                case FIT_TO_WIDTH:
                    limitWidth = screenWidth;
                    limitHeight = (int) ((float) imageHeight / (float) imageWidth * screenWidth);
                    limitHeight = Math.min(limitHeight, screenHeight);
                    break;
                case FIT_TO_HEIGHT:
                    limitWidth = (int) ((float) imageWidth / (float) imageHeight * screenHeight);
                    limitWidth = Math.min(limitWidth, screenWidth);
                    limitHeight = screenHeight;
                    break;
                case STRETCH_TO_SCREEN:
                case FIT_TO_SCREEN:
                    final float bitmapRatio = (float) imageWidth / (float) imageHeight;
                    final float screenRatio = (float) screenWidth / (float) screenHeight;
                    if (bitmapRatio > screenRatio) {
                        limitWidth = screenWidth;
                        limitHeight = (int) ((float) imageHeight / (float) imageWidth * screenWidth);
                        limitHeight = Math.min(limitHeight, screenHeight);
                    }
                    else {
                        limitWidth = (int) ((float) imageWidth / (float) imageHeight * screenHeight);
                        limitWidth = Math.min(limitWidth, screenWidth);
                        limitHeight = screenHeight;
                    }
                    break;
                default:
                    break;
            }
        }
        else {
            limitWidth = screenWidth;
            limitHeight = screenHeight;
        }

        final float[] tempValues = new float[9];
        this.zoomMatrix.getValues(tempValues);
        // The smallest factor that brings the total scale, matrix scale times bitmapScale, back to
        // 1. Example: a saved scale of 2 and a bitmapScale of 1 give 0.5. A pinch ratio of 0.3 is
        // raised to 0.5, while a ratio of 1.5 is kept. The page cannot shrink below its fitted
        // size.
        final float limitScaleX = 1 / (tempValues[Matrix.MSCALE_X] * tempBitmapScale);
        final float limitScaleY = 1 / (tempValues[Matrix.MSCALE_Y] * tempBitmapScale);

        final float scale;
        // Each fitting type uses the limit of the axis it fits; FIT_TO_SCREEN picks the axis with
        // the same ratio test used when drawing.
        switch (this.fittingType) {
            case FIT_TO_WIDTH:
                scale = Math.max(limitScaleX, newDist / this.oldDist);
                this.zoomMatrix.postScale(scale, scale, currentCenter.x, currentCenter.y);
                break;
            case FIT_TO_HEIGHT:
                scale = Math.max(limitScaleY, newDist / this.oldDist);
                this.zoomMatrix.postScale(scale, scale, currentCenter.x, currentCenter.y);
                break;
            case STRETCH_TO_SCREEN:
            case FIT_TO_SCREEN:
                if (imageWidth != -1 && imageHeight != -1) {
                    final double bitmapRatio = (float) imageWidth / (float) imageHeight;
                    final double screenRatio = (float) screenWidth / (float) screenHeight;
                    if (bitmapRatio > screenRatio) {
                        scale = Math.max(limitScaleX, newDist / this.oldDist);
                        this.zoomMatrix.postScale(scale, scale, currentCenter.x, currentCenter.y);
                    }
                    else {
                        scale = Math.max(limitScaleY, newDist / this.oldDist);
                        this.zoomMatrix.postScale(scale, scale, currentCenter.x, currentCenter.y);
                    }
                }
                else {
                    // When the sizes are unknown, both limits apply.
                    float scale2 = Math.max(limitScaleX, newDist / this.oldDist);
                    scale2 = Math.max(limitScaleY, scale2);
                    this.zoomMatrix.postScale(scale2, scale2, currentCenter.x, currentCenter.y);
                }
                break;
            default:
                break;
        }

        // Moves the page by how far the finger midpoint has travelled since the pinch began, so
        // the page follows the fingers.
        final float deltaY = currentCenter.y - currentMid.y;
        final float deltaX = currentCenter.x - currentMid.x;
        this.zoomMatrix.postTranslate(deltaX, deltaY);

        // Sampled once, after the scale and the follow translation; both correction steps below
        // use these same values.
        this.zoomMatrix.getValues(this.zoomMatrixValues);
        this.zoomOrigin[0] = 0;
        this.zoomOrigin[1] = 0;
        this.zoomMatrix.mapPoints(this.zoomOrigin);

        // A positive origin means the left or top edge has moved into the view, so the page is
        // pulled back. Example: an origin x of 30 shifts the page by -30.
        float deltaXCorrection = -this.zoomOrigin[0];
        if (deltaXCorrection < 0) {
            this.zoomMatrix.postTranslate(deltaXCorrection, 0);
        }
        float deltaYCorrection = -this.zoomOrigin[1];
        if (deltaYCorrection < 0) {
            this.zoomMatrix.postTranslate(0, deltaYCorrection);
        }

        if (imageWidth != -1 && imageHeight != -1) {

            float currentWidth = this.getBitmapWidthSizeToScreenSize(imageWidth, imageHeight,
                    screenWidth,
                    screenHeight);
            // Same form as scroll's right-edge limit. Example: origin -300, scale 1.2, width 800,
            // limitWidth 800 gives 300 - 960 + 800 = 140, so the page shifts right by 140. An
            // origin of -100 gives -60 and no shift.
            deltaXCorrection = -this.zoomOrigin[0]
                    - this.zoomMatrixValues[Matrix.MSCALE_X] * currentWidth
                    + limitWidth;
            if (deltaXCorrection > 0) {
                this.zoomMatrix.postTranslate(deltaXCorrection, 0);
            }

            currentWidth = this.getBitmapHeightSizeToScreenSize(imageWidth, imageHeight,
                    screenWidth, screenHeight);
            deltaYCorrection = -this.zoomOrigin[1] - this.zoomMatrixValues[Matrix.MSCALE_Y]
                    * currentWidth
                    + limitHeight;
            if (deltaYCorrection > 0) {
                this.zoomMatrix.postTranslate(0, deltaYCorrection);
            }
        }
        // The corrected matrix becomes the view matrix, and layout listeners are then notified.
        this.setViewMatrix(this.zoomMatrix);
        this.fireLayoutChanged();
    }

    @Override
    public void manageVelocity(final float decallageX, final float decallageY,
            final float velocityX, final float velocityY) {

        // A swipe needs horizontal speed above the swipe minimum and more than twice the vertical
        // speed. Example: (-3000, 1000) passes because 3000 > 2000, and its negative sign goes to
        // NEXT. A positive velocity, a fling to the right, goes to PREVIOUS.
        if (this.isSwipeGestureActivated() && Math.abs(velocityX) > this.getSwipeVelocityMin()
                && Math.abs(velocityX) > 2 * Math.abs(velocityY)) {
            if (velocityX > 0) {
                this.goToNextPrevious(Switch.PREVIOUS);
            }
            else {
                this.goToNextPrevious(Switch.NEXT);
            }
        }
        else {
            // Otherwise the fling is pushed as a task. If no service is set, nothing happens.
            final BalkableTask velocityTask = new SimpleImageViewVelocityRunnable(decallageX,
                    decallageY, velocityX, velocityY);
            final BalkingThreadService tempVelocityThreadService = this.velocityThreadService;
            if (tempVelocityThreadService != null) {
                tempVelocityThreadService.pushTask(velocityTask);
            }
        }
    }

    @Override
    public void pause() {
        super.pause();
        // Replacing the service and shutting down the old one stops any running fling while
        // paused.
        final BalkingThreadService tempVelocityThreadService = this.velocityThreadService;
        this.velocityThreadService = ThreadHelper
                .createHighPriorityBalkingThreadService(VELOCITY_THREAD_SERVICE_NAME);
        if (tempVelocityThreadService != null) {
            tempVelocityThreadService.shutdownNow();
        }
    }

    @Override
    public void resume() {
        super.resume();
        // A service is created only when the field is null or shut down. After pause the field
        // already holds a fresh service, which is kept.
        if (this.velocityThreadService == null || this.velocityThreadService.isShutdown()) {
            this.velocityThreadService = ThreadHelper
                    .createHighPriorityBalkingThreadService(VELOCITY_THREAD_SERVICE_NAME);
        }
    }

    @Override
    public boolean isVelocityScrolling() {
        final BalkingThreadService service = this.velocityThreadService;
        // True only while the current service reports a running task.
        return service != null && service.isTaskRunning();
    }

    /**
     * Runs one fling on the velocity service thread. It feeds Scroller positions to scroll with
     * source VELOCITY, which never triggers preloading and returns null once the page stops at its
     * limits.
     */
    class SimpleImageViewVelocityRunnable extends BalkableTask {

        private final float decallageX;
        private final float decallageY;
        private final float velocityX;
        private final float velocityY;
        /**
         * Last position read from the scroller, starting at 0; it is used only to tell whether
         * anything moved.
         */
        private int currentScrollX;
        private int currentScrollY;
        private Scroller scroller;

        public SimpleImageViewVelocityRunnable(final float newDecallageX,
                final float newDecallageY,
                final float newVelocityX, final float newVelocityY) {
            this.decallageX = newDecallageX;
            this.decallageY = newDecallageY;
            this.velocityX = newVelocityX;
            this.velocityY = newVelocityY;
        }

        @Override
        public void beforeStart() {
            // The fling starts at the drag offset, so its first positions continue from where the
            // drag stopped. The bounds are unlimited because scroll does the real clamping.
            this.scroller = new Scroller(SimpleImageView.this.getContext());
            final int minVelocityX = Integer.MIN_VALUE;
            final int maxVelocityX = Integer.MAX_VALUE;
            final int minVelocityY = Integer.MIN_VALUE;
            final int maxVelocityY = Integer.MAX_VALUE;

            // Multiply the velocity according to the configuration
            final float velocityRatio = SimpleImageView.this.velocity.getRatio();
            // The configured ratio scales both axes. Example: a ratio of 1.5 turns 4000 into 6000
            // before the int cast.
            final float ratedVelocityX = this.velocityX * velocityRatio;
            final float ratedVelocityY = this.velocityY * velocityRatio;

            this.scroller.fling((int) this.decallageX, (int) this.decallageY, (int) ratedVelocityX,
                    (int) ratedVelocityY, minVelocityX, maxVelocityX, minVelocityY,
                    maxVelocityY);
        }

        @Override
        public void run() {
            // Ends when the thread is interrupted or the scroller finishes. Interruption is
            // checked again before each scroll, so a cancelled fling does not apply a final step.
            while (!Thread.currentThread().isInterrupted() && !this.scroller.isFinished()) {
                final boolean more = this.scroller.computeScrollOffset();
                final int nowX = this.scroller.getCurrX();
                final int nowY = this.scroller.getCurrY();

                final int deltaScrollX = Math.abs(nowX - this.currentScrollX);
                final int deltaScrollY = Math.abs(nowY - this.currentScrollY);

                this.currentScrollX = nowX;
                this.currentScrollY = nowY;

                if (!Thread.currentThread().isInterrupted()) {
                    if (deltaScrollX > 0 || deltaScrollY > 0) {
                        // nowX and nowY are absolute offsets from savedMatrix, which fits scroll's
                        // semantics. The result is written to the outer view's moved field.
                        SimpleImageView.this.moved = SimpleImageView.this.scroll(nowX, nowY, ScrollSource.VELOCITY);
                        // Stops once scroll applies nothing on either axis, meaning the page is at
                        // its limits, or once the scroller reports no further movement.
                        final boolean end = SimpleImageView.this.moved == null
                                || !more;

                        if (end) {
                            this.scroller.forceFinished(true);
                        }
                    }
                    else if (more) {
                        // Allow other tasks to run
                        Thread.yield();
                    }
                }
            }
        }

        @Override
        public String getKey() {
            // The same constant key is returned for every velocity task.
            return "Velocity Task";
        }

    }

}

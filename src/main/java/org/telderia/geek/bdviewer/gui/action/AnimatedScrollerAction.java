/*
 * Scrolls an image view smoothly after a short tap. Touch-down picks the direction from which half
 * of the view was touched; touch-up within maxDelay starts the scroll; a move past the threshold
 * or any other event stops it. run executes on a single low-priority scheduled thread and
 * reschedules itself until the shift target is reached or the view reports its limit. The finished
 * flag is volatile, and start and stop are synchronized, because the touch thread and the scroller
 * thread both use it.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.thread.ThreadHelper;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.gui.ScrollSource;
import org.telderia.geek.bdviewer.gui.option.AnimatedScrollSpeed;
import org.telderia.geek.bdviewer.gui.option.ComicDoublePressAction;
import org.telderia.geek.bdviewer.gui.option.ScrollStep;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;

public final class AnimatedScrollerAction extends AbstractAction implements Runnable {

    private static final String ANIMATED_SCROLLER_THREAD_SERVICE_NAME = "Animated scroll thread service";

    /**
     * Milliseconds between runs, about 62 runs per second.
     */
    private static final int MINIMUM_DELAY_BETWEEN_ACTIVATION = 16;

    private static final int MILLE = 1000;

    private static final int MILLION = 1000000;

    private enum Way {
	UP, DOWN;
    }

    protected static final Logger LOG = LoggerBuilder.getLogger(AnimatedScrollerAction.class
	    .getName());

    private ScheduledExecutorService scrollerScheduledThreadService = null;

    private volatile boolean isFinished = true;

    /**
     * Longest press that still counts as a tap; run also holds scrolling back until this long
     * after touch-down.
     */
    private long maxDelayInNano;

    private long doubleTapTimeoutInMs;

    private PointF start = new PointF();

    /**
     * Touch-down time in nanoseconds; 0 marks a gesture cancelled by a move or other event, so the
     * next ACTION_UP stops instead of starting.
     */
    private long nanoTime;

    private Way way = null;

    private AbstractChallengerImageView view;

    /**
     * Offset for the whole scroll, taken from the view's switch offset at start; positive when
     * scrolling back.
     */
    private long shiftToApply = 0;

    private long velocityInPxlPerSec;

    private double velocityInPxlPerNano;

    /**
     * Set only in start, so run measures elapsed time from the start of the scroll.
     */
    private long lastCall;

    private final String name;

    public AnimatedScrollerAction(final AbstractChallengerImageView view, final long maxDelayInMs,
	    final long doubleTapTimeoutInMs, final long velocityInPxlPerSecond) {
	scrollerScheduledThreadService = ThreadHelper
		.createLowPrioritySingleThreadScheduledExecutorService(ANIMATED_SCROLLER_THREAD_SERVICE_NAME);
	this.view = view;
	this.maxDelayInNano = maxDelayInMs * MILLION;

	this.doubleTapTimeoutInMs = doubleTapTimeoutInMs;
	this.velocityInPxlPerSec = velocityInPxlPerSecond;
	// Example: 1200 px/s gives 1200 / 1000 / 1000000 = 1.2e-6 px per nanosecond.
	this.velocityInPxlPerNano = ((double) velocityInPxlPerSecond) / MILLE / MILLION;

	this.name = ChallengerViewer.getContext().getString(R.string.action_animated_scroller);

    }

    @Override
    public String getName() {

	return name;
    }

    @Override
    public void addMovement(final MotionEvent event) {
	// ACTION_MASK strips the pointer index bits so multi-touch events match the plain constants.
	switch (event.getAction() & MotionEvent.ACTION_MASK) {
	case MotionEvent.ACTION_DOWN:
	    // A touch-down while a scroll or auto-scroll is running stops it instead of arming a new
	    // one.
	    if (isFinished() && !view.isAutoScrolling()) {
		start.set(event.getX(), event.getY());

		nanoTime = System.nanoTime();
		way = null;

		final ScrollingOrientation orientation = view.getScrollingOrientation();

		// A touch in the first half of the view scrolls back, otherwise forward
		if (orientation == ScrollingOrientation.VERTICAL) {
		    final int middle = view.getViewHeight() / 2;
		    final int y = (int) event.getY();
		    if (y < middle) {
			way = Way.UP;
		    } else {
			way = Way.DOWN;
		    }
		} else {
		    final int middle = view.getViewWidth() / 2;
		    final int x = (int) event.getX();

		    if (x < middle) {
			way = Way.UP;
		    } else {

			way = Way.DOWN;
		    }
		}
	    } else {

		stop();
	    }
	    break;
	case MotionEvent.ACTION_UP:
	    // Starts only for a press shorter than maxDelay; for example, with 300 ms a 120 ms press
	    // starts the scroll, while a 400 ms press does nothing.
	    if (isFinished() && !view.isAutoScrolling() && nanoTime != 0) {
		final long now = System.nanoTime();
		final long waitTime = now - nanoTime;
		if (waitTime < maxDelayInNano) {
		    if (way != null) {
			start();
		    }
		}
	    } else {
		stop();
	    }
	    break;
	case MotionEvent.ACTION_MOVE:
	    final float newX = event.getX();
	    final float newY = event.getY();
	    if (ActionHelper.hasMoved(start.x, start.y, newX, newY)) {
		nanoTime = 0;
		stop();
	    }
	    break;
	default:
	    // Other events, such as ACTION_CANCEL or extra pointers, cancel the gesture.
	    nanoTime = 0;
	    stop();
	}
    }

    @Override
    public synchronized void start() {

	this.isFinished = false;
	lastCall = System.nanoTime();
	if (Way.UP == way) {
	    shiftToApply = view.getSwitchOffset(Switch.PREVIOUS);
	    // With a scroll step set, a backward offset of zero or less is raised to 1, so the scroll
	    // still moves by a positive amount.
	    if (ScrollStep.NONE != view.getScrollStep()) {
		shiftToApply = Math.max(1, shiftToApply);
	    }
	} else {
	    shiftToApply = view.getSwitchOffset(Switch.NEXT);
	}

	// Leave time for a possible double tap before scrolling
	if (view.getDoublePressActionOption() != ComicDoublePressAction.NO) {
	    // run checks isFinished, so a stop() during this wait cancels the scroll before it moves.
	    scrollerScheduledThreadService.schedule(this, doubleTapTimeoutInMs, TimeUnit.MILLISECONDS);
	} else {
	    scrollerScheduledThreadService.submit(this);
	}

    }

    @Override
    public synchronized void stop() {
	this.isFinished = true;
    }

    public synchronized boolean isFinished() {
	return this.isFinished;
    }

    @Override
    public void run() {
	if (!isFinished) {
	    final long now = System.nanoTime();
	    final long waitTime = now - nanoTime;
	    if (waitTime > maxDelayInNano) {
		final long timeSinceLastCall = now - lastCall;
		// delta is velocity times the time since start, negated for forward scrolling. For
		// example, at 1e-6 px/ns, 50 ms after start gives 50 px, capped by shiftToApply below.
		float delta = (float) (velocityInPxlPerNano * timeSinceLastCall);
		if (way != Way.UP) {
		    delta = -delta;
		}
		boolean limitReached = false;

		final ScrollingOrientation orientation = view.getScrollingOrientation();
		float currentShift;
		if (way == Way.UP) {
		    currentShift = Math.min(delta, shiftToApply);
		} else {
		    currentShift = Math.max(delta, shiftToApply);

		}
		// True once the elapsed-time shift has reached the cap, which ends the scroll after this
		// step.
		final boolean lastShift = currentShift == shiftToApply;
		if (orientation == ScrollingOrientation.VERTICAL) {
		    // A null result from scroll is taken to mean the view could not move further.
		    limitReached = view.scroll(0, currentShift, ScrollSource.ANIMATEDSCROLL) == null;
		} else {
		    limitReached = view.scroll(currentShift, 0, ScrollSource.ANIMATEDSCROLL) == null;

		}

		if (limitReached || lastShift) {
		    stop();
		} else {
		    scrollerScheduledThreadService.schedule(this,
			    MINIMUM_DELAY_BETWEEN_ACTIVATION, TimeUnit.MILLISECONDS);
		}

	    } else {
		// Runs that come too soon wait out the rest of maxDelay, at least 16 ms; for example, with
		// 200 ms and 120 ms elapsed, the next run is in 80 ms.
		long wait = ((maxDelayInNano - waitTime) / MILLION);

		wait = Math.max(wait, MINIMUM_DELAY_BETWEEN_ACTIVATION);
		scrollerScheduledThreadService.schedule(this, wait, TimeUnit.MILLISECONDS);
	    }
	}
    }

    public AnimatedScrollSpeed getAnimatedScrollSpeed() {
	return AnimatedScrollSpeed.get(velocityInPxlPerSec);
    }

    public long getVelocityInPxlPerSec() {
	return velocityInPxlPerSec;
    }

    /**
     * A null speed leaves both velocity values unchanged; the per-nanosecond value is derived the
     * same way as in the constructor.
     */
    public synchronized void setAnimatedScrollSpeed(final AnimatedScrollSpeed animatedScrollSpeed) {
	if (animatedScrollSpeed != null) {
	    this.velocityInPxlPerSec = animatedScrollSpeed.getSpeedInPxlPerSec();
	    this.velocityInPxlPerNano = ((double) velocityInPxlPerSec) / MILLE / MILLION;
	}

    }

    @Override
    public ID getId() {
	return Action.ID.ANIMATED_SCROLL_ACTION;
    }

}

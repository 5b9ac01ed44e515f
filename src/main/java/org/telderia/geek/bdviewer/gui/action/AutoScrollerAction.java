/*
 * Scrolls the image view continuously along its scrolling axis at a set pixel-per-second speed,
 * using its own scheduled executor that reposts run() about every 16 ms until stopped. Touches
 * arrive through addMovement: a press picks the direction from the half of the view touched and
 * starts or stops scrolling, while a drag or a release before the minimum delay stops it. start()
 * and stop() only flip the volatile flags that run() reads on the executor thread, and once
 * isFinished is set run() does nothing and schedules nothing more.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.thread.ThreadHelper;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.gui.ScrollSource;
import org.telderia.geek.bdviewer.gui.option.AutoScrollSpeed;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;

/**
 *         Scroller automatique avec possibilité de reprendre la main d'un simple
 *         clic
 * 
 */
public final class AutoScrollerAction extends AbstractAction implements Runnable {

    /**
     * UP scrolls by a positive delta; DOWN, and a null way, by a negative one.
     */
    public enum Way {
        UP, DOWN;
    }

    private static final String AUTO_SCROLLER_THREAD_SERVICE_NAME = "Auto scroller thread service";

    private ScheduledExecutorService autoScrollerScheduledThreadService = null;

    private static final int MILLION = 1000000;
    private static final int MILLE = 1000;
    /**
     * Integer division gives 16 ms, the tick between scroll steps and the floor for any wait.
     */
    private static final int MINIMUM_DELAY_BETWEEN_ACTIVATION = 1000 / 60;

    /**
     * Time a press must be held before scrolling begins; 300 ms is stored as 300,000,000 ns.
     */
    private long minDelayInNano;

    /**
     * System.nanoTime() of the last ACTION_DOWN, and only that event sets it; run() measures the
     * hold delay from it.
     */
    private long nanoTime;

    /**
     * Set by start() to minDelayInNano past the start time; run() reads it but never moves it.
     */
    private long lastCall;
    private long velocityInPxlPerSec;
    /**
     * Speed divided by 1,000 and then by 1,000,000, so 300 px/s gives 3e-7 px/ns, about 5 px over
     * 16.7 ms.
     */
    private double velocityInPxlPerNano;

    /**
     * Volatile because run() reads these flags on the executor thread.
     */
    private volatile boolean isFinished = true;
    private volatile boolean isScrolling = false;

    private PointF start = new PointF();

    private Way way = null;
    private ID id = null;
    /**
     * When true, a press never starts scrolling or changes the fixed way, though it can still stop
     * a running scroll.
     */
    private final boolean skipTouchEvent;

    private AbstractChallengerImageView view;

    private String name;

    public AutoScrollerAction(AbstractChallengerImageView view, long minDelayInMs, long velocityInPxlPerSecond) {
        this(view, minDelayInMs, velocityInPxlPerSecond, null, false);
    }

    /**
     * Converts the delay to nanoseconds and the speed to pixels per nanosecond, then picks id and
     * name from way: UP is backward, DOWN is forward and null is the generic auto scroll.
     */
    public AutoScrollerAction(AbstractChallengerImageView view, long minDelayInMs, long velocityInPxlPerSecond,
            final Way way, final boolean skipTouchEvent) {
        autoScrollerScheduledThreadService = ThreadHelper.createLowPrioritySingleThreadScheduledExecutorService(AUTO_SCROLLER_THREAD_SERVICE_NAME);

        this.view = view;
        this.minDelayInNano = MILLION * minDelayInMs;
        this.velocityInPxlPerSec = velocityInPxlPerSecond;
        this.velocityInPxlPerNano = (((double)velocityInPxlPerSecond / (double)MILLE) / (double)MILLION);
        this.way = way;
        this.skipTouchEvent = skipTouchEvent;

        if (way != null) {
            switch (way) {
                case UP:
                    id = ID.AUTO_SCROLL_BACKWARD_ACTION;
                    name = ChallengerViewer.getContext().getString(R.string.action_auto_scroller_backward);
                    break;
                case DOWN:
                    id = ID.AUTO_SCROLL_FORWARD_ACTION;
                    name = ChallengerViewer.getContext().getString(R.string.action_auto_scroller_forward);
                    break;
                default:
                    break;
            }
        } else {
            id = ID.AUTO_SCROLL_ACTION;
            name = ChallengerViewer.getContext().getString(R.string.action_auto_scroller);
        }
    }

    /**
     * On a press, UP is chosen on the upper or left half and DOWN otherwise; on a 1000 px tall
     * vertical view, y = 400 gives UP. A drag past the ActionHelper.hasMoved threshold stops the
     * scroll, and so does any masked action not handled here.
     */
    @Override
    public void addMovement(final MotionEvent event) {
        int x;
        int y;
        final Way way;
        final int action = event.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                start.set(event.getX(), event.getY());
                nanoTime = System.nanoTime();

                final ScrollingOrientation orientation = view.getScrollingOrientation();

                if (orientation == ScrollingOrientation.VERTICAL) {
                    final int middleOfScreen = view.getViewHeight() / 2;
                    y = (int)event.getY();
                    if (y < middleOfScreen) {
                        way = Way.UP;
                    } else {
                        way = Way.DOWN;
                    }
                } else {
                    final int middleOfScreen = view.getViewWidth() / 2;
                    x = (int)event.getX();
                    if (x < middleOfScreen) {
                        way = Way.UP;
                    } else {
                        way = Way.DOWN;
                    }
                }

                if (isFinished()) {
                    if (!skipTouchEvent) {
                        this.way = way;
                        start();
                    }
                } else {
                    stop();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                final float x2 = event.getX();
                final float y2 = event.getY();

                if (ActionHelper.hasMoved(start.x, start.y, x2, y2)) {
                    stop();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!isFinished()) {
                    final long currentTime = System.nanoTime();
                    final long currentDelta = currentTime - nanoTime;
                    // A quick tap cancels the scroll it just started before run() has moved
                    // anything, while a longer hold leaves scrolling on until the next press.
                    if (currentDelta < minDelayInNano) {
                        stop();
                    }
                }
                break;
            default:
                stop();
        }
    }

    @Override
    public synchronized void stop() {
        isFinished = true;
        isScrolling = false;
    }

    /**
     * Rereads the speed from the view, places lastCall minDelayInNano in the future and submits
     * run() once; after that, run() schedules itself again.
     */
    @Override
    public synchronized void start() {
        final AutoScrollSpeed autoScrollSpeed = view.getAutoScrollSpeed();

        setAutoScrollSpeed(autoScrollSpeed);

        isFinished = false;
        isScrolling = false;

        lastCall = System.nanoTime() + minDelayInNano;

        autoScrollerScheduledThreadService.submit(this);
    }

    public synchronized boolean isFinished() {
        return isFinished;
    }

    public synchronized boolean isScrolling() {
        return isScrolling;
    }

    /**
     * Each tick either waits out the hold delay or scrolls by the speed times the nanoseconds
     * since lastCall, skipping steps of one pixel or less. A null result from view.scroll is
     * treated as the end of travel and stops scrolling.
     */
    @Override
    public void run() {
        if (!isFinished) {
            final long currentTime = System.nanoTime();
            final long currentDelta = currentTime - nanoTime;

            if (currentDelta > minDelayInNano) {
                isScrolling = true;

                final long timeFromLastCall = currentTime - lastCall;

                float deltaInPxl = (float)(velocityInPxlPerNano * timeFromLastCall);

                if (way != Way.UP) {
                    deltaInPxl = -deltaInPxl;
                }

                boolean top = false;
                if (Math.abs(deltaInPxl) > 1) {
                    final ScrollingOrientation orientation = view.getScrollingOrientation();

                    if (orientation == ScrollingOrientation.VERTICAL) {
                        top = view.scroll(0, deltaInPxl, ScrollSource.ANIMATEDSCROLL) == null;
                    } else {
                        top = view.scroll(deltaInPxl, 0, ScrollSource.ANIMATEDSCROLL) == null;
                    }
                }

                if (top) {
                    stop();
                } else {
                    autoScrollerScheduledThreadService.schedule(this, MINIMUM_DELAY_BETWEEN_ACTIVATION,
                            TimeUnit.MILLISECONDS);
                }
            } else {
                // With a 300 ms delay and 100 ms held, 200,000,000 ns remain, giving a 200 ms
                // wait; any wait under 16 ms is raised to 16.
                final long remaining = minDelayInNano - currentDelta;
                final long delay = Math.max(remaining / MILLION, MINIMUM_DELAY_BETWEEN_ACTIVATION);
                autoScrollerScheduledThreadService.schedule(this, delay, TimeUnit.MILLISECONDS);
            }
        }
    }

    public AutoScrollSpeed getAutoScrollSpeed() {
        return AutoScrollSpeed.get(velocityInPxlPerSec);
    }

    /**
     * A null speed leaves both velocity fields unchanged.
     */
    public synchronized void setAutoScrollSpeed(final AutoScrollSpeed autoScrollSpeed) {
        if (autoScrollSpeed != null) {
            velocityInPxlPerSec = autoScrollSpeed.getSpeedInPxlPerSec();
            velocityInPxlPerNano = ((double)velocityInPxlPerSec / (double)MILLE) / (double)MILLION;
        }
    }

    @Override
    public ID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
}

/*
 * Wraps another action so that it runs only on a double tap. Touch events record the down and up
 * times of the two most recent presses. When a release completes a pair that is quick enough, the
 * wrapped action's start and stop are posted to the view's thread. The isFinished flag ignores
 * further releases until that posted run completes. Movement past ActionHelper's threshold, or any
 * other event kind, resets all recorded times to -1.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

public final class DoublePressActionWrapper extends AbstractAction implements Runnable
{
  /**
   * Converts the millisecond limits to nanoseconds, so 300 ms becomes 300,000,000 ns to compare
   * with System.nanoTime differences.
   */
  private static final long MILLION= 1000000;
  private final long maxDelayForEachClicksInNano;
  private final long maxDelayBetweenClicksInNano; 
  private volatile boolean isFinished = true;
  private long previousClickUpNanoTime;
  private long previousClickDownNanoTime;
  private long lastClickUpNanoTime;
  private long lastClickDownNanoTime;
  private PointF start = new PointF();
  private final View view;
  private final Action wrappedAction;
  
  public DoublePressActionWrapper(View view,Action action,long maxDelayForEachClicksInMs,long maxDelayBetweenClicksInMs)
  {
    // All timestamps start at -1, the value used for a press that has not been recorded.
    this.invalidateClicks();
    this.view = view;
    this.maxDelayForEachClicksInNano = maxDelayForEachClicksInMs * MILLION;
    this.maxDelayBetweenClicksInNano = maxDelayBetweenClicksInMs * MILLION;
    this.wrappedAction = action;
  }
  
  @Override
  public String getName() 
  {
    return wrappedAction.getName();
  }
  
  @Override
  public void addMovement(MotionEvent event)
  {
    int action = event.getAction() & MotionEvent.ACTION_MASK;
    switch(action)
    {
      case MotionEvent.ACTION_UP:
      {
        lastClickUpNanoTime = System.nanoTime();
        if(this.isFinished())
        {
          // Each press must last less than the per-click limit, and the gap from the first release
          // to the second press must be below the between-click limit. With limits of 200 ms and
          // 300 ms, presses of 120 ms and 90 ms separated by 250 ms trigger the action, while a
          // 350 ms gap does not.
          long previousClickNanoTime = previousClickUpNanoTime - previousClickDownNanoTime;
          long lastClickNanoTime = lastClickUpNanoTime - lastClickDownNanoTime;
          
          if(isPreviousClickValid() && getDelayBetweenPreviousAndLastClick()<maxDelayBetweenClicksInNano && lastClickNanoTime<maxDelayForEachClicksInNano && previousClickNanoTime<maxDelayForEachClicksInNano)
          {
            this.start();
          }
        }
        break;
      }
      case MotionEvent.ACTION_DOWN:
      {
        start.set(event.getX(),event.getY());
        // Shifts the last press into the previous slot before recording the new down time, so the
        // next release compares the two latest presses.
        previousClickDownNanoTime = lastClickDownNanoTime;
        previousClickUpNanoTime = lastClickUpNanoTime;
        lastClickDownNanoTime = System.nanoTime();
        break;
      }
      case MotionEvent.ACTION_MOVE:
      {
        float newX = event.getX();
        float newY = event.getY();
        if(ActionHelper.hasMoved(start.x,start.y,newX,newY))
        {
          this.invalidateClicks();
        }
        break;
      }
      default:
      {
        this.invalidateClicks();
        break;
      }
    }
  }
  
  private void invalidateClicks()
  {
    previousClickDownNanoTime = previousClickUpNanoTime       = lastClickDownNanoTime = lastClickUpNanoTime = -1;
  }
  
  private boolean isPreviousClickValid()
  {
    // After a reset, the first new press copies -1 values into the previous slot, so a single tap
    // cannot trigger the action.
    return previousClickDownNanoTime!=-1 || previousClickUpNanoTime!=-1;
  }
  
  private long getDelayBetweenPreviousAndLastClick()
  {
    return lastClickDownNanoTime - previousClickUpNanoTime;
  }
  
  @Override
  public synchronized void start()
  {
    this.isFinished = false;
    // The wrapped action runs later on the view's thread through run, not inside the touch
    // handler, and isFinished stays false until then.
    view.post(this);
  }
  
  @Override
  public synchronized void stop()
  {
    this.isFinished = true;
  }
  
  public synchronized boolean isFinished()
  {
    return isFinished;
  }
  
  @Override
  public void run()
  {
    wrappedAction.start();
    wrappedAction.stop();
    // Clearing the flag last re-enables detection once the wrapped action has started and stopped.
    this.stop();
  }
  
  @Override
  public ID getId()
  {
    return ID.NOT_IDENTIFIABLE_ACTION;
  }
}

/*
 * Wraps another action so that it runs after a finger has stayed down, without moving, for a
 * minimum delay. A press posts this runnable to the view, and run keeps reposting itself until the
 * delay has passed. If the press is still active, it then calls the wrapped action's start and
 * stop. An early release, movement past ActionHelper's threshold or any other event kind sets
 * isFinished, which ends the polling at its next run.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

public final class LongPressActionWrapper extends AbstractAction implements Runnable
{
  private static final long MILLION = 1000000;
  /**
   * Floor, in milliseconds, for the repost delay, so polling never reposts itself with a zero or
   * negative delay.
   */
  private static final long MINIMUM_DELAY_BETWEEN_ACTIVATION = 16;
  private final long minDelayInNano;
  private long nanoTime;
  private volatile boolean isFinished = true;
  private PointF start = new PointF();
  private final View view;
  private final Action wrappedAction;
  
  public LongPressActionWrapper(View view,Action action,long minDelayInMs)
  {
    this.view = view;
    this.minDelayInNano = MILLION * minDelayInMs;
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
      case MotionEvent.ACTION_DOWN:
      {
        start.set(event.getX(),event.getY());
        nanoTime = System.nanoTime();
        if(this.isFinished()) 
        {
          this.start();
        }
        else
        {
          // A new press that arrives while a check is still pending cancels that check instead of
          // starting a second one.
          this.stop();
        }
        break;
      }
      case MotionEvent.ACTION_UP:
      {
        if(this.isFinished()==false)
        {
          long now = System.nanoTime();
          long elapsedTimeInNano = now - nanoTime;
          // Cancel when the user released the finger before the minimum delay
          if(elapsedTimeInNano<minDelayInNano)
          {
            this.stop();
          }
        }
        break;
      }
      case MotionEvent.ACTION_MOVE:
      {
        float newX = event.getX();
        float newY = event.getY();
        if(ActionHelper.hasMoved(start.x,start.y,newX,newY))
        {
          this.stop();
        }
        break;
      }
      default:
      {
        this.stop();
      }
    }
  }
  
  @Override
  public synchronized void start()
  {
    this.isFinished = false;
    // Start checking if the user has kept the press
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
    if(isFinished==false)
    {
      long now = System.nanoTime();
      long elapsedTimeInNano = now - nanoTime;
      // With a 500 ms minimum, a run at 200 ms elapsed reposts after 300 ms, and a run at 520 ms
      // fires. A run delayed past 600 ms ends without firing.
      if(elapsedTimeInNano>minDelayInNano)
      {
        // Only trigger within 100 ms after the minimum delay
        if(elapsedTimeInNano<minDelayInNano+100 * MILLION)
        {
          wrappedAction.start();
          wrappedAction.stop();
        }
        this.stop();
      }
      else
      {
        // Converts the remaining nanoseconds to milliseconds, floored at 16 ms.
        long delay = Math.max((minDelayInNano-elapsedTimeInNano)/MILLION,MINIMUM_DELAY_BETWEEN_ACTIVATION);
        view.postDelayed(this,delay);
      }
    }
  }
  
  @Override
  public ID getId()
  {
    return ID.NOT_IDENTIFIABLE_ACTION;
  }
}

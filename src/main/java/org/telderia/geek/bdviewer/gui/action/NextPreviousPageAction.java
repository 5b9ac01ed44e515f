/*
 * Turns a short tap on the image view into a page change. With vertical scrolling the top or
 * bottom half of the view picks PREVIOUS or NEXT; otherwise the left or right half does. A release
 * before the maximum delay starts the switch. When a double-press option is set, a tap within the
 * double-tap timeout of the previous one records no new tap. In that mode the switch is also
 * delayed by the timeout, so a second press can cancel it. A forced way with skipTouchEvent lets
 * the class act as a fixed previous or next action that only runs through start.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.graphics.PointF;
import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.gui.option.ComicDoublePressAction;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;

public final class NextPreviousPageAction extends AbstractAction implements Runnable
{
  private static final int MILLION = 1000000;
  private static final int MILLE = 1000;
  /**
   * When true, every touch event is ignored and the page only changes through start, using the way
   * given at construction.
   */
  private final boolean skipTouchEvent;
  private AbstractChallengerImageView view;
  private long maxDelayInNano;
  private long doubleTapTimeoutInMs;
  /**
   * Down time of the current tap; 0 marks a tap cancelled by movement, by another event kind or by
   * a press that cancelled a pending switch.
   */
  private long nanoTime;
  private long previousTouchNanoTime;
  private PointF start = new PointF();
  private Switch way = null;
  private volatile boolean isFinished = true;
  private final ScrollingOrientation forcedOrientation;
  private String name;
  
  public NextPreviousPageAction(AbstractChallengerImageView view,long maxDelayInMs,long doubleTapTimeoutInMs,ScrollingOrientation forcedOrientation)
  {
    this(view,maxDelayInMs,doubleTapTimeoutInMs,forcedOrientation,null,false);
  }
  
  public NextPreviousPageAction(AbstractChallengerImageView view,long maxDelayInMs,long doubleTapTimeoutInMs,ScrollingOrientation forcedOrientation,Switch forcedWay,boolean skipTouchEvent)
  {
    super();
    this.view = view;
    this.maxDelayInNano = maxDelayInMs * MILLION;
    this.doubleTapTimeoutInMs = doubleTapTimeoutInMs;
    this.forcedOrientation = forcedOrientation;
    this.way = forcedWay;
    this.skipTouchEvent = skipTouchEvent;
    
    // A forced way selects the previous-page or next-page label; without one, the generic
    // switch-page label is used.
    if(forcedWay!=null)
    {
      switch(forcedWay)
      {
        case PREVIOUS:
        {
          name = ChallengerViewer.getContext().getString(R.string.action_previous_page);
          break;
        }
        case NEXT:
        {
          name = ChallengerViewer.getContext().getString(R.string.action_next_page);
          break;
        }
      }
    }
    else
    {
      name = ChallengerViewer.getContext().getString(R.string.action_switch_page);
    }
  }
  
  public NextPreviousPageAction(AbstractChallengerImageView view,long maxDelayInMs,long doubleTapTimeoutInMs)
  {
    this(view,maxDelayInMs,doubleTapTimeoutInMs,null);
  }
  
  @Override
  public void addMovement(MotionEvent event)
  {
    if(skipTouchEvent == false)
    {
      int action = event.getAction() & MotionEvent.ACTION_MASK;
      switch(action)
      {
        case MotionEvent.ACTION_DOWN:
        {
          // Saves the earlier down time before it can be reset, so the gap between consecutive
          // taps can be measured.
          previousTouchNanoTime = nanoTime;
          
          // A press while a delayed switch is pending cancels it, which is how a double tap
          // prevents the page change.
          if(this.isFinished()==false)
          {
            nanoTime = 0;
            this.stop();
          }

          // Put a delay between 2 activations, to avoid activation on double tap
          long delayBetweenPress = (System.nanoTime() - previousTouchNanoTime)/MILLION;
          // During auto-scrolling, or within the double-tap timeout of the last tap while a
          // double-press option is set, no new tap is recorded. For example, a 300 ms timeout
          // ignores a tap that comes 200 ms after the previous one.
          if(view.isAutoScrolling() || (view.getDoublePressActionOption()!= ComicDoublePressAction.NO && delayBetweenPress<=doubleTapTimeoutInMs)) 
          {
            // Nothing to do
            break;
          }
          start.set(event.getX(), event.getY());
          nanoTime = System.nanoTime();
          // Clears the way left by an earlier tap before it is chosen again from this tap's
          // position.
          way = null;

          ScrollingOrientation orientation = forcedOrientation != null ? forcedOrientation : view.getScrollingOrientation();
          if(orientation==ScrollingOrientation.VERTICAL)
          {
            // On an 800 px tall view, y = 300 falls below 400 and gives PREVIOUS, and y = 400
            // gives NEXT, so the midpoint itself counts as NEXT.
            int midHorizontal = view.getViewHeight()/2;
            int y = (int)event.getY();
            if(y<midHorizontal)
            {
              way = Switch.PREVIOUS;
            }
            else
            {
              way = Switch.NEXT;
            }
          } 
          else
          {
            int midVertical = view.getViewWidth()/2;
            int x = (int)event.getX();
            if(x<midVertical)
            {
              way = Switch.PREVIOUS;
            }
            else
            {
              way = Switch.NEXT;
            }
          }
          break;
        }
        case MotionEvent.ACTION_UP:
        {
          // A nanoTime of 0 means the tap was cancelled, so its release does nothing.
          if(view.isAutoScrolling() == false && nanoTime!=0)
          {
            long now = System.nanoTime();
            long elapsedTimeInNano = now - nanoTime;
            // Only a short press switches the page
            if(elapsedTimeInNano<maxDelayInNano && way!=null)
            {
              this.start();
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
            nanoTime = 0;
          }
          break;
        }
        default:
        {
          nanoTime = 0;
        }
      }
    }
  }
  
  @Override
  public synchronized void start()
  {
    this.isFinished = false;
    if(view.getDoublePressActionOption() != ComicDoublePressAction.NO)
    {
      // Wait for a possible double tap before switching the page
      view.postDelayed(this,doubleTapTimeoutInMs);
    }
    else 
    {
      // Without a double-press option, the page changes at once inside the touch handler.
      this.run();
    }
  }

  @Override
  public void stop()
  {
    this.isFinished = true;
  }
  
  public synchronized boolean isFinished()
  {
    return isFinished;
  }
  
  @Override
  public String getName() 
  {
    return name;
  }
  
  @Override
  public void run()
  {
    // A press during the delay sets isFinished, so the posted run then skips the switch.
    if(isFinished()==false)
    {
      view.goToNextPrevious(way);
      this.stop();
    }
  }
  
  @Override
  public ID getId()
  {
    ID id = ID.NOT_IDENTIFIABLE_ACTION;
    // The id follows the current way, so when the way is not forced it can change from one tap to
    // the next.
    if(way!=null)
    {
      switch(way)
      {
        case PREVIOUS:
        {
          id = ID.PREVIOUS_COMIC_PAGE_ACTION;
          break;
        }
        case NEXT:
        {
          id = ID.NEXT_COMIC_PAGE_ACTION;
          break;
        }
      }
    }
    return id;
  }
}

/*
 * Action that, when started, asks the given QuitableActivity to display its options. Its name is a
 * string resource read once at construction, movement events and stop are no-ops, and its id is
 * DISPLAY_OPTION_ACTION.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.gui.QuitableActivity;

public final class DisplayOptionAction extends AbstractAction
{
  private final QuitableActivity activity;
  private final String name;
  
  public DisplayOptionAction(QuitableActivity activity)
  {
    super();
    this.activity = activity;
    this.name = ChallengerViewer.getContext().getString(R.string.action_display_option);
  }

  @Override
  public String getName()
  {
    return name;
  } 

  @Override
  public void addMovement(MotionEvent event)
  {}
  
  @Override
  public void start()
  {
    activity.displayOption();
  }
  
  @Override
  public void stop()
  {}
  
  @Override
  public ID getId()
  {
    return ID.DISPLAY_OPTION_ACTION;
  }
}

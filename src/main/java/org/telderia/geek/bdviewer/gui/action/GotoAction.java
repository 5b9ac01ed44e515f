/*
 * Action that, when started, asks the ChallengerViewer to show its gallery. The name comes from a
 * string resource read at construction, movement events and stop do nothing, and the id is
 * GOTO_ACTION.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public final class GotoAction extends AbstractAction
{
  private final ChallengerViewer activity;
  private final String name;

  public GotoAction(ChallengerViewer activity)
  {
    super();
    this.activity = activity;
    this.name = ChallengerViewer.getContext().getString(R.string.action_goto);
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
    activity.showGallery();
  }
  
  @Override
  public void stop()
  {}
  
  @Override
  public ID getId()
  {
    return ID.GOTO_ACTION;
  }
}

/*
 * Action that, when started, goes through the ChallengerViewer's options-menu handler with the
 * open_drive item id, so it behaves like that menu entry. The name is a string resource read at
 * construction, movement events and stop do nothing, and the id is OPEN_DRIVE_ACTION.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public final class OpenDriveAction extends AbstractAction
{
  private final ChallengerViewer activity;
  private final String name;
  
  public OpenDriveAction(ChallengerViewer activity)
  {
    super();
    this.activity = activity;
    this.name = ChallengerViewer.getContext().getString(R.string.action_open_drive);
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
    activity.onOptionsItemSelected(R.id.open_drive);
  }
  
  @Override
  public void stop()
  {}
  
  @Override
  public ID getId()
  {
    return ID.OPEN_DRIVE_ACTION;
  }
}

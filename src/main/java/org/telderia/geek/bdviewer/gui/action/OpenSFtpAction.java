/*
 * Action that, when started, shows the viewer dialog identified by DIALOG_SFTP_OPTION through
 * CoreHelper.showDialog. The name is a string resource read once at construction, movement events
 * and stop do nothing, and the id is OPEN_SFTP_ACTION.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.CoreHelper;

public final class OpenSFtpAction extends AbstractAction
{
  private final ChallengerViewer activity;
  private final String name;
  
  public OpenSFtpAction(ChallengerViewer activity)
  {
    super();
    this.activity = activity;
    this.name = ChallengerViewer.getContext().getString(R.string.action_open_sftp);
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
    CoreHelper.showDialog(activity, ChallengerViewer.DIALOG_SFTP_OPTION);
  }
  
  @Override
  public void stop()
  {}

  @Override
  public ID getId()
  {
    return ID.OPEN_SFTP_ACTION;
  }
}

/*
 * Returns an activity implementing QuitableActivity to its default view when started. The name
 * comes from string resources through the viewer's static context. Movement and stop do nothing.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.gui.QuitableActivity;

public final class SetHomeViewAction extends AbstractAction {

    private final QuitableActivity activity;
    private final String name;

    public SetHomeViewAction(QuitableActivity activity) {
        this.activity = activity;
        this.name = ChallengerViewer.getContext().getString(R.string.action_set_home_view);
    }
    
    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void addMovement(MotionEvent e) {
    }

    @Override
    public void start() {
        // The activity decides which view counts as the default; this action only triggers the
        // switch.
        activity.switchToDefaultView();
    }

    @Override
    public void stop() {
    }

    @Override
    public org.telderia.geek.bdviewer.gui.action.Action.ID getId() {
        return ID.SET_HOME_VIEW_ACTION;
    }

}

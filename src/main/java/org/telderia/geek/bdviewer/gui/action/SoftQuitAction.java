/*
 * Asks an activity implementing QuitableActivity for a soft quit, the lighter counterpart to the
 * full quit action. The name comes from string resources. Movement and stop do nothing.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.gui.QuitableActivity;

public final class SoftQuitAction extends AbstractAction {

    private final QuitableActivity activity;
    private final String name;

    public SoftQuitAction(QuitableActivity activity) {
        this.activity = activity;
        this.name = ChallengerViewer.getContext().getString(R.string.action_soft_quit);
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
        // The activity decides what a soft quit does.
        activity.softQuit();
    }

    @Override
    public void stop() {
    }

    @Override
    public org.telderia.geek.bdviewer.gui.action.Action.ID getId() {
        return ID.SOFT_QUIT_ACTION;
    }

}

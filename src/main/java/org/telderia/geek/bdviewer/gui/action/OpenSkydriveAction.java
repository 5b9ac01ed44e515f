/*
 * Starts the open-from-SkyDrive flow by passing that menu id to the viewer activity's options-item
 * handler, so it takes the same path as picking the menu entry. Movement and stop do nothing.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public final class OpenSkydriveAction extends AbstractAction {

    private final ChallengerViewer activity;
    private final String name;

    public OpenSkydriveAction(ChallengerViewer activity) {
        this.activity = activity;
        this.name = ChallengerViewer.getContext().getString(R.string.action_open_skydrive);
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
        // Any change to how the menu entry is handled also changes what this action does.
        this.activity.onOptionsItemSelected(R.id.open_skydrive);
    }

    @Override
    public void stop() {
    }

    @Override
    public org.telderia.geek.bdviewer.gui.action.Action.ID getId() {
        return ID.OPEN_SKYDRIVE_ACTION;
    }

}

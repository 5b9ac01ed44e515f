/*
 * Opens the WebDAV options dialog on the viewer activity through the shared dialog helper. Touch
 * movement and stop are ignored. The display name is read once from string resources when the
 * action is built.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.CoreHelper;

public final class OpenWebdavAction extends AbstractAction {

    private final ChallengerViewer activity;
    private final String name;

    public OpenWebdavAction(ChallengerViewer activity) {
        this.activity = activity;
        this.name = ChallengerViewer.getContext().getString(R.string.action_open_webdav);
    }
    
    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Opening a dialog needs no touch coordinates, so movements are dropped.
     */
    @Override
    public void addMovement(MotionEvent e) {
    }

    @Override
    public void start() {
        // WebDAV preferences dialog
        CoreHelper.showDialog(activity, ChallengerViewer.DIALOG_WEBDAV_OPTION);
    }

    @Override
    public void stop() {
    }

    @Override
    public org.telderia.geek.bdviewer.gui.action.Action.ID getId() {
        return ID.OPEN_WEBDAV_ACTION;
    }

}

/*
 * Wraps the activity's default back behaviour as an action: start() calls
 * QuitableActivity.defaultBack(), touch input and stop() are ignored, and the name is read from
 * string resources when the object is built.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.gui.QuitableActivity;

public final class DefaultBackKeyAction extends AbstractAction {

    private final QuitableActivity activity;

    private final String name;

    public DefaultBackKeyAction(final QuitableActivity activity) {
        this.activity = activity;
        this.name = ChallengerViewer.getContext().getString(R.string.action_default_back);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void addMovement(final MotionEvent event) {
        // Nothing to do
    }

    @Override
    public void start() {
        activity.defaultBack();
    }

    @Override
    public void stop() {
        // Nothing to do
    }

    /**
     * Every instance reports the same fixed identifier.
     */
    @Override
    public ID getId() {
        return ID.DEFAULT_BACK;
    }
}

/*
 * An action that does nothing: it ignores motion events, start and stop, and reports the no-action
 * id with a localized label.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public final class NoActionAction extends AbstractAction {

    private final String name;

    public NoActionAction() {
        // The label is read once at construction from the application context, so it keeps the
        // text of the locale in effect then.
        this.name = ChallengerViewer.getContext().getString(R.string.action_nothing);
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
        // Nothing to do
    }

    @Override
    public void stop() {
        // Nothing to do
    }

    @Override
    public ID getId() {
        return ID.NO_ACTION_ACTION;
    }
}

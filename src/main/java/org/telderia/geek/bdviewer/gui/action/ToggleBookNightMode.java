/*
 * Flips night mode on the book view it was built with. The on/off state lives in that view, not in
 * this action. Touch movement and stop are ignored.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.gui.BookView;

public final class ToggleBookNightMode extends AbstractAction {

    private final BookView view;

    private final String name;

    public ToggleBookNightMode(BookView view) {
        this.view = view;
        this.name = ChallengerViewer.getContext().getString(R.string.action_goto);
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
       // No state is kept here, so repeated starts simply call the view's toggle again.
       view.toggleNightMode();
    }

    @Override
    public void stop() {
    }

    @Override
    public org.telderia.geek.bdviewer.gui.action.Action.ID getId() {
        return ID.TOGGLE_BOOK_NIGHT_MODE_ACTION;
    }

}

/*
 * Toggles zoom on an image view at the last touch point, using the view's double-tap scale. Touch
 * events feed coordinates in through addMovement, and start uses whatever point was recorded most
 * recently.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.graphics.PointF;
import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;

public final class ZoomAction extends AbstractAction {

    private final AbstractChallengerImageView view;

    /**
     * Last touch position in view coordinates. Both stay 0 until a movement arrives.
     */
    private float x;
    private float y;

    private final String name;
    
    public ZoomAction(AbstractChallengerImageView view) {
        this.view = view;
        this.name = ChallengerViewer.getContext().getString(R.string.action_zoom);
    }
    
    @Override
    public String getName() {
        return name;
    }

    @Override
    public void addMovement(MotionEvent e) {
        // Each event overwrites the previous point, so only the latest one is kept.
        this.x = e.getX();
        this.y = e.getY();
    }

    @Override
    public synchronized void start() {
        // If no movement was ever recorded, the zoom centres on (0, 0).
        view.toggleZoom(new PointF(x, y), view.getDoubleTapZoomScale()); 
    }

    @Override
    public void stop() {
    }

    @Override
    public org.telderia.geek.bdviewer.gui.action.Action.ID getId() {
        return ID.ZOOM_ACTION;
    }
}

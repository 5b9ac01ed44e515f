/*
 * Flips fullscreen mode by reading the stored flag from the app's shared preferences, applying the
 * opposite mode to the viewer, and then saving that new value. The stored preference is the only
 * state, so the next start reads what this one wrote. Movement and stop do nothing.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.content.SharedPreferences;
import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.gui.option.ToggleFullscreen;

public final class ToggleFullscreenAction extends AbstractAction {

    private final ChallengerViewer viewer;
    private final String name;

    public ToggleFullscreenAction(ChallengerViewer viewer) {
        this.viewer = viewer;
        this.name = ChallengerViewer.getContext().getString(R.string.action_toggle_fullscreen);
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
    	SharedPreferences preference = Preference.getPreference(viewer);
        // When the key has never been saved, the default from ToggleFullscreen decides the current
        // mode.
        boolean fullscreenMode = preference.getBoolean(ChallengerViewer.PROPERTY_FULLSCREEN_MODE, ToggleFullscreen.DEFAULT.isFullscreen());
        // The mode is applied before it is saved. For example, a stored true turns fullscreen off
        // here and then stores false.
        ChallengerViewer.setFullscreenMode(viewer, !fullscreenMode);
        
        SharedPreferences.Editor edit = preference.edit();
		edit.putBoolean(ChallengerViewer.PROPERTY_FULLSCREEN_MODE, !fullscreenMode);
		// commit writes the value synchronously, so the next start reads the value saved here.
		edit.commit();
    }

    @Override
    public void stop() {
    }

    @Override
    public org.telderia.geek.bdviewer.gui.action.Action.ID getId() {
        return ID.TOGGLE_FULLSCREEN_ACTION;
    }

}

/*
 * Process-wide registry of actions, guarded by locking on the set itself. Touch events are passed
 * to every registered action, and actions are looked up by id.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.view.MotionEvent;

import java.util.HashSet;
import java.util.Set;

public final class ActionRepository {

    private static final Set<Action> actions = new HashSet<Action>();

    private ActionRepository() {

    }

    /**
     * HashSet.add keeps the existing element when an equal one is present, so removing it first
     * makes the new instance replace an action with the same name and id.
     */
    public static final void addAction(final Action action) {
	synchronized (actions) {
	    if (actions.contains(action)) {
		actions.remove(action);
	    }
	    actions.add(action);
	}
    }

    public static final void addMovement(final MotionEvent event) {

	synchronized (actions) {
	    for(final Action action : actions) {
		action.addMovement(event);
	    }
	}
    }

    /**
     * Returns the first match in set iteration order; NOT_IDENTIFIABLE_ACTION and unregistered ids
     * give null.
     */
    public static final Action getAction(final Action.ID id) {
	Action action = null;
	if(id != Action.ID.NOT_IDENTIFIABLE_ACTION) {
	    synchronized (actions) {
		for(final Action actionTmp : actions) {
		    if (id == actionTmp.getId()) {
			action = actionTmp;
			break;
		    }
		}
	    }
	}
	return action;
    }

}

/*
 * Gives actions identity by name and id. Two actions are equal when both names are non-null and
 * equal and both ids are the same non-null constant. hashCode uses the name, so equal actions hash
 * alike, and falls back to identity hashing for a null name.
 */
package org.telderia.geek.bdviewer.gui.action;

public abstract class AbstractAction implements Action {

    @Override
    public int hashCode() {
	final String name = this.getName();
	return name != null ? name.hashCode() : super.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
	boolean equals = false;
	if (obj != null) {
	    if (obj == this) {
		equals = true;
	    } else {
		if (obj instanceof Action) {
		    final String name = this.getName();
		    final Action action = (Action) obj;
		    if (name != null && name.equals(action.getName())) {
			final Action.ID id = this.getId();
			if (id != null) {
			    equals = id == action.getId();
			}
		    }
		}
	    }
	}

	return equals;
    }

}

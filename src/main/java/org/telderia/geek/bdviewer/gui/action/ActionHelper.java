/*
 * Decides whether a touch moved more than 20 units by straight-line distance; a shift of (12, 16)
 * is exactly 20 and does not count.
 */
package org.telderia.geek.bdviewer.gui.action;

public final class ActionHelper {

    private static final int MOVE_TRIGGER = 20;

    public static final boolean hasMoved(final float oldX, final float oldY, final float newX, final float newY) {
	final double distance = Math
		.sqrt(((newX - oldX) * (newX - oldX) + (newY - oldY) * (newY - oldY)));
	return distance > MOVE_TRIGGER;
    }

}

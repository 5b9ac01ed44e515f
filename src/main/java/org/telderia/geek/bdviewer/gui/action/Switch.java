/*
 * A three-way selector with the values previous, next and current.
 */
package org.telderia.geek.bdviewer.gui.action;

public enum Switch {
	PREVIOUS, NEXT, CURRENT;
}

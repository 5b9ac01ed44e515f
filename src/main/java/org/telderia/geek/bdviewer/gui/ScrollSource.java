package org.telderia.geek.bdviewer.gui;

/**
 * Enumeration of every sources of scroll events.
 */
public enum ScrollSource {

	/**
	 * Source is the manual scroll
	 */
	MANUAL,

	/**
	 * Source is the velocity scroll
	 */
	VELOCITY,

	/**
	 * Source is the auto scroll
	 */
	AUTOSCROLL,
	
	/**
	 * Source is the animated scroll
	 */
	ANIMATEDSCROLL;
	
}

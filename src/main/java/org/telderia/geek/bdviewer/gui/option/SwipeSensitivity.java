/*
 * Holds a swipe speed threshold in pixels per second; DEFAULT and MAX are plain ints rather than
 * instances.
 */
package org.telderia.geek.bdviewer.gui.option;

public final class SwipeSensitivity {

	public static final int DEFAULT = 150;
	public static final int MAX = 3000;
	
	private final int speedInPxlPerSec;
	
	private SwipeSensitivity(int speedInPxlPerSec) {
		super();
		this.speedInPxlPerSec = speedInPxlPerSec;
	}
	
	public int getSpeedInPxlPerSec() {
		return speedInPxlPerSec;
	}

	/**
	 * Creates a new instance on each call and stores the speed as given, with no bound applied.
	 */
	public static final SwipeSensitivity get(int speedInPxlPerSec) {
		return new SwipeSensitivity(speedInPxlPerSec);
	}
}

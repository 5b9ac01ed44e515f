/*
 * Holds the allowed range, default and step for each image colour adjustment; getRange is max
 * minus min, e.g. 1000 - (-1000) = 2000 for BRIGHTNESS and 50 - 0 = 50 for GAMMA.
 */
package org.telderia.geek.bdviewer.gui.option;

public enum ColorParam {
    GAMMA(50, 0, 10, 10), BRIGHTNESS(1000, -1000, 0, 10), CONTRAST(20, -20, 10, 10);
    private final int max;
    private final int min;
    private final int default_value;
    private final float step;

    private ColorParam(int max, int min, int default_value, float step) {
	this.max = max;
	this.min = min;
	this.default_value = default_value;
	this.step = step;
    }

    public int getMax() {
	return max;
    }

    public int getMin() {
	return min;
    }

    public int getDefault() {
	return default_value;
    }

    public float getStep() {
	return step;
    }
    
    public int getRange() {
	return getMax() - getMin();
    }
}

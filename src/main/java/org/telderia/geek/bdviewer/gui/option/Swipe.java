/*
 * Represents the swipe on/off option as an enum backed by a boolean, OFF by default, with a
 * localized label for display.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum Swipe {
	OFF(false, R.string.option_swipe_off),
	ON(true, R.string.option_swipe_on);

	public static final Swipe DEFAULT = OFF;
	
	private final boolean swipe;
	private final String text;
	
	Swipe(boolean on, int textId) {
		this.swipe = on;
		this.text = ChallengerViewer.getContext().getString(textId);
	}
	
	public boolean isOn() {
		return swipe;
	}
	
	@Override
	public String toString() {
		return text;
	}
	
	/**
	 * There is exactly one constant per boolean, so the scan always finds a match: get(true) is ON
	 * and get(false) is OFF.
	 */
	public static final Swipe get(boolean on) {
		Swipe result = null;
		
		for (Swipe value: values()) {
			if (value.swipe == on) {
				result = value;
				break;
			}
		}

		return result;
	}
}

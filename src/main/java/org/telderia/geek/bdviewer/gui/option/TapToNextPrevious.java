/*
 * Represents the tap-to-next-previous option as an enum backed by a boolean, ON by default, with a
 * localized label for each constant.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum TapToNextPrevious {
	OFF(false, R.string.option_tap_to_next_previous_off),
	ON(true, R.string.option_tap_to_next_previous_on);

	public static final TapToNextPrevious DEFAULT = ON;
	
	private final boolean tap;
	private final String text;
	
	TapToNextPrevious(boolean on, int textId) {
		this.tap = on;
		this.text = ChallengerViewer.getContext().getString(textId);
	}
	
	public boolean isOn() {
		return tap;
	}
	
	@Override
	public String toString() {
		return text;
	}
	
	/**
	 * The two constants carry opposite flags, so the lookup always succeeds: get(true) returns ON
	 * and get(false) returns OFF, the scan stopping at the first match.
	 */
	public static final TapToNextPrevious get(boolean on) {
		TapToNextPrevious result = null;
		
		for (TapToNextPrevious ttnp: values()) {
			if (ttnp.tap == on) {
				result = ttnp;
				break;
			}
		}

		return result;
	}
}

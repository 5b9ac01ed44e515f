/*
 * Represents the fullscreen on/off option as an enum backed by a boolean, FULLSCREEN by default,
 * with a localized label for each constant.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum ToggleFullscreen {
	NOT_FULLSCREEN(false, R.string.option_toggle_fullscreen_off),
	FULLSCREEN(true, R.string.option_toggle_fullscreen_on);

	public static final ToggleFullscreen DEFAULT = FULLSCREEN;
	
	private final boolean fullscreenMode;
	private final String text;
	
	ToggleFullscreen(boolean fullscreenMode, int textId) {
		this.fullscreenMode = fullscreenMode;
		this.text = ChallengerViewer.getContext().getString(textId);
	}
	
	public boolean isFullscreen() {
		return fullscreenMode;
	}
	
	@Override
	public String toString() {
		return text;
	}
	
	/**
	 * Scans in declaration order for the constant with the same flag. Both flag values are
	 * covered, so get(false) returns NOT_FULLSCREEN, get(true) returns FULLSCREEN, and the result
	 * is never null.
	 */
	public static final ToggleFullscreen get(boolean fullscreenMode) {
		ToggleFullscreen result = null;
		
		for (ToggleFullscreen tfs: values()) {
			if (tfs.fullscreenMode == fullscreenMode) {
				result = tfs;
				break;
			}
		}

		return result;
	}
}

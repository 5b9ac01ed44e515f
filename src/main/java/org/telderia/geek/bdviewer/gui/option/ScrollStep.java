/*
 * Offers scroll step choices, BITMAP by default. Each constant holds only a localized label taken
 * from string resources when the enum class initializes, and toString returns that label.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum ScrollStep {
	BITMAP(R.string.option_scroll_step_page),
	THIRD_SCREEN(R.string.option_scroll_step_third_screen),
	HALF_SCREEN(R.string.option_scroll_step_half_screen),
	SCREEN(R.string.option_scroll_step_screen),
	NONE(R.string.option_scroll_step_none);

	public static final ScrollStep DEFAULT = BITMAP;
	private final String text;
	
	ScrollStep(int textId) {
		this.text = ChallengerViewer.getContext().getString(textId);
	}
	
	@Override
	public String toString() {
		return text;
	}
}

/*
 * Offers choices for the volume button behaviour, NO_ACTION by default. Each constant holds only a
 * localized label, loaded through the application context when the enum class initializes, which
 * toString returns.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum VolumeButtonAction {
	NO_ACTION(R.string.option_volume_button_action_no_action),
	VOL_UP_PAGE_UP(R.string.option_volume_button_action_vol_up_page_up),
	VOL_UP_PAGE_DOWN(R.string.option_volume_button_action_vol_up_page_down);

	public static final VolumeButtonAction DEFAULT = NO_ACTION; 
	private final String text;
	
	VolumeButtonAction(int textId) {
		this.text = ChallengerViewer.getContext().getString(textId);
	}

	@Override
	public String toString() {
		return text;
	}
}

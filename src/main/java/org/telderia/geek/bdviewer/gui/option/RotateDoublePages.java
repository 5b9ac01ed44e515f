/*
 * Offers three choices for rotating double pages, NO by default. Each constant carries only a
 * localized label, fetched once when the enum initializes, which toString returns for display.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum RotateDoublePages {
	ROTATE(R.string.option_rotate_double_pages_on),
	ROTATE_ONLY_IN_PORTRAIT(R.string.option_rotate_double_pages_only_in_portrait),
	NO(R.string.option_rotate_double_pages_off);

	public static final RotateDoublePages DEFAULT = NO;
	private final String text;
	
	RotateDoublePages(int textId) {
		this.text = ChallengerViewer.getContext().getString(textId);
	}
	
	@Override
	public String toString() {
		return text;
	}
}

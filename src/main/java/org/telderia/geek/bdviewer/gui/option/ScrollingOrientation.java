/*
 * Offers a vertical or horizontal scrolling choice, VERTICAL by default, each with a label loaded
 * from string resources through the application context at enum initialization.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum ScrollingOrientation {
	VERTICAL(R.string.option_scrolling_orientation_vertical),
	HORIZONTAL(R.string.option_scrolling_orientation_horizontal);

	public static final ScrollingOrientation DEFAULT = VERTICAL;
	private final String text;
	
	ScrollingOrientation(int textId) {
		this.text = ChallengerViewer.getContext().getString(textId);
	}
	
	@Override
	public String toString() {
		return text;
	}
}

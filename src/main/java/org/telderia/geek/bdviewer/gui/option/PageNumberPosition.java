/*
 * Lists where a page number can be drawn, with NONE for no number; each constant carries a label,
 * and toString returns that label so lists show readable text.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum PageNumberPosition {
	NONE(R.string.option_page_number_none),
	BOTTOM_RIGHT(R.string.option_page_number_position_bottom_right),
	BOTTOM_CENTER(R.string.option_page_number_position_bottom_center),
	BOTTOM_LEFT(R.string.option_page_number_position_bottom_left),
	TOP_RIGHT(R.string.option_page_number_position_top_right),
	TOP_CENTER(R.string.option_page_number_position_top_center),
	TOP_LEFT(R.string.option_page_number_position_top_left);
	
	public final static PageNumberPosition DEFAULT = BOTTOM_CENTER;
	
	private String text;

	/**
	 * The label is resolved once, when the enum initializes, so the application context must be
	 * available then and the text stays fixed afterwards.
	 */
	private PageNumberPosition(final int textId) {
		text = ChallengerViewer.getContext().getString(textId);
	}
	
	@Override
	public String toString() {
		return text;
	}
}

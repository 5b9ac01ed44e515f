/*
 * Offers thumbnail style choices, MINI_BITMAP by default. Each holds only a label read from string
 * resources at enum initialization, which toString returns.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum ThumbNailType {
	MINI_BITMAP(R.string.option_thumbnail_mini_bitmap),
	PAGE_NUMBER(R.string.option_thumbnail_page_number);

	public static final ThumbNailType DEFAULT = MINI_BITMAP;
	private final String text;
	
	ThumbNailType(int textId) {
		this.text = ChallengerViewer.getContext().getString(textId);
	}
	
	@Override
	public String toString() {
		return text;
	}
}

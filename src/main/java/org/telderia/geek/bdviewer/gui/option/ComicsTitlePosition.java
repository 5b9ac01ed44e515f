/*
 * Places where the comic title can be drawn, or NONE, the default, each with a localized label
 * read from the application context when the enum first loads.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum ComicsTitlePosition {
    NONE(R.string.option_comics_title_none), 
    BOTTOM_RIGHT(R.string.option_comics_title_position_bottom_right), 
    BOTTOM_CENTER(R.string.option_comics_title_position_bottom_center), 
    BOTTOM_LEFT(R.string.option_comics_title_position_bottom_left), 
    TOP_RIGHT(R.string.option_comics_title_position_top_right), 
    TOP_CENTER(R.string.option_comics_title_position_top_center), 
    /**
     * The trailing comma before the semicolon is legal Java and adds no constant.
     */
    TOP_LEFT(R.string.option_comics_title_position_top_left),;

    public static final ComicsTitlePosition DEFAULT = NONE;

    private String text;

    private ComicsTitlePosition(int textId) {
	this.text = ChallengerViewer.getContext().getString(textId);
    }

    @Override
    public String toString() {
	return text;
    }
}

/*
 * Describes how the comic info overlay is drawn: a font size, a clean flag, a borderless flag and
 * a localized label. get finds a constant from a size and the clean flag alone.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum ComicsInfoFormat {
    /**
     * NONE has size 0. SMALL_CLEAN has borderless true, while MEDIUM_CLEAN and LARGE_CLEAN have it
     * false.
     */
    NONE(0, false, false, R.string.option_page_number_none),
    SMALL(24, false, false, R.string.option_page_number_small_pretty),
    SMALL_CLEAN(24, true, true, R.string.option_page_number_small_clean),
    SMALL_BORDERLESS(24, true, true, R.string.option_page_number_small_borderless),
    MEDIUM(36, false, false, R.string.option_page_number_medium_pretty),
    MEDIUM_CLEAN(36, true, false, R.string.option_page_number_medium_clean),
    MEDIUM_BORDERLESS(36, true, true, R.string.option_page_number_medium_borderless),
    LARGE(48, false, false, R.string.option_page_number_large_pretty),
    LARGE_CLEAN(48, true, false, R.string.option_page_number_large_clean),
    LARGE_BORDERLESS(48, true, true, R.string.option_page_number_large_borderless);

    public static final ComicsInfoFormat DEFAULT = MEDIUM;
    private int         fontSize;
    private boolean     clean;
    private boolean     borderless;
    private String      text;

    private ComicsInfoFormat(int fontSize, boolean clean, boolean borderless, int textId) {
	this.fontSize = fontSize;
	this.clean = clean;
	this.borderless = borderless;
	this.text = ChallengerViewer.getContext().getString(textId);
    }

    public int getFontSize() {
	return fontSize;
    }

    public boolean isClean() {
	return clean;
    }

    public boolean isBorderless() {
	return borderless;
    }

    @Override
    public String toString() {
	return text;
    }

    /**
     * Returns the first constant in declaration order that matches both size and clean flag;
     * borderless is not compared. So (24, true) gives SMALL_CLEAN, never SMALL_BORDERLESS, and
     * (36, true) gives MEDIUM_CLEAN. A size with no entry, such as 30, gives null.
     */
    public final static ComicsInfoFormat get(int fontSize, boolean clean) {
	ComicsInfoFormat result = null;
	for (ComicsInfoFormat value : values()) {
	    if (value.fontSize == fontSize && value.clean == clean) {
		result = value;
		break;
	    }
	}
	return result;
    }
}

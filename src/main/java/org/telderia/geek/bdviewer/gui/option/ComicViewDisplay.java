/*
 * Two display modes for the comic view, MULTI by default, each carrying a localized label read
 * from the application context when the enum loads.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum ComicViewDisplay {
    MULTI(R.string.option_comic_view_display_multi), SIMPLE(R.string.option_comic_view_display_simple);

    public static final ComicViewDisplay DEFAULT = MULTI;

    private final String text;
    
    private ComicViewDisplay(int textId) {
	this.text = ChallengerViewer.getContext().getString(textId);
    }

    @Override
    public String toString() {
	return text;
    }
}

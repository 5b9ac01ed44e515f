/*
 * Offers two reading-orientation choices, NORMAL by default, each labelled from string resources
 * through the application context when the enum is first loaded.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum ReadingOrientation {
	NORMAL(R.string.option_reading_orientation_normal),
	MANGA(R.string.option_reading_orientation_manga);

	public static final ReadingOrientation DEFAULT = NORMAL;
	private final String text;
	
	ReadingOrientation(int textId) {
		this.text = ChallengerViewer.getContext().getString(textId);
	}
	
	@Override
	public String toString() {
		return text;
	}
}

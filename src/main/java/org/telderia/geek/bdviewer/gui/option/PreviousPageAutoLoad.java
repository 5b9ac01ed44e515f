/*
 * Enumerates the previous-page auto-load choices, with NOTHING as the default. Each constant holds
 * a label read from string resources once, when the enum class first loads, so the application
 * context must already exist by then.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum PreviousPageAutoLoad {
	NOTHING(R.string.option_previouspage_autoload_nothing),
	ASK(R.string.option_previouspage_autoload_ask),
	LIBRARY(R.string.option_previouspage_autoload_library),
	PREVIOUS(R.string.option_previouspage_autoload_next),
	PREVIOUS_LOCAL(R.string.option_previouspage_autoload_next_local);

	public static final PreviousPageAutoLoad DEFAULT = NOTHING;
	private String text;
	
	PreviousPageAutoLoad(int textId) {
		text = ChallengerViewer.getContext().getString(textId);
	}
	
	@Override
	public String toString() {
		return text;
	}
}

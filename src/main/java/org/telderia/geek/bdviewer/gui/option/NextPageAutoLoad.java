/*
 * Lists the next-page auto-load choices, each carrying a localized label returned by toString;
 * DEFAULT is NOTHING.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum NextPageAutoLoad {
	NOTHING(R.string.option_nextpage_autoload_nothing),
	ASK(R.string.option_nextpage_autoload_ask),
	LIBRARY(R.string.option_nextpage_autoload_library),
	NEXT(R.string.option_nextpage_autoload_next),
	NEXT_LOCAL(R.string.option_nextpage_autoload_next_local);

	public static final NextPageAutoLoad DEFAULT = NOTHING;
	private String text;
	
	NextPageAutoLoad(int textId) {
		// Labels are resolved when the enum class first loads, so the application context must
		// already exist by then.
		text = ChallengerViewer.getContext().getString(textId);
	}
	
	@Override
	public String toString() {
		return text;
	}
}

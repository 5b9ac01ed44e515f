/*
 * Represents a yes/no option as an enum backed by a boolean, NO by default, converting between the
 * stored flag and its constant, each with a localized label.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum TitleOnFirstPageOnly {
	NO(false, R.string.option_title_first_page_only_no),
	YES(true, R.string.option_title_first_page_only_yes);

	public static final TitleOnFirstPageOnly DEFAULT = NO;
	
	private final boolean onlyOnFirstPage;
	private final String text;
	
	TitleOnFirstPageOnly(boolean onlyOnFirstPage, int textId) {
		this.onlyOnFirstPage = onlyOnFirstPage;
		this.text = ChallengerViewer.getContext().getString(textId);
	}
	
	public boolean onlyOnFirstPage() {
		return onlyOnFirstPage;
	}
	
	@Override
	public String toString() {
		return text;
	}
	
	/**
	 * There is one constant per flag value, so a match is always found: get(true) gives YES and
	 * get(false) gives NO.
	 */
	public static final TitleOnFirstPageOnly get(boolean onlyOnFirstPage) {
		TitleOnFirstPageOnly result = null;
		
		for (TitleOnFirstPageOnly tfpo: values()) {
			if (tfpo.onlyOnFirstPage == onlyOnFirstPage) {
				result = tfpo;
				break;
			}
		}

		return result;
	}
}

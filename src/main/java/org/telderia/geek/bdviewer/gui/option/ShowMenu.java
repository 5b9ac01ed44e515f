/*
 * Wraps the show-menu flag as an enum with a localized label, so a stored boolean and the
 * displayed choice convert both ways through isShow and get.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum ShowMenu {
	SHOW(true, R.string.option_show_menu_on),
	HIDE(false, R.string.option_show_menu_off);

	public static final ShowMenu DEFAULT = SHOW;
	
	private final boolean show;
	private final String text;
	
	ShowMenu(boolean show, int textId) {
		this.show = show;
		this.text = ChallengerViewer.getContext().getString(textId);
	}
	
	public boolean isShow() {
		return show;
	}
	
	@Override
	public String toString() {
		return text;
	}
	
	/**
	 * Each flag value belongs to exactly one constant, so this never returns null: true gives SHOW
	 * and false gives HIDE.
	 */
	public static final ShowMenu get(boolean show) {
		ShowMenu result = null;
		
		for (ShowMenu sm: values()) {
			if (sm.show == show) {
				result = sm;
				break;
			}
		}

		return result;
	}
}

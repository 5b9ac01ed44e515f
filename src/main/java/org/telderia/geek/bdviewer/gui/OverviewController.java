/*
 * Callback contract through which a component asks its owner to hide the overview.
 */
package org.telderia.geek.bdviewer.gui;

public interface OverviewController {

	/**
	 * Hide overview.
	 */
	public void hideOverview();
	
}

package org.telderia.geek.bdviewer.gui;

/**
 * Contract for activities that can leave, return to a default screen or view, or open the
 * preferences.
 */
public interface QuitableActivity {

	/**
	 * Quit and go on default screen
	 */
	public void softQuit();

	/**
	 * Quit (and get back to previous activity)
	 */
	public void quit();

	/**
	 * Displays user preference
	 */
	public void displayOption();

	/**
	 * Switch to default view
	 */
	public void switchToDefaultView();

	/**
	 * Do the default back action
	 */
	public void defaultBack();

}

package org.telderia.geek.bdviewer.gui.option;

/**
 * One row of the option list: a title, a description and the dialog to open.
 */
public interface Option {
	String getTitle();

	String getDescription();

	int getDialogId();

	boolean matchEnvironment(OptionEnvironment environment);

	Object clone();
}

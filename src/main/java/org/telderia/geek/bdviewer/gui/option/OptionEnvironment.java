package org.telderia.geek.bdviewer.gui.option;

/**
 * Kind of file the options are shown for.
 */
public enum OptionEnvironment {
	ALL,
	BOOKS,
	COMICS;
}

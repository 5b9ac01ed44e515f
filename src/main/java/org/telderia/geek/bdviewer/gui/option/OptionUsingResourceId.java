/*
 * Implements Option with a title and a description given as string resource ids, resolved through
 * the application context on each call, plus a dialog id and the environment the option applies
 * to.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;

public final class OptionUsingResourceId implements Option, Cloneable {
	private final int descriptionId;
	private final int titleId;
	private final int dialogId;
	private final OptionEnvironment environment;

	public OptionUsingResourceId(final int titleId,
			final int descriptionId, int dialogId, OptionEnvironment environment) {
		this.titleId = titleId;
		this.descriptionId = descriptionId;
		this.dialogId = dialogId;
		this.environment = environment;
	}

	@Override
	public final String getTitle() {
		return ChallengerViewer.getContext().getString(titleId);
	}

	@Override
	public final String getDescription() {
		return ChallengerViewer.getContext().getString(descriptionId);
	}
	
	@Override
	public int getDialogId() {
		return dialogId;
	}

	/**
	 * True when the environments are equal or either side is ALL; for example, COMICS against
	 * BOOKS is false, and COMICS against ALL is true.
	 */
	@Override
	public boolean matchEnvironment(OptionEnvironment environment) {
		return this.environment == environment ||
				this.environment == OptionEnvironment.ALL ||
				environment == OptionEnvironment.ALL;
	}
	
	/**
	 * Builds a new instance from the same four fields.
	 */
	@Override
	public Object clone() {
		return new OptionUsingResourceId(titleId, descriptionId, dialogId, environment);
		
	}
}

/*
 * Implements Option with a title and a description held as ready-made strings, plus a dialog id
 * and an environment, for options whose text is not a resource.
 */
package org.telderia.geek.bdviewer.gui.option;

public final class OptionUsingString implements Option, Cloneable {
	private final String description;
	private final String title;
	private final int dialogId;
	private final OptionEnvironment environment;

	public OptionUsingString(
			final String title,
			final String description,
			final int dialogId,
			OptionEnvironment environment) {
		this.title = title;
		this.description = description;
		this.dialogId = dialogId;
		this.environment = environment;
	}

	@Override
	public final String getTitle() {
		return title;
	}

	@Override
	public final String getDescription() {
		return description;
	}

	@Override
	public int getDialogId() {
		return dialogId;
	}

	/**
	 * Same rule as the resource-id variant: equal environments match, and ALL on either side
	 * matches anything.
	 */
	@Override
	public boolean matchEnvironment(OptionEnvironment environment) {
		return this.environment == environment ||
				this.environment == OptionEnvironment.ALL ||
				environment == OptionEnvironment.ALL;
	}
	
	/**
	 * Copies the four fields into a new instance.
	 */
	@Override
	public Object clone() {
		return new OptionUsingString(title, description, dialogId, environment);
	}
}

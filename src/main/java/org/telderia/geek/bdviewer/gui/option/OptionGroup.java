/*
 * Holds a group's title and description as string resource ids, plus an environment tag and an
 * ordered, growable list of options. The ids are resolved through the application context on each
 * call, so the text follows the current locale. matchEnvironment decides whether the group
 * applies, and clone copies the header without its options.
 */
package org.telderia.geek.bdviewer.gui.option;

import java.util.ArrayList;
import java.util.List;

import org.telderia.geek.bdviewer.ChallengerViewer;

/**
 * A titled group of options in the option list.
 */
public final class OptionGroup implements Cloneable {
	private final int titleId;
	private final int descriptionId;
	private final OptionEnvironment environment;
	private final List<Option> options = new ArrayList<Option>();

	public OptionGroup(final int titleId, final int descriptionId, final OptionEnvironment environment) {
		this.titleId = titleId;
		this.descriptionId = descriptionId;
		this.environment = environment;
	}

	public String getTitle() {
		return ChallengerViewer.getContext().getString(titleId);
	}

	public String getDescription() {
		return ChallengerViewer.getContext().getString(descriptionId);
	}

	public void addOption(final Option option) {
		options.add(option);
	}

	public int getOptionCount() {
		return options.size();
	}

	public Option getOption(final int index) {
		return options.get(index);
	}

	public boolean matchEnvironment(final OptionEnvironment environment) {
		// ALL on either side matches anything; for example, a COMICS group matches COMICS and ALL
		// but not BOOKS.
		return this.environment == environment ||
				this.environment == OptionEnvironment.ALL ||
				environment == OptionEnvironment.ALL;
	}

	/**
	 * @return a new group with the same title, description and environment, without options
	 */
	@Override
	public Object clone() {
		return new OptionGroup(titleId, descriptionId, environment);
	}
}

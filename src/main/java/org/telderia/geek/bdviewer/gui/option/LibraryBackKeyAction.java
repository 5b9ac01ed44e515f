package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.gui.action.Action;

/**
 * Back key choice in the library, each constant tied to the Action.ID it stands for.
 */
public enum LibraryBackKeyAction
{
	/** Do nothing. */
	NO(R.string.action_nothing, Action.ID.NOT_IDENTIFIABLE_ACTION),

	/** Soft quit challenger viewer. */
	SOFT_QUIT(R.string.action_soft_quit, Action.ID.SOFT_QUIT_ACTION),

	/** Quit challenger viewer. */
	QUIT(R.string.action_quit, Action.ID.QUIT_ACTION),

	/** Default back key behavior. */
	DEFAULT_BACK(R.string.action_default_back, Action.ID.DEFAULT_BACK),

	/** Display option dialog. */
	DISPLAY_OPTION(R.string.action_display_option,
			Action.ID.DISPLAY_OPTION_ACTION),
			
	/** Set library home view. */
	SET_DEFAULT_VIEW(R.string.action_set_home_view, Action.ID.SET_HOME_VIEW_ACTION);

	/** Default value. */
	public static final LibraryBackKeyAction DEFAULT = DEFAULT_BACK;

	/** Human readable text. */
	private final String text;

	/** Action id. */
	private Action.ID id;

	/**
	 * Constructor.
	 * 
	 * @param textId
	 *            Text id
	 * @param actionId
	 *            Action id
	 */
	private LibraryBackKeyAction(final int textId, final Action.ID actionId)
	{
		this.text = ChallengerViewer.getContext().getString(textId);
		// NO maps to NOT_IDENTIFIABLE_ACTION rather than null, so getId returns a non-null id for
		// every constant.
		this.id = actionId;
	}

	/**
	 * Getter for action id matching enum value.
	 * 
	 * @return Action ID matching enum value
	 */
	public Action.ID getId()
	{
		return this.id;
	}

	/**
	 * Use text as toString result.
	 */
	@Override
	public String toString()
	{
		return this.text;
	}
}

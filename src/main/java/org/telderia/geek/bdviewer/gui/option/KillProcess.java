package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Option to handle process killing.
 */
public enum KillProcess
{
	/** Do not kill process. */
	NO(false, R.string.option_kill_process_no),

	/** Kill process / application. */
	KILL(true, R.string.option_kill_process_kill);

	/** Default value. */
	public static final KillProcess DEFAULT = KILL;

	/** Kill or not process. */
	private final boolean kill;

	/** Human readable name. */
	private final String text;

	/**
	 * Constructor.
	 * 
	 * @param killParam
	 *            Kill process
	 * @param textId
	 *            Human readable text.
	 */
	private KillProcess(final boolean killParam, final int textId)
	{
		this.kill = killParam;
		// Label resolved once at enum initialisation; toString returns this localised text, not
		// the constant name.
		this.text = ChallengerViewer.getContext().getString(textId);
	}

	/**
	 * Indicate if process/application should be killed.
	 * 
	 * @return true if should kill
	 */
	public boolean shouldKill()
	{
		return this.kill;
	}

	/**
	 * Human readable text.
	 */
	@Override
	public String toString()
	{
		return this.text;
	}

	/**
	 * Retrieve KillProcess by its toggle property.
	 * 
	 * @param kill
	 *            Toggle kill
	 * 
	 * @return Option
	 */
	public static final KillProcess get(final boolean kill)
	{
		// Both boolean values have a constant, so null is never returned: true gives KILL, false
		// NO.
		KillProcess result = null;

		for (final KillProcess value : KillProcess.values())
		{
			if (value.kill == kill)
			{
				result = value;
				break;
			}
		}

		return result;
	}
}

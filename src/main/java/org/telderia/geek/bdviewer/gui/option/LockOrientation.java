package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Screen orientation lock; NO keeps the default behaviour and is DEFAULT, SYSTEM follows the
 * system orientation setting. The label is resolved once at enum initialisation.
 */
public enum LockOrientation
{
	/** Force portrait screen orientation. */
	LOCK_PORTRAIT(R.string.option_lock_rotation_lock_portrait),

	/** Force reversed portrait screen orientation. */
	LOCK_PORTRAIT_REVERSED(
			R.string.option_lock_rotation_lock_portrait_reversed),

	/** Force landscape screen orientation. */
	LOCK_PAYSAGE(R.string.option_lock_rotation_lock_paysage),

	/** Force reversed landscape screen orientation. */
	LOCK_PAYSAGE_REVERSED(
			R.string.option_lock_rotation_lock_paysage_reversed),

	/** No, default behavior. */
	NO(R.string.option_lock_rotation_no),

	/** Follow system orientation setting. */
	SYSTEM(R.string.option_lock_rotation_system);

	/** Default value. */
	public static final LockOrientation DEFAULT = NO;

	/** Human readable text. */
	private final String text;

	/**
	 * Constructor.
	 * 
	 * @param textId
	 *            Text id
	 */
	private LockOrientation(final int textId)
	{
		this.text = ChallengerViewer.getContext().getString(textId);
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

package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * How a page image is sized against the screen; each constant carries only its localised label,
 * resolved once at enum initialisation.
 */
public enum FittingType
{
	/** Fit image to screen width. */
	FIT_TO_WIDTH(R.string.option_fitting_type_width),

	/** Fit image to screen height. */
	FIT_TO_HEIGHT(R.string.option_fitting_type_height),

	/** Fit image to whole screen. */
	FIT_TO_SCREEN(R.string.option_fitting_type_screen),

	/** Stretch image to whole screen. */
	STRETCH_TO_SCREEN(R.string.option_fitting_type_stretch);

	/** Default fitting type. */
	public static final FittingType DEFAULT = FIT_TO_WIDTH;

	/** Human readable value. */
	private final String text;

	/**
	 * Private enum constructor.
	 * 
	 * @param textIdParam
	 *            Text id
	 */
	private FittingType(final int textIdParam)
	{
		this.text = ChallengerViewer.getContext().getString(textIdParam);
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

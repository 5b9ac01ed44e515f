package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Rendering mode choice; the label is resolved once from the application context at enum
 * initialisation, so that context must exist first.
 */
public enum HardwareAcceleration
{
	/** Hardware acceleration. */
	HARDWARE(R.string.option_hardware_acceleration_hardware),

	/** Software acceleration. */
	SOFTWARE(R.string.option_hardware_acceleration_software);

	/** Default value. */
	public static final HardwareAcceleration DEFAULT = HARDWARE;

	/** Human readable text. */
	private String text;

	/**
	 * Constructor.
	 * 
	 * @param textId
	 *            text id
	 */
	private HardwareAcceleration(final int textId)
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

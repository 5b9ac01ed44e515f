package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Export scope crossed with cover inclusion: all, active, local, local active, network and network
 * active elements, each with or without cover, giving twelve constants. DEFAULT exports everything
 * with covers. Labels are resolved once at enum initialisation.
 */
public enum LibraryExportMode
{
	/** All elements with cover (default mode). */
	ALL_WITH_COVER(R.string.option_export_library_mode_all_with_cover),

	/** All elements without cover. */
	ALL_WITHOUT_COVER(R.string.option_export_library_mode_all_without_cover),

	/** Active collection with cover. */
	ACTIVE_WITH_COVER(R.string.option_export_library_mode_active_with_cover),

	/** Active collection without cover. */
	ACTIVE_WITHOUT_COVER(
			R.string.option_export_library_mode_active_without_cover),

	/** Local elements with cover. */
	LOCAL_WITH_COVER(R.string.option_export_library_mode_local_with_cover),

	/** Local elements without cover. */
	LOCAL_WITHOUT_COVER(
			R.string.option_export_library_mode_local_without_cover),

	/** Local active elements with cover. */
	LOCAL_ACTIVE_WITH_COVER(
			R.string.option_export_library_mode_local_active_with_cover),

	/** Local active elements without cover. */
	LOCAL_ACTIVE_WITHOUT_COVER(
			R.string.option_export_library_mode_local_active_without_cover),

	/** Network elements with cover. */
	NETWORK_WITH_COVER(
			R.string.option_export_library_mode_network_with_cover),

	/** Network elements without cover. */
	NETWORK_WITHOUT_COVER(
			R.string.option_export_library_mode_network_without_cover),

	/** Network active elements with cover. */
	NETWORK_ACTIVE_WITH_COVER(
			R.string.option_export_library_mode_network_active_with_cover),

	/** Network active elements without cover. */
	NETWORK_ACTIVE_WITHOUT_COVER(
			R.string.option_export_library_mode_network_active_without_cover);

	/** Default value. */
	public static final LibraryExportMode DEFAULT = ALL_WITH_COVER;

	/** Human readable text. */
	private final String text;

	/**
	 * Constructor.
	 * 
	 * @param textId
	 *            Text id
	 */
	private LibraryExportMode(final int textId)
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

package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Which collections the library refreshes automatically, from none up to all; DEFAULT refreshes
 * only local ones. Only the localised label is stored per constant.
 */
public enum LibraryAutoRefresh
{
	/** Never auto refresh. */
	NEVER(R.string.option_library_autorefresh_never),

	/** Refresh only current collection. */
	ONLY_CURRENT_COLLECTION(R.string.option_library_autorefresh_current),

	/** Refresh only local collections. */
	ONLY_LOCAL(R.string.option_library_autorefresh_local),

	/** Refresh all collections. */
	ALL(R.string.option_library_autorefresh_all);

	/** Default value. */
	public static final LibraryAutoRefresh DEFAULT = ONLY_LOCAL;

	/** Human readable text. */
	private String text;

	/**
	 * Constructor.
	 * 
	 * @param textId
	 *            Text id
	 */
	private LibraryAutoRefresh(final int textId)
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

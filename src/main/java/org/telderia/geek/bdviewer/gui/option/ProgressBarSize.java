/*
 * Maps each progress bar size choice to a numeric size and a localized label, and turns a stored
 * size back into its constant. MEDIUM, with size 10, is the default.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum ProgressBarSize {
	NONE(0L, R.string.option_progressbar_size_none),
	PIXEL(1L, R.string.option_progressbar_size_pixel),
	THIN(5L, R.string.option_progressbar_size_thin),
	MEDIUM(10L, R.string.option_progressbar_size_medium),
	LARGE(20L, R.string.option_progressbar_size_large),
	EXTRA_LARGE(40L, R.string.option_progressbar_size_extra_large);

	public static final ProgressBarSize DEFAULT = MEDIUM;
	
	private final long size;
	private final String text;
	
	ProgressBarSize(long size, int textId) {
		this.size = size;
		this.text = ChallengerViewer.getContext().getString(textId);
	}
	
	public long getSize() {
		return size;
	}
	
	@Override
	public String toString() {
		return text;
	}
	
	/**
	 * Scans in declaration order for an exact size match. For example, get(5) gives THIN, while
	 * get(7) matches nothing and returns null, which callers must handle.
	 */
	public static final ProgressBarSize get(long size) {
		ProgressBarSize result = null;
		
		for (ProgressBarSize pbs: values()) {
			if (pbs.size == size) {
				result = pbs;
				break;
			}
		}

		return result;
	}
}

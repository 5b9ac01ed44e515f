/*
 * Lists scaling filter choices, ANDROID_INTERNAL by default. Each holds an id used for storage and
 * lookup, a separate OpenCV id and a localized label.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum ScaleFilter {
	ANDROID_INTERNAL(0, 0, R.string.option_scale_filter_android_internal),
	OPENCV_INTER_NEAREST		(1, 0, R.string.option_scale_filter_interpolation_nearest),
	OPENCV_INTER_LINEAR			(2, 1, R.string.option_scale_filter_interpolation_billinear),
	OPENCV_INTER_AREA			(3, 3, R.string.option_scale_filter_interpolation_pixel_area),
	OPENCV_INTER_CUBIC			(4, 2, R.string.option_scale_filter_interpolation_bicubic),
	OPENCV_INTER_LANCZOS4		(5, 4, R.string.option_scale_filter_interpolation_lanczos4);

	public static final ScaleFilter DEFAULT = ANDROID_INTERNAL;
	
	/**
	 * id and opencvId differ for some constants, so one must never be used in place of the other.
	 * For example, OPENCV_INTER_CUBIC has id 4 but opencvId 2.
	 */
	private int id;
	private int opencvId;
	private String text;
	
	ScaleFilter(int id, int opencvId, int textId) {
		this.id = id;
		this.opencvId = opencvId;
		text = ChallengerViewer.getContext().getString(textId);
	}
	
	public int getFilterId() {
		return this.id;
	}
	
	public int getOpencvId() {
		return this.opencvId;
	}
	
	@Override
	public String toString() {
		return text;
	}
	
	/**
	 * Matches on id, not opencvId, and returns null when nothing matches. For example, get(3)
	 * gives OPENCV_INTER_AREA and get(6) gives null.
	 */
	public static final ScaleFilter get(int filterId) {
		ScaleFilter result = null;
		
		for (ScaleFilter sf: values()) {
			if (sf.id == filterId) {
				result = sf;
				break;
			}
		}

		return result;
	}
}

package org.telderia.geek.bdviewer.core;

import android.graphics.Bitmap;

import org.telderia.geek.bdviewer.gui.option.ScaleFilter;

/**
 * Resizing with the scale filters once done by OpenCV. There is no OpenCV here: the
 * resampling is handed on to the Android scaling (nearest neighbour or filtered).
 */
final class OpenCVHelper {

	private static final int INTER_NEAREST = 0;

	private OpenCVHelper() {
	}

	static Bitmap resize(final Bitmap source, final int width, final int height, final ScaleFilter filter) {
		final boolean filtered = filter == null || filter.getOpencvId() != INTER_NEAREST;
		return Bitmap.createScaledBitmap(source, width, height, filtered);
	}
}

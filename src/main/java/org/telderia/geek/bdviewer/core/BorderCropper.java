package org.telderia.geek.bdviewer.core;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Trims the uniform margins of a page.
 */
final class BorderCropper {

	private BorderCropper() {
	}

	/**
	 * @param source the page
	 * @param tolerance colour difference (0..1) under which a pixel belongs to the border
	 * @param skipLimit part of the pixels of a line that may differ and still count as border
	 * @return the cropped page, or the source when there is nothing to crop
	 */
	static Bitmap getCroppedImage(final Bitmap source, final double tolerance, final double skipLimit) {
		if (source == null || source.isRecycled()) {
			return source;
		}
		final int width = source.getWidth();
		final int height = source.getHeight();
		if (width < 3 || height < 3) {
			return source;
		}
		final int reference = source.getPixel(0, 0);
		final int[] line = new int[Math.max(width, height)];
		int top = 0;
		while (top < height / 2 && isBorder(source, line, 0, top, width, true, reference, tolerance, skipLimit)) {
			top++;
		}
		int bottom = height - 1;
		while (bottom > height / 2 && isBorder(source, line, 0, bottom, width, true, reference, tolerance, skipLimit)) {
			bottom--;
		}
		int left = 0;
		while (left < width / 2 && isBorder(source, line, left, top, bottom - top + 1, false, reference, tolerance, skipLimit)) {
			left++;
		}
		int right = width - 1;
		while (right > width / 2 && isBorder(source, line, right, top, bottom - top + 1, false, reference, tolerance, skipLimit)) {
			right--;
		}
		if (top == 0 && left == 0 && bottom == height - 1 && right == width - 1) {
			return source;
		}
		final Bitmap cropped = Bitmap.createBitmap(source, left, top, right - left + 1, bottom - top + 1);
		if (cropped != source) {
			ImageCache.getInstance().recycleBitmap(source);
		}
		return cropped;
	}

	private static boolean isBorder(final Bitmap bitmap, final int[] line, final int x, final int y, final int length, final boolean horizontal,
			final int reference, final double tolerance, final double skipLimit) {
		if (horizontal) {
			bitmap.getPixels(line, 0, length, x, y, length, 1);
		} else {
			bitmap.getPixels(line, 0, 1, x, y, 1, length);
		}
		final int maxDifferent = (int) (length * skipLimit);
		int different = 0;
		for (int i = 0; i < length; i++) {
			final int color = line[i];
			final int delta = Math.max(Math.abs(Color.red(color) - Color.red(reference)),
					Math.max(Math.abs(Color.green(color) - Color.green(reference)), Math.abs(Color.blue(color) - Color.blue(reference))));
			if (delta > tolerance * 255 && ++different > maxDifferent) {
				return false;
			}
		}
		return true;
	}
}

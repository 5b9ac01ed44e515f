/*
 * Wraps a single small bitmap as a thumbnail item. Its size is the bitmap's own, regardless of
 * parent size. It draws through the given matrix, shifted by deltaWidth, and hands the bitmap back
 * to the shared image cache for recycling once it is neither cached nor displayed.
 */
package org.telderia.geek.bdviewer.gui.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.telderia.geek.bdviewer.core.ImageCache;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.option.Border;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;

public final class MiniBitmap implements DrawableItem {

	private static final Logger LOG = LoggerBuilder.getLogger(MiniBitmap.class.getName());
	
	/**
	 * Set to null on purge, so the wrapper reports unavailable from then on.
	 */
	private Bitmap bitmap;
	private boolean displayed;
	private boolean cached;
	

	public MiniBitmap(final Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	@Override
	public boolean isThumbNail() {
		// Always a thumbnail, whatever its size.
		return true;
	}

	@Override
	public int getHeight(final int parentWidth, final int parentHeight, 
			final ScrollingOrientation orientation) {
		// -1 signals that there is no bitmap to measure.
		int result = -1;
		if (isAvailable()) {
			result = bitmap.getHeight();
		}
		return result;
	}

	@Override
	public int getWidth(final int parentWidth, final int parentHeight, 
			final ScrollingOrientation orientation) {
		int result = -1;
		if (isAvailable()) {
			result = bitmap.getWidth();
		}
		return result;
	}

	@Override
	public boolean isAvailable() {
		// A bitmap recycled elsewhere also counts as unavailable.
		return bitmap != null && !bitmap.isRecycled();
	}

	@Override
	public void purge() {
		if (isAvailable()) {
			Bitmap bmp = bitmap;
			// The field is cleared before recycling, so later calls see the item as unavailable.
			bitmap = null;
			if (bmp != null) {
				ImageCache.getInstance().recycleBitmap(bmp);
		    }
		}
	}

	@Override
	public void draw(final Canvas canvas, Matrix matrix, final int position,
			final int parentWidth, final int parentHeight, final float scale,
			final int deltaWidth, final float previousPagePerCol,
			final ScrollingOrientation orientation, final Border border,
			final Paint paint) {
		if (deltaWidth != 0) {
			// The matrix is copied so the caller's matrix is not shifted. preTranslate applies
			// before the matrix's own scale, so a deltaWidth of 400 under a scale of 2 moves the
			// bitmap 800 canvas pixels.
			matrix = new Matrix(matrix);
			matrix.preTranslate(deltaWidth, 0);
		}
		if (isAvailable() && matrix != null) {
			try {
				canvas.drawBitmap(bitmap, matrix, paint);
			} catch (Throwable t) {
				// Drawing errors are logged and swallowed, so one bad bitmap does not stop the
				// rest of the draw.
				LOG.error("Error while drawing mini bitmap.", t);
			}
		}
	}
	
	@Override
	public boolean isCacheable() {
		// Cacheable only while the bitmap is still live.
		return isAvailable();
	}

	@Override
	public Bitmap getBitmapToCache() {
		// Returns null after a purge.
		return bitmap;
	}

	@Override
	public boolean isVirtual() {
		return false;
	}

	@Override
	public void setCached(boolean cached) {
		this.cached = cached;
		// Freed when it leaves the cache while off screen.
		if (!this.cached && !this.displayed) {
			purge();
		}
	}

	@Override
	public void setDisplayed(boolean displayed) {
		this.displayed = displayed;
		// Freed when it goes off screen while not cached.
		if (!this.cached && !this.displayed) {
			purge();
		}
	}
}

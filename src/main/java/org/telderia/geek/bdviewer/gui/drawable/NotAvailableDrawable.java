/*
 * Placeholder for content that cannot be shown. It has no size, is never available, draws nothing,
 * and ignores purge and the cache/display flags. It still reports itself as a thumbnail and as
 * virtual.
 */
package org.telderia.geek.bdviewer.gui.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.telderia.geek.bdviewer.gui.option.Border;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;

public final class NotAvailableDrawable implements DrawableItem {
	
	public NotAvailableDrawable() {
		super();
	}

	@Override
	public boolean isThumbNail() {
		return true;
	}

	@Override
	public int getHeight(int parentWidth, int parentHeight,
			ScrollingOrientation orientation) {
		// Returns 0 rather than the -1 that other items give when unavailable. As one half of a
		// double page it therefore adds nothing: a 420-wide partner gives 420.
		return 0;
	}

	@Override
	public int getWidth(int parentWidth, int parentHeight,
			ScrollingOrientation orientation) {
		return 0;
	}

	@Override
	public boolean isAvailable() {
		// Never available, so a double page holding this and a live page relies on the live one
		// alone.
		return false;
	}

	@Override
	public void purge() {
		
	}

	@Override
	public void draw(Canvas canvas, Matrix matrix, int position,
			int parentWidth, int parentHeight, float scale, int deltaWidth,
			float previousPagePerCol, ScrollingOrientation orientation,
			final Border border, final Paint paint) {
		
	}

	@Override
	public boolean isCacheable() {
		return false;
	}

	@Override
	public Bitmap getBitmapToCache() {
		return null;
	}

	@Override
	public boolean isVirtual() {
		// As one half of a double page, the pair is virtual only if its other half is virtual too.
		return true;
	}

	@Override
	public void setCached(boolean cached) {
		// Nothing to do.
	}

	@Override
	public void setDisplayed(boolean displayed) {
		// Nothing to do.
	}
}

/*
 * Pairs two drawable pages into one item laid out side by side. Its height is the taller of the
 * two, its width is their sum, and drawing places the right page after the left one's width.
 * Purging and cache/display flags are passed down so both halves are freed together.
 */
package org.telderia.geek.bdviewer.gui.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.telderia.geek.bdviewer.gui.option.Border;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;
import org.telderia.geek.bdviewer.gui.page.DoublePageBitmapDirectory;

public final class DoublePagePreLoadedBitmap implements DrawableItem {
	
	private DrawableItem leftPage;
	private DrawableItem rightPage;
	
	/**
	 * Purging happens only once both flags are false.
	 */
	private boolean displayed;
	private boolean cached;

	public DoublePagePreLoadedBitmap(final DrawableItem leftPage, final DrawableItem rightPage) {
		this.leftPage = leftPage;
		this.rightPage = rightPage;
	}
	
	@Override
	public boolean isThumbNail() {
		boolean result = false;
		if (isAvailable()) {
			// A thumbnail only when both halves are thumbnails.
			result = leftPage.isThumbNail() && rightPage.isThumbNail();
		} 
		return result;
	}

	@Override
	public int getHeight(final int parentWidth, final int parentHeight, 
			final ScrollingOrientation orientation) {
		int result = -1;
		if (isAvailable()) {
			// A taller right page of 600 and a left page of 580 give 600.
			result = Math.max(rightPage.getHeight(parentWidth, parentHeight, orientation), 
					leftPage.getHeight(parentWidth, parentHeight, orientation));
		}
		return result;
	}

	@Override
	public int getWidth(final int parentWidth, final int parentHeight, 
			final ScrollingOrientation orientation) {
		int result = -1;
		if (isAvailable()) {
			// Widths of 400 and 420 give 820. An unavailable pair reports -1.
			result = rightPage.getWidth(parentWidth, parentHeight, orientation) 
					+ leftPage.getWidth(parentWidth, parentHeight, orientation);
		}
		return result;
	}

	@Override
	public boolean isAvailable() {
		// Available if at least one half still has content.
		return (leftPage != null && leftPage.isAvailable()) 
					|| (rightPage != null && rightPage.isAvailable());
	}

	@Override
	public void purge() {
		if (isAvailable()) {
			leftPage.purge();
			rightPage.purge();
		}
	}

	@Override
	public void draw(final Canvas canvas, final Matrix matrix, final int position,
			final int parentWidth, final int parentHeight, final float scale,
			final int deltaWidth, final float previousPagePerCol,
			final ScrollingOrientation orientation, final Border border, 
			final Paint paint) {
		// The double-page position becomes a single-page index. The left page uses that index and
		// the right page the next one.
		final int realPosition = DoublePageBitmapDirectory.getIndexForDoublePage(position);
		leftPage.draw(canvas, matrix, realPosition, parentWidth, parentHeight, 
				scale, deltaWidth, previousPagePerCol, orientation, border, paint);
		// The right page is shifted by the left page's width. With deltaWidth 0 and a left width
		// of 400, the right page starts at 400.
		int newDeltaWidth = deltaWidth + 
				leftPage.getWidth(parentWidth, parentHeight, orientation); 
		rightPage.draw(canvas, matrix, realPosition+1, parentWidth, parentHeight, 
				scale, newDeltaWidth, previousPagePerCol, orientation, border, paint);
	}

	@Override
	public boolean isCacheable() {
		// Never cached as a unit, which matches the null bitmap returned below.
		return false;
	}

	@Override
	public Bitmap getBitmapToCache() {
		return null;
	}

	@Override
	public boolean isVirtual() {
		boolean result = false;
		if (isAvailable()) {
			// Virtual only when both halves are virtual.
			result = leftPage.isVirtual() && rightPage.isVirtual();
		}
		return result;
	}

	@Override
	public void setCached(boolean cached) {
		// Dropping out of the cache while not displayed frees both pages.
		this.cached = cached;
		if (!this.cached && !this.displayed) {
			purge();
		}
	}

	@Override
	public void setDisplayed(boolean displayed) {
		// Going off screen while not cached frees both pages.
		this.displayed = displayed;
		if (!this.cached && !this.displayed) {
			purge();
		}
	}
}

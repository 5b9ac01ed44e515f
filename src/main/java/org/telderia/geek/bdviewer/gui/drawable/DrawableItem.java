/*
 * Contract for items that can be measured against a parent size and scroll orientation, drawn
 * through a matrix with a horizontal offset, and freed. The setCached and setDisplayed flags drive
 * the life cycle: the implementations here purge once both are false.
 */
package org.telderia.geek.bdviewer.gui.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.telderia.geek.bdviewer.gui.option.Border;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;

public interface DrawableItem {
	
	boolean isThumbNail();
	
	int getHeight(int parentWidth, int parentHeight, ScrollingOrientation orientation);

	int getWidth(int parentWidth, int parentHeight, ScrollingOrientation orientation);

	boolean isAvailable();

	void purge();

	/**
	 * deltaWidth shifts the item horizontally. A double page uses it to place its right half.
	 */
	void draw(Canvas canvas, Matrix matrix, int position,
			int parentWidth, int parentHeight, float scale,
			int deltaWidth, float previousPagePerCol,
			ScrollingOrientation orientation, final Border border, 
			final Paint paint);

	boolean isCacheable();
	
	Bitmap getBitmapToCache();

	boolean isVirtual();

	void setCached(boolean b);

	void setDisplayed(boolean b);
}

/*
 * Draws a fading border around a bitmap that has been placed on a canvas by a matrix. Both corners
 * are mapped into canvas space, then nested one-pixel rectangles are stroked from the edge
 * inwards, each less opaque than the last. The paint and corner buffer are static and shared by
 * all calls.
 */
package org.telderia.geek.bdviewer.gui.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.telderia.geek.bdviewer.gui.option.Border;

public final class BorderHelper {

	/**
	 * Full alpha. It is split evenly across the border's lines.
	 */
	private static final int BORDER_COLOR = 0xFF;
	private static final Paint paint = initPaint();
	/**
	 * Scratch buffer holding the top-left and bottom-right corners as x,y pairs. It is reused on
	 * every call.
	 */
	private static final float[] sourceAndDest = new float[4];

	private static Paint initPaint() {
		 Paint p = new Paint();
		 p.setStrokeWidth(1.1f);
		 p.setStyle(Paint.Style.STROKE);
		 return p;
	}
	
	public static final void drawBitmapBorder(Bitmap bmp, 
			Canvas cv, Matrix m, Border border) {
		// A null bitmap gives 0 by 0, which the other overload treats as nothing to draw.
		int width = (bmp != null)?bmp.getWidth():0;
		int height = (bmp != null)?bmp.getHeight():0;
		drawBitmapBorder(width, height, cv, m, border);
	}
	
	public static final void drawBitmapBorder(int width, int height, 
			Canvas cv, Matrix m, Border border) {
		
		if (width > 0 && height > 0 && cv != null 
				&& border != null && border.getLineWidth() > 0) {
			int i = 0;
			int bordW = border.getLineWidth();
			// Integer division. A width of 3 gives 85, so the alphas are 255, 170 and 85. A width
			// of 2 gives 127, so the alphas are 254 and 127.
			int increment = BORDER_COLOR / bordW;
			sourceAndDest[0] = 0;
			sourceAndDest[1] = 0;
			sourceAndDest[2] = width;
			sourceAndDest[3] = height;
			// Maps both corners in place from bitmap space into canvas space.
			m.mapPoints(sourceAndDest);
			int x1 = Math.round(sourceAndDest[0]);
			int y1 = Math.round(sourceAndDest[1]);
			int x2 = Math.round(sourceAndDest[2]);
			int y2 = Math.round(sourceAndDest[3]);
			// Outer lines are the most opaque, fading towards the inside.
			while (i < bordW) {
				paint.setARGB((bordW - i) * increment, 0, 0, 0);
				// Each pass insets the rectangle by one more pixel on every side.
				cv.drawRect(x1+i, y1+i, x2-i, y2-i, paint);
				i++;
			}
		}
	}
}

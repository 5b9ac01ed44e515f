/*
 * Draws a filled five-pointed star and, under it, a copy of the same star in the shadow colour
 * shifted down and right.
 */
package org.telderia.geek.bdviewer.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Drawing helpers for thumbnails.
 */
public final class DrawHelper {

	/**
	 * Number of points. The path has twice as many vertices, alternating between the outer and the
	 * inner radius.
	 */
	private static final int BRANCHES = 5;

	private DrawHelper() {
	}

	/**
	 * Draws a five branches star centered on (x,y), with its shadow.
	 */
	public static void drawStar(final Canvas canvas, final int x, final int y, final int outerRadius, final int innerRadius, final int color, final int shadowColor) {
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		// The shadow moves with the star's size, one tenth of the outer radius but never less than
		// one pixel. For example, an outer radius of 24 gives a shift of 2 px, and a radius of 5
		// still gives 1 px.
		final int shadowOffset = Math.max(1, outerRadius / 10);
		paint.setColor(shadowColor);
		canvas.drawPath(getStarPath(x + shadowOffset, y + shadowOffset, outerRadius, innerRadius), paint);
		paint.setColor(color);
		canvas.drawPath(getStarPath(x, y, outerRadius, innerRadius), paint);
	}

	private static Path getStarPath(final float x, final float y, final float outerRadius, final float innerRadius) {
		final Path path = new Path();
		// There are 10 vertices, 36 degrees apart. Even steps sit on the outer radius and odd
		// steps on the inner one.
		for (int i = 0; i < BRANCHES * 2; i++) {
			final float radius = i % 2 == 0 ? outerRadius : innerRadius;
			// Subtracting a quarter turn puts vertex 0 straight above the centre, because screen y
			// grows downward and sin(-π/2) is -1.
			final double angle = Math.PI * i / BRANCHES - Math.PI / 2;
			final float px = x + (float) (radius * Math.cos(angle));
			final float py = y + (float) (radius * Math.sin(angle));
			if (i == 0) {
				path.moveTo(px, py);
			} else {
				path.lineTo(px, py);
			}
		}
		path.close();
		return path;
	}
}

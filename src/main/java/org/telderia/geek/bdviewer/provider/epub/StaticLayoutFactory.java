package org.telderia.geek.bdviewer.provider.epub;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Factory which creates a {@link StaticLayout} instance.
 *
 */
public final class StaticLayoutFactory {

	/**
	 * Create a {@link StaticLayout} instance.
	 * 
	 * @param pSource
	 *            source of the text
	 * @param pTextPaint
	 *            the paint used to draw the text
	 * @param pWidth
	 *            The fixed-width of the StaticLayout
	 * @param pSpacingAdd
	 *            additional spacing between lines
	 * @return the {@link StaticLayout}
	 */
	@SuppressWarnings("deprecation")
	public StaticLayout create(final CharSequence pSource, final TextPaint pTextPaint, final int pWidth,
			final float pSpacingAdd) {
		// A spacing multiplier of 1.0 keeps the natural line height, so only pSpacingAdd changes
		// spacing; includePad false drops extra font padding above and below.
		return new StaticLayout(pSource, pTextPaint, pWidth, Layout.Alignment.ALIGN_NORMAL,
				1.0F, pSpacingAdd, false);
	}

}

/*
 * Lists upscale levels for small images, NO_UPSCALE by default. Each level carries a localized
 * label and a flag saying whether any upscaling applies.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum UpscaleSmallImage {
	NO_UPSCALE(false, R.string.option_upscale_small_image_no),
	LIGHT_UPSCALE(true, R.string.option_upscale_small_image_light),
	MEDIUM_UPSCALE(true, R.string.option_upscale_small_image_medium),
	ACTIVE_UPSCALE(true, R.string.option_upscale_small_image_large);

	public static final UpscaleSmallImage DEFAULT = NO_UPSCALE;
	/**
	 * Only NO_UPSCALE has false; the three other levels share true, so the flag alone does not
	 * identify a level.
	 */
	private final boolean upscale;
	private final String text;

	UpscaleSmallImage(boolean upscale, int textId) {
		this.upscale = upscale;
		this.text = ChallengerViewer.getContext().getString(textId);
	}

	public boolean isActive() {
		return upscale;
	}

	@Override
	public String toString() {
		return text;
	}

	/**
	 * Returns the first match in declaration order: get(false) is NO_UPSCALE and get(true) is
	 * always LIGHT_UPSCALE. MEDIUM_UPSCALE and ACTIVE_UPSCALE therefore cannot be recovered from a
	 * boolean.
	 */
	public static final UpscaleSmallImage get(boolean upscale) {
		UpscaleSmallImage result = null;

		for (UpscaleSmallImage usi : values()) {
			if (usi.upscale == upscale) {
				result = usi;
				break;
			}
		}

		return result;
	}
}

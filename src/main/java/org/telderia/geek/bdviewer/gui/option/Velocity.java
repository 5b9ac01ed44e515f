/*
 * Offers velocity choices, LIGHT by default, each a float ratio paired with a localized label.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum Velocity {
	NONE(0F, R.string.option_velocity_none),
	LIGHT(0.75F, R.string.option_velocity_light),
	MEDIUM(1F, R.string.option_velocity_medium),
	STRONG(1.25F, R.string.option_velocity_strong);

	public static final Velocity DEFAULT = LIGHT;
	
	private final float ratio;
	private final String text;

	Velocity(float ratio, int textId) {
		this.ratio = ratio;
		text = ChallengerViewer.getContext().getString(textId);
	}

	public float getRatio() {
		return ratio;
	}

	@Override
	public String toString() {
		return text;
	}

	/**
	 * Needs an exact Float.compare match and falls back to DEFAULT instead of null. For example,
	 * get(1F) gives MEDIUM and get(0.8F) gives LIGHT. get(-0F) also gives LIGHT, because
	 * Float.compare treats -0.0 and 0.0 as different.
	 */
	public static final Velocity get(float ratio) {
		Velocity result = DEFAULT;

		for (Velocity vel : Velocity.values()) {
			if (Float.compare(vel.ratio, ratio) == 0) {
				result = vel;
				break;
			}
		}
		
		return result;
	}
}

/*
 * Exposes an Android Intent's extras through the PropertyProvider interface by forwarding each
 * getter to the matching get...Extra call on the held intent. The typed getters hand the caller's
 * default straight to the Intent. The two-argument getString instead reads through the
 * one-argument form and swaps in the default when the result is null.
 */
package org.telderia.geek.bdviewer.provider.property;

import android.content.Intent;

/**
 * Wraps an {@link Intent} as a {@link PropertyProvider}.
 *
 */
public final class IntentPropertyWrapper implements PropertyProvider {

	/** The wrapped intent */
	private Intent intent;
	
	/**
	 * Create the wrapper
	 * @param intent The intent to wrap
	 */
	public IntentPropertyWrapper(Intent intent) {
		// The intent is kept as given, so a null intent makes every getter throw
		// NullPointerException.
		this.intent = intent;
	}
	
	@Override
	public String getString(final String propertyName, final String propertyDefault) {
		String value = getString(propertyName);
		// Null covers both a missing extra and an extra stored as null, so either case falls back
		// to propertyDefault.
		if (value == null) {
			value = propertyDefault;
		}
		return value;
	}

	@Override
	public String getString(final String propertyName) {
		// Yields null when the intent has no extra under this name.
		return intent.getStringExtra(propertyName);
	}

	@Override
	public boolean getBoolean(final String propertyName, final boolean propertyDefault) {
		return intent.getBooleanExtra(propertyName, propertyDefault);
	}

	@Override
	public float getFloat(final String propertyName, final float propertyDefault) {
		return intent.getFloatExtra(propertyName, propertyDefault);
	}

	@Override
	public long getLong(final String propertyName, final long propertyDefault) {
		return intent.getLongExtra(propertyName, propertyDefault);
	}

	@Override
	public int getInt(final String propertyName, final int propertyDefault) {
		return intent.getIntExtra(propertyName, propertyDefault);
	}

}

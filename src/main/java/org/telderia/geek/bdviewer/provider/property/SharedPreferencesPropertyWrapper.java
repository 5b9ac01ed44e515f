/*
 * Exposes SharedPreferences through the PropertyProvider interface. Each getter forwards to the
 * preference getter of the same type along with the caller's default. The one-argument getString
 * passes null as its default, so a missing key reads as null, the same as with the intent-backed
 * wrapper.
 */
package org.telderia.geek.bdviewer.provider.property;

import android.content.SharedPreferences;

/**
 * Wraps {@link SharedPreferences} as a {@link PropertyProvider}.
 *
 */
public final class SharedPreferencesPropertyWrapper implements PropertyProvider {
	
	/** The wrapped preference */
	private SharedPreferences preference;

	/**
	 * Create the wrapper
	 * 
	 * @param preference
	 *            The preference to wrap
	 */
	public SharedPreferencesPropertyWrapper(SharedPreferences preference) {
		// The preferences are kept as given, so a null argument makes every getter throw
		// NullPointerException.
		this.preference = preference;
	}

	@Override
	public String getString(final String propertyName, final String propertyDefault) {
		// The default applies only when the key is absent, so a value explicitly stored under the
		// key is returned instead.
		return preference.getString(propertyName, propertyDefault);
	}

	@Override
	public String getString(final String propertyName) {
		// A null default makes a missing key return null rather than an empty string.
		return preference.getString(propertyName, null);
	}

	@Override
	public boolean getBoolean(final String propertyName, final boolean propertyDefault) {
		// SharedPreferences throws ClassCastException when the key holds a value of another type,
		// rather than returning the default.
		return preference.getBoolean(propertyName, propertyDefault);
	}

	@Override
	public float getFloat(final String propertyName, final float propertyDefault) {
		return preference.getFloat(propertyName, propertyDefault);
	}

	@Override
	public long getLong(final String propertyName, final long propertyDefault) {
		return preference.getLong(propertyName, propertyDefault);
	}

	@Override
	public int getInt(final String propertyName, final int propertyDefault) {
		return preference.getInt(propertyName, propertyDefault);
	}

}

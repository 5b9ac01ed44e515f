package org.telderia.geek.bdviewer.provider.property;

/**
 * Read-only access to the properties of a provider (intent extras or shared preferences).
 *
 */
public interface PropertyProvider {

	/**
	 * Has no default argument: what it returns for an absent property is left to the
	 * implementation.
	 */
	String getString(final String propertyName);

	String getString(final String propertyName, final String propertyDefault);

	boolean getBoolean(final String propertyName, final boolean propertyDefault);

	float getFloat(final String propertyName, final float propertyDefault);

	long getLong(final String propertyName, final long propertyDefault);

	int getInt(final String propertyName, final int propertyDefault);
}

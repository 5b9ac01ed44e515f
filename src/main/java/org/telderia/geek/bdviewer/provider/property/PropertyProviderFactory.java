package org.telderia.geek.bdviewer.provider.property;

import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Factory in charge of creating {@link PropertyProvider} instances.
 */
public final class PropertyProviderFactory {

	/**
	 * Get the {@link PropertyProvider} for the shared preference given in parameters.
	 * @param preference The shared preference to use
	 * @return A non null instance of {@link PropertyProvider}.
	 */
	public static final PropertyProvider getProvider(SharedPreferences preference) {
		// Each call builds a new wrapper and nothing is cached. A null preference is only noticed
		// on the first read.
		return new SharedPreferencesPropertyWrapper(preference);
	}
	
	/**
	 * Get the {@link PropertyProvider} for the intent given in parameters.
	 * @param intent The intent to use
	 * @return A non null instance of {@link PropertyProvider}.
	 */
	public static final PropertyProvider getProvider(Intent intent) {
		// A new wrapper per call as well, holding this very intent object without copying it.
		return new IntentPropertyWrapper(intent);
	}

}

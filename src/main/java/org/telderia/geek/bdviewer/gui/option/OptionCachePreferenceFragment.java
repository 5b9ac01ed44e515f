/*
 * Builds the cache settings page: toggles for aggressive and file caching, the cache size and
 * location, and an entry that clears the file cache. Every entry applies in all environments at
 * basic level.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.annotation.SuppressLint;
import android.preference.PreferenceScreen;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.thread.CustomThread;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;

/**
 * Cache preference fragment
 * 
 */
@SuppressLint("NewApi")
public final class OptionCachePreferenceFragment extends AbstractOptionPreferenceFragment {

	@Override
	protected PreferenceScreen createPreferenceHierarchy() {
		final PreferenceScreen root = createGroup(R.string.option_group_cache, R.string.help_option_group_cache, OptionEnvironment.ALL,
				OptionAdvanceMode.BASIC);

		createBooleanOption(root, R.string.option_aggressive_cache, R.string.help_aggressive_cache, AggressiveCache.DEFAULT.isActive(),
				ChallengerViewer.PROPERTY_AGGRESSIVE_CACHE, OptionEnvironment.ALL, OptionAdvanceMode.BASIC);
		createBooleanOption(root, R.string.option_file_cache, R.string.help_file_cache, FileCache.DEFAULT.isActive(),
				ChallengerViewer.PROPERTY_FILE_CACHE, OptionEnvironment.ALL, OptionAdvanceMode.BASIC);
		// The cache size is a long list whose default comes from the CacheSize provider rather
		// than a DEFAULT constant.
		createLongListOption(root, R.string.option_file_cache_size, R.string.help_cache_size, CacheSize.values(), CacheSize.getProvider(),
				ChallengerViewer.PROPERTY_CURRENT_CACHE_SIZE, OptionEnvironment.ALL, OptionAdvanceMode.BASIC);
		createStringListOption(root, R.string.option_file_cache_location, R.string.help_cache_location, CacheLocation.values(),
				CacheLocation.DEFAULT, ChallengerViewer.PROPERTY_CACHE_LOCATION, OptionEnvironment.ALL, OptionAdvanceMode.BASIC);

		// Clear file cache
		createActionOption(root, R.string.option_clear_file_cache, R.string.help_clear_cache, OptionEnvironment.ALL, OptionAdvanceMode.BASIC,
				new Runnable() {

					@Override
					public void run() {
						// Clearing runs on a separate thread so the user interface thread is not
						// held while the cache is cleared.
						new CustomThread(new Runnable() {
							public void run() {
								AbstractChallengerImageView.clearCache();
							}
						}).start();
						// The toast is shown right after the thread starts, so it can appear
						// before clearing has finished.
						CoreHelper.showToast(getView(), R.string.cache_cleared_msg);
					}
				});

		return root;
	}
}

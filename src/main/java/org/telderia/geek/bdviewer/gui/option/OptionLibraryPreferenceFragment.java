/*
 * Builds the library section of the settings: a root PreferenceScreen is created from the hosting
 * activity, then each library setting is added through the base class helpers, which receive that
 * root as parent. Each call passes a title and help string resource, the allowed enum values, a
 * default (or, for cover size, a value provider), the ChallengerViewer property key it is tied to,
 * the environment it applies to and whether it belongs to basic or advanced mode. The mix-items
 * toggle is the only option here given a callback, and that callback clears the library cache.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.preference.PreferenceScreen;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.library.LibraryCacheHelper;

/**
 * Library preference fragment
 * 
 */
@SuppressLint("NewApi")
public final class OptionLibraryPreferenceFragment extends AbstractOptionPreferenceFragment {

	/**
	 * Overrides the base class hook that supplies the preference hierarchy; a new screen is built
	 * on every call, since nothing is kept in fields.
	 */
	@Override
	protected PreferenceScreen createPreferenceHierarchy() {

		// getActivity() returns null while the fragment is detached, so this method must only run
		// while it is attached; the activity is the context for the new screen.
		final Activity activity = getActivity();
		// The screen is made by this fragment's own PreferenceManager, and every helper call below
		// receives it as the parent for its option.
		final PreferenceScreen root = getPreferenceManager().createPreferenceScreen(activity);

		// Library Display
		createStringListOption(root, R.string.option_library_display, R.string.help_library_display, LibraryDisplay.values(), LibraryDisplay.DEFAULT,
				ChallengerViewer.PROPERTY_LIBRARY_DISPLAY_MODE, OptionEnvironment.ALL, OptionAdvanceMode.BASIC);

		// Library Default selection
		createStringListOption(root, R.string.option_library_default_selection, R.string.help_library_default_selection, LibraryDefaultSelection.values(),
				LibraryDefaultSelection.DEFAULT, ChallengerViewer.PROPERTY_LIBRARY_DEFAULT_SELECTION, OptionEnvironment.ALL, OptionAdvanceMode.ADVANCED);

		// Cover size
		createFloatListOption(root, R.string.option_library_cover_size, R.string.help_library_cover_size, LibraryCoverSize.values(), LibraryCoverSize.getProvider(),
				ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE, OptionEnvironment.ALL, OptionAdvanceMode.BASIC);

		// Cover generation
		createStringListOption(root, R.string.option_library_cover_generation, R.string.help_library_cover_generation, CoverGeneration.values(),
				CoverGeneration.DEFAULT, ChallengerViewer.PROPERTY_LIBRARY_COVER_GENERATION_MODE, OptionEnvironment.COMICS, OptionAdvanceMode.ADVANCED);

		// AutoLoad
		createStringListOption(root, R.string.option_library_autoload, R.string.help_library_autoload, LibraryAutoLoad.values(),
				LibraryAutoLoad.DEFAULT, ChallengerViewer.PROPERTY_LIBRARY_AUTOLOAD, OptionEnvironment.ALL, OptionAdvanceMode.ADVANCED);

		// AutoRefresh
		createStringListOption(root, R.string.option_library_autorefresh, R.string.help_option_library_autorefresh, LibraryAutoRefresh.values(),
				LibraryAutoRefresh.DEFAULT, ChallengerViewer.PROPERTY_LIBRARY_AUTOREFRESH, OptionEnvironment.ALL, OptionAdvanceMode.BASIC);

		// Library collection grouping
		createStringListOption(root, R.string.option_library_collection_grouping, R.string.help_library_collection_grouping, LibraryCollectionGrouping.values(),
				LibraryCollectionGrouping.DEFAULT, ChallengerViewer.PROPERTY_LIBRARY_COLLECTION_GROUPING, OptionEnvironment.ALL, OptionAdvanceMode.ADVANCED);

		// Library sort mode
		createStringListOption(root, R.string.option_library_sort, R.string.help_library_sort, LibrarySortMode.values(), LibrarySortMode.DEFAULT,
				ChallengerViewer.PROPERTY_LIBRARY_SORT_MODE, OptionEnvironment.ALL, OptionAdvanceMode.BASIC);

		// Library filter mode
		createStringListOption(root, R.string.option_library_filter, R.string.help_library_filter, LibraryFilterMode.values(), LibraryFilterMode.DEFAULT,
				ChallengerViewer.PROPERTY_LIBRARY_FILTER_MODE, OptionEnvironment.ALL, OptionAdvanceMode.BASIC);

		// Library Grid Item Display
		createStringListOption(root, R.string.option_library_grid_item_display, R.string.help_library_grid_item_display, LibraryGridItemDisplay.values(),
				LibraryGridItemDisplay.DEFAULT, ChallengerViewer.PROPERTY_LIBRARY_GRID_ITEM_DISPLAY_MODE, OptionEnvironment.ALL, OptionAdvanceMode.ADVANCED);

		// Mix Library items
		createBooleanOption(
				root,
				R.string.option_library_folder_mix_items,
				R.string.help_library_folder_mix_items,
				MixLibraryFolderItems.DEFAULT.isMixItems(),
				ChallengerViewer.PROPERTY_LIBRARY_FOLDER_MIX_ITEMS,
				false,
				OptionEnvironment.ALL,
				OptionAdvanceMode.ADVANCED,
				new Runnable() {

					// Runnable handed to createBooleanOption together with the mix-items toggle;
					// when it runs is decided by that helper, not here.
					@Override
					public void run() {
						// Empties LibraryCacheHelper, so library data cached under the earlier
						// mix-items choice is not reused.
						LibraryCacheHelper.clear();
					}
				});

		// Library text type
		createStringListOption(root, R.string.option_library_text_type, R.string.help_library_text_type, LibraryText.values(), LibraryText.DEFAULT,
				ChallengerViewer.PROPERTY_LIBRARY_TEXT_TYPE, OptionEnvironment.ALL, OptionAdvanceMode.ADVANCED);

		// Returned after twelve helper calls, each given this root as parent.
		return root;
	}
}

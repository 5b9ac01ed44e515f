/*
 * Builds the performance section of the settings: a root PreferenceScreen is created from the
 * hosting activity and filled with image scaling, bitmap filtering, bitmap memory and hardware
 * acceleration options through the base class helpers. Each call passes title and help resources,
 * the choices or a boolean default, the ChallengerViewer property key, the environment and the
 * basic or advanced level. Six of the eight options are limited to OptionEnvironment.COMICS, while
 * memory protection and hardware acceleration use ALL, and only the bitmap filter is a basic
 * option.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.preference.PreferenceScreen;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Performance preference fragment
 *
 */
@SuppressLint("NewApi")
public final class OptionPerformancePreferenceFragment extends AbstractOptionPreferenceFragment {

    /**
     * Overrides the base class hook that supplies the hierarchy; a fresh screen is built on each
     * call because nothing is stored in fields.
     */
    @Override
    protected PreferenceScreen createPreferenceHierarchy() {
        // getActivity() is null when the fragment is detached, so this must only run while it is
        // attached.
        final Activity activity = getActivity();
        // Created through this fragment's PreferenceManager and passed to each helper below as the
        // parent.
        final PreferenceScreen root = getPreferenceManager().createPreferenceScreen(activity);

        // Image scale
        createFloatListOption(root, R.string.option_image_scale, R.string.help_image_size, BitmapScale.values(), BitmapScale.getProvider(),
                ChallengerViewer.PROPERTY_CURRENT_SCALE, OptionEnvironment.COMICS, OptionAdvanceMode.ADVANCED);

        // Bitmap filter
        createBooleanOption(root, R.string.option_bitmap_filter_type, R.string.help_bitmap_filter_type, BitmapFilter.DEFAULT.isActive(),
                ChallengerViewer.PROPERTY_FILTER_ACTIVE, OptionEnvironment.COMICS, OptionAdvanceMode.BASIC);

        // Upscale small image
        createStringListOption(root, R.string.option_upscale_small_image, R.string.help_upscale_small_image, UpscaleSmallImage.values(),
                UpscaleSmallImage.DEFAULT, ChallengerViewer.PROPERTY_UPSCALE_SMALL_IMAGE, OptionEnvironment.COMICS, OptionAdvanceMode.ADVANCED);

        // Scale filter mode
        createStringListOption(root, R.string.option_scale_filter, R.string.help_scale_filter, ScaleFilter.values(), ScaleFilter.DEFAULT,
                ChallengerViewer.PROPERTY_SCALE_FILTER, OptionEnvironment.COMICS, OptionAdvanceMode.ADVANCED);

        // Bitmap memory protection
        createBooleanOption(root, R.string.option_bitmap_size_memory_protection, R.string.help_bitmap_size_memory_protection, BitmapSizeMemoryProtection
                .DEFAULT.isActive(), ChallengerViewer.PROPERTY_BITMAP_MEMORY_PROTECTION_ACTIVE, OptionEnvironment.ALL, OptionAdvanceMode.ADVANCED);

        // Bitmap memory optimization
        createStringListOption(root, R.string.option_bitmap_memory_optimization, R.string.help_bitmap_memory_optimization_optimized,
                BitmapMemoryOptimization.values(), BitmapMemoryOptimization.DEFAULT, ChallengerViewer.PROPERTY_BITMAP_MEMORY_OPTIMIZATION,
                OptionEnvironment.COMICS, OptionAdvanceMode.ADVANCED);

        // High res bitmap support
        createStringListOption(root, R.string.option_high_res_bitmap_range, R.string.help_high_res_bitmap_range, HighResolutionBitmapRange.values(),
                HighResolutionBitmapRange.DEFAULT, ChallengerViewer.PROPERTY_HIGH_RES_BITMAP_RANGE, OptionEnvironment.COMICS, OptionAdvanceMode.ADVANCED);

        // Hardware acceleration
        createStringListOption(root, R.string.option_hardware_acceleration, R.string.help_hardware_acceleration, HardwareAcceleration.values(),
                HardwareAcceleration.DEFAULT, ChallengerViewer.PROPERTY_HARDWARE_ACCELERATION, OptionEnvironment.ALL, OptionAdvanceMode.ADVANCED);

        // Returned after eight helper calls, each given this root as parent.
        return root;
    }
}

/*
 * Builds the animation settings page: one root group, shown in every environment at basic level.
 * It holds options for velocity, tap and swipe navigation, swipe sensitivity, auto scroll,
 * animated scroll speed and scroll step. Each entry is bound to a stored property with its default
 * and is marked comics-only. Swipe sensitivity and auto scroll speed store no value here; tapping
 * either one opens a dialog through the hosting activity.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.preference.PreferenceScreen;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.CoreHelper;

/**
 * Animation preference fragment
 * 
 */
@SuppressLint("NewApi")
public final class OptionAnimationPreferenceFragment extends AbstractOptionPreferenceFragment {

	@Override
	protected PreferenceScreen createPreferenceHierarchy() {
		// The activity is captured now because the click handlers below run later and need it to
		// show their dialogs.
		final Activity activity = getActivity();
		final PreferenceScreen root = createGroup(R.string.option_group_animation, R.string.help_option_group_animation, OptionEnvironment.ALL,
				OptionAdvanceMode.BASIC);

		createStringListOption(root, R.string.option_velocity_type, R.string.help_velocity_type, Velocity.values(), Velocity.DEFAULT,
				ChallengerViewer.PROPERTY_VELOCITY_TYPE, OptionEnvironment.COMICS, OptionAdvanceMode.BASIC);
		// Boolean options take the default enum's on state as their initial value.
		createBooleanOption(root, R.string.option_tap_to_next_previous, R.string.help_tap_to_next_previous, TapToNextPrevious.DEFAULT.isOn(),
				ChallengerViewer.PROPERTY_TAP_TO_NEXT_PREVIOUS, OptionEnvironment.COMICS, OptionAdvanceMode.BASIC);
		createBooleanOption(root, R.string.option_swipe, R.string.help_swipe, Swipe.DEFAULT.isOn(), ChallengerViewer.PROPERTY_SWIPE,
				OptionEnvironment.COMICS, OptionAdvanceMode.BASIC);

		// Swipe sensitivity dialog
		createActionOption(root, R.string.option_swipe_sensitivity, R.string.help_swipe_sensitivity, OptionEnvironment.COMICS,
				OptionAdvanceMode.BASIC, new Runnable() {

					@Override
					public void run() {
						// The runnable only opens the dialog; any value chosen there is handled by
						// that dialog, not by this fragment.
						CoreHelper.showDialog(activity, OptionPreference.DIALOG_SWIPE_SENSITIVITY);
					}
				});

		// Auto scroll speed dialog
		createActionOption(root, R.string.option_autoscroll_type, R.string.help_autoscroll_type, OptionEnvironment.COMICS,
				OptionAdvanceMode.BASIC, new Runnable() {

					@Override
					public void run() {
						CoreHelper.showDialog(activity, OptionPreference.DIALOG_AUTOSCROLL_SPEED);
					}
				});

		// Long list options get their default from the enum's provider rather than from a DEFAULT
		// constant.
		createLongListOption(root, R.string.option_animatedscroll_type, R.string.help_animatedscroll_type, AnimatedScrollSpeed.values(),
				AnimatedScrollSpeed.getProvider(), ChallengerViewer.PROPERTY_ANIMATEDSCROLL_SPEED, OptionEnvironment.COMICS, OptionAdvanceMode.BASIC);
		createStringListOption(root, R.string.option_scroll_step, R.string.help_scroll_step, ScrollStep.values(), ScrollStep.DEFAULT,
				ChallengerViewer.PROPERTY_SCROLLING_STEP, OptionEnvironment.COMICS, OptionAdvanceMode.BASIC);

		return root;
	}
}

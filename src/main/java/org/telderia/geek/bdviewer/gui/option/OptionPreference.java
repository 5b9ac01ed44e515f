/*
 * Options screen that lists preference headers and runs three slider dialogs (autoscroll speed,
 * screen brightness and swipe sensitivity) plus a reset-to-defaults prompt, all backed by the
 * shared preferences from Preference.getPreference. onCreateDialog builds each slider dialog once
 * and wires its slider so that every change is written to the preference at once, which is why
 * each apply button only dismisses. onPrepareDialog then runs when a dialog is shown. It maps the
 * stored value onto a 0 to 100 slider and captures that value, so restore moves the slider back to
 * it and cancel writes it back. The action-bar toggle stores the advanced-mode flag and restarts
 * the activity.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.CustomPreferenceActivity;

/**
 * Each slider is treated as a percentage and scaled to its own stored unit: autoscroll up to 750,
 * brightness up to 255, and swipe velocity on a log scale up to the device's maximum fling
 * velocity.
 */
public final class OptionPreference extends CustomPreferenceActivity {

	/** Constant : Autoscroll changing dialog id */
	public static final int DIALOG_AUTOSCROLL_SPEED = 100001;

	/** Constant : Luminosity changing dialog id */
	public static final int DIALOG_SCREEN_BRIGHTNESS = 100002;

	/** Constant : swipe sensitivity changing dialog id */
	public static final int DIALOG_SWIPE_SENSITIVITY = 100003;

	/** Constant : Restore default dialog id */
	public static final int DIALOG_RESTORE_DEFAULT = 100004;

	/** Constant : Personal logger. */
	private static final Logger LOG = LoggerBuilder.getLogger(OptionSystemPreferenceFragment.class.getName());

	/** Constant : Maximum autoscroll speed */
	private static final long MAX_AUTOSCROLL_VALUE = 750l;

	/** Constant : Maximum screen brightness */
	private static final int MAX_BRIGHTNESS_VALUE = 255;

	/** {@inheritDoc} */
	@Override
	@SuppressLint("NewApi")
	public void onBuildHeaders(final List<Header> target) {
		// Fills target from the header XML, the same resource that OptionPreferenceFragment loads.
		loadHeadersFromResource(R.xml.preference_headers, target);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The inflated menu must hold the enhanced item, because onPrepareOptionsMenu looks it up
		// by id and reads its action view.
		this.getMenuInflater().inflate(R.layout.option_menu, menu);
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Get switch
		final View switchButton = menu.findItem(R.id.enhanced).getActionView().findViewById(R.id.switchForActionBar);
		// If the action view has no toggle, the menu is shown without one and no listener is set.
		if (switchButton != null) {
			// Put right state
			final ToggleButton button = (ToggleButton) switchButton;
			final SharedPreferences preference = Preference.getPreference(this);
			// The checked state mirrors the stored advanced-mode flag and falls back to
			// OptionAdvanceMode.DEFAULT when the key has never been written.
			button.setChecked(preference.getBoolean(ChallengerViewer.PROPERTY_OPTION_ADVANCED_MODE, OptionAdvanceMode.DEFAULT
					.isAdvance()));
			// Put a listener for option modification
			button.setOnClickListener(new OnClickListener() {

				/** {@inheritDoc} */
				public void onClick(final View view) {
					final ToggleButton button = (ToggleButton) view;
					final SharedPreferences preference = Preference.getPreference(OptionPreference.this);
					final Editor editor = preference.edit();
					editor.putBoolean(ChallengerViewer.PROPERTY_OPTION_ADVANCED_MODE, button.isChecked());
					// commit writes synchronously, so the flag is saved before the activity is
					// relaunched below.
					editor.commit();
					// Relaunches this activity with its own intent and finishes the current
					// instance, so the screen is rebuilt after the mode change. FORWARD_RESULT
					// passes the caller's result target on to the new instance.
					final Intent intent = getIntent();
					// A zero transition before and after the restart suppresses the enter and exit
					// animations, so the swap looks like an in-place refresh.
					overridePendingTransition(0, 0);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
					startActivity(intent);
					finish();
					overridePendingTransition(0, 0);
				}
			});
		}
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		final boolean ret;
		switch (keyCode) {
		// Back always returns RESULT_OK with the launching intent before finishing, whether or not
		// any option changed.
		case KeyEvent.KEYCODE_BACK:
			setResult(RESULT_OK, this.getIntent());
			this.finish();
			ret = true;
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	/** {@inheritDoc} */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		final SharedPreferences preference = Preference.getPreference(this);
		final ContentResolver contentResolver = getContentResolver();
		// Read once here for the swipe case, where it is the top of the log scale.
		final int scaledMaximumFlingVelocity = ViewConfiguration.get(this).getScaledMaximumFlingVelocity();
		switch (id) {
		case DIALOG_AUTOSCROLL_SPEED:
			final SeekBar autoscrollSeekBar = (SeekBar) dialog.findViewById(R.id.autoscroll);
			// Maps the stored speed onto the slider. For example, 375 gives round(100*375/750) =
			// 50. The floor of 1 matches the minimum that the slider listener writes.
			long autoscroll = preference.getLong(ChallengerViewer.PROPERTY_AUTOSCROLL_SPEED, AutoScrollSpeed.DEFAULT);
			autoscroll = Math.round(100F * autoscroll / MAX_AUTOSCROLL_VALUE);
			autoscroll = Math.max(autoscroll, 1l);
			autoscrollSeekBar.setProgress((int) autoscroll);
			final Button autoscrollRestoreButton = (Button) dialog.findViewById(R.id.autoscroll_restore);
			final Button autoscrollCancelButton = (Button) dialog.findViewById(R.id.autoscroll_cancel);
			// Snapshot of the value when the dialog opens. Restore and cancel both return to it,
			// because the slider listener overwrites the preference on every move.
			final long autoscrollRestoreValue = preference.getLong(ChallengerViewer.PROPERTY_AUTOSCROLL_SPEED, AutoScrollSpeed.DEFAULT);
			autoscrollRestoreButton.setOnClickListener(new OnClickListener() {

				/** {@inheritDoc} */
				public void onClick(final View v) {
					// Restore only moves the slider back and writes nothing itself. For example, a
					// snapshot of 375 gives 375*100/750 = 50.
					final int progressValue = Math.max((int) (autoscrollRestoreValue * 100l / MAX_AUTOSCROLL_VALUE), 1);
					autoscrollSeekBar.setProgress(progressValue);
				}
			});
			autoscrollCancelButton.setOnClickListener(new OnClickListener() {

				/** {@inheritDoc} */
				public void onClick(final View v) {
					// Cancel undoes any slider edits by writing the snapshot back, then closes the
					// dialog.
					final long progressValue = Math.max(autoscrollRestoreValue, 1l);
					final Editor editor = preference.edit();
					editor.putLong(ChallengerViewer.PROPERTY_AUTOSCROLL_SPEED, progressValue);
					editor.commit();
					CoreHelper.dismissDialog(dialog);
				}
			});
			break;
		case DIALOG_SCREEN_BRIGHTNESS:
			final SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.screen_brightness);
			final CheckBox systemValueButton = (CheckBox) dialog.findViewById(R.id.system_value);
			try {
				final boolean useSystemValue;
				// -1 is the stored marker for following the system brightness. While it is set,
				// the checkbox is ticked and the slider is disabled.
				if (preference.getInt(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, -1) == -1) {
					useSystemValue = true;
				} else {
					useSystemValue = false;
				}
				systemValueButton.setChecked(useSystemValue);
				seekBar.setEnabled(!useSystemValue);
				// Settings.System.getInt with no default throws SettingNotFoundException when the
				// key is absent. Control then goes to the catch, which puts the slider at 50.
				int screenBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
				// A stored value overrides the system reading. For example, 128 gives
				// round(100*128/255) = 50 on the slider.
				screenBrightness = preference.getInt(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, screenBrightness);
				screenBrightness = Math.round(100F * screenBrightness / MAX_BRIGHTNESS_VALUE);
				screenBrightness = Math.max(screenBrightness, 1);
				seekBar.setProgress(screenBrightness);
			} catch (SettingNotFoundException e) {
				LOG.error("Unable to find screen brightness level", e);
				seekBar.setProgress(50);
			}
			final Button restoreButton = (Button) dialog.findViewById(R.id.screen_brightness_restore);
			final Button cancelButton = (Button) dialog.findViewById(R.id.screen_brightness_cancel);
			try {
				// The system value is read again only to seed the restore and cancel handlers. If
				// that read fails, the catch disables both buttons.
				final int restoreDefaultValue = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
				final boolean systemValueSelected = preference.getInt(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, -1) == -1;
				// Snapshot taken when the dialog opens: the level (the system value if nothing is
				// stored) and whether the -1 marker was set.
				final int restoreValue = preference.getInt(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, restoreDefaultValue);
				final boolean restoreUseSystemValue = systemValueSelected;
				restoreButton.setOnClickListener(new OnClickListener() {

					/** {@inheritDoc} */
					public void onClick(final View v) {
						// Select previously existing value
						seekBar.setEnabled(!restoreUseSystemValue);
						// Restore brings back both the checkbox state and the slider position from
						// the snapshot. It writes nothing, and with integer division 128 gives
						// 128*100/255 = 50.
						systemValueButton.setChecked(restoreUseSystemValue);
						// Set previously defined value
						final int progressValue = restoreValue * 100 / MAX_BRIGHTNESS_VALUE;
						final int pv = Math.max(progressValue, 1);
						seekBar.setProgress(pv);
					}

				});
				// Ticking the box stores the -1 marker and sets the window override to -1, so the
				// system brightness applies again. Unticking moves the slider back to the snapshot
				// level.
				systemValueButton.setOnClickListener(new OnClickListener() {

					/** {@inheritDoc} */
					public void onClick(final View v) {
						// Store preference
						if (systemValueButton.isChecked()) {
							final Editor editor = preference.edit();
							editor.putInt(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, -1);
							editor.commit();
							// Directly applies value
							final Window window = getWindow();
							final LayoutParams lp = window.getAttributes();
							lp.screenBrightness = -1;
							window.setAttributes(lp);
						} else {
							// Set previously defined value
							final int progressValue = restoreValue * 100 / MAX_BRIGHTNESS_VALUE;
							final int pv = Math.max(progressValue, 1);
							seekBar.setProgress(pv);
						}
						// Slider is only usable when the system value is not used
						seekBar.setEnabled(!systemValueButton.isChecked());
					}
				});
				cancelButton.setOnClickListener(new OnClickListener() {

					/** {@inheritDoc} */
					public void onClick(final View v) {
						// Cancel restores the opening state: either the system marker with no
						// window override, or the snapshot level written back and applied as a
						// fraction, for example 128/255 ≈ 0.50.
						if (restoreUseSystemValue) {
							// Update preference and apply to window
							final Editor editor = preference.edit();
							editor.putInt(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, -1);
							editor.commit();
							// Directly applies value
							final Window window = getWindow();
							final LayoutParams lp = window.getAttributes();
							lp.screenBrightness = -1;
							window.setAttributes(lp);
						} else {
							final int progressValue = Math.max(restoreValue, 1);
							// Update preference and apply to window
							final Editor editor = preference.edit();
							editor.putInt(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, progressValue);
							editor.commit();
							// Directly applies value
							final Window window = getWindow();
							final LayoutParams lp = window.getAttributes();
							lp.screenBrightness = progressValue / (0F + MAX_BRIGHTNESS_VALUE);
							window.setAttributes(lp);
						}
						CoreHelper.dismissDialog(dialog);
					}

				});
			} catch (SettingNotFoundException e) {
				// With no system reading there is nothing to fall back on, so restore and cancel
				// are switched off. The apply button wired in onCreateDialog still closes the
				// dialog.
				restoreButton.setEnabled(false);
				cancelButton.setEnabled(false);
				LOG.error("Unable to find screen brightness level", e);
			}
			break;
		case DIALOG_SWIPE_SENSITIVITY:
			final SeekBar sensitivitySeekBar = (SeekBar) dialog.findViewById(R.id.sensitivity);
			// When nothing is stored, the default is the platform's minimum fling velocity.
			int sensitivity = preference.getInt(ChallengerViewer.PROPERTY_SWIPE_VELOCITY, ViewConfiguration.get(this)
					.getScaledMinimumFlingVelocity());
			// Log scale: progress = 100*log10(v)/log10(max). With a maximum of 10000, a velocity
			// of 100 gives 100*2/4 = 50. The slider listener in onCreateDialog applies the
			// inverse.
			sensitivity = (int) Math.round(100D * Math.log10(sensitivity) / Math.log10(scaledMaximumFlingVelocity));
			sensitivity = Math.max(sensitivity, 1);
			sensitivitySeekBar.setProgress(sensitivity);
			final Button velocityRestoreButton = (Button) dialog.findViewById(R.id.sensitivity_restore);
			final Button velocityCancelButton = (Button) dialog.findViewById(R.id.sensitivity_cancel);
			// Snapshot of the velocity when the dialog opens, used by restore and cancel.
			final int velocityRestoreValue = preference.getInt(ChallengerViewer.PROPERTY_SWIPE_VELOCITY, ViewConfiguration.get(this)
					.getScaledMinimumFlingVelocity());
			velocityRestoreButton.setOnClickListener(new OnClickListener() {

				/** {@inheritDoc} */
				public void onClick(final View v) {
					final int progressValue = (int) Math.round(Math.log10(velocityRestoreValue) * 100d
							/ Math.log10(scaledMaximumFlingVelocity));
					final int pv = Math.max(progressValue, 1);
					sensitivitySeekBar.setProgress(pv);
				}
			});
			velocityCancelButton.setOnClickListener(new OnClickListener() {

				/** {@inheritDoc} */
				public void onClick(final View v) {
					// Writes the opening velocity back, which undoes any slider edits, and then
					// dismisses.
					final int progressValue = Math.max(velocityRestoreValue, 1);
					final Editor editor = preference.edit();
					editor.putInt(ChallengerViewer.PROPERTY_SWIPE_VELOCITY, progressValue);
					editor.commit();
					CoreHelper.dismissDialog(dialog);
				}
			});
			break;
		// Other ids, including the restore-default prompt, need no setup each time they are shown.
		default:
			break;
		}
	}

	/** {@inheritDoc} */
	@Override
	public Dialog onCreateDialog(final int id) {
		final Dialog dialog;
		// Every listener built below captures loader, so all edits go to the same preference file.
		final SharedPreferences loader = Preference.getPreference(this);
		switch (id) {
		case DIALOG_AUTOSCROLL_SPEED:
			final Dialog dialogAutoscrollLocal = new Dialog(this);
			final LayoutInflater autoscrollInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View autoscrollLayout = autoscrollInflater.inflate(R.layout.autoscroll_changer, null);
			dialogAutoscrollLocal.setContentView(autoscrollLayout);
			dialogAutoscrollLocal.setTitle(R.string.autoscroll_type_input);
			final TextView autoscrollText = (TextView) autoscrollLayout.findViewById(R.id.autoscroll_value);
			final SeekBar autoscrollSeekBar = (SeekBar) autoscrollLayout.findViewById(R.id.autoscroll);
			autoscrollSeekBar.setOnSeekBarChangeListener(new SeekBarToTextListener(autoscrollText) {

				/** {@inheritDoc} */
				@Override
				public void doUpdate(final SeekBar seekBar, final int progress) {
					// Progress 50 gives 750*50/100 = 375, and at progress 0 the floor writes 1.
					// The value is saved on every change.
					final long newValue = Math.max(MAX_AUTOSCROLL_VALUE * progress / 100l, 1l);
					final Editor editor = loader.edit();
					editor.putLong(ChallengerViewer.PROPERTY_AUTOSCROLL_SPEED, newValue);
					editor.commit();
				}
			});
			final Button applyAutoscrollButton = (Button) dialogAutoscrollLocal.findViewById(R.id.autoscroll_apply);
			// The slider listener has already saved the value, so apply only closes the dialog.
			applyAutoscrollButton.setOnClickListener(new OnClickListener() {

				public void onClick(final View v) {
					CoreHelper.dismissDialog(dialogAutoscrollLocal);
				}
			});
			dialog = dialogAutoscrollLocal;
			break;
		case DIALOG_SCREEN_BRIGHTNESS:
			final Dialog dialogLocal = new Dialog(this);
			final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View screenBrightnessLayout = inflater.inflate(R.layout.luminosity_changer, null);
			dialogLocal.setContentView(screenBrightnessLayout);
			dialogLocal.setTitle(R.string.screen_brightness_type_input);
			final TextView screenBrightnessText = (TextView) screenBrightnessLayout.findViewById(R.id.screen_brightness_value);
			final CheckBox systemValueButton = (CheckBox) screenBrightnessLayout.findViewById(R.id.system_value);
			final SeekBar seekBar = (SeekBar) screenBrightnessLayout.findViewById(R.id.screen_brightness);
			seekBar.setOnSeekBarChangeListener(new SeekBarToTextListener(screenBrightnessText) {

				/** {@inheritDoc} */
				@Override
				public void doUpdate(final SeekBar seekBar, final int progress) {
					// While the system box is ticked, slider moves neither store nor apply
					// anything, so the -1 marker stays intact.
					if (!systemValueButton.isChecked()) {
						// Progress 50 gives 50*255/100 = 127, which is stored and applied to the
						// window as 127/255 ≈ 0.50, so the change shows at once.
						final int progressValue = Math.max(progress * MAX_BRIGHTNESS_VALUE / 100, 1);
						// Update preference and apply to window
						final Editor editor = loader.edit();
						editor.putInt(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, progressValue);
						editor.commit();
						final Window window = getWindow();
						final LayoutParams lp = window.getAttributes();
						lp.screenBrightness = progressValue / (0F + MAX_BRIGHTNESS_VALUE);
						window.setAttributes(lp);
					}
				}
			});
			final Button applyButton = (Button) dialogLocal.findViewById(R.id.screen_brightness_apply);
			applyButton.setOnClickListener(new OnClickListener() {

				/** {@inheritDoc} */
				public void onClick(final View v) {
					CoreHelper.dismissDialog(dialogLocal);
				}
			});
			dialog = dialogLocal;
			break;
		case DIALOG_SWIPE_SENSITIVITY:
			final Dialog dialogSensitivityLocal = new Dialog(this);
			final LayoutInflater swipeSensitivityInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View swipeSensitivityLayout = swipeSensitivityInflater.inflate(R.layout.swipe_sensitivity_changer, null);
			dialogSensitivityLocal.setContentView(swipeSensitivityLayout);
			dialogSensitivityLocal.setTitle(R.string.swipe_sensitivity_type_input);
			final int scaledMaximumFlingVelocity = ViewConfiguration.get(this).getScaledMaximumFlingVelocity();
			// Computed once. Each progress step maps back through 10^(maxLog*progress/100), so
			// progress 50 with a maximum of 10000 gives 10^2 = 100.
			final double maxLog = Math.log10(scaledMaximumFlingVelocity);
			final TextView sensitivityText = (TextView) swipeSensitivityLayout.findViewById(R.id.sensitivity_value);
			final SeekBar sensitivitySeekBar = (SeekBar) swipeSensitivityLayout.findViewById(R.id.sensitivity);
			sensitivitySeekBar.setOnSeekBarChangeListener(new SeekBarToTextListener(sensitivityText) {

				/** {@inheritDoc} */
				@Override
				public void doUpdate(final SeekBar seekBar, final int progress) {
					// The cast truncates the power, and the floor of 1 keeps the stored velocity
					// positive.
					final int newValue = Math.max((int) Math.pow(10, maxLog * progress / 100.0), 1);
					final Editor editor = loader.edit();
					editor.putInt(ChallengerViewer.PROPERTY_SWIPE_VELOCITY, newValue);
					editor.commit();
				}
			});
			final Button applySensitivityButton = (Button) dialogSensitivityLocal.findViewById(R.id.sensitivity_apply);
			applySensitivityButton.setOnClickListener(new OnClickListener() {

				/** {@inheritDoc} */
				public void onClick(final View v) {
					CoreHelper.dismissDialog(dialogSensitivityLocal);
				}
			});
			dialog = dialogSensitivityLocal;
			break;
		case DIALOG_RESTORE_DEFAULT:
			// Only the positive button acts. It clears every key in the preference file and shows
			// a confirmation toast, while the negative button just closes the alert.
			final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Editor editor = loader.edit();
						editor.clear();
						editor.commit();
						CoreHelper.showToast(OptionPreference.this, R.string.reset_option_default_done);
						break;
					default:
						break;
					}
				}
			};
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The builder shows the alert itself here, so null is returned for this id.
			builder.setMessage(R.string.confirmation).setPositiveButton(R.string.yes, dialogClickListener).setNegativeButton(
					R.string.no, dialogClickListener).show();
			dialog = null;
			break;
		default:
			dialog = null;
		}
		// Null is returned for any unknown id.
		return dialog;
	}
}

/*
 * Shared start-up logic for the app's activities. customInit reads the stored preferences and
 * applies them to the given activity: theme, fullscreen mode, action bar layout, a permissive
 * StrictMode thread policy, screen brightness and orientation lock. CustomActivity runs it from
 * onCreate and asks the subclass, through isOverlayedTitle, whether the action bar overlays the
 * content; the list and preference activities call the same static method. The lifecycle callbacks
 * keep ChallengerViewer's on-top display flag in step: start, restart and resume set it, and pause
 * clears it unless the screen has gone off.
 */
package org.telderia.geek.bdviewer.gui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.gui.option.LockOrientation;
import org.telderia.geek.bdviewer.gui.option.Theme;
import org.telderia.geek.bdviewer.gui.option.ToggleFullscreen;

@SuppressLint("NewApi")
public abstract class CustomActivity extends Activity {

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// customInit calls requestFeature, which Android accepts only before content is added, so
		// subclasses must call setContentView after this super.onCreate returns, not before.
		customInit(this, isOverlayedTitle());
	}

	/**
	 * Custom init actions
	 * @param activity
	 * @param overlayedTitle
	 */
	public static final void customInit(Activity activity, boolean overlayedTitle) {
		// Define context
		Context context = ChallengerViewer.getContext();
		// Only the first activity to reach this point becomes the shared context; later activities
		// leave the existing one in place.
		if (context == null){
			ChallengerViewer.setContext(activity);
		}
		
		// Get preference
		SharedPreferences preference = Preference.getPreference(activity);
		
		// Determine if menu key is present
		boolean menuKey=false;
		// Below API 14 menuKey stays false, so the no-action-bar theme variant is never chosen
		// there.
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			ViewConfiguration viewConfiguration = ViewConfiguration.get(activity);
			menuKey = viewConfiguration.hasPermanentMenuKey();
		} 
		
		// Set theme
		String themeName = preference.getString(ChallengerViewer.PROPERTY_THEME,Theme.DEFAULT.name());
		Theme theme = null;
		// valueOf throws for a name that is not a Theme constant. In that case DARK_FULLSCREEN
		// maps to DARK, LIGHT_FULLSCREEN maps to LIGHT, and any other name falls back to DEFAULT.
		try{
			theme = Theme.valueOf(Theme.class, themeName);
		} catch(Exception e){
			if ("DARK_FULLSCREEN".equals(themeName)){
				theme = Theme.DARK;
			} else if ("LIGHT_FULLSCREEN".equals(themeName)){
				theme = Theme.LIGHT;
			} else {
				theme = Theme.DEFAULT;
			}
		}
		int themeId = 0;
		// The no-action-bar variant is used only when the device has a hardware menu key and the
		// caller asked for an overlaid title.
		if (menuKey && overlayedTitle){
			themeId = theme.getNoActionBarResourceId();
		} else {
			themeId = theme.getResourceId();
		}
		// A resource id of 0 means the chosen theme has no resource for that variant, so the
		// default theme's resource is used.
		if (themeId == 0){
			themeId = Theme.DEFAULT.getResourceId();
		}
		activity.setTheme(themeId);
		
		// Set fullscreen mode
		boolean fullScreenModeValue = preference.getBoolean(ChallengerViewer.PROPERTY_FULLSCREEN_MODE, ToggleFullscreen.DEFAULT.isFullscreen());
		ChallengerViewer.setFullscreenMode(activity,fullScreenModeValue);
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			if (overlayedTitle){
				// The overlay feature needs API 11, which the enclosing check guarantees.
				activity.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
				ActionBar actionBar = activity.getActionBar();
				if (actionBar != null){
					actionBar.setDisplayUseLogoEnabled(false);
					actionBar.setDisplayShowHomeEnabled(false);
					actionBar.setDisplayShowTitleEnabled(false);
					actionBar.setBackgroundDrawable(null);
					actionBar.setDisplayShowCustomEnabled(false);
					// With a hardware menu key the overlaid action bar is hidden entirely, not
					// just left transparent.
					if (menuKey){
						actionBar.hide();
					}
				}
			} else {
				if (android.os.Build.VERSION.SDK_INT >= 14) {
					ActionBar actionBar = activity.getActionBar();
					if (actionBar != null) {
						actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
						actionBar.setHomeButtonEnabled(true);
						actionBar.setDisplayHomeAsUpEnabled(true);
						// The title is switched off and then on again; the resulting state shows
						// the title.
						actionBar.setDisplayShowTitleEnabled(false);
						actionBar.setDisplayShowTitleEnabled(true);
					}
				}
			}
		}
		
		// Set Strict mode
		if (android.os.Build.VERSION.SDK_INT >= 9) {
			// permitAll disables every StrictMode thread check for the calling thread, so disk or
			// network work on it is not flagged.
			final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll()
					.build();
			StrictMode.setThreadPolicy(policy);
		}

		setScreenBrightness(activity);
		
		// Set Lock orientation
		String lockOrientationName = preference.getString(ChallengerViewer.PROPERTY_LOCK_ORIENTATION, LockOrientation.DEFAULT.name());
		LockOrientation lockType = null;
		// Any stored name that is not a LockOrientation constant falls back to
		// LockOrientation.DEFAULT.
		try{
			lockType = LockOrientation.valueOf(lockOrientationName);
		} catch(Exception e){
			lockType = LockOrientation.DEFAULT;
		}
		CoreHelper.setLockOrientation(activity, lockType);
	}

	/**
	 * Applies the screen brightness stored in preference, if any.
	 * @param activity
	 */
	public static final void setScreenBrightness(Activity activity) {
		SharedPreferences preference = Preference.getPreference(activity);
		
		// Set brightness
		int brightness = preference.getInt(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, -1);
		// Only positive values are applied; the default of -1, and 0, leave the window brightness
		// unchanged. The stored 0–255 value is scaled to the 0–1 range the window expects, for
		// example 128 becomes 128/255 ≈ 0.502.
		if (brightness > 0){
			Window w = activity.getWindow();
			WindowManager.LayoutParams lp = w.getAttributes();
			lp.screenBrightness = (float)brightness/(float)255;
			w.setAttributes(lp);
		}
	}

	/**
	 * Returns <code>true</code> if the currently used theme as an overlayed action bar
	 */
	protected abstract boolean isOverlayedTitle();

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		PowerManager powerManager =(PowerManager)getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn = false;
		// isInteractive is used from API 20 and isScreenOn below it; both report whether the
		// device is in an interactive state.
		if (android.os.Build.VERSION.SDK_INT >= 20) {
			isScreenOn = powerManager.isInteractive();
		} else {
			isScreenOn = powerManager.isScreenOn();
		}

		// screen off means the user has pushed the power off button
		ChallengerViewer.setOnTopDisplay(!isScreenOn);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		// The flag is set before the superclass callback runs.
		ChallengerViewer.setOnTopDisplay(true);
		super.onResume();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	public void onRestart() {
		ChallengerViewer.setOnTopDisplay(true);
		super.onRestart();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		ChallengerViewer.setOnTopDisplay(true);
		super.onStart();
	}

}

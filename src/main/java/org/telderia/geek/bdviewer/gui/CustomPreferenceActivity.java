/*
 * Preference screen base that applies the shared start-up setup and then, from API 11, colours the
 * action bar when the stored default view theme is COLORFUL. It also keeps ChallengerViewer's
 * on-top display flag updated across the lifecycle, in the same way as CustomActivity. Unlike the
 * other bases, it reapplies the stored screen brightness on every resume.
 */
package org.telderia.geek.bdviewer.gui;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceActivity;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.gui.option.DefaultViewTheme;

public class CustomPreferenceActivity extends PreferenceActivity {

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Here customInit runs before super.onCreate, so the theme and window feature requests are
		// in place before PreferenceActivity builds its own content.
		CustomActivity.customInit(this, false);

		super.onCreate(savedInstanceState);

		if (android.os.Build.VERSION.SDK_INT >= 11) {
			SharedPreferences preference = Preference.getPreference(this);
			String themeName = preference.getString(ChallengerViewer.PROPERTY_DEFAULT_VIEW_THEME,DefaultViewTheme.DEFAULT.name());
			DefaultViewTheme theme = null;
			try{
				// A stored name that does not match a DefaultViewTheme constant falls back to
				// DefaultViewTheme.DEFAULT. Only COLORFUL changes the action bar.
				theme = DefaultViewTheme.valueOf(DefaultViewTheme.class, themeName);
			} catch(Exception e){
				theme = DefaultViewTheme.DEFAULT;
			}
			if (theme == DefaultViewTheme.COLORFUL){
				ActionBar actionBar = getActionBar();
				if (actionBar != null){
					actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
							R.color.summer_options)));
					// The title is switched off and then on again; the resulting state shows the
					// title.
					actionBar.setDisplayShowTitleEnabled(false);
					actionBar.setDisplayShowTitleEnabled(true);
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		PowerManager powerManager =(PowerManager)getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn = false;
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
		// Brightness is reapplied on each resume, not only at creation, so a stored value that
		// changed in the meantime is picked up.
		CustomActivity.setScreenBrightness(this);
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

	/**
	 *  (non-Javadoc)
	 * @see android.preference.PreferenceActivity#isValidFragment(java.lang.String)
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Every fragment name is accepted, so any fragment class can be embedded in this screen.
		return true;
	}
	
}

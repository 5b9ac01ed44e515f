/*
 * List activity that behaves like CustomActivity. onCreate applies the shared preference-driven
 * setup through CustomActivity.customInit with a non-overlaid action bar. Start, restart and
 * resume set ChallengerViewer's on-top display flag. On pause the flag is set to the opposite of
 * the screen's interactive state, so it remains true only if the screen has gone off.
 */
package org.telderia.geek.bdviewer.gui;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;

import org.telderia.geek.bdviewer.ChallengerViewer;

public class CustomListActivity extends ListActivity {
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any content view is set, because customInit requests window features.
		CustomActivity.customInit(this, false);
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

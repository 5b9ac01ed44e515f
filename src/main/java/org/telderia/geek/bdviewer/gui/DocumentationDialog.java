/*
 * Activity that shows the bundled HTML documentation in a WebView with JavaScript enabled. It uses
 * the shared start-up setup with a non-overlaid action bar. When the stored default view theme is
 * COLORFUL, from API 11, it tints the action bar. It then loads a Russian page or the default page
 * from the app's assets, depending on the device's default locale.
 */
package org.telderia.geek.bdviewer.gui;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.Locale;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.gui.option.DefaultViewTheme;

public class DocumentationDialog extends CustomActivity {

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.documentation_view);
		
		WebView webView = (WebView)findViewById(R.id.documentation_webview);
		// JavaScript is enabled before any URL is loaded, so scripts in the documentation page run
		// from the first load.
		webView.getSettings().setJavaScriptEnabled(true);
		
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			SharedPreferences preference = Preference.getPreference(this);
			String themeName = preference.getString(ChallengerViewer.PROPERTY_DEFAULT_VIEW_THEME,DefaultViewTheme.DEFAULT.name());
			DefaultViewTheme theme = null;
			try{
				// An unrecognised stored name falls back to DefaultViewTheme.DEFAULT. Only
				// COLORFUL recolours the action bar.
				theme = DefaultViewTheme.valueOf(DefaultViewTheme.class, themeName);
			} catch(Exception e){
				theme = DefaultViewTheme.DEFAULT;
			}
			if (theme == DefaultViewTheme.COLORFUL){
				ActionBar actionBar = getActionBar();
				if (actionBar != null){
					actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
							R.color.summer_documentation)));
					actionBar.setDisplayShowTitleEnabled(false);
					actionBar.setDisplayShowTitleEnabled(true);
				}
			}
		}

		Locale def = Locale.getDefault();
		String country = null;
		if (def != null){
			country = def.getISO3Country();
		}
		// The page is chosen by country, not by language. getISO3Country returns a three-letter
		// code, for example "RUS" for ru_RU, which lowercases to "rus" and selects the Russian
		// page. Every other country, including ru with no country, gets the default page.
		if ((country != null) && (country.toLowerCase().trim().equals("rus"))){
			webView.loadUrl("file:///android_asset/ru/documentation.htm");
		} else {
			webView.loadUrl("file:///android_asset/documentation.htm");
		}

	}

	/*
	 * (non-Javadoc)
	 * @see org.telderia.geek.bdviewer.gui.CustomActivity#isOverlayedTitle()
	 */
	@Override
	protected boolean isOverlayedTitle() {
		return false;
	}

}

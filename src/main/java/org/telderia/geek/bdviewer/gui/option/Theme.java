/*
 * Describes the selectable themes. Each constant pairs a localized label with a minimum Android
 * API level, a style resource, a matching no-action-bar style and a text color resource.
 * valuesForCurrentSDK filters the constants against the running API level, and the getters hand
 * out the resource ids. Labels are read when the enum class first loads, so the application
 * context must already exist.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum Theme {
	CLASSIC_GREEN(R.string.option_theme_classic_green, 1, R.style.MyThemeClassic, R.style.MyThemeClassicNoActionBar, R.color.text_color_green),
	CLASSIC_RED(R.string.option_theme_classic_red, 1, R.style.MyThemeClassic, R.style.MyThemeClassicNoActionBar, R.color.text_color_red),
	CLASSIC_BLUE(R.string.option_theme_classic_blue, 1, R.style.MyThemeClassic, R.style.MyThemeClassicNoActionBar, R.color.text_color_blue),
	CLASSIC_WHITE(R.string.option_theme_classic_white, 1, R.style.MyThemeClassic, R.style.MyThemeClassicNoActionBar, R.color.text_color_white),
	DARK(R.string.option_theme_dark, 11, R.style.MyThemeDark, R.style.MyThemeDarkNoActionBar, R.color.text_color_blue_light),
	LIGHT(R.string.option_theme_light, 11, R.style.MyThemeLight, R.style.MyThemeLightNoActionBar, R.color.text_color_blue_light),
	MATERIAL_DESIGN_DARK(R.string.option_theme_material_design_dark, 21, R.style.MyThemeMaterialDesignDark, R.style.MyThemeMaterialDesignDarkNoActionBar, R.color.text_color_blue_light),
	MATERIAL_DESIGN_LIGHT(R.string.option_theme_material_design_light, 21, R.style.MyThemeMaterialDesignLight, R.style.MyThemeMaterialDesignLightNoActionBar, R.color.text_color_blue_light);

	public static final Theme DEFAULT = CLASSIC_GREEN;
	private final String text;
	/**
	 * This is the lowest Build.VERSION.SDK_INT at which the theme is offered. The four classic
	 * themes use 1, so they pass on every device.
	 */
	private final int minSdk;
	private final int resourceId;
	private final int noActionBarResourceId;
	private final int textColorId;

	Theme(int textId, int minSdk, int resourceId, int noActionBarResourceId, int textColorId) {
		text = ChallengerViewer.getContext().getString(textId);
		this.minSdk = minSdk;
		this.resourceId = resourceId;
		this.noActionBarResourceId = noActionBarResourceId;
		this.textColorId = textColorId;
	}
	
	/**
	 * Keeps declaration order and returns a new array on each call. For example, on API 19 DARK
	 * and LIGHT (minimum 11) pass but both material themes (minimum 21) fail, giving six entries.
	 */
	public static final Theme[] valuesForCurrentSDK() {
		Theme[] values = values();
		List<Theme> validValues = new ArrayList<Theme>(values.length);
		
		int currentSdk = Build.VERSION.SDK_INT;
		
		for (Theme th: values) {
			if (th.validForSdk(currentSdk)) {
				validValues.add(th);
			}
		}
		
		return validValues.toArray(new Theme[0]);
	}

	/**
	 * The bound is inclusive, so a device at API 21 exactly qualifies for the material themes.
	 */
	private boolean validForSdk(int currentSdk) {
		return currentSdk >= minSdk;
	}
	
	public int getResourceId() {
		return resourceId;
	}

	public int getNoActionBarResourceId() {
		return noActionBarResourceId;
	}

	public int getTextColorId() {
		return textColorId;
	}

	@Override
	public String toString() {
		return text;
	}
}

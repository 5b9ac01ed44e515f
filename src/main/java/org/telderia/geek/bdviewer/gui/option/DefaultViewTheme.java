/*
 * Themes for the default view grid, each with two layout pairs, with and without a previous-item
 * entry, and a localized label. The getters choose between the plain and _xml layout of a pair
 * from the running API level.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.os.Build;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum DefaultViewTheme {
    /**
     * DARK uses the winter layouts and label, COLORFUL the summer ones; constructor order is
     * plain, with previous item, then the two _xml forms.
     */
    DARK(R.layout.default_view_grid_winter, R.layout.default_view_grid_with_previous_item_winter, R.layout.default_view_grid_winter_xml,
            R.layout.default_view_grid_with_previous_item_winter_xml, R.string.option_default_view_theme_winter), COLORFUL(R.layout.default_view_grid_summer,
            R.layout.default_view_grid_with_previous_item_summer, R.layout.default_view_grid_summer_xml,
            R.layout.default_view_grid_with_previous_item_summer_xml, R.string.option_default_view_theme_summer);

    public static final DefaultViewTheme DEFAULT = COLORFUL;

    private final String                 text;
    
    private final int layoutWithoutPreviousItem;
    private final int layoutWithPreviousItem;
    private final int layoutWithoutPreviousItemXml;
    private final int layoutWithPreviousItemXml;
    
    /**
     * The label is read from the application context when the enum first loads, so that context
     * must already exist.
     */
    private DefaultViewTheme(int layoutWithoutPreviousItem, int layoutWithPreviousItem, int layoutWithoutPreviousItemXml,
	    int layoutWithPreviousItemXml, int textId) {
	this.text = ChallengerViewer.getContext().getString(textId);
	this.layoutWithoutPreviousItem = layoutWithoutPreviousItem;
	this.layoutWithPreviousItem = layoutWithPreviousItem;
	this.layoutWithoutPreviousItemXml = layoutWithoutPreviousItemXml;
	this.layoutWithPreviousItemXml = layoutWithPreviousItemXml;
    }

    /**
     * On API level 22 or higher the _xml layout is returned, below it the plain one; e.g. COLORFUL
     * on level 21 gives default_view_grid_summer.
     */
    public int getLayoutIdWithoutPreviousItem() {
	return (Build.VERSION.SDK_INT >= 22 ? layoutWithoutPreviousItemXml : layoutWithoutPreviousItem);
    }
    
    public int getLayoutIdWithPreviousItem() {
	return (Build.VERSION.SDK_INT >= 22 ? layoutWithPreviousItemXml : layoutWithPreviousItem);
    }
    
    @Override
    public String toString() {
	return text;
    }
}

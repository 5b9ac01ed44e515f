/*
 * Builds the display settings page: one root group, visible in every environment. Its entries set
 * how comics are laid out, scrolled, fitted, oriented, cropped, bordered, numbered, split per page
 * and rotated. Further entries set the next- and previous-page auto-load behaviour, the
 * already-read overlay and the progress bar size. Each entry is tied to its own stored property,
 * starts from its enum's default and is marked comics-only at basic level. All entries but one are
 * string lists built from an enum's values; the already-read overlay is a yes/no toggle.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.annotation.SuppressLint;
import android.preference.PreferenceScreen;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Display preference fragment
 * 
 */
@SuppressLint("NewApi")
public final class OptionDisplayPreferenceFragment extends AbstractOptionPreferenceFragment {

	@Override
	protected PreferenceScreen createPreferenceHierarchy() {
		final PreferenceScreen root = createGroup(R.string.option_group_display, R.string.help_option_group_display, OptionEnvironment.ALL,
				OptionAdvanceMode.BASIC);

		// String list options take the enum's values as the choices and its DEFAULT constant as
		// the initial selection.
		createStringListOption(root, R.string.option_comic_view_display, R.string.help_comic_view_display, ComicViewDisplay.values(),
				ComicViewDisplay.DEFAULT, ChallengerViewer.PROPERTY_COMIC_VIEW_DISPLAY_MODE, OptionEnvironment.COMICS, OptionAdvanceMode.BASIC);
		createStringListOption(root, R.string.option_scrolling_orientation, R.string.help_scrolling_orientation, ScrollingOrientation.values(),
				ScrollingOrientation.DEFAULT, ChallengerViewer.PROPERTY_SCROLLING_ORIENTATION, OptionEnvironment.COMICS, OptionAdvanceMode.BASIC);
		createStringListOption(root, R.string.option_fitting_type, R.string.help_fitting_type, FittingType.values(), FittingType.DEFAULT,
				ChallengerViewer.PROPERTY_FITTING_TYPE, OptionEnvironment.COMICS, OptionAdvanceMode.BASIC);
		createStringListOption(root, R.string.option_reading_orientation, R.string.help_reading_orientation, ReadingOrientation.values(),
				ReadingOrientation.DEFAULT, ChallengerViewer.PROPERTY_READING_ORIENTATION, OptionEnvironment.COMICS, OptionAdvanceMode.BASIC);
		createStringListOption(root, R.string.option_thumbnail_type, R.string.help_thumbnail_type, ThumbNailType.values(), ThumbNailType.DEFAULT,
				ChallengerViewer.PROPERTY_THUMBNAIL_TYPE, OptionEnvironment.COMICS, OptionAdvanceMode.BASIC);
		createStringListOption(root, R.string.option_border_cropping, R.string.help_border_cropping, BorderCropping.values(), BorderCropping.DEFAULT,
				ChallengerViewer.PROPERTY_BORDER_CROPPING, OptionEnvironment.COMICS, OptionAdvanceMode.BASIC);
		createStringListOption(root, R.string.option_border_type, R.string.help_border_type, Border.values(), Border.DEFAULT,
				ChallengerViewer.PROPERTY_BORDER_TYPE, OptionEnvironment.COMICS, OptionAdvanceMode.BASIC);
		createStringListOption(root, R.string.option_page_number_type, R.string.help_page_number_type, ComicsInfoFormat.values(),
				ComicsInfoFormat.DEFAULT, ChallengerViewer.PROPERTY_PAGE_NUMBER_TYPE, OptionEnvironment.COMICS, OptionAdvanceMode.BASIC);
		createStringListOption(root, R.string.option_bitmap_per_page, R.string.help_bitmap_per_page, BitmapPerPage.values(), BitmapPerPage.DEFAULT,
				ChallengerViewer.PROPERTY_BITMAP_PER_PAGE, OptionEnvironment.COMICS, OptionAdvanceMode.BASIC);
		createStringListOption(root, R.string.option_rotate_double_pages, R.string.help_rotate_double_pages, RotateDoublePages.values(),
				RotateDoublePages.DEFAULT, ChallengerViewer.PROPERTY_ROTATE_DOUBLE_PAGES, OptionEnvironment.COMICS, OptionAdvanceMode.BASIC);
		// NextPageAutoLoad.DEFAULT is NOTHING, so that is the preselected choice until the user
		// picks another.
		createStringListOption(root, R.string.option_nextpage_autoload, R.string.help_nextpage_autoload, NextPageAutoLoad.values(),
				NextPageAutoLoad.DEFAULT, ChallengerViewer.PROPERTY_NEXT_PAGE_AUTOLOAD, OptionEnvironment.COMICS, OptionAdvanceMode.BASIC);
		createStringListOption(root, R.string.option_previouspage_autoload, R.string.help_previouspage_autoload, PreviousPageAutoLoad.values(),
				PreviousPageAutoLoad.DEFAULT, ChallengerViewer.PROPERTY_PREVIOUS_PAGE_AUTOLOAD, OptionEnvironment.COMICS, OptionAdvanceMode.BASIC);
		// The overlay is the only toggle on this page; its initial value is whether the default
		// AlreadyReadOverlay is active.
		createBooleanOption(root, R.string.option_already_read_overlay_type, R.string.help_already_read_overlay_type,
				AlreadyReadOverlay.DEFAULT.isActive(), ChallengerViewer.PROPERTY_ALREADY_READ_OVERLAY_ACTIVE, OptionEnvironment.COMICS,
				OptionAdvanceMode.BASIC);
		createStringListOption(root, R.string.option_progressbar_size, R.string.help_progressbar_size, ProgressBarSize.values(),
				ProgressBarSize.DEFAULT, ChallengerViewer.PROPERTY_PROGRESSBAR_SIZE, OptionEnvironment.COMICS, OptionAdvanceMode.BASIC);

		return root;
	}
}

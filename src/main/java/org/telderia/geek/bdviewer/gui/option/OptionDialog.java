/*
 * Keeps the viewer's settings screen. On creation it copies each stored setting it reads from
 * SharedPreferences into its own launch Intent. It then builds an expandable list of option groups
 * and filters it by whether the current file is an EPUB, another file, or no file at all. Tapping
 * an item opens a chooser dialog, and each choice is written both to the Intent extras and to
 * SharedPreferences. The back key returns that Intent as an OK result, while picking a history
 * entry loads that entry's provider and returns its paths instead. initProperties must run before
 * initOption, because the history items are read back from the Intent extras it fills.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.history.HistoryInfo;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.thread.CustomThread;
import org.telderia.geek.bdviewer.gui.AboutDialog;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.gui.CustomExpandableListActivity;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderFactory;
import org.telderia.geek.bdviewer.provider.ftp.FtpProvider;
import org.telderia.geek.bdviewer.provider.property.PropertyProvider;
import org.telderia.geek.bdviewer.provider.property.PropertyProviderFactory;
import org.telderia.geek.bdviewer.provider.samba.SambaProvider;
import org.telderia.geek.bdviewer.provider.sftp.SFtpProvider;
import org.telderia.geek.bdviewer.provider.webdav.WebDavProvider;

/**
 * Expandable-list activity whose rows carry dialog ids. The same int constants drive three places:
 * the option items built in initOption, the dispatch in onChildClick, and the dialog construction
 * in onCreateDialog and onPrepareDialog.
 */
public final class OptionDialog extends CustomExpandableListActivity
{
   /**
    * Dialog ids that link each option row to its chooser. Where two of them appear as case labels
    * in the same switch they must differ, or the switch fails to compile. Every one must also stay
    * below DIALOG_HISTORY_OFFSET, because onChildClick treats any id at or above it as a history
    * slot.
    */
   public static final int DIALOG_ABOUT = 15;
   public static final int DIALOG_AGGRESSIVE_CACHE = 57;
   public static final int DIALOG_ALREADY_READ_OVERLAY = 26;
   public static final int DIALOG_ANIMATEDSCROLL_SPEED = 9;
   public static final int DIALOG_AUTOLOAD = 18;
   public static final int DIALOG_AUTOSCROLL_SPEED = 8;
   public static final int DIALOG_BITMAP_CACHE = 3;
   public static final int DIALOG_BITMAP_FILTER = 11;
   public static final int DIALOG_BITMAP_MEMORY_PROTECTION = 16;
   public static final int DIALOG_BITMAP_PER_PAGE = 12;
   public static final int DIALOG_BITMAP_SCALE = 2;
   public static final int DIALOG_BOOK_BACK_KEY_ACTION = 43;
   public static final int DIALOG_BOOK_DOUBLE_PRESS_ACTION = 45;
   public static final int DIALOG_BOOK_LONG_PRESS_ACTION = 44;
   public static final int DIALOG_BORDER_CROPPING = 36;
   public static final int DIALOG_BORDER_TYPE = 6;
   public static final int DIALOG_CACHE_LOCATION = 14;
   public static final int DIALOG_CLEAR_CACHE = 34;
   public static final int DIALOG_COMICS_INFO_FORMAT_TYPE = 46;
   public static final int DIALOG_COMIC_BACK_KEY_ACTION = 39;
   public static final int DIALOG_COMIC_DOUBLE_PRESS_ACTION = 41;
   public static final int DIALOG_COMIC_DOUBLE_PRESS_ZOOM_SCALE = 42;
   public static final int DIALOG_COMIC_LONG_PRESS_ACTION = 40;
   public static final int DIALOG_COMIC_VIEW_DISPLAY_MODE = 28;
   public static final int DIALOG_COVER_GENERATION_MODE = 30;
   public static final int DIALOG_DEFAULT_VIEW_BACK_KEY_ACTION = 52;
   public static final int DIALOG_DEFAULT_VIEW_THEME = 58;
   public static final int DIALOG_FILE_CACHE = 61;
   public static final int DIALOG_FITTING_TYPE = 5;
   public static final int DIALOG_HIGH_RES_BITMAP_RANGE = 51;
   public static final int DIALOG_HISTORY_CLEAR = 23;
   /**
    * History rows get this base plus their slot index 0 to 9, so their ids run from 1000 to 1009.
    * onChildClick subtracts the base to get the slot back; for example, id 1004 reads the extras
    * suffixed with 4.
    */
   public static final int DIALOG_HISTORY_OFFSET = 1000;
   public static final int DIALOG_KEEP_SCREEN_ON = 29;
   public static final int DIALOG_KILL_PROCESS = 62;
   public static final int DIALOG_LIBRARY_AUTOLOAD = 22;
   public static final int DIALOG_LIBRARY_AUTOREFRESH = 25;
   public static final int DIALOG_LIBRARY_BACK_KEY_ACTION = 55;
   public static final int DIALOG_LIBRARY_COLLECTION_GROUPING = 35;
   public static final int DIALOG_LIBRARY_COVER_SIZE = 19;
   public static final int DIALOG_LIBRARY_DISPLAY_MODE = 20;
   public static final int DIALOG_LIBRARY_GRID_ITEM_DISPLAY_MODE = 48;
   public static final int DIALOG_LIBRARY_TEXT_TYPE = 49;
   public static final int DIALOG_LOCK_ROTATION = 24;
   public static final int DIALOG_NEXT_PAGE_AUTOLOAD = 21;
   public static final int DIALOG_PAGE_NUMBER_POSITION = 47;
   public static final int DIALOG_PREVIOUS_PAGE_AUTOLOAD = 27;
   public static final int DIALOG_PROGRESSBAR_SIZE = 33;
   public static final int DIALOG_READING_ORIENTATION = 37;
   public static final int DIALOG_RESTORE_DEFAULT = 53;
   public static final int DIALOG_ROTATE_DOUBLE_PAGES = 56;
   public static final int DIALOG_SCALE_FILTER = 59;
   public static final int DIALOG_SCREEN_BRIGHTNESS = 10;
   public static final int DIALOG_SCROLLING_ORIENTATION = 4;
   public static final int DIALOG_SCROLL_STEP = 13;
   public static final int DIALOG_SHOW_MENU = 38;
   public static final int DIALOG_SWIPE = 32;
   public static final int DIALOG_TAP_TO_NEXT_PREVIOUS = 50;
   public static final int DIALOG_THEME = 31;
   public static final int DIALOG_THUMBNAIL_TYPE = 1;
   public static final int DIALOG_TOGGLE_FULLSCREEN = 17;
   public static final int DIALOG_UPSCALE_SMALL_IMAGE = 60;
   public static final int DIALOG_VELOCITY_TYPE = 7;
   public static final int DIALOG_VOLUME_BUTTON_ACTION = 54;

   /**
    * Receives the errors raised when the system brightness setting cannot be read.
    */
   private static final Logger LOG = LoggerBuilder.getLogger(OptionDialog.class.getName());

   /**
    * Upper end of the brightness scale. Seek bar progress p in percent becomes p * 255 / 100, and
    * the window brightness becomes that value / 255, which gives a 0 to 1 fraction.
    */
   private static final int MAX_BRIGHTNESS_VALUE = 255;
   /**
    * Upper end of the stored autoscroll speed. Progress p becomes 750 * p / 100, so 100 gives 750
    * and 50 gives 375, and any result below 1 is clamped to 1.
    */
   private static final long MAX_AUTOSCROLL_VALUE = 750L;

   /**
    * Set once in onCreate from the current file name. filterOptionItems uses it to decide which
    * rows are shown.
    */
   private OptionEnvironment environment;
   /**
    * The filtered list the adapter displays. onChildClick indexes it by group and child position,
    * so it must be the same list the adapter holds; initOption replaces both together.
    */
   private ArrayList<OptionGroup> optionGroups;

   /**
    * Picks the filter environment, sets the layout, colours the action bar for the COLORFUL theme,
    * then fills the Intent and builds the list, in that order.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Compute environment filter (used to hide items depending on the
      // currently opened file).
      SharedPreferences prefs = Preference.getPreference(this);
      // A temporary file id takes precedence. The persistent current file id is consulted only
      // when no temporary one is stored.
      String fileId = prefs.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_TEMP_ID, null);
      if (fileId == null)
         fileId = prefs.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, null);
      if (fileId != null)
      {
         // The extension test ignores case, so "Tome.EPUB" selects BOOKS. Any other name, such as
         // "issue.cbz" or a name with no extension, selects COMICS.
         if (fileId.toLowerCase().endsWith(".epub"))
            environment = OptionEnvironment.BOOKS;
         else
            environment = OptionEnvironment.COMICS;
      }
      else
         environment = OptionEnvironment.ALL;

      // The layout must be in place before initOption calls getExpandableListView.
      setContentView(R.layout.options);

      // getActionBar exists only from Honeycomb onwards, so older releases skip the whole theme
      // block.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      {
         // Define action bar background depending on current theme.
         SharedPreferences preference = Preference.getPreference(this);
         String themeName = preference.getString(ChallengerViewer.PROPERTY_DEFAULT_VIEW_THEME,
               DefaultViewTheme.DEFAULT.name());
         DefaultViewTheme theme = null;
         try
         {
            // Enum.valueOf throws for a stored name that matches no constant. The catch below
            // turns such a value into DEFAULT instead of failing onCreate.
            theme = Enum.valueOf(DefaultViewTheme.class, themeName);
         }
         catch (Exception e)
         {
            theme = DefaultViewTheme.DEFAULT;
         }

         // Only the COLORFUL theme changes the action bar; any other theme leaves the platform
         // default in place.
         if (theme == DefaultViewTheme.COLORFUL)
         {
            ActionBar bar = getActionBar();
            // An activity without an action bar returns null here, and the recolouring is then
            // skipped.
            if (bar != null)
            {
               bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.summer_options)));

               // The title is switched off and straight back on after the background changes. The
               // resulting state is a visible title.
               bar.setDisplayShowTitleEnabled(false);
               bar.setDisplayShowTitleEnabled(true);
            }
         }
      }
      
      // initProperties fills the Intent extras that addHistoryOptionItems reads inside initOption,
      // so this order must be kept.
      initProperties();
      initOption();
   }

   /**
    * Rebuilds the full option tree from scratch and installs a new adapter. Besides onCreate, it
    * runs again after history or cache clearing so the list reflects the new state.
    */
   private void initOption()
   {
      ExpandableListView elv = getExpandableListView();

      // The unfiltered tree. Each group and row is tagged with an environment, and rows are pruned
      // later by filterOptionItems.
      ArrayList<OptionGroup> initialOptionGroups = new ArrayList<OptionGroup>();

      // History group
      OptionGroup historyGroup = new OptionGroup(R.string.option_group_history, R.string.help_option_group_history,
            OptionEnvironment.ALL);
      // The history group comes first. Its entries are added before the clear item, so the clear
      // command sits last in the group.
      initialOptionGroups.add(historyGroup);
      addHistoryOptionItems(historyGroup);

      // Every row takes a title string, a help string, the dialog id onChildClick dispatches on,
      // and the environment it belongs to.
      Option optionItem = new OptionUsingResourceId(R.string.option_history_clear, R.string.help_history_clear,
            DIALOG_HISTORY_CLEAR, OptionEnvironment.ALL);
      historyGroup.addOption(optionItem);

      // Display group
      OptionGroup displayGroup = new OptionGroup(R.string.option_group_display, R.string.help_option_group_display,
            OptionEnvironment.ALL);
      initialOptionGroups.add(displayGroup);

      // Rows tagged COMICS stay only when their matchEnvironment accepts the environment chosen in
      // onCreate.
      optionItem = new OptionUsingResourceId(R.string.option_comic_view_display, R.string.help_comic_view_display,
            DIALOG_COMIC_VIEW_DISPLAY_MODE, OptionEnvironment.COMICS);
      displayGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_scrolling_orientation, R.string.help_scrolling_orientation,
            DIALOG_SCROLLING_ORIENTATION, OptionEnvironment.COMICS);
      displayGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_fitting_type, R.string.help_fitting_type,
            DIALOG_FITTING_TYPE, OptionEnvironment.COMICS);
      displayGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_reading_orientation, R.string.help_reading_orientation,
            DIALOG_READING_ORIENTATION, OptionEnvironment.COMICS);
      displayGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_thumbnail_type, R.string.help_thumbnail_type,
            DIALOG_THUMBNAIL_TYPE, OptionEnvironment.COMICS);
      displayGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_border_cropping, R.string.help_border_cropping,
            DIALOG_BORDER_CROPPING, OptionEnvironment.COMICS);
      displayGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_border_type, R.string.help_border_type, DIALOG_BORDER_TYPE,
            OptionEnvironment.COMICS);
      displayGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_page_number_type, R.string.help_page_number_type,
            DIALOG_COMICS_INFO_FORMAT_TYPE, OptionEnvironment.COMICS);
      displayGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_bitmap_per_page, R.string.help_bitmap_per_page,
            DIALOG_BITMAP_PER_PAGE, OptionEnvironment.COMICS);
      displayGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_rotate_double_pages, R.string.help_rotate_double_pages,
            DIALOG_ROTATE_DOUBLE_PAGES, OptionEnvironment.COMICS);
      displayGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_nextpage_autoload, R.string.help_nextpage_autoload,
            DIALOG_NEXT_PAGE_AUTOLOAD, OptionEnvironment.COMICS);
      displayGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_previouspage_autoload,
            R.string.help_previouspage_autoload, DIALOG_PREVIOUS_PAGE_AUTOLOAD, OptionEnvironment.COMICS);
      displayGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_already_read_overlay_type,
            R.string.help_already_read_overlay_type, DIALOG_ALREADY_READ_OVERLAY, OptionEnvironment.COMICS);
      displayGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_progressbar_size, R.string.help_progressbar_size,
            DIALOG_PROGRESSBAR_SIZE, OptionEnvironment.COMICS);
      displayGroup.addOption(optionItem);

      // Library group
      OptionGroup libraryGroup = new OptionGroup(R.string.option_group_library, R.string.help_option_group_library,
            OptionEnvironment.ALL);
      initialOptionGroups.add(libraryGroup);

      // Library rows tagged ALL are checked against the same environment as the rest.
      optionItem = new OptionUsingResourceId(R.string.option_library_display, R.string.help_library_display,
            DIALOG_LIBRARY_DISPLAY_MODE, OptionEnvironment.ALL);
      libraryGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_library_cover_size, R.string.help_library_cover_size,
            DIALOG_LIBRARY_COVER_SIZE, OptionEnvironment.ALL);
      libraryGroup.addOption(optionItem);

      // Cover generation is the only COMICS row in the library group; its neighbours are tagged
      // ALL.
      optionItem = new OptionUsingResourceId(R.string.option_library_cover_generation,
            R.string.help_library_cover_generation, DIALOG_COVER_GENERATION_MODE, OptionEnvironment.COMICS);
      libraryGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_library_autoload, R.string.help_library_autoload,
            DIALOG_LIBRARY_AUTOLOAD, OptionEnvironment.ALL);
      libraryGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_library_autorefresh,
            R.string.help_option_library_autorefresh, DIALOG_LIBRARY_AUTOREFRESH, OptionEnvironment.ALL);
      libraryGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_library_collection_grouping,
            R.string.help_library_collection_grouping, DIALOG_LIBRARY_COLLECTION_GROUPING, OptionEnvironment.ALL);
      libraryGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_library_grid_item_display,
            R.string.help_library_grid_item_display, DIALOG_LIBRARY_GRID_ITEM_DISPLAY_MODE, OptionEnvironment.ALL);
      libraryGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_library_text_type, R.string.help_library_text_type,
            DIALOG_LIBRARY_TEXT_TYPE, OptionEnvironment.ALL);
      libraryGroup.addOption(optionItem);

      // Animation group
      OptionGroup animationGroup = new OptionGroup(R.string.option_group_animation, R.string.help_option_group_animation, OptionEnvironment.ALL);
      initialOptionGroups.add(animationGroup);

      // Every row in the animation group is tagged COMICS, so whether this group appears depends
      // entirely on how those rows match.
      optionItem = new OptionUsingResourceId(R.string.option_velocity_type, R.string.help_velocity_type, DIALOG_VELOCITY_TYPE, OptionEnvironment.COMICS);
      animationGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_tap_to_next_previous, R.string.help_tap_to_next_previous, DIALOG_TAP_TO_NEXT_PREVIOUS, OptionEnvironment.COMICS);
      animationGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_swipe, R.string.help_swipe, DIALOG_SWIPE, OptionEnvironment.COMICS);
      animationGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_autoscroll_type, R.string.help_autoscroll_type, DIALOG_AUTOSCROLL_SPEED, OptionEnvironment.COMICS);
      animationGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_animatedscroll_type, R.string.help_animatedscroll_type, DIALOG_ANIMATEDSCROLL_SPEED, OptionEnvironment.COMICS);
      animationGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_scroll_step, R.string.help_scroll_step, DIALOG_SCROLL_STEP, OptionEnvironment.COMICS);
      animationGroup.addOption(optionItem);

      // Perf group
      OptionGroup perfGroup = new OptionGroup(R.string.option_group_performance, R.string.help_option_group_performance,
            OptionEnvironment.ALL);
      initialOptionGroups.add(perfGroup);

      // In the performance group, memory protection is tagged ALL; the other rows are tagged
      // COMICS.
      optionItem = new OptionUsingResourceId(R.string.option_image_scale, R.string.help_image_size, DIALOG_BITMAP_SCALE, OptionEnvironment.COMICS);
      perfGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_bitmap_filter_type, R.string.help_bitmap_filter_type, DIALOG_BITMAP_FILTER, OptionEnvironment.COMICS);
      perfGroup.addOption(optionItem);
      
      optionItem = new OptionUsingResourceId(R.string.option_upscale_small_image, R.string.help_upscale_small_image, DIALOG_UPSCALE_SMALL_IMAGE, OptionEnvironment.COMICS);
      perfGroup.addOption(optionItem);
      
      optionItem = new OptionUsingResourceId(R.string.option_scale_filter, R.string.help_scale_filter, DIALOG_SCALE_FILTER, OptionEnvironment.COMICS);
      perfGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_bitmap_size_memory_protection,
            R.string.help_bitmap_size_memory_protection, DIALOG_BITMAP_MEMORY_PROTECTION, OptionEnvironment.ALL);
      perfGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_high_res_bitmap_range, R.string.help_high_res_bitmap_range,
            DIALOG_HIGH_RES_BITMAP_RANGE, OptionEnvironment.COMICS);
      perfGroup.addOption(optionItem);

      // Cache group
      OptionGroup cacheGroup = new OptionGroup(R.string.option_group_cache, R.string.help_option_group_cache,
            OptionEnvironment.ALL);
      initialOptionGroups.add(cacheGroup);

      // Every cache row is tagged ALL.
      optionItem = new OptionUsingResourceId(R.string.option_aggressive_cache, R.string.help_aggressive_cache,
            DIALOG_AGGRESSIVE_CACHE, OptionEnvironment.ALL);
      cacheGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_file_cache, R.string.help_file_cache, DIALOG_FILE_CACHE,
            OptionEnvironment.ALL);
      cacheGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_file_cache_size, R.string.help_cache_size,
            DIALOG_BITMAP_CACHE, OptionEnvironment.ALL);
      cacheGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_file_cache_location, R.string.help_cache_location,
            DIALOG_CACHE_LOCATION, OptionEnvironment.ALL);
      cacheGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_clear_file_cache, R.string.help_clear_cache,
            DIALOG_CLEAR_CACHE, OptionEnvironment.ALL);
      cacheGroup.addOption(optionItem);

      // System group
      OptionGroup systemGroup = new OptionGroup(R.string.option_group_system, R.string.help_option_group_system,
            OptionEnvironment.ALL);
      initialOptionGroups.add(systemGroup);

      // The system group mixes ALL rows with COMICS-only and BOOKS-only key action rows.
      optionItem = new OptionUsingResourceId(R.string.option_theme, R.string.help_theme, DIALOG_THEME,
            OptionEnvironment.ALL);
      systemGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_default_view_theme, R.string.help_default_view_theme,
            DIALOG_DEFAULT_VIEW_THEME, OptionEnvironment.ALL);
      systemGroup.addOption(optionItem);
      
      optionItem = new OptionUsingResourceId(R.string.option_home_view_back_key_action, R.string.help_home_view_back_key_action,
            DIALOG_DEFAULT_VIEW_BACK_KEY_ACTION, OptionEnvironment.ALL);
      systemGroup.addOption(optionItem);
      
      optionItem = new OptionUsingResourceId(R.string.option_comics_long_press_action, R.string.help_comics_long_press_action,
            DIALOG_COMIC_LONG_PRESS_ACTION, OptionEnvironment.COMICS);
      systemGroup.addOption(optionItem);
      
      optionItem = new OptionUsingResourceId(R.string.option_comics_back_key_action, R.string.help_comics_back_key_action,
            DIALOG_COMIC_BACK_KEY_ACTION, OptionEnvironment.COMICS);
      systemGroup.addOption(optionItem);
      
      optionItem = new OptionUsingResourceId(R.string.option_comics_double_press_action, R.string.help_comics_double_press_action,
            DIALOG_COMIC_DOUBLE_PRESS_ACTION, OptionEnvironment.COMICS);
      systemGroup.addOption(optionItem);
      
      optionItem = new OptionUsingResourceId(R.string.option_double_tap_zoom_scale, R.string.help_double_tap_zoom_scale,
            DIALOG_COMIC_DOUBLE_PRESS_ZOOM_SCALE, OptionEnvironment.COMICS);
      systemGroup.addOption(optionItem);
      
      // Book action rows are tagged BOOKS, mirroring the comic action rows above them.
      optionItem = new OptionUsingResourceId(R.string.option_books_long_press_action, R.string.help_books_long_press_action,
            DIALOG_BOOK_LONG_PRESS_ACTION, OptionEnvironment.BOOKS);
      systemGroup.addOption(optionItem);
      
      optionItem = new OptionUsingResourceId(R.string.option_books_back_key_action, R.string.help_books_back_key_action,
            DIALOG_BOOK_BACK_KEY_ACTION, OptionEnvironment.BOOKS);
      systemGroup.addOption(optionItem);
      
      optionItem = new OptionUsingResourceId(R.string.option_books_double_press_action, R.string.help_books_double_press_action,
            DIALOG_BOOK_DOUBLE_PRESS_ACTION, OptionEnvironment.BOOKS);
      systemGroup.addOption(optionItem);
      
      optionItem = new OptionUsingResourceId(R.string.option_library_back_key_action, R.string.help_library_back_key_action,
            DIALOG_LIBRARY_BACK_KEY_ACTION, OptionEnvironment.ALL);
      systemGroup.addOption(optionItem);
      
      optionItem = new OptionUsingResourceId(R.string.option_volume_button_action, R.string.help_volume_button_action,
            DIALOG_VOLUME_BUTTON_ACTION, OptionEnvironment.ALL);
      systemGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_lock_rotation, R.string.help_lock_rotation,
            DIALOG_LOCK_ROTATION, OptionEnvironment.ALL);
      systemGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_autoload, R.string.help_option_autoload, DIALOG_AUTOLOAD,
            OptionEnvironment.ALL);
      systemGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_screen_brightness_type,
            R.string.help_screen_brightness_type, DIALOG_SCREEN_BRIGHTNESS, OptionEnvironment.ALL);
      systemGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_keep_screen_on, R.string.help_keep_screen_on,
            DIALOG_KEEP_SCREEN_ON, OptionEnvironment.ALL);
      systemGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_toggle_fullscreen, R.string.help_toggle_fullscreen,
            DIALOG_TOGGLE_FULLSCREEN, OptionEnvironment.ALL);
      systemGroup.addOption(optionItem);
      
      // The show-menu row is offered only on Honeycomb or later, the same level that gates the
      // action bar code in onCreate.
      if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
      {
         optionItem = new OptionUsingResourceId(R.string.option_show_menu, R.string.help_show_menu,
               DIALOG_SHOW_MENU, OptionEnvironment.ALL);
         systemGroup.addOption(optionItem);
      }

      optionItem = new OptionUsingResourceId(R.string.option_kill_process,
            R.string.help_kill_process, DIALOG_KILL_PROCESS, OptionEnvironment.ALL);
      systemGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_reset_option_default,
            R.string.help_reset_option_default, DIALOG_RESTORE_DEFAULT, OptionEnvironment.ALL);
      systemGroup.addOption(optionItem);

      optionItem = new OptionUsingResourceId(R.string.option_about, R.string.help_about, DIALOG_ABOUT,
            OptionEnvironment.ALL);
      systemGroup.addOption(optionItem);

      // Only the filtered copy is kept. initialOptionGroups is dropped after this call.
      optionGroups = filterOptionItems(initialOptionGroups, this.environment);

      ExpandableOptionAdapter adapter = new ExpandableOptionAdapter(this, this.optionGroups);
      elv.setAdapter(adapter);

      // Registers the list for long-press context menus.
      registerForContextMenu(elv);
   }

   /**
    * Returns new groups holding copies of only the matching rows. A group is kept only if it
    * matches itself and still has at least one row after filtering. The input lists are not
    * modified.
    */
   private ArrayList<OptionGroup> filterOptionItems(ArrayList<OptionGroup> initialOptionGroups,
         OptionEnvironment environment)
   {
      ArrayList<OptionGroup> filteredOptionGroups = new ArrayList<OptionGroup>();

      for (OptionGroup group : initialOptionGroups)
      {
         if (group.matchEnvironment(environment))
         {
            // The group is cloned, and then the filtered option clones are added to that copy one
            // by one.
            OptionGroup filteredGroup = (OptionGroup) group.clone();

            int optionItemCount = group.getOptionCount();
            for (int j = 0; j < optionItemCount; j++)
            {
               Option optionItem = group.getOption(j);
               if (optionItem.matchEnvironment(environment))
                  filteredGroup.addOption((Option) optionItem.clone());
            }
            
            // A group whose rows all fail the match is left out entirely, so no empty header is
            // shown.
            if (filteredGroup.getOptionCount() > 0)
               filteredOptionGroups.add(filteredGroup);
         }
      }
      
      return filteredOptionGroups;
   }

   /**
    * Adds one row per filled history slot, reading the slots from the Intent extras that
    * initProperties copied in.
    */
   private void addHistoryOptionItems(OptionGroup historyGroup)
   {
      Intent i = getIntent();
      // Display number shown in the label. It grows only when a row is added, so filled slots 0
      // and 3 are labelled 1 and 2, while their dialog ids stay 1000 and 1003.
      int id = 1;
      // Ten slots, the same count initProperties copies and the history clear loop empties.
      for (int index = 0; index < 10; index++)
      {
         String providerId = i.getStringExtra(ChallengerViewer.PROPERTY_PROVIDER + index);
         String currentFolder = i.getStringExtra(ChallengerViewer.PROPERTY_CURRENT_FOLDER + index);
         String currentFile = i.getStringExtra(ChallengerViewer.PROPERTY_CURRENT_FILE_ID + index);
         String compressedArchive = i.getStringExtra(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME
               + index);

         // A slot is shown only with a provider and a folder, plus a file, an archive or both. A
         // slot missing its provider or folder is skipped.
         if (providerId != null && currentFolder != null && (currentFile != null || compressedArchive != null))
         {
            // The label shows the file name, or the archive name when there is no file; for
            // example "2 : page01.jpg".
            String first    = id + " : " + (currentFile != null ? currentFile : compressedArchive);
            // Builds the help text. With provider P, folder /books, archive a.cbz and file p1.jpg
            // it gives "P : /books/a.cbz/p1.jpg". With the archive only it gives "P :
            // /books/a.cbz", and with the file only "P : /books/p1.jpg".
            String fullPath = providerId + " : " + currentFolder + File.separator + 
                              (compressedArchive != null ? (compressedArchive + (currentFile != null ? File.separator : "")) : "") +
                              (currentFile != null ? currentFile : "");
            // The id carries the slot index, not the display number, so onChildClick reads the
            // extras of the right slot.
            Option optionItem = new OptionUsingString(first, fullPath, DIALOG_HISTORY_OFFSET
                  + index, OptionEnvironment.ALL);
            historyGroup.addOption(optionItem);

            id = id + 1;
         }
      }
   }

   /**
    * Mirrors settings into the launch Intent. Each value it reads from the property provider, or
    * the enum default when nothing is stored, is put under the same key. The Intent is later
    * returned to the caller by onKeyDown or a history selection.
    */
   private void initProperties()
   {
      SharedPreferences prefs = Preference.getPreference(this);
      // Reads go through the property provider built over the shared preferences; the typed
      // getters take the fallback as their second argument.
      PropertyProvider pp = PropertyProviderFactory.getProvider(prefs);

      String providerId = null;
      int index = 0;
      String currentFolder = null;
      String currentFile = null;
      String compressedArchive = null;
      String extra = null;

      Intent i = getIntent();

      // Scale is stored as a float, so it is put as a float extra. The scale dialog compares this
      // value with Float.compare.
      float scale = pp.getFloat(ChallengerViewer.PROPERTY_CURRENT_SCALE, BitmapScale.DEFAULT.getScale());
      i.putExtra(ChallengerViewer.PROPERTY_CURRENT_SCALE, scale);

      // Cache size is a long extra, matching the putLong in the cache size dialog.
      long cacheSize = pp.getLong(ChallengerViewer.PROPERTY_CURRENT_CACHE_SIZE, CacheSize.DEFAULT.getSize());
      i.putExtra(ChallengerViewer.PROPERTY_CURRENT_CACHE_SIZE, cacheSize);

      // Choice settings are kept as enum constant names; createStringOptionDialogBuilder matches
      // and stores them through name().
      String thumbnailType = pp.getString(ChallengerViewer.PROPERTY_THUMBNAIL_TYPE, ThumbNailType.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_THUMBNAIL_TYPE, thumbnailType);

      String scrollingOrientationType = pp.getString(ChallengerViewer.PROPERTY_SCROLLING_ORIENTATION,
            ScrollingOrientation.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_SCROLLING_ORIENTATION, scrollingOrientationType);

      String fittingType = pp.getString(ChallengerViewer.PROPERTY_FITTING_TYPE, FittingType.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_FITTING_TYPE, fittingType);

      String borderCropping = pp.getString(ChallengerViewer.PROPERTY_BORDER_CROPPING, BorderCropping.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_BORDER_CROPPING, borderCropping);

      String borderType = pp.getString(ChallengerViewer.PROPERTY_BORDER_TYPE, Border.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_BORDER_TYPE, borderType);

      String pageNumberType = pp.getString(ChallengerViewer.PROPERTY_PAGE_NUMBER_TYPE, ComicsInfoFormat.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_PAGE_NUMBER_TYPE, pageNumberType);

      String libraryTextType = pp.getString(ChallengerViewer.PROPERTY_LIBRARY_TEXT_TYPE, LibraryText.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_LIBRARY_TEXT_TYPE, libraryTextType);

      String pageNumberPosition = pp.getString(ChallengerViewer.PROPERTY_PAGE_NUMBER_POSITION, PageNumberPosition.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_PAGE_NUMBER_POSITION, pageNumberPosition);

      String velocityType = pp.getString(ChallengerViewer.PROPERTY_VELOCITY_TYPE, Velocity.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_VELOCITY_TYPE, velocityType);

      // Cover size is a float, like the scale, and is matched exactly in its dialog.
      float librarySizeType = pp.getFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE,
            LibraryCoverSize.DEFAULT.getSize());
      i.putExtra(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE, librarySizeType);

      String libraryDisplayMode = pp.getString(ChallengerViewer.PROPERTY_LIBRARY_DISPLAY_MODE,
            LibraryDisplay.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_LIBRARY_DISPLAY_MODE, libraryDisplayMode);

      String libraryGridItemDisplayMode = pp.getString(ChallengerViewer.PROPERTY_LIBRARY_GRID_ITEM_DISPLAY_MODE,
            LibraryGridItemDisplay.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_LIBRARY_GRID_ITEM_DISPLAY_MODE, libraryGridItemDisplayMode);
      
      String highResolutionBitmapRange = pp.getString(ChallengerViewer.PROPERTY_HIGH_RES_BITMAP_RANGE,
         HighResolutionBitmapRange.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_HIGH_RES_BITMAP_RANGE, highResolutionBitmapRange);

      String libraryAutoLoad = pp.getString(ChallengerViewer.PROPERTY_LIBRARY_AUTOLOAD, LibraryAutoLoad.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_LIBRARY_AUTOLOAD, libraryAutoLoad);

      String autoLoadMode = pp.getString(ChallengerViewer.PROPERTY_AUTOLOAD_MODE, AutoLoad.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_AUTOLOAD_MODE, autoLoadMode);

      String libraryAutoRefresh = pp.getString(ChallengerViewer.PROPERTY_LIBRARY_AUTOREFRESH,LibraryAutoRefresh.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_LIBRARY_AUTOREFRESH, libraryAutoRefresh);

      String nextPageAutoLoad = pp.getString(ChallengerViewer.PROPERTY_NEXT_PAGE_AUTOLOAD,
            NextPageAutoLoad.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_NEXT_PAGE_AUTOLOAD, nextPageAutoLoad);

      String previousPageAutoLoad = pp.getString(ChallengerViewer.PROPERTY_PREVIOUS_PAGE_AUTOLOAD,
            PreviousPageAutoLoad.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_PREVIOUS_PAGE_AUTOLOAD, previousPageAutoLoad);

      String comicViewDisplayMode = pp.getString(ChallengerViewer.PROPERTY_COMIC_VIEW_DISPLAY_MODE,
            ComicViewDisplay.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_COMIC_VIEW_DISPLAY_MODE, comicViewDisplayMode);

      String libraryCoverGenerationMode = pp.getString(ChallengerViewer.PROPERTY_LIBRARY_COVER_GENERATION_MODE,
            CoverGeneration.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_LIBRARY_COVER_GENERATION_MODE, libraryCoverGenerationMode);

      String progressBarSizeValue = pp.getString(ChallengerViewer.PROPERTY_PROGRESSBAR_SIZE,
            ProgressBarSize.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_PROGRESSBAR_SIZE, progressBarSizeValue);

      String libraryCollectionGroupingType = pp.getString(ChallengerViewer.PROPERTY_LIBRARY_COLLECTION_GROUPING,
            LibraryCollectionGrouping.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_LIBRARY_COLLECTION_GROUPING, libraryCollectionGroupingType);
      
      String comicLongPressType = pp.getString(ChallengerViewer.PROPERTY_COMIC_ACTION_LONG_PRESS,
            ComicLongPressAction.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_COMIC_ACTION_LONG_PRESS, comicLongPressType);
      
      String comicDoublePressType = pp.getString(ChallengerViewer.PROPERTY_COMIC_ACTION_DOUBLE_PRESS,
            ComicDoublePressAction.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_COMIC_ACTION_DOUBLE_PRESS, comicDoublePressType);
      
      String comicBackKeyType = pp.getString(ChallengerViewer.PROPERTY_COMIC_ACTION_BACK_KEY,
            ComicBackKeyAction.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_COMIC_ACTION_BACK_KEY, comicBackKeyType);
      
      String bookLongPressType = pp.getString(ChallengerViewer.PROPERTY_BOOK_ACTION_LONG_PRESS,
            BookLongPressAction.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_BOOK_ACTION_LONG_PRESS, bookLongPressType);
      
      String bookDoublePressType = pp.getString(ChallengerViewer.PROPERTY_BOOK_ACTION_DOUBLE_PRESS,
            BookDoublePressAction.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_BOOK_ACTION_DOUBLE_PRESS, bookDoublePressType);
      
      String bookBackKeyType = pp.getString(ChallengerViewer.PROPERTY_BOOK_ACTION_BACK_KEY,
            BookBackKeyAction.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_BOOK_ACTION_BACK_KEY, bookBackKeyType);

      String libraryBackKeyType = pp.getString(ChallengerViewer.PROPERTY_LIBRARY_ACTION_BACK_KEY,
            LibraryBackKeyAction.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_LIBRARY_ACTION_BACK_KEY, libraryBackKeyType);

      String rotateDoublePagesType = pp.getString(ChallengerViewer.PROPERTY_ROTATE_DOUBLE_PAGES,
            RotateDoublePages.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_ROTATE_DOUBLE_PAGES, rotateDoublePagesType);
      
      String homeViewBackKeyType = pp.getString(ChallengerViewer.PROPERTY_HOME_VIEW_ACTION_BACK_KEY,
            DefaultViewBackKeyAction.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_HOME_VIEW_ACTION_BACK_KEY, homeViewBackKeyType);
      
      String volumeButtonType = pp.getString(ChallengerViewer.PROPERTY_VOLUME_BUTTON_ACTION,
            VolumeButtonAction.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_VOLUME_BUTTON_ACTION, volumeButtonType);
      
      // The double-tap zoom scale is also a float setting rather than an enum name.
      float doubleTapZoomScaleType = pp.getFloat(ChallengerViewer.PROPERTY_ACTION_DOUBLE_TAP_ZOOM_SCALE,
            DoubleTapZoomScale.DEFAULT.getScale());
      i.putExtra(ChallengerViewer.PROPERTY_ACTION_DOUBLE_TAP_ZOOM_SCALE, doubleTapZoomScaleType);
      
      String readingOrientation = pp.getString(ChallengerViewer.PROPERTY_READING_ORIENTATION,
            ReadingOrientation.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_READING_ORIENTATION, readingOrientation);

      String showMenuValue = pp.getString(ChallengerViewer.PROPERTY_SHOW_MENU,
            ShowMenu.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_SHOW_MENU, showMenuValue);

      // Current file
      providerId = pp.getString(ChallengerViewer.PROPERTY_PROVIDER);
      currentFolder = pp.getString(ChallengerViewer.PROPERTY_CURRENT_FOLDER);
      currentFile = pp.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID);
      compressedArchive = pp.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME);
      extra = pp.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_EXTRA);
      i.putExtra(ChallengerViewer.PROPERTY_PROVIDER, providerId);
      i.putExtra(ChallengerViewer.PROPERTY_CURRENT_FOLDER, currentFolder);
      i.putExtra(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, currentFile);
      i.putExtra(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, compressedArchive);
      i.putExtra(ChallengerViewer.PROPERTY_CURRENT_FILE_EXTRA, extra);

      // The four network providers add their own settings to the Intent from the same preferences.
      FtpProvider.getInstance().saveProperties(prefs, i);
      WebDavProvider.getInstance().saveProperties(prefs, i);
      SFtpProvider.getInstance().saveProperties(prefs, i);
      SambaProvider.getInstance().saveProperties(prefs, i);

      // Init properties for history
      for (index = 0; index < 10; index++)
      {
         providerId = pp.getString(ChallengerViewer.PROPERTY_PROVIDER + index);
         currentFolder = pp.getString(ChallengerViewer.PROPERTY_CURRENT_FOLDER + index);
         currentFile = pp.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID + index);
         compressedArchive = pp.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + index);
         extra = pp.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_EXTRA + index);
         i.putExtra(ChallengerViewer.PROPERTY_PROVIDER + index, providerId);
         i.putExtra(ChallengerViewer.PROPERTY_CURRENT_FOLDER + index, currentFolder);
         i.putExtra(ChallengerViewer.PROPERTY_CURRENT_FILE_ID + index, currentFile);
         i.putExtra(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + index, compressedArchive);
         i.putExtra(ChallengerViewer.PROPERTY_CURRENT_FILE_EXTRA + index, extra);
      }

      // Init screen brightness, falling back to the current device brightness.
      int screenBrightness = -1;
      try
      {
         screenBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
      }
      catch (Exception e)
      {
         LOG.error("Unable to find screen brightness level", e); //$NON-NLS-1$

      }
      // A stored brightness overrides the system value; the system value only serves as the
      // fallback.
      screenBrightness = pp.getInt(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, screenBrightness);
      i.putExtra(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, screenBrightness);

      // Autoscroll
      long autoScroll = pp.getLong(ChallengerViewer.PROPERTY_AUTOSCROLL_SPEED, AutoScrollSpeed.DEFAULT);
      i.putExtra(ChallengerViewer.PROPERTY_AUTOSCROLL_SPEED, autoScroll);

      // Animated scroll
      long animatedScroll = pp.getLong(ChallengerViewer.PROPERTY_ANIMATEDSCROLL_SPEED,
            AnimatedScrollSpeed.DEFAULT.getSpeedInPxlPerSec());
      i.putExtra(ChallengerViewer.PROPERTY_ANIMATEDSCROLL_SPEED, animatedScroll);

      // Init enabled filter
      boolean filterEnabled = pp.getBoolean(ChallengerViewer.PROPERTY_FILTER_ACTIVE, BitmapFilter.DEFAULT.isActive());
      i.putExtra(ChallengerViewer.PROPERTY_FILTER_ACTIVE, filterEnabled);
      
      // Init already read overlay
      boolean alreadyReadOverlayEnabled = pp.getBoolean(ChallengerViewer.PROPERTY_ALREADY_READ_OVERLAY_ACTIVE, AlreadyReadOverlay.DEFAULT.isActive());
      i.putExtra(ChallengerViewer.PROPERTY_ALREADY_READ_OVERLAY_ACTIVE, alreadyReadOverlayEnabled);

      // Init bitmap per page
      String bitmapPerPage = pp.getString(ChallengerViewer.PROPERTY_BITMAP_PER_PAGE, BitmapPerPage.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_BITMAP_PER_PAGE, bitmapPerPage);

      // Init scroll step
      String scrollStep = pp.getString(ChallengerViewer.PROPERTY_SCROLLING_STEP, ScrollStep.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_SCROLLING_STEP, scrollStep);

      // Init lock orientation
      String lockOrientation = pp.getString(ChallengerViewer.PROPERTY_LOCK_ORIENTATION, LockOrientation.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_LOCK_ORIENTATION, lockOrientation);

      // Init theme
      String themeValue = pp.getString(ChallengerViewer.PROPERTY_THEME, Theme.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_THEME, themeValue);
      
      // Init fullscreen
      boolean fullscreen = pp.getBoolean(ChallengerViewer.PROPERTY_FULLSCREEN_MODE, ToggleFullscreen.DEFAULT.isFullscreen());
      i.putExtra(ChallengerViewer.PROPERTY_FULLSCREEN_MODE, fullscreen);
      
      // Init keep screen on
      boolean keepScreenOn = pp.getBoolean(ChallengerViewer.PROPERTY_KEEP_SCREEN_ON_ACTIVE, KeepScreenOn.DEFAULT.isActive());
      i.putExtra(ChallengerViewer.PROPERTY_KEEP_SCREEN_ON_ACTIVE, keepScreenOn);

      // Init kill process
      boolean killProcess = pp.getBoolean(ChallengerViewer.PROPERTY_KILL_PROCESS, KillProcess.DEFAULT.shouldKill());
      i.putExtra(ChallengerViewer.PROPERTY_KILL_PROCESS, killProcess);

      // Init File cache
      boolean fileCacheEnabled = pp.getBoolean(ChallengerViewer.PROPERTY_FILE_CACHE, FileCache.DEFAULT.isActive());
      i.putExtra(ChallengerViewer.PROPERTY_FILE_CACHE, fileCacheEnabled);
      
      // Init swipe
      boolean swipe = pp.getBoolean(ChallengerViewer.PROPERTY_SWIPE, Swipe.DEFAULT.isOn());
      i.putExtra(ChallengerViewer.PROPERTY_SWIPE, swipe);
      
      // Init tap to next/previous
      boolean tapToNextPrevious = pp.getBoolean(ChallengerViewer.PROPERTY_TAP_TO_NEXT_PREVIOUS, TapToNextPrevious.DEFAULT.isOn());
      i.putExtra(ChallengerViewer.PROPERTY_TAP_TO_NEXT_PREVIOUS, tapToNextPrevious);
      
      // Init Cache Location
      String cacheLocation = pp.getString(ChallengerViewer.PROPERTY_CACHE_LOCATION, CacheLocation.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_CACHE_LOCATION, cacheLocation);
      
      // Init Default View theme
      String defaultViewTheme = pp.getString(ChallengerViewer.PROPERTY_DEFAULT_VIEW_THEME, DefaultViewTheme.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_DEFAULT_VIEW_THEME, defaultViewTheme);
      
      //Init Scale filter
      String scaleFilter = pp.getString(ChallengerViewer.PROPERTY_SCALE_FILTER, ScaleFilter.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_SCALE_FILTER, scaleFilter);
      
      //Init Upscale small image
      String upscaleSmallImage = pp.getString(ChallengerViewer.PROPERTY_UPSCALE_SMALL_IMAGE, UpscaleSmallImage.DEFAULT.name());
      i.putExtra(ChallengerViewer.PROPERTY_UPSCALE_SMALL_IMAGE, upscaleSmallImage);
   }

   /**
    * Dispatches a tapped row by its dialog id. The result is true in every case, so the list
    * treats the click as handled.
    */
   @Override
   public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
   {
      // Group and child positions index the filtered optionGroups list, which is the same list the
      // adapter shows.
      int dialogId = optionGroups.get(groupPosition).getOption(childPosition).getDialogId();

      switch (dialogId)
      {
         // About opens a separate activity rather than a dialog.
         case DIALOG_ABOUT:
         {
            Intent i = new Intent(this, AboutDialog.class);
            startActivity(i);
            break;
         }

         // These ids open managed dialogs. onCreateDialog builds each one, and onPrepareDialog
         // refreshes the autoscroll and brightness dialogs before they are shown.
         case DIALOG_KILL_PROCESS:
         case DIALOG_THUMBNAIL_TYPE:
         case DIALOG_BITMAP_SCALE:
         case DIALOG_BITMAP_CACHE:
         case DIALOG_SCROLLING_ORIENTATION:
         case DIALOG_FITTING_TYPE:
         case DIALOG_BORDER_TYPE:
         case DIALOG_VELOCITY_TYPE:
         case DIALOG_AUTOSCROLL_SPEED:
         case DIALOG_ANIMATEDSCROLL_SPEED:
         case DIALOG_SCREEN_BRIGHTNESS:
         case DIALOG_BITMAP_FILTER:
         case DIALOG_BITMAP_PER_PAGE:
         case DIALOG_BITMAP_MEMORY_PROTECTION:
         case DIALOG_SCROLL_STEP:
         case DIALOG_CACHE_LOCATION:
         case DIALOG_TOGGLE_FULLSCREEN:
         case DIALOG_AUTOLOAD:
         case DIALOG_LIBRARY_COVER_SIZE:
         case DIALOG_LIBRARY_DISPLAY_MODE:
         case DIALOG_LIBRARY_AUTOLOAD:
         case DIALOG_NEXT_PAGE_AUTOLOAD:
         case DIALOG_LOCK_ROTATION:
         case DIALOG_LIBRARY_AUTOREFRESH:
         case DIALOG_ALREADY_READ_OVERLAY:
         case DIALOG_PREVIOUS_PAGE_AUTOLOAD:
         case DIALOG_COMIC_VIEW_DISPLAY_MODE:
         case DIALOG_KEEP_SCREEN_ON:
         case DIALOG_THEME:
         case DIALOG_SWIPE:
         case DIALOG_PROGRESSBAR_SIZE:
         case DIALOG_LIBRARY_COLLECTION_GROUPING:
         case DIALOG_BORDER_CROPPING:
         case DIALOG_READING_ORIENTATION:
         case DIALOG_SHOW_MENU:
         case DIALOG_COMIC_BACK_KEY_ACTION:
         case DIALOG_COMIC_LONG_PRESS_ACTION:
         case DIALOG_COMIC_DOUBLE_PRESS_ACTION:
         case DIALOG_COMIC_DOUBLE_PRESS_ZOOM_SCALE:
         case DIALOG_BOOK_BACK_KEY_ACTION:
         case DIALOG_BOOK_LONG_PRESS_ACTION:
         case DIALOG_BOOK_DOUBLE_PRESS_ACTION:
         case DIALOG_COMICS_INFO_FORMAT_TYPE:
         {
            CoreHelper.showDialog(this, dialogId);
            break;
         }

         // Empties the ten history slots in both the stored preferences and the Intent, then
         // rebuilds the list.
         case DIALOG_HISTORY_CLEAR:
         {
            SharedPreferences prefs = Preference.getPreference(this);
            SharedPreferences.Editor editor = prefs.edit();
            Intent i = getIntent();

            for (int index = 0; index < 10; index++)
            {
               // On a SharedPreferences editor, putString with null removes the key.
               editor.putString(ChallengerViewer.PROPERTY_PROVIDER + index, null);
               i.removeExtra(ChallengerViewer.PROPERTY_PROVIDER + index);

               editor.putString(ChallengerViewer.PROPERTY_CURRENT_FOLDER + index, null);
               i.removeExtra(ChallengerViewer.PROPERTY_CURRENT_FOLDER + index);

               editor.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID + index, null);
               i.removeExtra(ChallengerViewer.PROPERTY_CURRENT_FILE_ID + index);
               
               editor.putString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + index, null);
               i.removeExtra(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + index);

               editor.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_EXTRA + index, null);
               i.removeExtra(ChallengerViewer.PROPERTY_CURRENT_FILE_EXTRA + index);
            }

            // The commit must happen before the rebuild. initOption then finds no history extras,
            // so the group holds only the clear row.
            editor.commit();
            initOption();
            break;
         }

         case DIALOG_CLEAR_CACHE:
         {
            // Cache clearing runs on a separate thread, so this handler returns without waiting
            // for it.
            new CustomThread(new Runnable()
            {
               public void run()
               {
                  AbstractChallengerImageView.clearCache();
               }
            }).start();

            // The list is rebuilt and the toast is shown straight away on the UI thread.
            initOption();

            ExpandableListView listView = getExpandableListView();
            CoreHelper.showToast(listView, R.string.cache_cleared_msg);
            break;
         }
         
         // These ids also go to CoreHelper.showDialog. The only difference from the group above is
         // where they sit in the switch.
         case DIALOG_COVER_GENERATION_MODE:
         case DIALOG_LIBRARY_GRID_ITEM_DISPLAY_MODE:
         case DIALOG_LIBRARY_TEXT_TYPE:
         case DIALOG_TAP_TO_NEXT_PREVIOUS:
         case DIALOG_HIGH_RES_BITMAP_RANGE:
         case DIALOG_DEFAULT_VIEW_BACK_KEY_ACTION:
         case DIALOG_RESTORE_DEFAULT:
         case DIALOG_VOLUME_BUTTON_ACTION:
         case DIALOG_LIBRARY_BACK_KEY_ACTION:
         case DIALOG_ROTATE_DOUBLE_PAGES:
         case DIALOG_AGGRESSIVE_CACHE:
         case DIALOG_DEFAULT_VIEW_THEME:
         case DIALOG_SCALE_FILTER:
         case DIALOG_UPSCALE_SMALL_IMAGE:
         case DIALOG_FILE_CACHE:
         {
            CoreHelper.showDialog(this, dialogId);
            break;
         }
         // Any id not listed above falls here, and only ids at or above the history offset do
         // anything.
         default:
         {
            if (dialogId >= DIALOG_HISTORY_OFFSET)
            {
               // Open the selected history entry
               Intent i = getIntent();
               // The slot is the id minus the offset, so id 1002 reads the extras ending in 2.
               String providerId = i.getStringExtra(ChallengerViewer.PROPERTY_PROVIDER + (dialogId - DIALOG_HISTORY_OFFSET));
               String currentFolder = i.getStringExtra(ChallengerViewer.PROPERTY_CURRENT_FOLDER + (dialogId - DIALOG_HISTORY_OFFSET));
               String currentFile = i.getStringExtra(ChallengerViewer.PROPERTY_CURRENT_FILE_ID + (dialogId - DIALOG_HISTORY_OFFSET));
               String compressedArchive = i.getStringExtra(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + (dialogId - DIALOG_HISTORY_OFFSET));
               String extra = i.getStringExtra(ChallengerViewer.PROPERTY_CURRENT_FILE_EXTRA + (dialogId - DIALOG_HISTORY_OFFSET));

               // The history entry bundles the slot's values; its extra is read back just below to
               // initialise the provider.
               HistoryInfo hi = new HistoryInfo(providerId, currentFolder, currentFile, compressedArchive);
               hi.setExtra(extra);

               Provider.Type pt;
               try
               {
                  // valueOf throws for an unknown or null provider name, and the catch falls back
                  // to the DEFAULT type.
                  pt = Provider.Type.valueOf(providerId);
               }
               catch (Exception e)
               {
                  pt = Provider.Type.DEFAULT;
               }
               Provider provider = ProviderFactory.getProvider(pt);

               String fileExtra = hi.getExtra();
               SharedPreferences prefs = Preference.getPreference(this);
               // The provider is initialised with the entry's extra data before its paths are
               // computed.
               provider.init(this, fileExtra, prefs);

               // The entry becomes the current file in the returned Intent, overwriting the
               // current values that initProperties copied in.
               i.putExtra(ChallengerViewer.PROPERTY_PROVIDER, providerId);
               i.putExtra(ChallengerViewer.PROPERTY_CURRENT_FOLDER, currentFolder);
               i.putExtra(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, currentFile);
               i.putExtra(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, compressedArchive);
               // The path is built from the folder and the archive name when there is one,
               // otherwise from the file name.
               i.putExtra("RESULT_PATH", provider.getDbPath(currentFolder, compressedArchive != null ? compressedArchive : currentFile));
               // Inside an archive, the file id is the path within the archive; without an archive
               // this extra is null.
               i.putExtra("COMPRESSED_ARCHIVE_PATH", compressedArchive != null ? currentFile : null);
               i.putExtra("DIALOG_PROVIDER", providerId);

               // Lets the chosen provider add its own settings to the result before it is
               // returned.
               provider.saveProperties(prefs, i);

               // Returns the modified Intent as an OK result and closes the screen, so the caller
               // opens the selected entry.
               setResult(RESULT_OK, i);
               finish();
            }
         }
      }
      return true;
   }

   /**
    * The activity calls this before each display of a managed dialog. Only the two seek bar
    * dialogs need a refresh, so every other id passes through unchanged.
    */
   @Override
   protected void onPrepareDialog(int id, final Dialog dialog)
   {
      final SharedPreferences preference = Preference.getPreference(this);

      switch (id)
      {
         // Syncs the slider with the stored speed. It also captures that speed, so Restore and
         // Cancel can return to the value that was current when the dialog opened.
         case DIALOG_AUTOSCROLL_SPEED:
         {
            final SeekBar autoscrollSeekBar = (SeekBar) dialog.findViewById(R.id.autoscroll);
            long autoscroll = preference.getLong(ChallengerViewer.PROPERTY_AUTOSCROLL_SPEED, AutoScrollSpeed.DEFAULT);
            // Stored speed to percent, rounded and at least 1: 375 gives 100 * 375 / 750 = 50, and
            // 3 gives 0.4, which rounds to 0 and is raised to 1.
            autoscrollSeekBar.setProgress((int) Math.max(Math.round(100.0f * autoscroll / MAX_AUTOSCROLL_VALUE), 1));

            final Button autoscrollRestoreButton = (Button) dialog.findViewById(R.id.autoscroll_restore);
            final Button autoscrollCancelButton = (Button) dialog.findViewById(R.id.autoscroll_cancel);

            // Captured when the dialog is prepared, so later slider moves, which are committed
            // live, do not change it.
            final long autoscrollRestoreValue = preference.getLong(ChallengerViewer.PROPERTY_AUTOSCROLL_SPEED, AutoScrollSpeed.DEFAULT);
            autoscrollRestoreButton.setOnClickListener(new View.OnClickListener()
            {
               public void onClick(View view)
               {
                  // Uses integer division: 374 gives 37400 / 750 = 49, and the result is raised to
                  // at least 1.
                  int progress = Math.max((int) (autoscrollRestoreValue * 100L / MAX_AUTOSCROLL_VALUE), 1);
                  autoscrollSeekBar.setProgress(progress);
               }
            });

            autoscrollCancelButton.setOnClickListener(new View.OnClickListener()
            {
               public void onClick(View view)
               {
                  // Writes the captured speed back to both the Intent and the preferences, undoing
                  // the live commits made while the slider moved, then closes the dialog.
                  long progress = Math.max(autoscrollRestoreValue, 1);

                  // History
                  getIntent().putExtra(ChallengerViewer.PROPERTY_AUTOSCROLL_SPEED, progress);
                  SharedPreferences.Editor editor = preference.edit();
                  editor.putLong(ChallengerViewer.PROPERTY_AUTOSCROLL_SPEED, progress);
                  editor.commit();

                  CoreHelper.dismissDialog(dialog);
               }
            });
            break;
         }

         // Syncs the brightness slider from the stored value, or from the system value when
         // nothing is stored. It also sets up Restore and Cancel around the value captured now.
         case DIALOG_SCREEN_BRIGHTNESS:
         {
            final SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.screen_brightness);

            // The initial 50 is kept only if the system setting lookup throws; in that case the
            // stored value is never read either.
            int brightnessProgress = 50;
            try
            {
               brightnessProgress = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);

               brightnessProgress = preference.getInt(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, brightnessProgress);

               // Converts 0 to 255 into percent: 128 gives round(12800 / 255) = round(50.2) = 50,
               // and 0 gives 0, which is raised to 1.
               brightnessProgress = Math.round(100.0f * brightnessProgress / MAX_BRIGHTNESS_VALUE);
               brightnessProgress = Math.max(brightnessProgress, 1);
               seekBar.setProgress(brightnessProgress);
            }
            catch (Settings.SettingNotFoundException e)
            {
               LOG.error("Unable to find screen brightness level", e); //$NON-NLS-1$
               seekBar.setProgress(50);
            }

            final Button restoreButton = (Button) dialog.findViewById(R.id.screen_brightness_restore);
            final Button cancelButton = (Button) dialog.findViewById(R.id.screen_brightness_cancel);
            try
            {
               // The restore value repeats the same lookup, a stored value falling back to the
               // system brightness. A failure lands in the catch below.
               final int restoreDefaultValue = Settings.System.getInt(getContentResolver(),
                     Settings.System.SCREEN_BRIGHTNESS);
               final int restoreValue = preference
                     .getInt(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, restoreDefaultValue);

               restoreButton.setOnClickListener(new View.OnClickListener()
               {
                  public void onClick(View view)
                  {
                     // Integer percent: 128 gives 12800 / 255 = 50.
                     int progress = Math.max(restoreValue * 100 / MAX_BRIGHTNESS_VALUE, 1);
                     seekBar.setProgress(progress);
                  }
               });

               cancelButton.setOnClickListener(new View.OnClickListener()
               {
                  public void onClick(View view)
                  {
                     // Stores the raw 0 to 255 value, not a percent, the same unit the seek bar
                     // listener writes.
                     int progress = Math.max(restoreValue, 1);

                     // History
                     getIntent().putExtra(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, progress);
                     SharedPreferences.Editor editor = preference.edit();
                     editor.putInt(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, progress);
                     editor.commit();

                     WindowManager.LayoutParams lp = getWindow().getAttributes();
                     // The window takes brightness as a fraction: 128 / 255 gives about 0.502.
                     lp.screenBrightness = progress / (float) MAX_BRIGHTNESS_VALUE;
                     getWindow().setAttributes(lp);

                     CoreHelper.dismissDialog(dialog);
                  }
               });
            }
            catch (Settings.SettingNotFoundException e)
            {
               // Without a readable system brightness, the listeners above are never attached, so
               // both buttons are disabled.
               restoreButton.setEnabled(false);
               cancelButton.setEnabled(false);
               LOG.error("Unable to find screen brightness level", e); //$NON-NLS-1$
            }
            break;
         }
      }
   }

   /**
    * Builds each managed dialog once per id. It returns null for ids with no case here, and for
    * DIALOG_RESTORE_DEFAULT, whose confirmation is shown directly.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog result = null;

      final SharedPreferences preference = Preference.getPreference(this);
      final PropertyProvider pp = PropertyProviderFactory.getProvider(preference);

      switch (id)
      {
         case DIALOG_THUMBNAIL_TYPE:
            // Enum choice dialogs are delegated to createStringOptionDialogBuilder, which stores
            // the picked constant's name.
            AlertDialog.Builder thumbnail_type_builder = createStringOptionDialogBuilder(ThumbNailType.values(), ThumbNailType.DEFAULT, ChallengerViewer.PROPERTY_THUMBNAIL_TYPE, R.string.thumbnail_type_input);

            result = thumbnail_type_builder.create();
            break;

         // Boolean-backed chooser. Each ToggleFullscreen constant carries a flag, and the stored
         // boolean decides which row starts checked.
         case DIALOG_TOGGLE_FULLSCREEN:
         {
            AlertDialog.Builder fullscreen_builder = new AlertDialog.Builder(this);
            fullscreen_builder.setTitle(R.string.toggle_fullscreen_input);

            final ToggleFullscreen[] fullscreen_items = ToggleFullscreen.values();
            int fullscreen_itemCount = fullscreen_items.length;
            int fullscreen_selectedItem = -1;
            boolean fullscreen_selectedValue = pp.getBoolean(ChallengerViewer.PROPERTY_FULLSCREEN_MODE, ToggleFullscreen.DEFAULT.isFullscreen());
            CharSequence[] fullscreen_values = new String[fullscreen_itemCount];
            for (int i = 0; i < fullscreen_itemCount; i++)
            {
               ToggleFullscreen item = fullscreen_items[i];
               fullscreen_values[i] = item.toString();
               // The loop does not stop at the first match, so when several constants share the
               // stored flag, the last one is checked.
               if (item.isFullscreen() == fullscreen_selectedValue)
                  fullscreen_selectedItem = i;
            }

            fullscreen_builder.setSingleChoiceItems(fullscreen_values, fullscreen_selectedItem,
                  new DialogInterface.OnClickListener()
                  {
                     public void onClick(DialogInterface dialog, int whichButton)
                     {
                        // whichButton is the index of the tapped row, which equals the index in
                        // fullscreen_items because the labels were built in the same order.
                        ToggleFullscreen selected = fullscreen_items[whichButton];

                        // History
                        getIntent().putExtra(ChallengerViewer.PROPERTY_FULLSCREEN_MODE, selected.isFullscreen());
                        SharedPreferences.Editor editor = preference.edit();
                        editor.putBoolean(ChallengerViewer.PROPERTY_FULLSCREEN_MODE, selected.isFullscreen());
                        editor.commit();

                        CoreHelper.dismissDialog(dialog);
                     }
                  });
            result = fullscreen_builder.create();
            break;
         }

         // Long-backed chooser. A row is checked only when its size equals the stored long
         // exactly.
         case DIALOG_BITMAP_CACHE:
         {
            AlertDialog.Builder cache_size_builder = new AlertDialog.Builder(this);
            cache_size_builder.setTitle(R.string.cache_size_input);

            final CacheSize[] cache_size_items = CacheSize.values();
            int cache_size_itemCount = cache_size_items.length;
            int cache_size_selectedItem = -1;
            // With nothing stored, this fixed literal is matched against every CacheSize; if none
            // equals it, no row starts checked.
            long cache_size_selectedValue = pp.getLong(ChallengerViewer.PROPERTY_CURRENT_CACHE_SIZE,
                  104857600L);
            CharSequence[] cache_size_values = new String[cache_size_itemCount];
            for (int i = 0; i < cache_size_itemCount; i++)
            {
               CacheSize s = cache_size_items[i];
               cache_size_values[i] = s.toString();
               if (s.getSize() == cache_size_selectedValue)
                  cache_size_selectedItem = i;
            }

            cache_size_builder.setSingleChoiceItems(cache_size_values, cache_size_selectedItem,
                  new DialogInterface.OnClickListener()
                  {
                     public void onClick(DialogInterface dialog, int whichButton)
                     {
                        // The chosen size goes into both the Intent and the preferences as a long,
                        // matching how initProperties reads it.
                        CacheSize selected = cache_size_items[whichButton];
                        // History
                        getIntent().putExtra(ChallengerViewer.PROPERTY_CURRENT_CACHE_SIZE, selected.getSize());
                        SharedPreferences.Editor editor = preference.edit();
                        editor.putLong(ChallengerViewer.PROPERTY_CURRENT_CACHE_SIZE, selected.getSize());
                        editor.commit();

                        CoreHelper.dismissDialog(dialog);
                     }
                  });
            result = cache_size_builder.create();
            break;
         }
         
         // The filter row is checked by comparing each constant's isActive flag with the stored
         // boolean.
         case DIALOG_BITMAP_FILTER:
         {
            AlertDialog.Builder bitmapFilter_builder = new AlertDialog.Builder(this);
            bitmapFilter_builder.setTitle(R.string.bitmap_filter_type_input);

            final BitmapFilter[] bitmapFilter_items = BitmapFilter.values();
            int bitmapFilter_itemCount = bitmapFilter_items.length;
            int bitmapFilter_selectedItem = -1;
            boolean bitmapFilter_selectedValue = pp.getBoolean(ChallengerViewer.PROPERTY_FILTER_ACTIVE,
                  BitmapFilter.DEFAULT.isActive());
            CharSequence[] bitmapFilter_values = new String[bitmapFilter_itemCount];
            for (int i = 0; i < bitmapFilter_itemCount; i++)
            {
               BitmapFilter bi = bitmapFilter_items[i];
               bitmapFilter_values[i] = bi.toString();
               if (bi.isActive() == bitmapFilter_selectedValue)
                  bitmapFilter_selectedItem = i;
            }

            bitmapFilter_builder.setSingleChoiceItems(bitmapFilter_values, bitmapFilter_selectedItem,
                  new DialogInterface.OnClickListener()
                  {
                     public void onClick(DialogInterface dialog, int whichButton)
                     {
                        BitmapFilter bitmapFilter = bitmapFilter_items[whichButton];

                        // History
                        getIntent().putExtra(ChallengerViewer.PROPERTY_FILTER_ACTIVE, bitmapFilter.isActive());
                        SharedPreferences.Editor editor = preference.edit();
                        editor.putBoolean(ChallengerViewer.PROPERTY_FILTER_ACTIVE, bitmapFilter.isActive());
                        editor.commit();

                        CoreHelper.dismissDialog(dialog);
                     }
                  });
            result = bitmapFilter_builder.create();
            break;
         }

         case DIALOG_SCROLLING_ORIENTATION:
         {
            // The builder reads the stored name under this key and falls back to
            // ScrollingOrientation.DEFAULT.
            result = createStringOptionDialogBuilder(ScrollingOrientation.values(), ScrollingOrientation.DEFAULT,
                ChallengerViewer.PROPERTY_SCROLLING_ORIENTATION, R.string.scrolling_orientation_input).create();
            break;
         }

         // Float-backed chooser for the image scale, matched against the stored float.
         case DIALOG_BITMAP_SCALE:
         {
            AlertDialog.Builder bitmap_scale_builder = new AlertDialog.Builder(this);
            bitmap_scale_builder.setTitle(R.string.image_size_input);

            final BitmapScale[] bitmap_scale_items = BitmapScale.values();
            int itemCount = bitmap_scale_items.length;
            int bitmap_scale_selectedItem = -1;
            float bitmap_scale_selectedValue = pp.getFloat(ChallengerViewer.PROPERTY_CURRENT_SCALE, BitmapScale.DEFAULT.getScale());
            CharSequence[] bitmap_scale_values = new String[itemCount];
            for (int i = 0; i < itemCount; i++)
            {
               BitmapScale s = bitmap_scale_items[i];
               bitmap_scale_values[i] = s.toString();
               // Float.compare returns 0 only for exactly equal values, so a stored scale that
               // differs slightly from every constant leaves the index at -1 and no row checked.
               if (Float.compare(s.getScale(), bitmap_scale_selectedValue) == 0)
                  bitmap_scale_selectedItem = i;
            }

            bitmap_scale_builder.setSingleChoiceItems(bitmap_scale_values, bitmap_scale_selectedItem,
                  new DialogInterface.OnClickListener()
                  {
                     public void onClick(DialogInterface dialog, int whichButton)
                     {
                        // Stores the constant's float scale, not its name, so initProperties and
                        // this dialog read it back with getFloat.
                        BitmapScale selected = bitmap_scale_items[whichButton];
                        // History
                        getIntent().putExtra(ChallengerViewer.PROPERTY_CURRENT_SCALE, selected.getScale());
                        SharedPreferences.Editor editor = preference.edit();
                        editor.putFloat(ChallengerViewer.PROPERTY_CURRENT_SCALE, selected.getScale());
                        editor.commit();

                        CoreHelper.dismissDialog(dialog);
                     }
                  });
            result = bitmap_scale_builder.create();
            break;
         }

         case DIALOG_FITTING_TYPE:
         {
            // Fitting type, border type, cropping and the following string settings all share the
            // generic enum builder, differing only in enum, key and title.
            result = createStringOptionDialogBuilder(FittingType.values(), FittingType.DEFAULT, 
                                                     ChallengerViewer.PROPERTY_FITTING_TYPE, 
                                                     R.string.fitting_type_input).create();
            break;
         }

         case DIALOG_BORDER_TYPE:
         {
            result = createStringOptionDialogBuilder(Border.values(), Border.DEFAULT, 
                                                     ChallengerViewer.PROPERTY_BORDER_TYPE, 
                                                     R.string.border_type_input).create();
            break;
         }

         case DIALOG_BORDER_CROPPING:
         {
            result = createStringOptionDialogBuilder(BorderCropping.values(), BorderCropping.DEFAULT, 
                                                     ChallengerViewer.PROPERTY_BORDER_CROPPING, 
                                                     R.string.border_cropping_input).create();
            break;
         }
         
         case DIALOG_READING_ORIENTATION:
         {
            result = createStringOptionDialogBuilder(ReadingOrientation.values(), ReadingOrientation.DEFAULT, 
                                                     ChallengerViewer.PROPERTY_READING_ORIENTATION, 
                                                     R.string.reading_orientation_input).create();
            break;
         }
         
         case DIALOG_SHOW_MENU:
         {
            result = createStringOptionDialogBuilder(ShowMenu.values(), ShowMenu.DEFAULT, 
                                                     ChallengerViewer.PROPERTY_SHOW_MENU, 
                                                     R.string.show_menu_input).create();
            break;
         }
         
         case DIALOG_COMIC_BACK_KEY_ACTION:
         {
            result = createStringOptionDialogBuilder(ComicBackKeyAction.values(),
                                                     ComicBackKeyAction.DEFAULT, ChallengerViewer.PROPERTY_COMIC_ACTION_BACK_KEY, 
                                                     R.string.comics_back_key_action_input).create();
            break;
         }
         
         case DIALOG_COMIC_LONG_PRESS_ACTION:
         {
            result = createStringOptionDialogBuilder(ComicLongPressAction.values(), 
                                                     ComicLongPressAction.DEFAULT, ChallengerViewer.PROPERTY_COMIC_ACTION_LONG_PRESS, 
                                                     R.string.comics_long_press_action_input).create();
            break;
         }
         
         case DIALOG_COMIC_DOUBLE_PRESS_ACTION:
         {
            result = createStringOptionDialogBuilder(ComicDoublePressAction.values(), 
                                                     ComicDoublePressAction.DEFAULT, ChallengerViewer.PROPERTY_COMIC_ACTION_DOUBLE_PRESS, 
                                                     R.string.comics_double_press_action_input).create();
            break;
         }
         
         // Float-backed like the image scale. The zoom factor of the tapped row is stored under
         // the double-tap key.
         case DIALOG_COMIC_DOUBLE_PRESS_ZOOM_SCALE:
         {
            AlertDialog.Builder double_tap_zoom_scale_builder = new AlertDialog.Builder(this);
            double_tap_zoom_scale_builder.setTitle(R.string.double_tap_zoom_scale_input);

            final DoubleTapZoomScale[] double_tap_zoom_scale_items = DoubleTapZoomScale.values();
            int itemCount = double_tap_zoom_scale_items.length;
            int double_tap_zoom_scale_selectedItem = -1;
            float double_tap_zoom_scale_selectedValue = pp.getFloat(ChallengerViewer.PROPERTY_ACTION_DOUBLE_TAP_ZOOM_SCALE, 
                  DoubleTapZoomScale.DEFAULT.getScale());
            CharSequence[] double_tap_zoom_scale_values = new String[itemCount];
            for (int i = 0; i < itemCount; i++)
            {
               DoubleTapZoomScale s = double_tap_zoom_scale_items[i];
               double_tap_zoom_scale_values[i] = s.toString();
               // Exact float comparison again; a stored value that matches no constant leaves
               // every row unchecked.
               if (Float.compare(s.getScale(), double_tap_zoom_scale_selectedValue) == 0)
                  double_tap_zoom_scale_selectedItem = i;
            }

            double_tap_zoom_scale_builder.setSingleChoiceItems(double_tap_zoom_scale_values, double_tap_zoom_scale_selectedItem,
                  new DialogInterface.OnClickListener()
                  {
                     public void onClick(DialogInterface dialog, int whichButton)
                     {
                        DoubleTapZoomScale selected = double_tap_zoom_scale_items[whichButton];
                        // History
                        getIntent().putExtra(ChallengerViewer.PROPERTY_ACTION_DOUBLE_TAP_ZOOM_SCALE, selected.getScale());
                        SharedPreferences.Editor editor = preference.edit();
                        editor.putFloat(ChallengerViewer.PROPERTY_ACTION_DOUBLE_TAP_ZOOM_SCALE, selected.getScale());
                        editor.commit();

                        CoreHelper.dismissDialog(dialog);
                     }
                  });
            result = double_tap_zoom_scale_builder.create();
            break;
         }
         
         case DIALOG_COMICS_INFO_FORMAT_TYPE:
         {
            result = createStringOptionDialogBuilder(ComicsInfoFormat.values(), ComicsInfoFormat.DEFAULT, 
                                                     ChallengerViewer.PROPERTY_PAGE_NUMBER_TYPE, 
                                                     R.string.page_number_type_input).create();
            break;
         }
         
         case DIALOG_BOOK_BACK_KEY_ACTION:
         {
            result = createStringOptionDialogBuilder(BookBackKeyAction.values(),
                                                     BookBackKeyAction.DEFAULT, ChallengerViewer.PROPERTY_BOOK_ACTION_BACK_KEY, 
                                                     R.string.books_back_key_action_input).create();
            break;
         }
         
         case DIALOG_BOOK_LONG_PRESS_ACTION:
         {
            result = createStringOptionDialogBuilder(BookLongPressAction.values(), 
                                                     BookLongPressAction.DEFAULT, ChallengerViewer.PROPERTY_BOOK_ACTION_LONG_PRESS, 
                                                     R.string.books_long_press_action_input).create();
            break;
         }
         
         case DIALOG_BOOK_DOUBLE_PRESS_ACTION:
         {
            result = createStringOptionDialogBuilder(BookDoublePressAction.values(), 
                                                     BookDoublePressAction.DEFAULT, ChallengerViewer.PROPERTY_BOOK_ACTION_DOUBLE_PRESS, 
                                                     R.string.books_double_press_action_input).create();
            break;
         }

         case DIALOG_VELOCITY_TYPE:
         {
            result = createStringOptionDialogBuilder(Velocity.values(), Velocity.DEFAULT, 
                                                     ChallengerViewer.PROPERTY_VELOCITY_TYPE, 
                                                     R.string.velocity_type_input).create();
            break;
         }
         
         case DIALOG_HIGH_RES_BITMAP_RANGE:
         {
            result = createStringOptionDialogBuilder(HighResolutionBitmapRange.values(), 
                                                     HighResolutionBitmapRange.DEFAULT, ChallengerViewer.PROPERTY_HIGH_RES_BITMAP_RANGE, 
                                                     R.string.high_res_bitmap_range_input).create();
            break;
         }
         
         // Boolean-backed; the stored flag is compared with each constant's isActive.
         case DIALOG_BITMAP_MEMORY_PROTECTION:
         {
            AlertDialog.Builder bitmapMemoryProtection_builder = new AlertDialog.Builder(this);
            bitmapMemoryProtection_builder.setTitle(R.string.bitmap_memory_protection_input);

            final BitmapSizeMemoryProtection[] bitmapMemoryProtection_items = BitmapSizeMemoryProtection.values();
            int bitmapMemoryProtection_itemCount = bitmapMemoryProtection_items.length;
            int bitmapMemoryProtection_selectedItem = -1;
            boolean bitmapMemoryProtection_selectedValue = pp.getBoolean(
                  ChallengerViewer.PROPERTY_BITMAP_MEMORY_PROTECTION_ACTIVE,
                  BitmapSizeMemoryProtection.DEFAULT.isActive());
            CharSequence[] bitmapMemoryProtection_values = new String[bitmapMemoryProtection_itemCount];
            for (int i = 0; i < bitmapMemoryProtection_itemCount; i++)
            {
               BitmapSizeMemoryProtection bi = bitmapMemoryProtection_items[i];
               bitmapMemoryProtection_values[i] = bi.toString();
               if (bi.isActive() == bitmapMemoryProtection_selectedValue)
                  bitmapMemoryProtection_selectedItem = i;
            }

            bitmapMemoryProtection_builder.setSingleChoiceItems(bitmapMemoryProtection_values,
                  bitmapMemoryProtection_selectedItem, new DialogInterface.OnClickListener()
                  {
                     public void onClick(DialogInterface dialog, int whichButton)
                     {
                        // The tapped constant's flag is written to both the Intent and the
                        // preferences before the dialog closes.
                        BitmapSizeMemoryProtection bitmapMemoryProtection = bitmapMemoryProtection_items[whichButton];

                        // History
                        getIntent().putExtra(ChallengerViewer.PROPERTY_BITMAP_MEMORY_PROTECTION_ACTIVE,
                              bitmapMemoryProtection.isActive());
                        SharedPreferences.Editor editor = preference.edit();
                        editor.putBoolean(ChallengerViewer.PROPERTY_BITMAP_MEMORY_PROTECTION_ACTIVE,
                              bitmapMemoryProtection.isActive());
                        editor.commit();

                        CoreHelper.dismissDialog(dialog);
                     }
                  });
            result = bitmapMemoryProtection_builder.create();
            break;
         }

         case DIALOG_BITMAP_PER_PAGE:
         {
            result = createStringOptionDialogBuilder(BitmapPerPage.values(), BitmapPerPage.DEFAULT, 
                                                     ChallengerViewer.PROPERTY_BITMAP_PER_PAGE, 
                                                     R.string.bitmap_per_page_input).create();
            
            break;
         }

         case DIALOG_SCROLL_STEP:
         {
            result = createStringOptionDialogBuilder(ScrollStep.values(), ScrollStep.DEFAULT, 
                                                     ChallengerViewer.PROPERTY_SCROLLING_STEP, 
                                                     R.string.scroll_step_input).create();
            break;
         }

         case DIALOG_CACHE_LOCATION:
         {
            result = createStringOptionDialogBuilder(CacheLocation.values(), CacheLocation.DEFAULT, 
                                                     ChallengerViewer.PROPERTY_CACHE_LOCATION, 
                                                     R.string.cache_location_input).create();
            break;
         }

         case DIALOG_AUTOLOAD:
         {
            result = createStringOptionDialogBuilder(AutoLoad.values(), AutoLoad.DEFAULT, 
                                                     ChallengerViewer.PROPERTY_AUTOLOAD_MODE, 
                                                     R.string.autoload_input).create();
            break;
         }

         case DIALOG_LOCK_ROTATION:
         {
            result = createStringOptionDialogBuilder(LockOrientation.values(), LockOrientation.DEFAULT, 
                                                     ChallengerViewer.PROPERTY_LOCK_ORIENTATION, 
                                                     R.string.lock_orientation_input).create();
            break;
         }

         // Custom seek bar dialog. Its view is inflated here, and onPrepareDialog later finds the
         // slider through the dialog by the same id.
         case DIALOG_AUTOSCROLL_SPEED:
         {
            final Dialog dialogAutoscrollLocal = new Dialog(this);

            LayoutInflater inflaterAutoscroll = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View viewAutoscroll = inflaterAutoscroll.inflate(R.layout.autoscroll_changer, null);

            dialogAutoscrollLocal.setContentView(viewAutoscroll);
            dialogAutoscrollLocal.setTitle(R.string.autoscroll_type_input);

            final TextView autoscrollText = (TextView) viewAutoscroll.findViewById(R.id.autoscroll_value);

            final SeekBar autoscrollSeekBar = (SeekBar) viewAutoscroll.findViewById(R.id.autoscroll);
            // Every value passed to doUpdate is committed at once, so the Apply button only closes
            // the dialog.
            autoscrollSeekBar.setOnSeekBarChangeListener(new SeekBarToTextListener(autoscrollText)
            {
               @Override
               public void doUpdate(SeekBar seekBarAuto, int progress)
               {
                  // Percent to speed with long arithmetic: 50 gives 750 * 50 / 100 = 375, and 0
                  // gives 0, which is raised to 1.
                  long progressValue = Math.max((MAX_AUTOSCROLL_VALUE * progress / 100L), 1);

                  // History
                  getIntent().putExtra(ChallengerViewer.PROPERTY_AUTOSCROLL_SPEED, progressValue);
                  SharedPreferences.Editor editor = preference.edit();
                  editor.putLong(ChallengerViewer.PROPERTY_AUTOSCROLL_SPEED, progressValue);
                  editor.commit();
               }
            });

            // Apply only dismisses. Cancel, wired in onPrepareDialog, is the button that restores
            // the earlier value.
            Button applyButton = (Button) dialogAutoscrollLocal.findViewById(R.id.autoscroll_apply);
            applyButton.setOnClickListener(new View.OnClickListener()
            {
               public void onClick(View view)
               {
                  CoreHelper.dismissDialog(dialogAutoscrollLocal);
               }
            });

            result = dialogAutoscrollLocal;
            break;
         }

         // Long-backed chooser for animated scroll speed, matched by exact equality on the
         // pixels-per-second value.
         case DIALOG_ANIMATEDSCROLL_SPEED:
         {
            AlertDialog.Builder animatedscroll_builder = new AlertDialog.Builder(this);
            animatedscroll_builder.setTitle(R.string.animatedscroll_type_input);

            final AnimatedScrollSpeed[] animatedscroll_items = AnimatedScrollSpeed.values();
            int animatedscroll_itemCount = animatedscroll_items.length;
            int animatedscroll_selectedItem = -1;
            long animatedscroll_selectedValue = pp.getLong(ChallengerViewer.PROPERTY_ANIMATEDSCROLL_SPEED,
               AnimatedScrollSpeed.DEFAULT.getSpeedInPxlPerSec());
            CharSequence[] animatedscroll_values = new String[animatedscroll_itemCount];
            for (int i = 0; i < animatedscroll_itemCount; i++)
            {
               AnimatedScrollSpeed sp = animatedscroll_items[i];
               animatedscroll_values[i] = sp.toString();
               if (sp.getSpeedInPxlPerSec() == animatedscroll_selectedValue)
                  animatedscroll_selectedItem = i;
            }

            animatedscroll_builder.setSingleChoiceItems(animatedscroll_values, animatedscroll_selectedItem,
               new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface dialog, int whichButton)
                  {
                     AnimatedScrollSpeed animatedscroll = animatedscroll_items[whichButton];

                     // History
                     getIntent().putExtra(ChallengerViewer.PROPERTY_ANIMATEDSCROLL_SPEED,
                        animatedscroll.getSpeedInPxlPerSec());
                     SharedPreferences.Editor editor = preference.edit();
                     editor.putLong(ChallengerViewer.PROPERTY_ANIMATEDSCROLL_SPEED, animatedscroll.getSpeedInPxlPerSec());
                     editor.commit();

                     CoreHelper.dismissDialog(dialog);
                  }
               });
            result = animatedscroll_builder.create();
            break;
         }

         // Brightness dialog built like the autoscroll one. Slider changes are saved and applied
         // to the window straight away.
         case DIALOG_SCREEN_BRIGHTNESS:
         {
            final Dialog dialogLocal = new Dialog(this);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.luminosity_changer, null);

            dialogLocal.setContentView(view);
            dialogLocal.setTitle(R.string.screen_brightness_type_input);

            final TextView screenBrightnessText = (TextView) view.findViewById(R.id.screen_brightness_value);
            final SeekBar seekBar = (SeekBar) view.findViewById(R.id.screen_brightness);

            seekBar.setOnSeekBarChangeListener(new SeekBarToTextListener(screenBrightnessText)
            {
               @Override
               public void doUpdate(SeekBar seekBar, int progress)
               {
                  // Percent to 0 to 255 with integer division: 50 gives 12750 / 100 = 127, and 0
                  // gives 0, which is raised to 1.
                  int progressValue = Math.max(progress * MAX_BRIGHTNESS_VALUE / 100, 1);

                  // History
                  getIntent().putExtra(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, progressValue);
                  SharedPreferences.Editor editor = preference.edit();
                  editor.putInt(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, progressValue);
                  editor.commit();

                  // Applies the new brightness to this activity's window immediately, as 127 /
                  // 255, about 0.498, for 50 percent.
                  WindowManager.LayoutParams lp = getWindow().getAttributes();
                  lp.screenBrightness = progressValue / (float) MAX_BRIGHTNESS_VALUE;
                  getWindow().setAttributes(lp);
               }
            });

            Button applyButton = (Button) dialogLocal.findViewById(R.id.screen_brightness_apply);
            applyButton.setOnClickListener(new View.OnClickListener()
            {
               public void onClick(View view)
               {
                  CoreHelper.dismissDialog(dialogLocal);
               }
            });

            result = dialogLocal;
            break;
         }

         case DIALOG_PAGE_NUMBER_POSITION:
         {
            result = createStringOptionDialogBuilder(PageNumberPosition.values(), PageNumberPosition.DEFAULT, 
                                                     ChallengerViewer.PROPERTY_PAGE_NUMBER_POSITION, 
                                                     R.string.page_number_position_input).create();
            
            break;
         }
         
         case DIALOG_LIBRARY_DISPLAY_MODE:
         {
            result = createStringOptionDialogBuilder(LibraryDisplay.values(), LibraryDisplay.DEFAULT, 
                                                     ChallengerViewer.PROPERTY_LIBRARY_DISPLAY_MODE, 
                                                     R.string.library_display_mode_input).create();
            
            break;
         }

         case DIALOG_LIBRARY_GRID_ITEM_DISPLAY_MODE:
         {
            result = createStringOptionDialogBuilder(LibraryGridItemDisplay.values(), LibraryGridItemDisplay.DEFAULT, 
                                                     ChallengerViewer.PROPERTY_LIBRARY_GRID_ITEM_DISPLAY_MODE, 
                                                     R.string.library_grid_item_display_input).create();
            
            break;
         }
         
         case DIALOG_LIBRARY_TEXT_TYPE:
         {
            result = createStringOptionDialogBuilder(LibraryText.values(), LibraryText.DEFAULT, 
                                                     ChallengerViewer.PROPERTY_LIBRARY_TEXT_TYPE, 
                                                     R.string.library_text_type_input).create();
            
            break;
         }
         
         // Float-backed chooser for cover size, matched with Float.compare like the image scale.
         case DIALOG_LIBRARY_COVER_SIZE:
         {
            AlertDialog.Builder library_cover_size_builder = new AlertDialog.Builder(this);
            library_cover_size_builder.setTitle(R.string.library_cover_size_input);

            final LibraryCoverSize[] library_cover_size_items = LibraryCoverSize.values();
            int itemCount = library_cover_size_items.length;
            int library_cover_size_selectedItem = -1;
            float library_cover_size_selectedValue = pp.getFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE,
                  LibraryCoverSize.DEFAULT.getSize());
            CharSequence[] library_cover_size_values = new String[itemCount];
            for (int i = 0; i < itemCount; i++)
            {
               LibraryCoverSize s = library_cover_size_items[i];
               library_cover_size_values[i] = s.toString();
               if (Float.compare(s.getSize(), library_cover_size_selectedValue) == 0)
                  library_cover_size_selectedItem = i;
            }

            library_cover_size_builder.setSingleChoiceItems(library_cover_size_values, library_cover_size_selectedItem,
                  new DialogInterface.OnClickListener()
                  {
                     public void onClick(DialogInterface dialog, int whichButton)
                     {
                        // The selected float size is put in both places, matching the getFloat in
                        // initProperties.
                        LibraryCoverSize selected = library_cover_size_items[whichButton];
                        // History
                        getIntent().putExtra(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE, selected.getSize());
                        SharedPreferences.Editor editor = preference.edit();
                        editor.putFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE, selected.getSize());
                        editor.commit();

                        CoreHelper.dismissDialog(dialog);
                     }
                  });
            result = library_cover_size_builder.create();
            break;
         }

         case DIALOG_LIBRARY_AUTOLOAD:
         {
            result = createStringOptionDialogBuilder(LibraryAutoLoad.values(), 
                                                     LibraryAutoLoad.DEFAULT, 
                                                     ChallengerViewer.PROPERTY_LIBRARY_AUTOLOAD, 
                                                     R.string.library_autoload_input).create();
            break;
         }

         case DIALOG_NEXT_PAGE_AUTOLOAD:
         {
            result = createStringOptionDialogBuilder(NextPageAutoLoad.values(), 
                                                     NextPageAutoLoad.DEFAULT, 
                                                     ChallengerViewer.PROPERTY_NEXT_PAGE_AUTOLOAD, 
                                                     R.string.next_page_autoload_input).create();
            break;
         }
         
         case DIALOG_COVER_GENERATION_MODE:
         {
            result = createStringOptionDialogBuilder(CoverGeneration.values(), 
                                                     CoverGeneration.DEFAULT, 
                                                     ChallengerViewer.PROPERTY_LIBRARY_COVER_GENERATION_MODE, 
                                                     R.string.library_cover_generation_input).create();
            break;
         }
         
         // Boolean-backed; the stored aggressive cache flag picks the row whose isActive equals
         // it.
         case DIALOG_AGGRESSIVE_CACHE:
         {
            AlertDialog.Builder aggressiveCache_builder = new AlertDialog.Builder(this);
            aggressiveCache_builder.setTitle(R.string.aggressive_cache_input);

            final AggressiveCache[] aggressiveCache_items = AggressiveCache.values();
            int aggressiveCache_itemCount = aggressiveCache_items.length;
            int aggressiveCache_selectedItem = -1;
            boolean aggressiveCache_selectedValue = pp.getBoolean(ChallengerViewer.PROPERTY_AGGRESSIVE_CACHE,
                  AggressiveCache.DEFAULT.isActive());
            CharSequence[] aggressiveCache_values = new String[aggressiveCache_itemCount];
            for (int i = 0; i < aggressiveCache_itemCount; i++)
            {
               AggressiveCache item = aggressiveCache_items[i];
               aggressiveCache_values[i] = item.toString();
               if (item.isActive() == aggressiveCache_selectedValue)
                  aggressiveCache_selectedItem = i;
            }

            aggressiveCache_builder.setSingleChoiceItems(aggressiveCache_values, aggressiveCache_selectedItem,
                  new DialogInterface.OnClickListener()
                  {
                     public void onClick(DialogInterface dialog, int whichButton)
                     {
                        AggressiveCache selected = aggressiveCache_items[whichButton];

                        // History
                        getIntent().putExtra(ChallengerViewer.PROPERTY_AGGRESSIVE_CACHE, selected.isActive());
                        SharedPreferences.Editor editor = preference.edit();
                        editor.putBoolean(ChallengerViewer.PROPERTY_AGGRESSIVE_CACHE, selected.isActive());
                        editor.commit();

                        CoreHelper.dismissDialog(dialog);
                     }
                  });
            result = aggressiveCache_builder.create();
            break;
         }
         
         case DIALOG_ROTATE_DOUBLE_PAGES:
         {
            result = createStringOptionDialogBuilder(RotateDoublePages.values(), 
                  RotateDoublePages.DEFAULT,
                  ChallengerViewer.PROPERTY_ROTATE_DOUBLE_PAGES, 
                  R.string.rotate_double_pages_input).create();
            break;
         }
         
         case DIALOG_VOLUME_BUTTON_ACTION:
         {
            result = createStringOptionDialogBuilder(VolumeButtonAction.values(), 
                  VolumeButtonAction.DEFAULT,
                  ChallengerViewer.PROPERTY_VOLUME_BUTTON_ACTION, 
                  R.string.volume_button_action_input).create();
            break;
         }

         case DIALOG_DEFAULT_VIEW_BACK_KEY_ACTION:
         {
            result = createStringOptionDialogBuilder(DefaultViewBackKeyAction.values(), 
                                                     DefaultViewBackKeyAction.DEFAULT,
                                                     ChallengerViewer.PROPERTY_HOME_VIEW_ACTION_BACK_KEY, 
                                                     R.string.home_view_back_key_action_input).create();
            break;
         }

         // Asks for confirmation and, on Yes, wipes every stored preference.
         case DIALOG_RESTORE_DEFAULT:
         {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                     {
                        //Yes button clicked
                        SharedPreferences.Editor editor = preference.edit();
                        // Clearing the editor removes every key in these preferences, including
                        // the history slots, once committed.
                        editor.clear();
                        editor.commit();
                        // Only the preferences are cleared; the extras already copied into the
                        // Intent keep their old values.
                        CoreHelper.showToast(OptionDialog.this, R.string.reset_option_default_done);
                        break;
                     }

                     case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                  }
               }
            };

            // The confirmation is shown directly, no managed dialog is returned.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog is shown here directly and result stays null for this id.
            builder.setMessage(R.string.confirmation).setPositiveButton(R.string.yes, dialogClickListener)
                  .setNegativeButton(R.string.no, dialogClickListener).show();
            break;
         }
         
         case DIALOG_LIBRARY_BACK_KEY_ACTION:
         {
            result = createStringOptionDialogBuilder(LibraryBackKeyAction.values(), 
                  LibraryBackKeyAction.DEFAULT,
                  ChallengerViewer.PROPERTY_LIBRARY_ACTION_BACK_KEY, 
                  R.string.library_back_key_action_input).create();
            break;
         }
         
         case DIALOG_COMIC_VIEW_DISPLAY_MODE:
         {
            result = createStringOptionDialogBuilder(ComicViewDisplay.values(), 
                                                     ComicViewDisplay.DEFAULT,
                                                     ChallengerViewer.PROPERTY_COMIC_VIEW_DISPLAY_MODE, 
                                                     R.string.comic_view_display_mode_input).create();
            break;
         }
         
         case DIALOG_PREVIOUS_PAGE_AUTOLOAD:
         {
            result = createStringOptionDialogBuilder(PreviousPageAutoLoad.values(), 
                  PreviousPageAutoLoad.DEFAULT,
                  ChallengerViewer.PROPERTY_PREVIOUS_PAGE_AUTOLOAD, 
                  R.string.previous_page_autoload_input).create();
            break;
         }
         
         case DIALOG_LIBRARY_AUTOREFRESH:
         {
            result = createStringOptionDialogBuilder(LibraryAutoRefresh.values(), 
                  LibraryAutoRefresh.DEFAULT,
                  ChallengerViewer.PROPERTY_LIBRARY_AUTOREFRESH, 
                  R.string.library_autorefresh_input).create();
            break;
         }
         
         // Boolean-backed; each AlreadyReadOverlay constant's isActive is compared with the stored
         // flag.
         case DIALOG_ALREADY_READ_OVERLAY:
         {
            AlertDialog.Builder already_read_overlay_builder = new AlertDialog.Builder(this);
            already_read_overlay_builder.setTitle(R.string.already_read_overlay_type_input);

            final AlreadyReadOverlay[] already_read_overlay_items = AlreadyReadOverlay.values();
            int itemCount = already_read_overlay_items.length;
            int already_read_overlay_selectedItem = -1;
            boolean already_read_overlay_selectedValue = pp.getBoolean(ChallengerViewer.PROPERTY_ALREADY_READ_OVERLAY_ACTIVE,
                  AlreadyReadOverlay.DEFAULT.isActive());
            CharSequence[] already_read_overlay_values = new String[itemCount];
            for (int i = 0; i < itemCount; i++)
            {
               AlreadyReadOverlay b = already_read_overlay_items[i];
               already_read_overlay_values[i] = b.toString();
               if (b.isActive() == already_read_overlay_selectedValue)
                  already_read_overlay_selectedItem = i;
            }

            already_read_overlay_builder.setSingleChoiceItems(already_read_overlay_values, already_read_overlay_selectedItem,
                  new DialogInterface.OnClickListener()
                  {
                     public void onClick(DialogInterface dialog, int whichButton)
                     {
                        AlreadyReadOverlay alreadyReadOverlay = already_read_overlay_items[whichButton];

                        // History
                        getIntent().putExtra(ChallengerViewer.PROPERTY_ALREADY_READ_OVERLAY_ACTIVE, alreadyReadOverlay.isActive());
                        SharedPreferences.Editor editor = preference.edit();
                        editor.putBoolean(ChallengerViewer.PROPERTY_ALREADY_READ_OVERLAY_ACTIVE, alreadyReadOverlay.isActive());
                        editor.commit();

                        CoreHelper.dismissDialog(dialog);
                     }
                  });
            result = already_read_overlay_builder.create();
            break;
         }

         case DIALOG_PROGRESSBAR_SIZE:
         {
            result = createStringOptionDialogBuilder(ProgressBarSize.values(), 
                  ProgressBarSize.DEFAULT,
                  ChallengerViewer.PROPERTY_PROGRESSBAR_SIZE, 
                  R.string.progressbar_size_input).create();
            break;
         }
         
         // Boolean-backed keep-screen-on chooser built on the same pattern as the other flag
         // dialogs.
         case DIALOG_KEEP_SCREEN_ON:
         {
            AlertDialog.Builder keepScreenOn_builder = new AlertDialog.Builder(this);
            keepScreenOn_builder.setTitle(R.string.keep_screen_on_input);

            final KeepScreenOn[] keepScreenOn_items = KeepScreenOn.values();
            int keepScreenOn_itemCount = keepScreenOn_items.length;
            int keepScreenOn_selectedItem = -1;
            boolean keepScreenOn_selectedValue = pp.getBoolean(ChallengerViewer.PROPERTY_KEEP_SCREEN_ON_ACTIVE,
                  KeepScreenOn.DEFAULT.isActive());
            CharSequence[] keepScreenOn_values = new String[keepScreenOn_itemCount];
            for (int i = 0; i < keepScreenOn_itemCount; i++)
            {
               KeepScreenOn b = keepScreenOn_items[i];
               keepScreenOn_values[i] = b.toString();
               if (b.isActive() == keepScreenOn_selectedValue)
                  keepScreenOn_selectedItem = i;
            }

            keepScreenOn_builder.setSingleChoiceItems(keepScreenOn_values, keepScreenOn_selectedItem,
                  new DialogInterface.OnClickListener()
                  {
                     public void onClick(DialogInterface dialog, int whichButton)
                     {
                        KeepScreenOn keepScreenOn = keepScreenOn_items[whichButton];

                        // History
                        getIntent().putExtra(ChallengerViewer.PROPERTY_KEEP_SCREEN_ON_ACTIVE, keepScreenOn.isActive());
                        SharedPreferences.Editor editor = preference.edit();
                        editor.putBoolean(ChallengerViewer.PROPERTY_KEEP_SCREEN_ON_ACTIVE, keepScreenOn.isActive());
                        editor.commit();

                        CoreHelper.dismissDialog(dialog);
                     }
                  });
            result = keepScreenOn_builder.create();
            break;
         }

         case DIALOG_THEME:
            // Offers only the themes valuesForCurrentSDK returns. A stored name outside that set
            // checks no row.
            result = createStringOptionDialogBuilder(Theme.valuesForCurrentSDK(), Theme.DEFAULT, 
                  ChallengerViewer.PROPERTY_THEME, R.string.theme_input).create();
            break;

         // Boolean-backed; each Swipe constant's isOn value is compared with the stored flag.
         case DIALOG_SWIPE:
         {
            AlertDialog.Builder toggleVelocityToBounds_builder = new AlertDialog.Builder(this);
            toggleVelocityToBounds_builder.setTitle(R.string.swipe_input);

            final Swipe[] toggleVelocityToBounds_items = Swipe.values();
            int toggleVelocityToBounds_itemCount = toggleVelocityToBounds_items.length;
            int toggleVelocityToBounds_selectedItem = -1;
            boolean toggleVelocityToBounds_selectedValue = pp.getBoolean(ChallengerViewer.PROPERTY_SWIPE,
                  Swipe.DEFAULT.isOn());
            CharSequence[] toggleVelocityToBounds_values = new String[toggleVelocityToBounds_itemCount];
            for (int i = 0; i < toggleVelocityToBounds_itemCount; i++)
            {
               Swipe b = toggleVelocityToBounds_items[i];
               toggleVelocityToBounds_values[i] = b.toString();
               if (b.isOn() == toggleVelocityToBounds_selectedValue)
                  toggleVelocityToBounds_selectedItem = i;
            }

            toggleVelocityToBounds_builder.setSingleChoiceItems(toggleVelocityToBounds_values,
                  toggleVelocityToBounds_selectedItem, new DialogInterface.OnClickListener()
                  {
                     public void onClick(DialogInterface dialog, int whichButton)
                     {
                        // The tapped constant's isOn value is stored under the swipe key in both
                        // the Intent and the preferences.
                        Swipe toggleVelocityToBounds = toggleVelocityToBounds_items[whichButton];

                        // History
                        getIntent().putExtra(ChallengerViewer.PROPERTY_SWIPE, toggleVelocityToBounds.isOn());
                        SharedPreferences.Editor editor = preference.edit();
                        editor.putBoolean(ChallengerViewer.PROPERTY_SWIPE, toggleVelocityToBounds.isOn());
                        editor.commit();

                        CoreHelper.dismissDialog(dialog);
                     }
                  });
            result = toggleVelocityToBounds_builder.create();
            break;
         }
         
         // Boolean-backed tap-to-next/previous chooser, matched through isOn.
         case DIALOG_TAP_TO_NEXT_PREVIOUS:
         {
            AlertDialog.Builder toggleTapToNextPrevious_builder = new AlertDialog.Builder(this);
            toggleTapToNextPrevious_builder.setTitle(R.string.tap_to_next_previous_input);

            final TapToNextPrevious[] toggleTapToNextPrevious_items = TapToNextPrevious.values();
            int toggleTapToNextPrevious_itemCount = toggleTapToNextPrevious_items.length;
            int toggleTapToNextPrevious_selectedItem = -1;
            boolean toggleTapToNextPrevious_selectedValue = pp.getBoolean(ChallengerViewer.PROPERTY_TAP_TO_NEXT_PREVIOUS,
                  TapToNextPrevious.DEFAULT.isOn());
            CharSequence[] toggleTapToNextPrevious_values = new String[toggleTapToNextPrevious_itemCount];
            for (int i = 0; i < toggleTapToNextPrevious_itemCount; i++)
            {
               TapToNextPrevious b = toggleTapToNextPrevious_items[i];
               toggleTapToNextPrevious_values[i] = b.toString();
               if (b.isOn() == toggleTapToNextPrevious_selectedValue)
                  toggleTapToNextPrevious_selectedItem = i;
            }

            toggleTapToNextPrevious_builder.setSingleChoiceItems(toggleTapToNextPrevious_values,
                  toggleTapToNextPrevious_selectedItem, new DialogInterface.OnClickListener()
                  {
                     public void onClick(DialogInterface dialog, int whichButton)
                     {
                        TapToNextPrevious toggle = toggleTapToNextPrevious_items[whichButton];

                        // History
                        getIntent().putExtra(ChallengerViewer.PROPERTY_TAP_TO_NEXT_PREVIOUS, toggle.isOn());
                        SharedPreferences.Editor editor = preference.edit();
                        editor.putBoolean(ChallengerViewer.PROPERTY_TAP_TO_NEXT_PREVIOUS, toggle.isOn());
                        editor.commit();

                        CoreHelper.dismissDialog(dialog);
                     }
                  });
            result = toggleTapToNextPrevious_builder.create();
            break;
         }
         
         case DIALOG_DEFAULT_VIEW_THEME:
         {
            // The name chosen here is what onCreate reads on the next launch to decide the action
            // bar colour.
            result = createStringOptionDialogBuilder(DefaultViewTheme.values(), DefaultViewTheme.DEFAULT,
                                                     ChallengerViewer.PROPERTY_DEFAULT_VIEW_THEME,
                                                     R.string.default_view_theme_input).create();
            break;
         }
         
         case DIALOG_LIBRARY_COLLECTION_GROUPING:
            result = createStringOptionDialogBuilder(LibraryCollectionGrouping.values(), 
                  LibraryCollectionGrouping.DEFAULT,
                  ChallengerViewer.PROPERTY_LIBRARY_COLLECTION_GROUPING,
                  R.string.library_collection_grouping_input).create();
            break;
         
         case DIALOG_SCALE_FILTER:
            result = createStringOptionDialogBuilder(ScaleFilter.values(), 
                  ScaleFilter.DEFAULT,
                  ChallengerViewer.PROPERTY_SCALE_FILTER,
                  R.string.scale_filter_input).create();
            break;
            
         case DIALOG_UPSCALE_SMALL_IMAGE:
            result = createStringOptionDialogBuilder(UpscaleSmallImage.values(), 
                  UpscaleSmallImage.DEFAULT,
                  ChallengerViewer.PROPERTY_UPSCALE_SMALL_IMAGE,
                  R.string.upscale_small_image_input).create();
            break;
         
         // Boolean-backed; the file cache flag is matched through isActive.
         case DIALOG_FILE_CACHE:
         {
            AlertDialog.Builder file_cache_builder = new AlertDialog.Builder(this);
            file_cache_builder.setTitle(R.string.file_cache_input);

            final FileCache[] file_cache_items = FileCache.values();
            int file_cache_itemCount = file_cache_items.length;
            int file_cache_selectedItem = -1;
            boolean file_cache_selectedValue = pp.getBoolean(ChallengerViewer.PROPERTY_FILE_CACHE,
                  FileCache.DEFAULT.isActive());
            CharSequence[] file_cache_values = new String[file_cache_itemCount];
            for (int i = 0; i < file_cache_itemCount; i++)
            {
               FileCache b = file_cache_items[i];
               file_cache_values[i] = b.toString();
               if (b.isActive() == file_cache_selectedValue)
                  file_cache_selectedItem = i;
            }

            file_cache_builder.setSingleChoiceItems(file_cache_values, file_cache_selectedItem,
                  new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int whichButton)
                     {
                        FileCache file_cache_item = file_cache_items[whichButton];

                        // History
                        getIntent().putExtra(ChallengerViewer.PROPERTY_FILE_CACHE, file_cache_item.isActive());
                        SharedPreferences.Editor editor = preference.edit();
                        editor.putBoolean(ChallengerViewer.PROPERTY_FILE_CACHE, file_cache_item.isActive());
                        editor.commit();

                        CoreHelper.dismissDialog(dialog);
                     }
                  });
            result = file_cache_builder.create();
            break;
         }
         
         // Boolean-backed; each KillProcess constant's shouldKill value is compared with the
         // stored flag.
         case DIALOG_KILL_PROCESS:
         {
            AlertDialog.Builder kill_process_builder = new AlertDialog.Builder(this);
            kill_process_builder.setTitle(R.string.kill_process_input);

            final KillProcess[] kill_process_items = KillProcess.values();
            int kill_process_itemCount = kill_process_items.length;
            int kill_process_selectedItem = -1;
            boolean kill_process_selectedValue = pp.getBoolean(ChallengerViewer.PROPERTY_KILL_PROCESS,
                  KillProcess.DEFAULT.shouldKill());
            CharSequence[] kill_process_values = new String[kill_process_itemCount];
            for (int i = 0; i < kill_process_itemCount; i++)
            {
               KillProcess b = kill_process_items[i];
               kill_process_values[i] = b.toString();
               if (b.shouldKill() == kill_process_selectedValue)
                  kill_process_selectedItem = i;
            }

            kill_process_builder.setSingleChoiceItems(kill_process_values, kill_process_selectedItem,
                  new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int whichButton)
                     {
                        KillProcess kill_process_item = kill_process_items[whichButton];

                        // History
                        getIntent().putExtra(ChallengerViewer.PROPERTY_KILL_PROCESS, kill_process_item.shouldKill());
                        SharedPreferences.Editor editor = preference.edit();
                        editor.putBoolean(ChallengerViewer.PROPERTY_KILL_PROCESS, kill_process_item.shouldKill());
                        editor.commit();

                        CoreHelper.dismissDialog(dialog);
                     }
                  });
            result = kill_process_builder.create();
            break;
         }
      }

      // Null for any id without a case above and for the restore-default confirmation.
      return result;
   }

   /**
    * The back key returns the Intent, with the settings copied and changed on this screen, as an
    * OK result. Every other key goes to the default handling.
    */
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      boolean result = false;
      if(keyCode == KeyEvent.KEYCODE_BACK) 
      {   
         // setResult must run before finish so the caller receives the extras.
         setResult(RESULT_OK, getIntent());
         finish(); 
         result = true;
      }
      else
      {
         result = super.onKeyDown(keyCode, event);
      }
      return result;
   }

   /**
    * Shared builder for settings stored as an enum constant name. Each row shows a constant's
    * toString label, while its name() is what gets stored, read and matched. The caller must call
    * create on the returned builder.
    */
   private final AlertDialog.Builder createStringOptionDialogBuilder(final Enum<?>[] optionValues, 
                                                                     Enum<?> optionDefaultValue, 
                                                                     final String property, 
                                                                     int titleStringId)
   {
      final SharedPreferences preference = Preference.getPreference(this);
      final PropertyProvider pp = PropertyProviderFactory.getProvider(preference);
      
      AlertDialog.Builder option_builder = new AlertDialog.Builder(this);
      option_builder.setTitle(titleStringId);

      int option_itemCount = optionValues.length;
      int option_selectedItem = -1;
      // The stored name falls back to the default constant's name when nothing is stored under the
      // key.
      String option_selectedValue = pp.getString(property, optionDefaultValue.name());
      CharSequence[] option_values = new String[option_itemCount];
      for (int i = 0; i < option_itemCount; i++)
      {
         Enum<?> o = optionValues[i];
         option_values[i] = o.toString();
         // A stored name matching no constant leaves the index at -1, so the list opens with
         // nothing checked.
         if (o.name().equals(option_selectedValue))
            option_selectedItem = i;
      }

      option_builder.setSingleChoiceItems(option_values, option_selectedItem,
            new DialogInterface.OnClickListener()
            {
               public void onClick(DialogInterface dialog, int whichButton)
               {
                  // The tapped row's index maps straight back to the constant, because the labels
                  // were built in array order.
                  Enum<?> o = optionValues[whichButton];
                  // History
                  getIntent().putExtra(property, o.name());
                  SharedPreferences.Editor editor = preference.edit();
                  editor.putString(property, o.name());
                  editor.commit();

                  CoreHelper.dismissDialog(dialog);
               }
            });
      // Returned unbuilt, so the callers in onCreateDialog turn it into a dialog with create.
      return option_builder;
   }
}

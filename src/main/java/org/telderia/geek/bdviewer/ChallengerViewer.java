/*
 * Main Android activity of the reader. At start-up it picks the file to show from an incoming file
 * or content intent, a library shortcut or the paths saved in shared preferences, and hands it to
 * a ViewSwitcher that owns the reading views. It then handles menus, keys, dialogs and the results
 * of the file, library and option activities it launches. Shared preferences are the common state:
 * many steps read or write the current-file keys, their temporary variants and their .backup
 * copies, and cleanAutoloadProperties moves live keys to the backups. Start-up runs onCreate, then
 * onNewIntent, then a LauncherView whose first draw swaps in the real content and calls
 * loadPreference. The PageListener callbacks prefetch and open neighbouring issues found through
 * the library database, while quit, softQuit and a screen-off receiver tear the activity down.
 */
package org.telderia.geek.bdviewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;

import org.telderia.geek.bdviewer.core.AsyncTaskWithProgressLoop;
import org.telderia.geek.bdviewer.core.BitmapDecoderHelper;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.WindowsExplorerFilenameComparator;
import org.telderia.geek.bdviewer.core.access.DriveHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.thread.CustomThread;
import org.telderia.geek.bdviewer.core.thread.ThreadHelper;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.gui.ChallengerImageView;
import org.telderia.geek.bdviewer.gui.ChallengerView;
import org.telderia.geek.bdviewer.gui.CustomActivity;
import org.telderia.geek.bdviewer.gui.OverviewController;
import org.telderia.geek.bdviewer.gui.PageListener;
import org.telderia.geek.bdviewer.gui.ProtectedFrameLayout;
import org.telderia.geek.bdviewer.gui.QuitableActivity;
import org.telderia.geek.bdviewer.gui.ViewSwitcher;
import org.telderia.geek.bdviewer.gui.action.Action;
import org.telderia.geek.bdviewer.gui.action.ActionRepository;
import org.telderia.geek.bdviewer.gui.action.DefaultBackKeyAction;
import org.telderia.geek.bdviewer.gui.action.DisplayBookBackKeyActionsListAction;
import org.telderia.geek.bdviewer.gui.action.DisplayBookDoublePressActionsListAction;
import org.telderia.geek.bdviewer.gui.action.DisplayBookLongPressActionsListAction;
import org.telderia.geek.bdviewer.gui.action.DisplayComicBackKeyActionsListAction;
import org.telderia.geek.bdviewer.gui.action.DisplayComicDoublePressActionsListAction;
import org.telderia.geek.bdviewer.gui.action.DisplayComicDoublePressActionsListAction.ITEM;
import org.telderia.geek.bdviewer.gui.action.DisplayComicLongPressActionsListAction;
import org.telderia.geek.bdviewer.gui.action.DisplayLibraryAction;
import org.telderia.geek.bdviewer.gui.action.DisplayOptionAction;
import org.telderia.geek.bdviewer.gui.action.GotoAction;
import org.telderia.geek.bdviewer.gui.action.LoadOtherComicIssueActivity;
import org.telderia.geek.bdviewer.gui.action.NoActionAction;
import org.telderia.geek.bdviewer.gui.action.OpenDriveAction;
import org.telderia.geek.bdviewer.gui.action.OpenDropBoxAction;
import org.telderia.geek.bdviewer.gui.action.OpenFtpAction;
import org.telderia.geek.bdviewer.gui.action.OpenLocalAction;
import org.telderia.geek.bdviewer.gui.action.OpenNetworkAction;
import org.telderia.geek.bdviewer.gui.action.OpenSFtpAction;
import org.telderia.geek.bdviewer.gui.action.OpenSambaAction;
import org.telderia.geek.bdviewer.gui.action.OpenSkydriveAction;
import org.telderia.geek.bdviewer.gui.action.OpenUPnPAction;
import org.telderia.geek.bdviewer.gui.action.OpenWebdavAction;
import org.telderia.geek.bdviewer.gui.action.QuitAction;
import org.telderia.geek.bdviewer.gui.action.SetHomeViewAction;
import org.telderia.geek.bdviewer.gui.action.SoftQuitAction;
import org.telderia.geek.bdviewer.gui.action.ToggleFullscreenAction;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.gallery.GalleryBitmapAdapter;
import org.telderia.geek.bdviewer.gui.gallery.GalleryLibraryComicAdapter;
import org.telderia.geek.bdviewer.gui.option.AutoLoad;
import org.telderia.geek.bdviewer.gui.option.ColorParam;
import org.telderia.geek.bdviewer.gui.option.DefaultViewBackKeyAction;
import org.telderia.geek.bdviewer.gui.option.DefaultViewTheme;
import org.telderia.geek.bdviewer.gui.option.KillProcess;
import org.telderia.geek.bdviewer.gui.option.LibraryAutoLoad;
import org.telderia.geek.bdviewer.gui.option.LibraryDefaultSelection;
import org.telderia.geek.bdviewer.gui.option.LibraryDisplay;
import org.telderia.geek.bdviewer.gui.option.LockOrientation;
import org.telderia.geek.bdviewer.gui.option.NextPageAutoLoad;
import org.telderia.geek.bdviewer.gui.option.OptionAdvanceMode;
import org.telderia.geek.bdviewer.gui.option.OptionDialog;
import org.telderia.geek.bdviewer.gui.option.OptionPreference;
import org.telderia.geek.bdviewer.gui.option.PreviousPageAutoLoad;
import org.telderia.geek.bdviewer.gui.option.ToggleFullscreen;
import org.telderia.geek.bdviewer.gui.option.wizard.AutoloadHomeScreenTemplate;
import org.telderia.geek.bdviewer.gui.option.wizard.AutoloadLastFileIfLocalTemplate;
import org.telderia.geek.bdviewer.gui.option.wizard.AutoloadLastFileTemplate;
import org.telderia.geek.bdviewer.gui.option.wizard.AutoloadLibraryTemplate;
import org.telderia.geek.bdviewer.gui.option.wizard.PhoneTemplate;
import org.telderia.geek.bdviewer.gui.option.wizard.TabletTemplate;
import org.telderia.geek.bdviewer.library.LibraryBookmarkGridDialog;
import org.telderia.geek.bdviewer.library.LibraryCollectionGridDialog;
import org.telderia.geek.bdviewer.library.LibraryDialog;
import org.telderia.geek.bdviewer.library.LibraryFolderViewGridDialog;
import org.telderia.geek.bdviewer.library.db.Bookmark;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.Library;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.provider.CompressedFileManager;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.Provider.Type;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderFactory;
import org.telderia.geek.bdviewer.provider.SupportedMime;
import org.telderia.geek.bdviewer.provider.dlna.driver.UpnpFileActivity;
import org.telderia.geek.bdviewer.provider.drive.DriveDialog;
import org.telderia.geek.bdviewer.provider.dropbox.DropboxDialog;
import org.telderia.geek.bdviewer.provider.file.FileDialog;
import org.telderia.geek.bdviewer.provider.ftp.FtpDialog;
import org.telderia.geek.bdviewer.provider.opds.OPDSDialog;
import org.telderia.geek.bdviewer.provider.property.PropertyProvider;
import org.telderia.geek.bdviewer.provider.property.PropertyProviderFactory;
import org.telderia.geek.bdviewer.provider.samba.SambaDialog;
import org.telderia.geek.bdviewer.provider.sftp.SFtpDialog;
import org.telderia.geek.bdviewer.provider.skydrive.SkydriveDialog;
import org.telderia.geek.bdviewer.provider.ubooquity.UbooquityDialog;
import org.telderia.geek.bdviewer.provider.ubooquity.UbooquityProvider;
import org.telderia.geek.bdviewer.provider.webdav.WebDavDialog;

/**
 * Single reading activity that also acts as the page listener, overview controller and quit target
 * for its views; activityRank counts child activities launched for a result whose result has not
 * yet come back.
 */
public final class ChallengerViewer extends CustomActivity implements PageListener, OverviewController, QuitableActivity {
	/**
	 * Default cache budget in bytes: 100 × 1024 × 1024 = 104,857,600.
	 */
	public static final long DEFAULT_CACHE_SIZE = 100 * 1024 * 1024; // 100 Mo
	private static final long MEGA_OCTETS = 1024 * 1024;
	/**
	 * URI schemes that onNewIntent treats as a file to open directly at start-up.
	 */
	private static final String SCHEME_FILE = "file";
	private static final String CONTENT_FILE = "content";
	/**
	 * Prefix passed to File.createTempFile and the name of the cache subfolder that receives
	 * content-URI data; the folder is emptied before each copy.
	 */
	private static final String TMP_FILE_PREFIX = "ccv";
	private static final String TMP_FOLDER_NAME = "tmp";
	private static final Logger LOG = LoggerBuilder.getLogger(ChallengerViewer.class.getName());
	/**
	 * Request codes passed to startActivityForResult and switched on in onActivityResult; the
	 * next- and previous-issue requests are handled exactly like REQUEST_OPEN_FILE, and
	 * REQUEST_RELOAD_LAST_OPENED runs the option path with autoload turned off.
	 */
	public static final int REQUEST_OPEN_FILE = 1;
	public static final int REQUEST_OPTION = 2;
	public static final int REQUEST_NEXT_COMIC_ISSUE = 3;
	public static final int REQUEST_PREVIOUS_COMIC_ISSUE = 4;
	public static final int REQUEST_RELOAD_LAST_OPENED = 5;
	/**
	 * Custom result codes returned by child activities; onActivityResult maps OPTION_CHANGED and
	 * LIBRARY_CHANGED to RESULT_OK with REQUEST_OPTION, while the others trigger exit, library
	 * creation or the home view.
	 */
	public static final int RESULT_OPTION_CHANGED = 100001;
	public static final int RESULT_LIBRARY_CHANGED = 100002;
	public static final int RESULT_MUST_EXIT = 100003;
	public static final int RESULT_ADD_LIBRARY = 100004;
	public static final int RESULT_SWITCH_TO_HOME = 100005;
	public static final String SOURCE_ROOT = "/";
	/**
	 * Every preference key below is this fully qualified class name plus a suffix, so
	 * PROPERTY_CURRENT_FOLDER is org.telderia.geek.bdviewer.ChallengerViewer.current.folder;
	 * several keys are also stored with an extra .backup suffix.
	 */
	public static final String CHALLENGER_VIEWER_PROPERTY_PREFIX = ChallengerViewer.class.getName();
	/**
	 * Holds the date text written when the start-up wizard is dismissed; while the key is absent,
	 * showStartupDialog treats the launch as a first run.
	 */
	private static final String PROPERTY_DISCLAMER = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".disclamer";
	public static final String PROPERTY_CURRENT_FILE_EXTRA = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".current.extra";
	/**
	 * The current-file keys name the folder, the file id and an optional archive entry to reopen;
	 * the .temp. variants take precedence while a copied content-URI file is open, and onNewIntent
	 * removes them otherwise.
	 */
	public static final String PROPERTY_CURRENT_FOLDER = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".current.folder";
	public static final String PROPERTY_CURRENT_FILE_ID = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".current.filename";
	public static final String PROPERTY_CURRENT_TEMP_FOLDER = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".current.temp.folder";
	public static final String PROPERTY_CURRENT_FILE_TEMP_ID = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".current.temp.filename";
	public static final String PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_TEMP_NAME = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".current.temp.compressedArchiveFilename";
	public static final String PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".current.compressedArchiveFilename";
	public static final String PROPERTY_CURRENT_BOOK_INDEX = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".current.book.index";
	public static final String PROPERTY_CURRENT_BOOK_POSITION = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".current.book.position";
	public static final String PROPERTY_LIBRARY_BOOK_INDEX = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".library.book.index";
	public static final String PROPERTY_LIBRARY_BOOK_POSITION = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".library.book.position";
	public static final String PROPERTY_CURRENT_CACHE_PATH = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".current.cache.path";
	public static final String PROPERTY_CURRENT_CACHE_SIZE = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".current.cache.size";
	public static final String PROPERTY_FILE_CACHE = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".current.fileCache";
	public static final String PROPERTY_AGGRESSIVE_CACHE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.cache.aggressive";
	public static final String PROPERTY_CURRENT_SCALE = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".current.scale";
	public static final String PROPERTY_THUMBNAIL_TYPE = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".current.thumbnail.type";
	public static final String PROPERTY_SCROLLING_ORIENTATION = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.scrolling.orientation";
	public static final String PROPERTY_FITTING_TYPE = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".current.fitting.type";
	public static final String PROPERTY_BORDER_TYPE = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".current.border.type";
	public static final String PROPERTY_PAGE_NUMBER_TYPE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.page.number.type";
	public static final String PROPERTY_PAGE_NUMBER_TIMEOUT = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.page.number.timeout";
	public static final String PROPERTY_PAGE_NUMBER_POSITION = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.page.number.position";
	public static final String PROPERTY_COMICS_TITLE_POSITION = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.comics.title.position";
	public static final String PROPERTY_COMICS_TITLE_ON_FIRST_PAGE_ONLY = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.comics.title.onFirstPage";
	public static final String PROPERTY_BORDER_CROPPING = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.border.cropping";
	public static final String PROPERTY_ROTATE_DOUBLE_PAGES = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.doublepages.rotate";
	public static final String PROPERTY_VELOCITY_TYPE = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".current.velocity.type";
	public static final String PROPERTY_SWIPE = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".current.swipe";
	public static final String PROPERTY_SWIPE_VELOCITY = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".current.swipe.velocity";
	public static final String PROPERTY_TAP_TO_NEXT_PREVIOUS = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.tapToNextPrevious";
	public static final String PROPERTY_AUTOSCROLL_SPEED = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.autoscroll.speed";
	public static final String PROPERTY_ANIMATEDSCROLL_SPEED = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.animatedscroll.speed";
	public static final String PROPERTY_SCREEN_BRIGHTNESS = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.screen.brightness";
	public static final String PROPERTY_GAMMA = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".current.gamma";
	public static final String PROPERTY_BRIGHTNESS = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".current.brightness";
	public static final String PROPERTY_CONTRAST = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".current.contrast";
	public static final String PROPERTY_COLOR_ACTIVE = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".current.color.active";
	public static final String PROPERTY_FILTER_ACTIVE = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".current.filter.active";
	public static final String PROPERTY_SCALE_FILTER = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".current.scaleFilter";
	public static final String PROPERTY_UPSCALE_SMALL_IMAGE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.upscaleSmallImage";
	public static final String PROPERTY_BITMAP_PER_PAGE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.bitmapPerPage";
	public static final String PROPERTY_SCROLLING_STEP = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".current.scroll.step";
	public static final String PROPERTY_CACHE_LOCATION = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".current.cache.location";
	public static final String PROPERTY_PROVIDER = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".current.provider";
	public static final String PROPERTY_PROVIDER_TEMP = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".current.temp.provider";
	public static final String PROPERTY_BITMAP_STAT_COUNT = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.bitmapStat.count";
	public static final String PROPERTY_BITMAP_STAT_CUMULATED = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.bitmapStat.cumulated";
	public static final String PROPERTY_PDF_BITMAP_STAT_COUNT = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".pdf.bitmapStat.count";
	public static final String PROPERTY_PDF_BITMAP_STAT_CUMULATED = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".pdf.bitmapStat.cumulated";
	public static final String PROPERTY_BITMAP_MEMORY_PROTECTION_ACTIVE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.bitmapStat.active";
	public static final String PROPERTY_FULLSCREEN_MODE = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".current.fullscreen.mode";
	public static final String PROPERTY_AUTOLOAD_MODE = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".current.autoload.mode";
	public static final String PROPERTY_LIBRARY_COVER_SIZE = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".library.cover.size";
	public static final String PROPERTY_LIBRARY_DEFAULT_SELECTION = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".library.default.selection";
	public static final String PROPERTY_LIBRARY_DISPLAY_MODE = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".library.display.mode";
	public static final String PROPERTY_LIBRARY_TEXT_TYPE = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".library.text.type";
	public static final String PROPERTY_LIBRARY_AUTOLOAD = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".library.autoload";
	public static final String PROPERTY_LIBRARY_AUTOREFRESH = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".library.autorefresh";
	public static final String PROPERTY_NEXT_PAGE_AUTOLOAD = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".next.page.autoload";
	public static final String PROPERTY_PREVIOUS_PAGE_AUTOLOAD = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".previous.page.autoload";
	public static final String PROPERTY_LOCK_ORIENTATION = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".orientation.lock";
	public static final String PROPERTY_COMIC_VIEW_DISPLAY_MODE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".comic.display.mode";
	public static final String PROPERTY_ALREADY_READ_OVERLAY_ACTIVE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.alreadyReadOverlay.active";
	public static final String PROPERTY_KEEP_SCREEN_ON_ACTIVE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.screen.keepOn";
	public static final String PROPERTY_KILL_PROCESS = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".killProcess";
	public static final String PROPERTY_LIBRARY_COVER_GENERATION_MODE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".library.cover.generationMode";
	public static final String PROPERTY_LIBRARY_EXPORT_MODE = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".library.export.Mode";
	public static final String PROPERTY_LIBRARY_SORT_MODE = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".library.sort.Mode";
	public static final String PROPERTY_LIBRARY_FILTER_MODE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".library.filter.Mode";
	public static final String PROPERTY_THEME = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".theme";
	public static final String PROPERTY_DEFAULT_VIEW_THEME = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".home.theme";
	public static final String PROPERTY_PROGRESSBAR_SIZE = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".progressbar.size";
	public static final String PROPERTY_LIBRARY_COLLECTION_GROUPING = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".library.collection.grouping";
	public static final String PROPERTY_COMIC_ACTION_LONG_PRESS = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".action.longPress";
	public static final String PROPERTY_COMIC_ACTION_DOUBLE_PRESS = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".action.doublePress";
	public static final String PROPERTY_BOOK_ACTION_LONG_PRESS = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".book.action.longPress";
	public static final String PROPERTY_BOOK_ACTION_DOUBLE_PRESS = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".book.action.doublePress";
	public static final String PROPERTY_COMIC_ACTION_BACK_KEY = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".action.backKey";
	public static final String PROPERTY_BOOK_ACTION_BACK_KEY = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".book.action.backKey";
	public static final String PROPERTY_LIBRARY_ACTION_BACK_KEY = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".library.action.backKey";
	public static final String PROPERTY_HOME_VIEW_ACTION_BACK_KEY = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".home.action.backKey";
	public static final String PROPERTY_READING_ORIENTATION = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".reading.orientation";
	public static final String PROPERTY_SHOW_MENU = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".menu.show";
	public static final String PROPERTY_ACTION_DOUBLE_TAP_ZOOM_SCALE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".action.doubleTapZoom.scale";
	public static final String PROPERTY_LIBRARY_GRID_ITEM_DISPLAY_MODE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".library.grid.item.display.mode";
	public static final String PROPERTY_LIBRARY_FOLDER_MIX_ITEMS = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".library.folder.item.mix";
	public static final String PROPERTY_DRIVE_ACCOUNT_NAME = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".drive.account.name";
	public static final String PROPERTY_DRIVE_REFRESH_DATE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".drive.refresh.date";
	public static final String PROPERTY_DROPBOX_ACCESS_SECRET = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".dropbox.accessSecret";
	public static final String PROPERTY_MEMORY_CACHE = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".memory.cache";
	public static final String PROPERTY_MEMORY_RECYCLE_BITMAP = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".memory.recycleBitmap";
	public static final String PROPERTY_HIGH_RES_BITMAP_RANGE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".highResBitmapRange";
	public static final String PROPERTY_OPTION_ADVANCED_MODE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".option.advancedMode";
	public static final String PROPERTY_VOLUME_BUTTON_ACTION = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".action.volumeButton";
	public static final String PROPERTY_BOOK_NIGHT_MODE = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".book.nightMode";
	public static final String PROPERTY_HARDWARE_ACCELERATION = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".hardwareAcceleration";
	public static final String PROPERTY_BITMAP_MEMORY_OPTIMIZATION = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".bitmapMemoryOptimization";
	/**
	 * Intent extras of a library shortcut; both must be present for onNewIntent to look the comic
	 * up, and they are removed from the intent once read.
	 */
	public static final String SHORTCUT_PATH_PARAMETER_NAME = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".shortcut.path";
	public static final String SHORTCUT_PROVIDER_PARAMETER_NAME = CHALLENGER_VIEWER_PROPERTY_PREFIX + ".shortcut.provider";
	/**
	 * Ids for the managed dialogs that onCreateDialog builds and onPrepareDialog refreshes.
	 */
	public static final int DIALOG_WIZARD_PHONE_TABLET = 1;
	public static final int DIALOG_SAMBA_OPTION = 2;
	public static final int DIALOG_WEBDAV_OPTION = 3;
	public static final int DIALOG_SFTP_OPTION = 4;
	public static final int DIALOG_FTP_OPTION = 5;
	public static final int DIALOG_COLOR_OPTION = 6;
	public static final int DIALOG_COMIC_DOUBLE_PRESS_ACTION_LIST = 7;
	public static final int DIALOG_COMIC_LONG_PRESS_ACTION_LIST = 8;
	public static final int DIALOG_COMIC_BACK_KEY_ACTION_LIST = 9;
	public static final int DIALOG_BOOK_DOUBLE_PRESS_ACTION_LIST = 10;
	public static final int DIALOG_BOOK_LONG_PRESS_ACTION_LIST = 11;
	public static final int DIALOG_BOOK_BACK_KEY_ACTION_LIST = 12;
	public static final int DIALOG_OPEN_OTHER = 13;
	public static final int DIALOG_SET_COVER = 14;
	public static final int DIALOG_OPDS_OPTION = 15;
	public static final int DIALOG_UBOOQUITY_OPTION = 16;
	public static final int DIALOG_ADD_LIBRARY_OTHER = 17;
	public static final int DIALOG_WIZARD_AUTOLOAD = 18;
	/**
	 * Background threads that prefetch the previous or next issue; each new request interrupts the
	 * running thread, and clean interrupts both.
	 */
	private Thread prepareFirstPageThread;
	private Thread prepareLastPageThread;
	private ViewGroup viewGroup;
	private View defaultView;
	private ViewSwitcher viewSwitcher;
	private ChallengerView challengerView;
	/**
	 * Monitor shared by the start-up task, which assigns challengerView and then calls notifyAll,
	 * and by onActivityResult, which waits up to 10 seconds for the view when it runs off the main
	 * thread.
	 */
	private final Object viewInitLock = new Object();
	/**
	 * True while the home view is shown; only onDefaultPage sets it, on the UI thread. It hides
	 * page-related menu items, skips configuration changes and selects the back-key action.
	 */
	private boolean homeViewDisplayed = false;
	/**
	 * Static flag set through setOnTopDisplay; while it is true, the screen-off receiver never
	 * kills the process.
	 */
	private static boolean isOnTopDisplay = false;
	/**
	 * Incremented by startActivityForResult and openLastFile and decremented by onActivityResult;
	 * onStop releases provider resources only when it is zero or below.
	 */
	private int activityRank = 0;
	/**
	 * Last fullscreen state applied to the window; setFullscreenMode(boolean) changes window flags
	 * only when the requested value differs from it.
	 */
	private boolean fullscreenMode = true;
	/**
	 * Stays true until a file is opened explicitly (intent data, a picked file or a reload);
	 * loadPreference and viewSwitcher.open receive it so the view knows whether it is restoring
	 * the last session.
	 */
	private boolean autoloadMode = true;
	private Toast helpMessageToast = null;
	private Thread helpMessageThread = null;
	/**
	 * Starts three seconds in the past, so the first softQuit call shows the exit warning instead
	 * of quitting.
	 */
	private long lastBackTimestamp = System.currentTimeMillis() - 3000L;
	private Toast closeMessageToast = null;
	private MyScreenBroadcastReceiver screenBroadcastReceiver = null;
	/**
	 * Static reference to the latest activity, or to a context given to setContext, for code that
	 * holds no context of its own; getGlobalApplicationContext dereferences it directly, so it
	 * must be set first.
	 */
	private static Context contextActivity = null;
	/**
	 * Platform default handler, captured once per process before any wrapper is installed, so
	 * later activities chain to it and not to an earlier wrapper.
	 */
	private static Thread.UncaughtExceptionHandler systemExceptionHandler = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Published first so that static getContext callers see this activity during the rest of
		// start-up.
		contextActivity = this;
		// Captured only the first time, because once the wrapper below is installed
		// getDefaultUncaughtExceptionHandler would return the wrapper itself.
		if (systemExceptionHandler == null) {
			systemExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		// Every uncaught exception is logged, but only main-thread exceptions reach the platform
		// handler, so a failing background thread is logged and the process keeps running.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(final Thread t, final Throwable e) {
				LOG.error("Uncaught Exception", e);
				if (systemExceptionHandler != null && t == Looper.getMainLooper().getThread()) {
					systemExceptionHandler.uncaughtException(t, e);
				}
			}
		});

		// Provider and archive support are prepared before onNewIntent, which already needs a
		// provider in checkAutoloadPreference.
		ProviderFactory.preLoad(this);
		CompressedFileManager.preLoad(this);
		final Intent intent = getIntent();
		// A null saved state means a fresh launch rather than a recreation; the flag travels in
		// the intent because onNewIntent reads it from there, and intents delivered later normally
		// lack it and read as false.
		intent.putExtra("isFirstInitialisation", savedInstanceState == null);
		screenBroadcastReceiver = new MyScreenBroadcastReceiver();
		// Unregistered again in quit, in onRestart, or by the receiver itself when it kills the
		// process.
		registerReceiver(screenBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		onNewIntent(intent);
	}

	@Override
	public void onNewIntent(final Intent intent) {
		// Start-up order: settle the autoload keys, import the intent file, register actions,
		// build the container, apply any shortcut, then build the reading view either directly or
		// through a background task.
		final SharedPreferences preferences = Preference.getPreference(this);
		// Runs before autoloadMode is cleared below, so the decision uses the mode left by the
		// previous intent, which is true on a fresh launch.
		checkAutoloadPreference(preferences);
		final String scheme = intent.getScheme();
		File startupFile = null;
		boolean tempMode = false;
		// Only file and content URIs are opened directly, and opening one turns off the
		// last-session autoload.
		if (SCHEME_FILE.equals(scheme) || CONTENT_FILE.equals(scheme)) {
			final Uri uri = intent.getData();
			startupFile = new File(uri.getPath());
			autoloadMode = false;
			// A path that does not exist locally, as with content URIs, is copied into a temporary
			// file; if the MIME type is not supported, nothing is copied and startupFile keeps the
			// missing path.
			if (startupFile != null && !startupFile.exists()) {
				FileOutputStream tmpFos = null;
				InputStream is = null;
				try {
					final SupportedMime supportedMime = SupportedMime.getSupportedMime(getContentResolver().getType(uri));
					if (supportedMime != null) {
						final File tmpCacheFolder = AbstractChallengerImageView.getCacheFolder(this, preferences);
						is = getContentResolver().openInputStream(uri);
						final File tmpFolder = new File(tmpCacheFolder, TMP_FOLDER_NAME);
						if (!tmpFolder.exists()) {
							tmpFolder.mkdir();
						}
						// Emptied first so that only the newest copied file stays in the tmp
						// folder.
						CoreHelper.cleanFolder(tmpFolder);
						// The copy takes the extension SupportedMime gives for the type, so later
						// format checks see a proper file suffix.
						startupFile = File.createTempFile(TMP_FILE_PREFIX, supportedMime.getExtension(), tmpFolder);
						tmpFos = new FileOutputStream(startupFile);
						final byte[] buffer = new byte[1024];
						int read;
						// read returns -1 at end of stream, which ends the copy; each chunk is at
						// most 1024 bytes.
						while ((read = is.read(buffer)) > 0) {
							tmpFos.write(buffer, 0, read);
						}
						// The temp keys point at the copy and force the FILE provider; they
						// override the current keys when the start file is resolved.
						tempMode = true;
						final Editor editor = preferences.edit();
						editor.putString(PROPERTY_CURRENT_FILE_TEMP_ID, startupFile.getName());
						editor.putString(PROPERTY_CURRENT_TEMP_FOLDER, startupFile.getParent());
						editor.remove(PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_TEMP_NAME);
						editor.putString(PROPERTY_PROVIDER_TEMP, Provider.Type.FILE.name());
						editor.commit();
					}
				} catch (final Throwable t) {
					// Any failure while resolving or copying is only logged; tempMode then stays
					// false and start-up falls back to the saved session.
					LOG.error("Unable to open IntentData : " + uri, t);
				} finally {
					try {
						if (is != null) {
							is.close();
						}
						if (tmpFos != null) {
							tmpFos.close();
						}
					} catch (final Throwable t) {
						LOG.error("Unable to close IntentData : " + uri, t);
					}
				}
			}
		}
		// Outside temp mode, the temp keys left by an earlier content intent are dropped so the
		// saved current file is used again.
		if (!tempMode) {
			final Editor editor = preferences.edit();
			editor.remove(PROPERTY_CURRENT_FILE_TEMP_ID);
			editor.remove(PROPERTY_CURRENT_TEMP_FOLDER);
			editor.remove(PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_TEMP_NAME);
			editor.remove(PROPERTY_PROVIDER_TEMP);
			editor.commit();
		}
		// Must run before the layouts are built, because on a first run it also shows the wizard
		// dialog.
		final boolean showStartupDialog = showStartupDialog();
		initActions();
		// A fresh container on each intent; the view switcher and the home view attach to it.
		viewGroup = new ProtectedFrameLayout(this);
		// A real local file given by the intent becomes both the current file and its .backup copy
		// under the FILE provider, with no archive entry.
		if (startupFile != null && startupFile.exists() && !tempMode) {
			final Editor editor = preferences.edit();
			editor.putString(PROPERTY_CURRENT_FOLDER, startupFile.getParent());
			editor.putString(PROPERTY_CURRENT_FILE_ID, startupFile.getName());
			editor.remove(PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME);
			// Backup
			editor.putString(PROPERTY_CURRENT_FOLDER + ".backup", startupFile.getParent());
			editor.putString(PROPERTY_CURRENT_FILE_ID + ".backup", startupFile.getName());
			editor.remove(PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + ".backup");
			editor.putString(PROPERTY_PROVIDER, Provider.Type.FILE.name());
			editor.commit();
		}
		// Built after the keys above are written, so its last-file text also reflects a file
		// opened from the intent.
		defaultView = getDefaultView();
		viewSwitcher = new ViewSwitcher(this, viewGroup);
		// The temp folder wins over the current folder, so a copied content file is opened in
		// preference to the saved session.
		String currentFolderPath = preferences.getString(PROPERTY_CURRENT_TEMP_FOLDER, null);
		if (currentFolderPath == null) {
			currentFolderPath = preferences.getString(PROPERTY_CURRENT_FOLDER, null);
		}
		final String shortcutPath = intent.getStringExtra(SHORTCUT_PATH_PARAMETER_NAME);
		final String shortcutProvider = intent.getStringExtra(SHORTCUT_PROVIDER_PARAMETER_NAME);
		// Removed after reading so that processing the same intent again does not reopen the
		// shortcut.
		intent.removeExtra(SHORTCUT_PATH_PARAMETER_NAME);
		intent.removeExtra(SHORTCUT_PROVIDER_PARAMETER_NAME);
		// loadComicFile only writes the comic's location into the current keys; getFileToManage
		// loads the file itself later.
		if ((shortcutPath != null) && (shortcutProvider != null)) {
			final LibraryDBHelper libraryDBHelper = LibraryDBHelper.getInstance();
			final Comic currentComic = libraryDBHelper.findComic(shortcutPath, shortcutProvider);
			if (currentComic != null) {
				loadComicFile(currentComic);
			}
		}
		// Set by onCreate; false for intents delivered to an activity that is already running.
		final boolean isFirstInitialisation = intent.getBooleanExtra("isFirstInitialisation", false);
		// With nothing to reopen on a later intent, the view is built at once on the home page;
		// otherwise the file lookup, which may involve a remote provider, runs in the background
		// first.
		if (currentFolderPath == null && !isFirstInitialisation) {
			challengerView = viewSwitcher.getView(null, preferences);
			challengerView.setDefaultPage();
			setContentView(new LauncherView(this, viewGroup, isFirstInitialisation, showStartupDialog, null));
		} else {
			new AsyncTaskWithProgressLoop<Void, Void, ProviderEntry>(this, false) {
				@Override
				protected ProviderEntry doInBackground(final Void... params) {
					return viewSwitcher.getFileToManage(preferences);
				};

				@Override
				protected void onPostExecute(final ProviderEntry result) {
					super.onPostExecute(result);
					// Held while challengerView is assigned, so a waiting onActivityResult sees it
					// set before it is woken.
					synchronized (viewInitLock) {
						challengerView = viewSwitcher.getView(null, preferences);
						// When no file is found, the home page is shown instead of a reading view.
						if (result == null) {
							challengerView.setDefaultPage();
						}
						// LauncherView defers the real setContentView and loadPreference until it
						// is first drawn.
						setContentView(new LauncherView(ChallengerViewer.this, viewGroup, isFirstInitialisation,
								showStartupDialog, result));
						viewInitLock.notifyAll();
					}
				}
			}.execute();
		}
	}

	/**
	 * Inflates the home view. The theme layout with a last-file entry is used only when a provider
	 * is saved and at least one of the backup folder, file or archive keys holds a value.
	 */
	private View getDefaultView() {
		final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final SharedPreferences preference = Preference.getPreference(this);
		final String providerName = preference.getString(PROPERTY_PROVIDER, null);
		final String currentFolderPath = preference.getString(PROPERTY_CURRENT_FOLDER + ".backup", null);
		final String currentFileName = preference.getString(PROPERTY_CURRENT_FILE_ID + ".backup", null);
		final String compressedArchiveName = preference.getString(
				PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + ".backup", null);
		final boolean previousFileAvailable = providerName != null
				&& (currentFolderPath != null || currentFileName != null || compressedArchiveName != null);
		final String themeString = preference.getString(PROPERTY_DEFAULT_VIEW_THEME,
				DefaultViewTheme.DEFAULT.name());
		DefaultViewTheme theme;
		// An unknown theme name in preferences falls back to DEFAULT instead of failing.
		try {
			theme = DefaultViewTheme.valueOf(DefaultViewTheme.class, themeString);
		} catch (final Exception e) {
			theme = DefaultViewTheme.DEFAULT;
		}
		View view;
		if (previousFileAvailable) {
			view = inflater.inflate(theme.getLayoutIdWithPreviousItem(), null);
			final TextView lastFileDetailsTextView = (TextView) view.findViewById(R.id.menu_last_file_details);
			if (lastFileDetailsTextView != null) {
				// Builds "provider : folder/archive/file". For example, FILE, /sdcard/comics,
				// a.cbz and p1.jpg give "FILE : /sdcard/comics/a.cbz/p1.jpg"; with no file name,
				// the separator after the archive is left out.
				final StringBuilder builder = new StringBuilder();
				builder.append(providerName)
				.append(" : ")
				.append(currentFolderPath)
				.append(File.separator)
				.append(compressedArchiveName != null ? compressedArchiveName
						+ (currentFileName != null ? File.separator : "") : "");

				final String details = builder.append(currentFileName != null ? currentFileName : "").toString();
				final CharSequence defaultText = lastFileDetailsTextView.getText();
				// Appends the details to the layout's own label text instead of replacing it.
				lastFileDetailsTextView.setText(defaultText + ": " + details);
			}
		} else {
			view = inflater.inflate(theme.getLayoutIdWithoutPreviousItem(), null);
		}
		return view;
	}

	/**
	 * Keeps the live current-file keys only when autoloadMode is already off, the mode is
	 * EVERYTIME, or the mode is ONLY_LOCAL and the saved provider is FILE; in every other case
	 * cleanAutoloadProperties moves them to their backups.
	 */
	private void checkAutoloadPreference(final SharedPreferences preferences) {
		final String autoloadModeValue = preferences.getString(PROPERTY_AUTOLOAD_MODE, AutoLoad.DEFAULT.name());
		AutoLoad autoload;
		try {
			autoload = AutoLoad.valueOf(autoloadModeValue);
		} catch (final Exception e) {
			autoload = AutoLoad.DEFAULT;
		}
		// The temp provider of a copied content file wins over the saved provider.
		String providerName = preferences.getString(PROPERTY_PROVIDER_TEMP, null);
		if (providerName == null) {
			providerName = preferences.getString(PROPERTY_PROVIDER, Type.DEFAULT.name());
		}

		Type type;
		try {
			// Unknown names fall back to Type.DEFAULT, as with the other enum valueOf parses in
			// this class.
			type = Type.valueOf(providerName);
		} catch (final Exception e) {
			type = Type.DEFAULT;
		}
		final Provider provider = ProviderFactory.getProvider(type);
		final PropertyProvider propertyProvider = PropertyProviderFactory.getProvider(preferences);
		provider.init(this, propertyProvider);
		if (!autoloadMode || autoload == AutoLoad.EVERYTIME
				|| (autoload == AutoLoad.ONLY_LOCAL && provider.getType() == Type.FILE)) {
			// Nothing to do
		} else {
			cleanAutoloadProperties(preferences);
		}

	}

	/**
	 * Each live key (folder, archive entry, file id, book index and position) that has a value is
	 * copied to its .backup key, then the live key and the temp keys are removed. A key that is
	 * absent leaves its existing backup untouched, so the last known session survives for
	 * openLastFile and the home view.
	 */
	public static final void cleanAutoloadProperties(final SharedPreferences preferences) {
		final Editor editor = preferences.edit();
		editor.remove(PROPERTY_CURRENT_TEMP_FOLDER);
		String currentValue = preferences.getString(PROPERTY_CURRENT_FOLDER, null);
		if (currentValue != null) {
			editor.putString(PROPERTY_CURRENT_FOLDER + ".backup", currentValue);
		}
		editor.remove(PROPERTY_CURRENT_FOLDER);
		editor.remove(PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_TEMP_NAME);
		currentValue = preferences.getString(PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, null);
		if (currentValue != null) {
			editor.putString(PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + ".backup", currentValue);
		}
		editor.remove(PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME);
		editor.remove(PROPERTY_CURRENT_FILE_TEMP_ID);
		currentValue = preferences.getString(PROPERTY_CURRENT_FILE_ID, null);
		if (currentValue != null) {
			editor.putString(PROPERTY_CURRENT_FILE_ID + ".backup", currentValue);
		}
		editor.remove(PROPERTY_CURRENT_FILE_ID);
		currentValue = preferences.getString(PROPERTY_CURRENT_BOOK_INDEX, null);
		if (currentValue != null) {
			editor.putString(PROPERTY_CURRENT_BOOK_INDEX + ".backup", currentValue);
		}
		editor.remove(PROPERTY_CURRENT_BOOK_INDEX);
		currentValue = preferences.getString(PROPERTY_CURRENT_BOOK_POSITION, null);
		if (currentValue != null) {
			editor.putString(PROPERTY_CURRENT_BOOK_POSITION + ".backup", currentValue);
		}
		editor.remove(PROPERTY_CURRENT_BOOK_POSITION);
		editor.commit();
	}

	/**
	 * Registers one instance of each action with ActionRepository, each bound to this activity;
	 * the back-key, double-press and long-press settings and the action-list dialogs look actions
	 * up there by id. Called on every onNewIntent.
	 */
	private void initActions() {
		ActionRepository.addAction(new NoActionAction());
		ActionRepository.addAction(new SetHomeViewAction(this));
		ActionRepository.addAction(new OpenLocalAction(this));
		ActionRepository.addAction(new OpenNetworkAction(this));
		ActionRepository.addAction(new OpenWebdavAction(this));
		ActionRepository.addAction(new OpenSambaAction(this));
		ActionRepository.addAction(new OpenSFtpAction(this));
		ActionRepository.addAction(new OpenFtpAction(this));
		ActionRepository.addAction(new OpenDropBoxAction(this));
		ActionRepository.addAction(new OpenDriveAction(this));
		ActionRepository.addAction(new OpenUPnPAction(this));
		ActionRepository.addAction(new OpenSkydriveAction(this));
		ActionRepository.addAction(new QuitAction(this));
		ActionRepository.addAction(new SoftQuitAction(this));
		ActionRepository.addAction(new ToggleFullscreenAction(this));
		ActionRepository.addAction(new GotoAction(this));
		ActionRepository.addAction(new DisplayLibraryAction(this));
		ActionRepository.addAction(new DisplayOptionAction(this));
		ActionRepository.addAction(new DisplayComicBackKeyActionsListAction(this));
		ActionRepository.addAction(new DisplayComicDoublePressActionsListAction(this));
		ActionRepository.addAction(new DisplayComicLongPressActionsListAction(this));
		ActionRepository.addAction(new DisplayBookBackKeyActionsListAction(this));
		ActionRepository.addAction(new DisplayBookDoublePressActionsListAction(this));
		ActionRepository.addAction(new DisplayBookLongPressActionsListAction(this));
		ActionRepository.addAction(new DefaultBackKeyAction(this));
	}

	@Override
	protected boolean isOverlayedTitle() {
		return true;
	}

	/**
	 * Wires the overview widgets of an image view. The page gallery and the seek bar mirror each
	 * other, picking a page jumps to it, and picking a comic or collection opens it through the
	 * library. A widget that is null is simply left unwired.
	 */
	public void initGalleryListener(final ChallengerImageView imageView) {
		final SeekBar pageSeekBar = imageView.getPageSeekBar();
		final Gallery comicGallery = imageView.getComicGallery();
		final Gallery pageGallery = imageView.getPageGallery();
		if (pageGallery != null) {
			pageGallery.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> parent, final View view, final int pos,
						final long id) {
					// Keeps the seek bar in step with the gallery selection; the seek bar listener
					// ignores this change because fromUser is then false.
					if (pageSeekBar != null) {
						pageSeekBar.setProgress(pos);
					}
				}

				@Override
				public void onNothingSelected(final AdapterView<?> parent) {
					// Nothing to do
				}
			});
			pageGallery.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> adapter, final View view, final int postion,
						final long id) {
					hideGallery();
					// setCurrentPage reports whether a reload is needed, and only then is the
					// whole view reloaded through loadPreference.
					if (imageView.setCurrentPage(postion, false)) {
						loadPreference(true);
					}
				}
			});
			// The set-cover long press is wired only when a comic gallery exists, because the
			// cover action reads the comic id from that gallery's adapter.
			if (comicGallery != null) {
				pageGallery.setOnItemLongClickListener(new OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(final AdapterView<?> adapter, final View view, final int position,
							final long id) {
						CoreHelper.showDialog(ChallengerViewer.this, DIALOG_SET_COVER);
						return false;
					}
				});
			}
		}
		if (comicGallery != null) {
			comicGallery.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> adapter, final View view, final int postion,
						final long id) {
					hideGallery();
					// The adapter item id is the library comic id; openComic ignores -1.
					openComic(id);
				}
			});
		}
		final Gallery collectionGallery = imageView.getCollectionGallery();
		if (collectionGallery != null) {
			collectionGallery.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> adapter, final View view, final int postion,
						final long id) {
					hideGallery();
					openComic(id);
				}
			});
		}
		if (pageSeekBar != null) {
			pageSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(final SeekBar seekBar) {
					// The jump happens only when the drag ends, not on every progress step.
					if (seekBar != null) {
						hideGallery();
						final int currentProgress = seekBar.getProgress();
						if (imageView.setCurrentPage(currentProgress, false)) {
							loadPreference(true);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(final SeekBar seekBar) {
					// Nothing to do
				}

				@Override
				public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
					if (seekBar != null) {
						// Only user drags move the gallery, so the gallery's own updates of the
						// seek bar are not fed back to it.
						if (fromUser) {
							pageGallery.setSelection(progress);
						}
					}
				}
			});
		}
	}

	/**
	 * Returns true on a first run, which a missing disclaimer key marks. The option mode is then
	 * reset to BASIC and the phone/tablet wizard is shown, and LauncherView shows a black screen
	 * behind it instead of the reading view.
	 */
	private boolean showStartupDialog() {
		boolean needsStartupDialog = true;
		final SharedPreferences preference = Preference.getPreference(this);
		final String disclamer = preference.getString(PROPERTY_DISCLAMER, null);
		if (disclamer == null) {
			final Editor editor = preference.edit();
			editor.putBoolean(PROPERTY_OPTION_ADVANCED_MODE, OptionAdvanceMode.BASIC.isAdvance());
			editor.commit();
			CoreHelper.showDialog(this, DIALOG_WIZARD_PHONE_TABLET);
		} else {
			needsStartupDialog = false;
		}
		return needsStartupDialog;
	}

	/**
	 * Called when the wizard is dismissed; storing any value, here the current date text, ends
	 * first-run handling.
	 */
	private void disclamerOk() {
		final SharedPreferences preference = Preference.getPreference(this);
		final Editor editor = preference.edit();
		editor.putString(PROPERTY_DISCLAMER, new Date().toString());
		editor.commit();
	}

	/**
	 * Replaces the context that getContext returns until the next onCreate sets it again.
	 */
	public static final void setContext(final Context context) {
		contextActivity = context;
	}

	public static final Context getContext() {
		return contextActivity;
	}

	public static final Context getGlobalApplicationContext() {
		return contextActivity.getApplicationContext();
	}

	@Override
	public void onPause() {
		// The library database is closed whenever the activity leaves the foreground; the helper
		// is checked because it may not have been created yet.
		super.onPause();
		viewSwitcher.pause();
		final LibraryDBHelper dbHelper = LibraryDBHelper.getInstance();
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

	@Override
	public void onResume() {
		// The view switcher resumes before the superclass, the reverse of the order in onPause.
		viewSwitcher.resume();
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Provider and archive resources are released only when no child activity launched for a
		// result is still pending, so an open file, library or option screen keeps them.
		if (activityRank <= 0) {
			ProviderFactory.clean(this);
			CompressedFileManager.clean(this);
		}
		viewSwitcher.stop();
		final LibraryDBHelper dbHelper = LibraryDBHelper.getInstance();
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

	@Override
	public void onStart() {
		viewSwitcher.start();
		super.onStart();
	}

	@Override
	public void onRestart() {
		// Repeats the set-up done in onCreate for a restarted activity: the crash wrapper, the
		// provider and archive preloads, and a new screen-off receiver once the old one is
		// unregistered.
		super.onRestart();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(final Thread t, final Throwable e) {
				LOG.error("Uncaught Exception", e);
				if (systemExceptionHandler != null && t == Looper.getMainLooper().getThread()) {
					systemExceptionHandler.uncaughtException(t, e);
				}
			}
		});
		ProviderFactory.preLoad(this);
		CompressedFileManager.preLoad(this);
		if (screenBroadcastReceiver != null) {
			unregisterReceiver(screenBroadcastReceiver);
		}
		screenBroadcastReceiver = new MyScreenBroadcastReceiver();
		registerReceiver(screenBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		viewSwitcher.restart();
	}

	/**
	 * Reapplies the orientation lock and fullscreen, then rebuilds the current reading view in
	 * stages. The file is looked up in the background, the view is chosen and prepared on the main
	 * thread, its heavy loadPreference runs in the background, and loadPreferenceInMainThreadAfter
	 * finishes on the main thread. loadFile tells the view whether to load the file as well as the
	 * settings.
	 */
	@SuppressLint("NewApi")
	private void loadPreference(final boolean loadFile) {
		final SharedPreferences preferences = Preference.getPreference(this);
		final String lockString = preferences.getString(PROPERTY_LOCK_ORIENTATION, LockOrientation.DEFAULT.name());
		LockOrientation lock;
		try {
			lock = LockOrientation.valueOf(lockString);
		} catch (final Exception e) {
			lock = LockOrientation.DEFAULT;
		}
		CoreHelper.setLockOrientation(this, lock);
		final boolean fullscreenModeValue = preferences.getBoolean(PROPERTY_FULLSCREEN_MODE,
				ToggleFullscreen.DEFAULT.isFullscreen());
		setFullscreenMode(fullscreenModeValue);
		new AsyncTaskWithProgressLoop<Void, Void, ProviderEntry>(this, false) {
			protected ProviderEntry doInBackground(final Void... params) {
				return viewSwitcher.getFileToManage(preferences);
			}

			protected void onPostExecute(final ProviderEntry result) {
				super.onPostExecute(result);
				challengerView = viewSwitcher.getView(result, preferences);
				challengerView.loadPreferenceInMainThreadBefore(preferences, autoloadMode, getWindowManager());
				new AsyncTaskWithProgressLoop<Void, Void, Exception>(ChallengerViewer.this, false) {
					@Override
					protected Exception doInBackground(final Void... params) {
						// The exception is returned instead of thrown so the main thread can
						// report it.
						Exception exception = null;
						try {
							challengerView.loadPreference(preferences, autoloadMode, loadFile, getWindowManager());
						} catch (final Exception e) {
							exception = e;
						}
						return exception;
					}

					@Override
					protected void onPostExecute(final Exception result) {
						super.onPostExecute(result);
						// The after-step runs only on success; on failure the error is logged and
						// shown as a toast over the view.
						if (result == null) {
							challengerView.loadPreferenceInMainThreadAfter(preferences, autoloadMode, getWindowManager());
						}
						if (result != null) {
							LOG.error("Unable to restore settings", result);
							CoreHelper.showErrorToast(challengerView.getView(), "Unable to restore settings", result);
						}
						// invalidateOptionsMenu exists only from API 11; on older versions the
						// menu is prepared again each time it opens.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							invalidateOptionsMenu();
						}
					};
				}.execute();
			};
		}.execute();
	}

	/**
	 * The field starts as true, so a first call with true leaves the window flags unchanged.
	 */
	private void setFullscreenMode(final boolean fullscreenModeValue) {
		if (fullscreenMode != fullscreenModeValue) {
			setFullscreenMode(this, fullscreenModeValue);
			fullscreenMode = fullscreenModeValue;
		}
	}

	/**
	 * Sets one of FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN and clears the other, so the two
	 * are never left set together.
	 */
	@SuppressLint("NewApi")
	public static final void setFullscreenMode(final Activity activity, final boolean fullscreenModeValue) {
		if (fullscreenModeValue) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The menu comes from the active view; -1 means the view has none, which leaves the menu
		// empty.
		final MenuInflater mi = getMenuInflater();
		if (viewSwitcher != null) {
			final int menuResourceId = viewSwitcher.getMenuResourceId();
			if (menuResourceId != -1) {
				mi.inflate(menuResourceId, menu);
			}
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Any open overview is closed before the menu shows; on the home view, the jump, color and
		// bookmark items are hidden because they act on a displayed page.
		hideGallery();
		if (viewSwitcher != null) {
			viewSwitcher.prepareOptionsMenu(menu);
		}
		if (homeViewDisplayed) {
			MenuItem item = menu.findItem(R.id.goto_option);
			if (item != null) {
				item.setVisible(false);
			}
			item = menu.findItem(R.id.color);
			if (item != null) {
				item.setVisible(false);
			}
			item = menu.findItem(R.id.bookmark);
			if (item != null) {
				item.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Cancels a pending help toast before dispatching by item id.
		final Toast toCancel = helpMessageToast;
		if (toCancel != null) {
			helpMessageToast = null;
			toCancel.cancel();
		}
		return onOptionsItemSelected(item.getItemId());
	}

	/**
	 * Public and keyed by id so that dialogs, layout handlers and the page callbacks can trigger
	 * the same commands as the menu; ids not listed here return false.
	 */
	public boolean onOptionsItemSelected(final int itemId) {
		boolean handled;
		switch (itemId) {
		case R.id.open:
			// The picker starts in the current folder and receives the cache path; its result
			// comes back as REQUEST_OPEN_FILE.
			final Intent infileintent = new Intent(this, FileDialog.class);
			final SharedPreferences preference = Preference.getPreference(this);
			final String currentFolderPath = preference.getString(PROPERTY_CURRENT_FOLDER, null);
			infileintent.putExtra("START_PATH", currentFolderPath);
			final String currentCachePath = preference.getString(PROPERTY_CURRENT_CACHE_PATH, null);
			infileintent.putExtra(PROPERTY_CURRENT_CACHE_PATH, currentCachePath);
			startActivityForResult(infileintent, REQUEST_OPEN_FILE);
			handled = true;
			break;
		case R.id.library:
			final SharedPreferences preferences = Preference.getPreference(this);
			final String libraryDisplayValue = preferences.getString(PROPERTY_LIBRARY_DISPLAY_MODE,
					LibraryDisplay.DEFAULT.name());
			LibraryDisplay libraryDisplay;
			try {
				libraryDisplay = LibraryDisplay.valueOf(libraryDisplayValue);
			} catch (final Exception e) {
				libraryDisplay = LibraryDisplay.DEFAULT;
			}
			Intent libraryIntent = null;
			// The library screen class follows the display mode: a list, a collection grid or a
			// folder grid.
			switch (libraryDisplay) {
			case LIST:
				libraryIntent = new Intent(this, LibraryDialog.class);
				break;
			case GRID:
				libraryIntent = new Intent(this, LibraryCollectionGridDialog.class);
				break;
			case FOLDER:
				libraryIntent = new Intent(this, LibraryFolderViewGridDialog.class);
				break;
			default:
				break;
			}
			final String defaultSelectionValue = preferences.getString(PROPERTY_LIBRARY_DEFAULT_SELECTION,
					LibraryDefaultSelection.DEFAULT.name());
			LibraryDefaultSelection defaultSelection;
			try {
				defaultSelection = LibraryDefaultSelection.valueOf(defaultSelectionValue);
			} catch (final Exception e) {
				defaultSelection = LibraryDefaultSelection.DEFAULT;
			}
			// With SELECT_CURRENT, the library opens on the comic and collection being read; ids
			// of -1 are not passed.
			if (defaultSelection == LibraryDefaultSelection.SELECT_CURRENT && challengerView != null) {
				final long currentId = challengerView.getCurrentComicId();
				final long currentCollection = challengerView.getCurrentCollectionId();
				if (currentId != -1) {
					libraryIntent.putExtra("comic", currentId);
				}
				if (currentCollection != -1) {
					libraryIntent.putExtra("collection", currentCollection);
				}
			}
			startActivityForResult(libraryIntent, REQUEST_OPEN_FILE);
			handled = true;
			break;
		case R.id.option_option:
			Intent optionIntent;
			// The preference-screen options need API 11; older versions get the dialog activity
			// instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				optionIntent = new Intent(this, OptionPreference.class);
			} else {
				optionIntent = new Intent(this, OptionDialog.class);
			}
			startActivityForResult(optionIntent, REQUEST_OPTION);
			handled = true;
			break;
		case R.id.quitter:
			// quit releases the views and the receiver, finish ends the activity, and killProcess
			// then exits the VM with status 0.
			quit();
			finish();
			killProcess();
			handled = true;
			break;
		case R.id.open_webdav:
			CoreHelper.showDialog(this, DIALOG_WEBDAV_OPTION);
			handled = true;
			break;
		case R.id.open_samba:
			CoreHelper.showDialog(this, DIALOG_SAMBA_OPTION);
			handled = true;
			break;
		case R.id.open_sftp:
			CoreHelper.showDialog(this, DIALOG_SFTP_OPTION);
			handled = true;
			break;
		case R.id.open_ftp:
			CoreHelper.showDialog(this, DIALOG_FTP_OPTION);
			handled = true;
			break;
		case R.id.open_dropbox:
			dropbox_connect();
			handled = true;
			break;
		case R.id.open_skydrive:
			skydrive_connect();
			handled = true;
			break;
		case R.id.open_opds:
			CoreHelper.showDialog(this, DIALOG_OPDS_OPTION);
			handled = true;
			break;
		case R.id.open_ubooquity:
			CoreHelper.showDialog(this, DIALOG_UBOOQUITY_OPTION);
			handled = true;
			break;
		case R.id.open_upnp:
			upnp_connect();
			handled = true;
			break;
		case R.id.open_drive:
			drive_connect();
			handled = true;
			break;
		case R.id.bookmark:
			final Intent bookmarkIntent = new Intent(this, LibraryBookmarkGridDialog.class);
			// The bookmark list opens on the current comic when that comic is in the library.
			final long currentComicId = challengerView.getCurrentComicId();
			if (currentComicId != -1) {
				bookmarkIntent.putExtra("comic", currentComicId);
			}
			startActivityForResult(bookmarkIntent, REQUEST_OPEN_FILE);
			handled = true;
			break;
		case R.id.add_bookmark:
			final LibraryDBHelper dbHelper = LibraryDBHelper.getInstance();
			final long comicId = challengerView.getCurrentComicId();
			// Only comics known to the library (id not -1) can be bookmarked, and only when the
			// view supplies a bookmark for the current position.
			if (comicId != -1) {
				final Bookmark bookmark = challengerView.getCurrentBookmark();
				if (bookmark != null) {
					dbHelper.insertBookmark(comicId, bookmark);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						invalidateOptionsMenu();
					}
					CoreHelper.showToast(this, R.string.bookmark_added_message);
				}
			}
			handled = true;
			break;
		case R.id.goto_option:
			showGallery();
			handled = true;
			break;
		case R.id.color:
			CoreHelper.showDialog(this, DIALOG_COLOR_OPTION);
			handled = true;
			break;
		default:
			handled = false;
		}
		return handled;
	}

	/**
	 * Both gallery helpers do nothing before the view switcher exists.
	 */
	private void hideGallery() {
		if (viewSwitcher != null) {
			viewSwitcher.hideGallery();
		}
	}

	public void showGallery() {
		if (viewSwitcher != null) {
			viewSwitcher.showGallery();
		}
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		View gallery;
		if (viewSwitcher != null) {
			gallery = viewSwitcher.getGalleryView();
		} else {
			gallery = null;
		}
		boolean done;
		if (gallery != null && gallery.isShown()) {
			done = false;
		} else {
			done = viewSwitcher.onKeyUp(keyCode, event);
		}
		return done ? true : super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		View gallery;
		if (viewSwitcher != null) {
			gallery = viewSwitcher.getGalleryView();
		} else {
			gallery = null;
		}
		boolean done;
		if (gallery != null && gallery.isShown()) {
			done = false;
		} else {
			done = viewSwitcher.onKeyDown(keyCode, event);
		}
		return done ? true : super.onKeyDown(keyCode, event);
	}

	@Override
	public void switchToDefaultView() {
		if (challengerView != null) {
			if (viewGroup != null) {
				challengerView.setDefaultPage();
				setContentView(viewGroup);
			}
		}
	}

	@Override
	public void onBackPressed() {
		View gallery;
		if (viewSwitcher != null) {
			gallery = viewSwitcher.getGalleryView();
		} else {
			gallery = null;
		}
		if (gallery != null && gallery.isShown()) {
			hideGallery();
		} else if (homeViewDisplayed) {
			final Action action = viewSwitcher != null ? viewSwitcher.getDefaultViewBackKeyAction() : null;
			if (action != null) {
				action.start();
			}
		} else {
			final Action action = viewSwitcher != null ? viewSwitcher.getBackKeyAction() : null;
			if (action != null) {
				action.start();
			}
		}
	}

	@Override
	public void defaultBack() {
		quit();
	}

	@Override
	public void softQuit() {
		View gallery;
		if (viewSwitcher != null) {
			gallery = viewSwitcher.getGalleryView();
		} else {
			gallery = null;
		}
		if (gallery != null && gallery.isShown()) {
			hideGallery();
		} else {
			if (System.currentTimeMillis() - lastBackTimestamp < 3000) {
				quit();
			} else {
				lastBackTimestamp = System.currentTimeMillis();
				if (closeMessageToast == null) {
					closeMessageToast = Toast.makeText(this, R.string.exit_warn, Toast.LENGTH_SHORT);
				}
				closeMessageToast.show();
			}
		}
	}

	@Override
	public void quit() {
		final View gallery = viewSwitcher.getGalleryView();
		if (gallery != null && gallery.isShown()) {
			hideGallery();
		} else {
			clean();
			if (screenBroadcastReceiver != null) {
				unregisterReceiver(screenBroadcastReceiver);
			}
			try {
				// Anything the default back handling throws is logged, so quitting never
				// propagates an error.
				super.onBackPressed();
			} catch (final Throwable t) {
				LOG.error("Error while exiting app.", t);
			}
		}
	}

	/**
	 * Clears and stops the switcher's current view, cancels both toasts, interrupts the helper and
	 * prefetch threads, and drops the provider folder cache. Each thread field is cleared before
	 * its thread is interrupted, the same way onPrepareFirstPage and onPrepareLastPage replace
	 * them.
	 */
	private void clean() {
		if (viewSwitcher != null) {
			final ChallengerView challengerView = viewSwitcher.getCurrentView();
			if (challengerView != null) {
				challengerView.clear();
				challengerView.stopAll();
			}			
		}
		Toast toCancel = closeMessageToast;
		if (toCancel != null) {
			closeMessageToast = null;
			toCancel.cancel();
		}
		if (helpMessageThread != null) {
			helpMessageThread.interrupt();
		}
		toCancel = helpMessageToast;
		if (toCancel != null) {
			helpMessageToast = null;
			toCancel.cancel();
		}

		Thread thread = prepareLastPageThread;
		if (thread != null) {
			prepareLastPageThread = null;
			thread.interrupt();
		}
		thread = prepareFirstPageThread;
		if (thread != null) {
			prepareFirstPageThread = null;
			thread.interrupt();
		}
		ProviderFactory.clearFolderCache();
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		try {
			switch (id) {
			// Dismissing the wizard in any way records the disclaimer, so the wizard is not shown
			// at the next launch.
			case DIALOG_WIZARD_PHONE_TABLET:
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(final DialogInterface dialog) {
						disclamerOk();
					}
				});
				break;
			case DIALOG_SAMBA_OPTION:
				final SharedPreferences samba_preference = Preference.getPreference(this);
				SambaDialog.initViewFromProperties(samba_preference, dialog.findViewById(R.id.samba_layout_root));
				break;
			case DIALOG_WEBDAV_OPTION:
				final SharedPreferences webdav_preference = Preference.getPreference(this);
				WebDavDialog.initViewFromProperties(webdav_preference, dialog.findViewById(R.id.webdav_layout_root));
				break;
			case DIALOG_OPDS_OPTION:
				final SharedPreferences opds_preference = Preference.getPreference(this);
				OPDSDialog.initViewFromProperties(opds_preference, dialog.findViewById(R.id.opds_layout_root));
				break;
			// The ubooquity form reuses the OPDS layout, which is why the OPDS root id is used
			// here.
			case DIALOG_UBOOQUITY_OPTION:
				final SharedPreferences ubooquity_preference = Preference.getPreference(this);
				UbooquityDialog.initViewFromProperties(ubooquity_preference, dialog.findViewById(R.id.opds_layout_root));
				break;
			case DIALOG_SFTP_OPTION:
				final SharedPreferences sftp_preference = Preference.getPreference(this);
				SFtpDialog.initViewFromProperties(sftp_preference, dialog.findViewById(R.id.sftp_layout_root));
				break;
			case DIALOG_FTP_OPTION:
				final SharedPreferences ftp_preference = Preference.getPreference(this);
				FtpDialog.initViewFromProperties(ftp_preference, dialog.findViewById(R.id.ftp_layout_root));
				break;
			case DIALOG_COLOR_OPTION:
				final SharedPreferences c_preference = Preference.getPreference(this);
				// Stored values count steps, and the seek bar progress is value × step − min; for
				// instance, a stored 20 with step 0.5 and min 2 gives progress 8. When nothing is
				// stored, the default divided by the step and truncated to an int is used.
				final float contrast = (c_preference.getFloat(PROPERTY_CONTRAST,
						(int) (ColorParam.CONTRAST.getDefault() / ColorParam.CONTRAST.getStep())))
						* ColorParam.CONTRAST.getStep() - ColorParam.CONTRAST.getMin();
				final float brightness = (c_preference.getFloat(PROPERTY_BRIGHTNESS,
						(int) (ColorParam.BRIGHTNESS.getDefault() / ColorParam.BRIGHTNESS.getStep())))
						* ColorParam.BRIGHTNESS.getStep() - ColorParam.BRIGHTNESS.getMin();
				final float gamma = (c_preference.getFloat(PROPERTY_GAMMA,
						(int) (ColorParam.GAMMA.getDefault() / ColorParam.GAMMA.getStep())))
						* ColorParam.GAMMA.getStep() - ColorParam.GAMMA.getMin();
				final boolean color_active = c_preference.getBoolean(PROPERTY_COLOR_ACTIVE, false);
				final View color_changer_layout = dialog.findViewById(R.id.color_changer_layout);
				final CheckBox colorActiveCheckBox = (CheckBox) color_changer_layout.findViewById(R.id.color_active);
				colorActiveCheckBox.setChecked(color_active);
				final SeekBar contrastSeekBar = (SeekBar) color_changer_layout.findViewById(R.id.contrast);
				contrastSeekBar.setProgress((int) contrast);
				final SeekBar brightnessSeekBar = (SeekBar) color_changer_layout.findViewById(R.id.brightness);
				brightnessSeekBar.setProgress((int) brightness);
				final SeekBar gammaSeekBar = (SeekBar) color_changer_layout.findViewById(R.id.gamma);
				gammaSeekBar.setProgress((int) gamma);
				final TextView gammaValueTextView = (TextView) color_changer_layout.findViewById(R.id.gamma_value);
				final TextView contrastValueTextView = (TextView) color_changer_layout.findViewById(R.id.contrast_value);
				final TextView brightnessValueTextView = (TextView) color_changer_layout.findViewById(R.id.brightness_value);
				// The labels invert that mapping as (progress + min) / step, so the progress 8
				// from the example shows as 20.0.
				final float contrastDisplayValue = (contrastSeekBar.getProgress() + ColorParam.CONTRAST.getMin())
						/ ColorParam.CONTRAST.getStep();
				final float brightnessDisplayValue = (brightnessSeekBar.getProgress() + ColorParam.BRIGHTNESS.getMin())
						/ ColorParam.BRIGHTNESS.getStep();
				final float gammaDisplayValue = (gammaSeekBar.getProgress() + ColorParam.GAMMA.getMin()) / ColorParam.GAMMA.getStep();
				gammaValueTextView.setText("" + gammaDisplayValue);
				contrastValueTextView.setText("" + contrastDisplayValue);
				brightnessValueTextView.setText("" + brightnessDisplayValue);
				final Window window = dialog.getWindow();
				if (window != null) {
					// The dim is removed so the page stays fully visible while colours are tuned;
					// setDimAmount is used from API 14 and the layout attributes are edited before
					// that.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						window.setDimAmount(0.0f);
					} else {
						final LayoutParams lp = window.getAttributes();
						lp.dimAmount = 0.0f;
						window.setAttributes(lp);
					}
				}
				break;
			default:
				break;
			}
		} catch (final Exception e) {
			LOG.error("Unable to prepare dialog: " + id, e);
		}
		// The superclass still runs after a failure above.
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		if (viewSwitcher != null) {
			if (!homeViewDisplayed) {
				viewSwitcher.onConfigurationChanged(newConfig);
			}
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected Dialog onCreateDialog(final int id, final Bundle bundle) {
		Dialog dialog = null;
		AlertDialog.Builder builder;
		try {
			switch (id) {
			case DIALOG_WIZARD_PHONE_TABLET:
				final LayoutInflater wizardInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				final View wizardLayout = wizardInflater.inflate(R.layout.wizard_phone_tablet, null);
				dialog = new Dialog(this);
				dialog.setContentView(wizardLayout);
				dialog.setTitle(R.string.template_wizard_title);
				// Cancelling the phone/tablet wizard still leads on to the autoload wizard, just
				// as its configuration buttons do.
				dialog.setCancelable(true);
				dialog.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						CoreHelper.showDialog(ChallengerViewer.this, DIALOG_WIZARD_AUTOLOAD);
					}
				});
				break;
			case DIALOG_SAMBA_OPTION:
				final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				// Each provider form inflates its layout, wires its connect button to the matching
				// connect method with that layout, and is wrapped in a plain Dialog.
				final View sambaLayout = inflater.inflate(R.layout.samba, (ViewGroup) findViewById(R.id.samba_layout_root));
				final Button sambaConnectButton = (Button) sambaLayout.findViewById(R.id.samba_connect);
				sambaConnectButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						samba_connect(sambaLayout);
					}
				});
				dialog = new Dialog(this);
				dialog.setTitle(R.string.samba_config_dialog);
				dialog.setContentView(sambaLayout);
				break;
			case DIALOG_WEBDAV_OPTION:
				final LayoutInflater webdavInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				final View webdavLayout = webdavInflater.inflate(R.layout.webdav, (ViewGroup) findViewById(R.id.webdav_layout_root));
				final Button webdavConnectButton = (Button) webdavLayout.findViewById(R.id.webdav_connect);
				webdavConnectButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						webdav_connect(webdavLayout);
					}
				});
				dialog = new Dialog(this);
				dialog.setTitle(R.string.webdav_config_dialog);
				dialog.setContentView(webdavLayout);
				break;
			case DIALOG_OPDS_OPTION:
				final LayoutInflater opdsInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				final View opdsLayout = opdsInflater.inflate(R.layout.opds, (ViewGroup) findViewById(R.id.opds_layout_root));
				final Button opdsConnectButton = (Button) opdsLayout.findViewById(R.id.opds_connect);
				opdsConnectButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						opds_connect(opdsLayout);
					}
				});
				dialog = new Dialog(this);
				dialog.setTitle(R.string.opds_config_dialog);
				dialog.setContentView(opdsLayout);
				break;
			case DIALOG_UBOOQUITY_OPTION:
				final LayoutInflater ubooquityInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				// Reuses the OPDS layout and its connect button id for the form that
				// UbooquityDialog handles.
				final View ubooquityLayout = ubooquityInflater.inflate(R.layout.opds, (ViewGroup) findViewById(R.id.opds_layout_root));
				final Button ubooquityConnectButton = (Button) ubooquityLayout.findViewById(R.id.opds_connect);
				ubooquityConnectButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						ubooquity_connect(ubooquityLayout);
					}
				});
				dialog = new Dialog(this);
				dialog.setTitle(R.string.ubooquity_config_dialog);
				dialog.setContentView(ubooquityLayout);
				break;
			case DIALOG_SFTP_OPTION:
				final LayoutInflater sftpInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				final View sftpLayout = sftpInflater.inflate(R.layout.sftp, (ViewGroup) findViewById(R.id.sftp_layout_root));
				final Button sftpConnectButton = (Button) sftpLayout.findViewById(R.id.sftp_connect);
				sftpConnectButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						sftp_connect(sftpLayout);
					}
				});
				dialog = new Dialog(this);
				dialog.setTitle(R.string.sftp_config_dialog);
				dialog.setContentView(sftpLayout);
				break;
			case DIALOG_FTP_OPTION:
				final LayoutInflater ftpInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				final View ftpLayout = ftpInflater.inflate(R.layout.ftp, (ViewGroup) findViewById(R.id.ftp_layout_root));
				final Button ftpConnectButton = (Button) ftpLayout.findViewById(R.id.ftp_connect);
				ftpConnectButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						ftp_connect(ftpLayout);
					}
				});
				dialog = new Dialog(this);
				dialog.setTitle(R.string.ftp_config_dialog);
				dialog.setContentView(ftpLayout);
				break;
			case DIALOG_COLOR_OPTION:
				final LayoutInflater inflaterColor = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				final SharedPreferences preferenceColor = Preference.getPreference(this);
				// The colour dialog is built by the view switcher from the current preferences.
				dialog = viewSwitcher.getUpdateColorDialog(this, inflaterColor, preferenceColor);
				break;
			case DIALOG_COMIC_DOUBLE_PRESS_ACTION_LIST:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.list_actions);
				// The list shows each enum constant's toString in declaration order, and the
				// clicked index maps back to the same constant, whose id selects the action from
				// ActionRepository. The five action lists that follow repeat this pattern.
				final ITEM[] availableDoublePressActions = DisplayComicDoublePressActionsListAction.ITEM.values();
				final String[] itemsname = new String[availableDoublePressActions.length];
				int i = 0;
				for (final ITEM item : availableDoublePressActions) {
					itemsname[i++] = item.toString();
				}
				builder.setItems(itemsname, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int item) {
						final ITEM selectedItem = availableDoublePressActions[item];
						CoreHelper.dismissDialog(dialog);
						final Action action = ActionRepository.getAction(selectedItem.getId());
						if (action != null) {
							action.start();
						}
					}
				});
				dialog = builder.create();
				break;
			case DIALOG_COMIC_LONG_PRESS_ACTION_LIST:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.list_actions);
				final DisplayComicLongPressActionsListAction.ITEM[] availableLongPressActions = DisplayComicLongPressActionsListAction.ITEM.values();
				final String[] longPressitemsname = new String[availableLongPressActions.length];
				i = 0;
				for (final DisplayComicLongPressActionsListAction.ITEM item : availableLongPressActions) {
					longPressitemsname[i++] = item.toString();
				}
				builder.setItems(longPressitemsname, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int item) {
						final DisplayComicLongPressActionsListAction.ITEM selectedItem = availableLongPressActions[item];
						CoreHelper.dismissDialog(dialog);
						final Action action = ActionRepository.getAction(selectedItem.getId());
						if (action != null) {
							action.start();
						}
					}
				});
				dialog = builder.create();
				break;
			case DIALOG_COMIC_BACK_KEY_ACTION_LIST:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.list_actions);
				final DisplayComicBackKeyActionsListAction.ITEM[] availableBackKeyActions = DisplayComicBackKeyActionsListAction.ITEM.values();
				final String[] availableBackKeyActionsitemsname = new String[availableBackKeyActions.length];
				i = 0;
				for (final DisplayComicBackKeyActionsListAction.ITEM item : availableBackKeyActions) {
					availableBackKeyActionsitemsname[i++] = item.toString();
				}
				builder.setItems(availableBackKeyActionsitemsname, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int item) {
						final DisplayComicBackKeyActionsListAction.ITEM selectedItem = availableBackKeyActions[item];
						CoreHelper.dismissDialog(dialog);
						final Action action = ActionRepository.getAction(selectedItem.getId());
						if (action != null) {
							action.start();
						}
					}
				});
				dialog = builder.create();
				break;
			case DIALOG_BOOK_DOUBLE_PRESS_ACTION_LIST:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.list_actions);
				final DisplayBookDoublePressActionsListAction.ITEM[] availableBookDoublePressActions = DisplayBookDoublePressActionsListAction.ITEM.values();
				final String[] book_itemsname = new String[availableBookDoublePressActions.length];
				i = 0;
				for (final DisplayBookDoublePressActionsListAction.ITEM item : availableBookDoublePressActions) {
					book_itemsname[i++] = item.toString();
				}
				builder.setItems(book_itemsname, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int item) {
						final DisplayBookDoublePressActionsListAction.ITEM selectedItem = availableBookDoublePressActions[item];
						CoreHelper.dismissDialog(dialog);
						final Action action = ActionRepository.getAction(selectedItem.getId());
						if (action != null) {
							action.start();
						}
					}
				});
				dialog = builder.create();
				break;
			case DIALOG_BOOK_LONG_PRESS_ACTION_LIST:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.list_actions);
				final DisplayBookLongPressActionsListAction.ITEM[] availableBookLongPressActions = DisplayBookLongPressActionsListAction.ITEM.values();
				final String[] book_longPressitemsname = new String[availableBookLongPressActions.length];
				i = 0;
				for (final DisplayBookLongPressActionsListAction.ITEM item : availableBookLongPressActions) {
					book_longPressitemsname[i++] = item.toString();
				}
				builder.setItems(book_longPressitemsname, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int item) {
						final DisplayBookLongPressActionsListAction.ITEM selectedItem = availableBookLongPressActions[item];
						CoreHelper.dismissDialog(dialog);
						final Action action = ActionRepository.getAction(selectedItem.getId());
						if (action != null) {
							action.start();
						}
					}
				});
				dialog = builder.create();
				break;
			case DIALOG_BOOK_BACK_KEY_ACTION_LIST:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.list_actions);
				final DisplayBookBackKeyActionsListAction.ITEM[] availableBookBackKeyActions = DisplayBookBackKeyActionsListAction.ITEM.values();
				final String[] book_availableBackKeyActionsitemsname = new String[availableBookBackKeyActions.length];
				i = 0;
				for (final DisplayBookBackKeyActionsListAction.ITEM item : availableBookBackKeyActions) {
					book_availableBackKeyActionsitemsname[i++] = item.toString();
				}
				builder.setItems(book_availableBackKeyActionsitemsname, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int item) {
						final DisplayBookBackKeyActionsListAction.ITEM selectedItem = availableBookBackKeyActions[item];
						CoreHelper.dismissDialog(dialog);
						final Action action = ActionRepository.getAction(selectedItem.getId());
						if (action != null) {
							action.start();
						}
					}
				});
				dialog = builder.create();
				break;
			case DIALOG_OPEN_OTHER:
				final AlertDialog.Builder openOtherBuilder = new AlertDialog.Builder(this);
				openOtherBuilder.setTitle(R.string.action_open_other);
				// UPnP needs API 15 or later. It and the other two optional entries are appended
				// after the seven fixed ones in the order ubooquity, UPnP, Drive.
				final boolean upnpAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
				final boolean drivePresent = DriveHelper.isGoogleDriveServiceAvailable(this);
				// The length is 7 plus one per available option; with ubooquity off and both UPnP
				// and Drive available there are 9 entries, with UPnP at 7 and Drive at 8.
				final String[] protocols = new String[7
				                                      + (upnpAvailable ? 1 : 0)
				                                      + (UbooquityProvider.ACTIVATED ? 1 : 0)
				                                      + (drivePresent ? 1 : 0)];
				protocols[0] = getContext().getString(R.string.menu_open_webdav);
				protocols[1] = getContext().getString(R.string.menu_open_samba);
				protocols[2] = getContext().getString(R.string.menu_open_sftp);
				protocols[3] = getContext().getString(R.string.menu_open_ftp);
				protocols[4] = getContext().getString(R.string.menu_open_dropbox);
				protocols[5] = getContext().getString(R.string.menu_open_skydrive);
				protocols[6] = getContext().getString(R.string.menu_open_opds);
				if (UbooquityProvider.ACTIVATED) {
					protocols[7] = getContext().getString(R.string.menu_open_ubooquity);
				}
				if (upnpAvailable) {
					protocols[7 + (UbooquityProvider.ACTIVATED ? 1 : 0)] = getContext().getString(R.string.menu_open_upnp);
				}
				if (drivePresent) {
					protocols[7 + (UbooquityProvider.ACTIVATED ? 1 : 0) + (upnpAvailable ? 1 : 0)] = getContext().getString(R.string.menu_open_drive);
				}
				openOtherBuilder.setItems(protocols, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int item) {
						CoreHelper.dismissDialog(dialog);
						// Positions 7 to 9 are resolved with the same flags that built the array;
						// in the example, 7 is not ubooquity and so opens UPnP, and 8 opens Drive.
						switch (item) {
						case 0:
							CoreHelper.showDialog(ChallengerViewer.this, DIALOG_WEBDAV_OPTION);
							break;
						case 1:
							CoreHelper.showDialog(ChallengerViewer.this, DIALOG_SAMBA_OPTION);
							break;
						case 2:
							CoreHelper.showDialog(ChallengerViewer.this, DIALOG_SFTP_OPTION);
							break;
						case 3:
							CoreHelper.showDialog(ChallengerViewer.this, DIALOG_FTP_OPTION);
							break;
						case 4:
							dropbox_connect();
							break;
						case 5:
							skydrive_connect();
							break;
						case 6:
							CoreHelper.showDialog(ChallengerViewer.this, DIALOG_OPDS_OPTION);
							break;
						case 7:
							if (UbooquityProvider.ACTIVATED) {
								CoreHelper.showDialog(ChallengerViewer.this, DIALOG_UBOOQUITY_OPTION);
							} else {
								if (upnpAvailable) {
									upnp_connect();
								} else {
									drive_connect();
								}
							}
							break;
						case 8:
							if (UbooquityProvider.ACTIVATED) {
								if (upnpAvailable) {
									upnp_connect();
								} else {
									drive_connect();
								}
							} else {
								drive_connect();
							}
							break;
						case 9:
							drive_connect();
							break;
						default:
							break;
						}
					}
				});
				dialog = openOtherBuilder.create();
				break;
			case DIALOG_ADD_LIBRARY_OTHER:
				final AlertDialog.Builder option_builder = new AlertDialog.Builder(this);
				option_builder.setTitle(R.string.library_menu_add_other);
				// Uses the same optional-entry layout as DIALOG_OPEN_OTHER, but each choice opens
				// the library screen primed to add a library of that kind.
				final boolean upnpJava7MinLevel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
				final boolean driveAvailable = DriveHelper.isGoogleDriveServiceAvailable(this);
				final String[] items = new String[7
				                                  + (upnpJava7MinLevel ? 1 : 0)
				                                  + (UbooquityProvider.ACTIVATED ? 1 : 0)
				                                  + (driveAvailable ? 1 : 0)];
				items[0] = getContext().getString(R.string.menu_open_webdav);
				items[1] = getContext().getString(R.string.menu_open_samba);
				items[2] = getContext().getString(R.string.menu_open_sftp);
				items[3] = getContext().getString(R.string.menu_open_ftp);
				items[4] = getContext().getString(R.string.menu_open_dropbox);
				items[5] = getContext().getString(R.string.menu_open_skydrive);
				items[6] = getContext().getString(R.string.menu_open_opds);
				if (UbooquityProvider.ACTIVATED) {
					items[7] = getContext().getString(R.string.menu_open_ubooquity);
				}
				if (upnpJava7MinLevel) {
					items[7 + (UbooquityProvider.ACTIVATED ? 1 : 0)] = getContext().getString(R.string.menu_open_upnp);
				}
				if (driveAvailable) {
					items[7 + (UbooquityProvider.ACTIVATED ? 1 : 0) + (upnpJava7MinLevel ? 1 : 0)] = getContext().getString(R.string.menu_open_drive);
				}
				option_builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int item) {
						CoreHelper.dismissDialog(dialog);
						switch (item) {
						case 0:
							addLibrary(R.id.add_library_webdav, null, null);
							break;
						case 1:
							addLibrary(R.id.add_library_samba, null, null);
							break;
						case 2:
							addLibrary(R.id.add_library_sftp, null, null);
							break;
						case 3:
							addLibrary(R.id.add_library_ftp, null, null);
							break;
						case 4:
							addLibrary(R.id.add_library_dropbox, null, null);
							break;
						case 5:
							addLibrary(R.id.add_library_skydrive, null, null);
							break;
						case 6:
							addLibrary(R.id.add_library_opds, null, null);
							break;
						case 7:
							if (UbooquityProvider.ACTIVATED) {
								addLibrary(R.id.add_library_ubooquity, null, null);
							} else {
								if (upnpJava7MinLevel) {
									addLibrary(R.id.add_library_upnp, null, null);
								} else {
									addLibrary(R.id.add_library_drive, null, null);
								}
							}
							break;
						case 8:
							if (UbooquityProvider.ACTIVATED) {
								if (upnpJava7MinLevel) {
									addLibrary(R.id.add_library_upnp, null, null);
								} else {
									addLibrary(R.id.add_library_drive, null, null);
								}
							} else {
								addLibrary(R.id.add_library_drive, null, null);
							}
							break;
						case 9:
							addLibrary(R.id.add_library_drive, null, null);
							break;
						default:
							break;
						}
					}
				});
				dialog = option_builder.create();
				break;
			case DIALOG_SET_COVER:
				// Built and shown directly, and removed with removeDialog after any choice or
				// cancel, so it is rebuilt each time it is requested.
				dialog = new AlertDialog.Builder(this).setItems(R.array.goto_page_actions,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
								// The first entry takes the bitmap of the selected page gallery
								// item and makes it the cover of the comic the comic gallery
								// adapter points to, provided that comic is in the library.
								case 0:
									final ChallengerView currentView = viewSwitcher.getCurrentView();
									if (currentView != null && currentView instanceof ChallengerImageView) {
										final ChallengerImageView imageView = (ChallengerImageView) currentView;
										final Gallery comicGallery = imageView.getComicGallery();
										final Gallery pageGallery = imageView.getPageGallery();
										if (comicGallery != null && pageGallery != null) {
											final GalleryLibraryComicAdapter adapter = (GalleryLibraryComicAdapter) comicGallery.getAdapter();
											if (adapter != null) {
												final long currentComicId = adapter.getCurrentComicId();
												if (currentComicId != -1) {
													final GalleryBitmapAdapter bitmapAdapter = (GalleryBitmapAdapter) pageGallery.getAdapter();
													final DrawableItem currentItem = (DrawableItem) bitmapAdapter.getItem(pageGallery.getSelectedItemPosition());
													if (currentItem != null) {
														final Bitmap cover = currentItem.getBitmapToCache();
														if (cover != null) {
															adapter.updateCover(cover);
														}
													}
												}
											}
										}
									}
									break;
								default:
									break;
								}
								removeDialog(DIALOG_SET_COVER);
							}
						}).setOnCancelListener(new OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								removeDialog(DIALOG_SET_COVER);
							}
						}).show();
				break;
			case DIALOG_WIZARD_AUTOLOAD:
				final LayoutInflater autoloadInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				final View autoloadLayout = autoloadInflater.inflate(R.layout.wizard_autoload_method, null);
				dialog = new Dialog(this);
				dialog.setContentView(autoloadLayout);
				dialog.setTitle(R.string.template_wizard_title);
				dialog.setCancelable(true);
				// Cancelling the autoload wizard skips the choice and shows the normal container.
				dialog.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						setContentView(viewGroup);
					}
				});
				break;
			default:
				break;
			}
		} catch (final Exception e) {
			LOG.error("Unable to create dialog: " + id, e);
		}
		return dialog;
	}

	/**
	 * Copies the form fields into preferences and into the intent, opens the browsing activity for
	 * a result, and closes the form; the methods after it for WebDAV, OPDS, ubooquity, SFTP and
	 * FTP do the same with their own dialog class.
	 */
	public void samba_connect(final View v) {
		final Intent infileintent = new Intent(this, SambaDialog.class);
		final SharedPreferences preference = Preference.getPreference(this);
		SambaDialog.initPropertiesFromView(v, preference, infileintent);
		startActivityForResult(infileintent, REQUEST_OPEN_FILE);
		CoreHelper.dismissDialog(this, DIALOG_SAMBA_OPTION);
	}

	public void webdav_connect(final View v) {
		final Intent infileintent = new Intent(this, WebDavDialog.class);
		final SharedPreferences preference = Preference.getPreference(this);
		WebDavDialog.initPropertiesFromView(v, preference, infileintent);
		startActivityForResult(infileintent, REQUEST_OPEN_FILE);
		CoreHelper.dismissDialog(this, DIALOG_WEBDAV_OPTION);
	}

	public void opds_connect(final View v) {
		final Intent infileintent = new Intent(this, OPDSDialog.class);
		final SharedPreferences preference = Preference.getPreference(this);
		OPDSDialog.initPropertiesFromView(v, preference, infileintent);
		startActivityForResult(infileintent, REQUEST_OPEN_FILE);
		CoreHelper.dismissDialog(this, DIALOG_OPDS_OPTION);
	}

	public void ubooquity_connect(final View v) {
		final Intent infileintent = new Intent(this, UbooquityDialog.class);
		final SharedPreferences preference = Preference.getPreference(this);
		UbooquityDialog.initPropertiesFromView(v, preference, infileintent);
		startActivityForResult(infileintent, REQUEST_OPEN_FILE);
		CoreHelper.dismissDialog(this, DIALOG_UBOOQUITY_OPTION);
	}

	public void sftp_connect(final View v) {
		final Intent infileintent = new Intent(this, SFtpDialog.class);
		final SharedPreferences preference = Preference.getPreference(this);
		SFtpDialog.initPropertiesFromView(v, preference, infileintent);
		startActivityForResult(infileintent, REQUEST_OPEN_FILE);
		CoreHelper.dismissDialog(this, DIALOG_SFTP_OPTION);
	}

	public void ftp_connect(final View v) {
		final Intent infileintent = new Intent(this, FtpDialog.class);
		final SharedPreferences preference = Preference.getPreference(this);
		FtpDialog.initPropertiesFromView(v, preference, infileintent);
		startActivityForResult(infileintent, REQUEST_OPEN_FILE);
		CoreHelper.dismissDialog(this, DIALOG_FTP_OPTION);
	}

	/**
	 * No form here: the browser activity opens at once and gets the cache path only when one is
	 * saved. Dropbox and Drive below work the same way, and Drive also passes the saved account
	 * name.
	 */
	public void skydrive_connect() {
		final SharedPreferences preference = Preference.getPreference(this);
		final Intent infileintent = new Intent(this, SkydriveDialog.class);
		final String currentCachePath = preference.getString(PROPERTY_CURRENT_CACHE_PATH, null);
		if (currentCachePath != null) {
			infileintent.putExtra(PROPERTY_CURRENT_CACHE_PATH, currentCachePath);
		}
		startActivityForResult(infileintent, REQUEST_OPEN_FILE);
	}

	public void dropbox_connect() {
		final SharedPreferences preference = Preference.getPreference(this);
		final Intent infileintent = new Intent(this, DropboxDialog.class);
		final String currentCachePath = preference.getString(PROPERTY_CURRENT_CACHE_PATH, null);
		if (currentCachePath != null) {
			infileintent.putExtra(PROPERTY_CURRENT_CACHE_PATH, currentCachePath);
		}
		startActivityForResult(infileintent, REQUEST_OPEN_FILE);
	}

	public void drive_connect() {
		final SharedPreferences preference = Preference.getPreference(this);
		final Intent infileintent = new Intent(this, DriveDialog.class);
		final String currentAccountName = preference.getString(PROPERTY_DRIVE_ACCOUNT_NAME, null);
		if (currentAccountName != null) {
			infileintent.putExtra(PROPERTY_DRIVE_ACCOUNT_NAME, currentAccountName);
		}
		final String currentCachePath = preference.getString(PROPERTY_CURRENT_CACHE_PATH, null);
		if (currentCachePath != null) {
			infileintent.putExtra(PROPERTY_CURRENT_CACHE_PATH, currentCachePath);
		}
		startActivityForResult(infileintent, REQUEST_OPEN_FILE);
	}

	/**
	 * UPnP browsing receives no extras.
	 */
	public void upnp_connect() {
		final Intent infileintent = new Intent(this, UpnpFileActivity.class);
		startActivityForResult(infileintent, REQUEST_OPEN_FILE);
	}

	/**
	 * May be null until start-up or a result has assigned a view.
	 */
	public ChallengerView getCurrentView() {
		return challengerView;
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(final int rq, final int rslt, final Intent data) {
		activityRank--;
		int requestCode = rq;
		int resultCode = rslt;
		// Puts the shared container back in case LauncherView or the wizard left another view on
		// screen.
		setContentView(viewGroup);
		if (resultCode == RESULT_ADD_LIBRARY) {
			// An add-library result carries the chosen path and provider, which are passed on with
			// library type 0.
			final String dialogResultPath = data.getStringExtra("RESULT_PATH");
			final String dialogProvide = data.getStringExtra("DIALOG_PROVIDER");
			addLibrary(0, dialogResultPath, dialogProvide);
		}
		if (resultCode == RESULT_MUST_EXIT) {
			quit();
		}
		if (resultCode == RESULT_SWITCH_TO_HOME) {
			switchToDefaultView();
		}
		// An option screen that returns a file path is treated like a file picker result.
		if (requestCode == REQUEST_OPTION && data != null && data.hasExtra("RESULT_PATH")) {
			requestCode = REQUEST_OPEN_FILE;
		}
		// Read before the result code is rewritten, so the library can be reopened once the
		// options are applied.
		final boolean restartLibrary = resultCode == RESULT_LIBRARY_CHANGED;
		if (resultCode == RESULT_OPTION_CHANGED || resultCode == RESULT_LIBRARY_CHANGED) {
			resultCode = RESULT_OK;
			requestCode = REQUEST_OPTION;
		}
		final int finalRequestCode = requestCode;
		if (resultCode == RESULT_OK) {
			switch (finalRequestCode) {
			// Falls through into the option branch: a reload applies the options with autoload
			// turned off.
			case REQUEST_RELOAD_LAST_OPENED:
				autoloadMode = false;
			case REQUEST_OPTION:
				final SharedPreferences preference = Preference.getPreference(this);
				final String currentDefaultViewBackKeyActionName = preference.getString(
						PROPERTY_HOME_VIEW_ACTION_BACK_KEY, null);
				// The home-view back action is looked up again from the option name stored in
				// preferences.
				if (currentDefaultViewBackKeyActionName != null && viewSwitcher != null) {
					final DefaultViewBackKeyAction backKeyActionOption = DefaultViewBackKeyAction
							.valueOf(currentDefaultViewBackKeyActionName);
					final Action.ID actionId = backKeyActionOption.getId();
					final Action currentDefaultViewBackKeyAction = ActionRepository.getAction(actionId);
					viewSwitcher.setDefaultViewBackKeyAction(currentDefaultViewBackKeyAction);
				}
				// Orientation, fullscreen and screen brightness are applied at once; the view
				// update waits for the background file lookup below.
				final String lockString = preference.getString(PROPERTY_LOCK_ORIENTATION, LockOrientation.DEFAULT.name());
				LockOrientation lock;
				try {
					lock = LockOrientation.valueOf(lockString);
				} catch (final Exception e) {
					lock = LockOrientation.DEFAULT;
				}
				CoreHelper.setLockOrientation(this, lock);
				final boolean fullscreenModeValue = preference.getBoolean(PROPERTY_FULLSCREEN_MODE,
						ToggleFullscreen.DEFAULT.isFullscreen());
				setFullscreenMode(fullscreenModeValue);
				CustomActivity.setScreenBrightness(this);
				new AsyncTaskWithProgressLoop<Void, Void, ProviderEntry>(this, false) {
					protected ProviderEntry doInBackground(final Void... params) {
						return viewSwitcher.getFileToManage(preference);
					};

					protected void onPostExecute(final ProviderEntry result) {
						super.onPostExecute(result);
						// When the view type has changed or the home page is up, the view is
						// rebuilt through loadPreference, which loads the file unless the home
						// page is up without a reload; the mask then becomes 1 so applyOption
						// knows a reload took place.
						final boolean currentViewChanged = viewSwitcher.hasChanged(result, preference);
						int needReloadFileFromOptionMask = 0;
						if ((currentViewChanged || homeViewDisplayed)) {
							loadPreference(!homeViewDisplayed || (finalRequestCode == REQUEST_RELOAD_LAST_OPENED));
							needReloadFileFromOptionMask = 1;		
						}
						viewSwitcher.applyOption(preference, (!homeViewDisplayed || (finalRequestCode == REQUEST_RELOAD_LAST_OPENED)), needReloadFileFromOptionMask);
						// Reopens the library screen after a LIBRARY_CHANGED result.
						if (restartLibrary) {
							onOptionsItemSelected(R.id.library);
						}
					};
				}.execute();
				break;
			case REQUEST_OPEN_FILE:
			case REQUEST_NEXT_COMIC_ISSUE:
			case REQUEST_PREVIOUS_COMIC_ISSUE:
				// Open, next-issue and previous-issue results all carry the path, an optional
				// archive entry and the provider name as extras.
				final String resultPath = data.getStringExtra("RESULT_PATH");
				final String compressedArchivePath = data.getStringExtra("COMPRESSED_ARCHIVE_PATH");
				final String dialogProvide = data.getStringExtra("DIALOG_PROVIDER");
				Type type;
				try {
					type = Type.valueOf(dialogProvide);
				} catch (final Exception e) {
					type = Type.DEFAULT;
				}
				final Provider provider = ProviderFactory.getProvider(type);
				final SharedPreferences preferences = Preference.getPreference(this);
				// Rebuilds the layout if a result arrives before onNewIntent has set it up.
				if (viewSwitcher == null) {
					viewGroup = new ProtectedFrameLayout(this);
					defaultView = getDefaultView();
					viewSwitcher = new ViewSwitcher(this, viewGroup);
					challengerView = viewSwitcher.getView(null, preferences);
					challengerView.setDefaultPage();
					setContentView(viewGroup);
				}
				View currentView = null;
				ChallengerView challengerView = viewSwitcher.getCurrentView();
				if (challengerView == null) {
					challengerView = viewSwitcher.getView(null, preferences);
				}
				// If the view is not built yet and this runs off the main thread, it waits up to
				// 10 seconds for the start-up task's notifyAll. On the main thread the wait is
				// skipped, because that task's onPostExecute needs the main thread to run.
				synchronized (viewInitLock) {
					if (challengerView != null) {
						currentView = challengerView.getView();
						if (currentView == null && Looper.myLooper() != Looper.getMainLooper()) {
							try {
								viewInitLock.wait(10000);
							} catch (final InterruptedException e) {
								LOG.error("Error while waiting for view initialization", e);
								// Restores the interrupt flag after logging.
								Thread.currentThread().interrupt();
							}
						}
					}
				}
				if (challengerView != null) {
					currentView = challengerView.getView();
				}
				// The path is resolved with the current view, which may still be null; a null
				// entry leaves preferences and the view unchanged.
				final ProviderEntry entry = provider.getFile(resultPath, currentView);
				if (entry != null) {
					// The provider saves its settings from the extras, the provider choice becomes
					// permanent and its temp key is cleared, cleanAutoloadProperties moves the
					// live keys to their backups, and the switcher opens the entry.
					provider.saveProperties(data, entry, preferences);
					final Editor editor = preferences.edit();
					editor.remove(PROPERTY_PROVIDER_TEMP);
					editor.putString(PROPERTY_PROVIDER, type.name());
					editor.commit();
					cleanAutoloadProperties(preferences);
					this.challengerView = viewSwitcher.open(provider, entry, compressedArchivePath,
							preferences, autoloadMode, getWindowManager());
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					invalidateOptionsMenu();
				}
				// From here on, the session counts as explicitly opened.
				autoloadMode = false;
				break;
			default:
				break;
			}
		} else if (resultCode == RESULT_CANCELED) {
			LOG.warn("file not selected");
		}
	}

	/**
	 * Called as reading nears the first page. It interrupts any earlier prefetch and starts a
	 * thread that reads the previous-page autoload option and prefetches the previous issue.
	 */
	@Override
	public void onPrepareFirstPage(final long id, final String providerName) {
		Thread thread = prepareFirstPageThread;
		if (thread != null) {
			prepareFirstPageThread = null;
			thread.interrupt();
		}
		prepareFirstPageThread = new CustomThread() {
			@Override
			public void run() {
				final SharedPreferences preference = Preference.getPreference(ChallengerViewer.this);
				final String firstPageActionName = preference.getString(PROPERTY_PREVIOUS_PAGE_AUTOLOAD, PreviousPageAutoLoad.DEFAULT.name());
				PreviousPageAutoLoad firstPageAction;
				try {
					firstPageAction = PreviousPageAutoLoad.valueOf(firstPageActionName);
				} catch (Exception e) {
					firstPageAction = PreviousPageAutoLoad.DEFAULT;
				}
				onPrepareFirstPage(firstPageAction, id, providerName);
			}
		};
		prepareFirstPageThread.start();
	}

	/**
	 * PREVIOUS_LOCAL prefetches inside its case only for FILE providers. Both PREVIOUS_LOCAL and
	 * PREVIOUS then continue to the shared prefetch after the switch, and every other mode returns
	 * without prefetching.
	 */
	private void onPrepareFirstPage(PreviousPageAutoLoad firstPageAction, long id,
			String providerName) {
		switch (firstPageAction) {
		case PREVIOUS_LOCAL:
			if (Type.FILE.name().equals(providerName)) {
				final long previousIssueId = viewSwitcher.getPreviousIssueId(id, providerName);
				if (previousIssueId != -1) {
					prepareComic(previousIssueId);
				}
			}
			break;
		case PREVIOUS:
			break;
		default:
			return;
		}
		final long previousIssueId = viewSwitcher.getPreviousIssueId(id, providerName);
		if (previousIssueId != -1) {
			prepareComic(previousIssueId);
		}
	}

	/**
	 * Reached on the first page; the option is read on the calling thread and then resolved.
	 */
	@Override
	public void onFirstPage(final long id, final String providerName) {
		final SharedPreferences preference = Preference.getPreference(this);
		final String firstPageActionName = preference.getString(PROPERTY_PREVIOUS_PAGE_AUTOLOAD, PreviousPageAutoLoad.DEFAULT.name());
		PreviousPageAutoLoad firstPageAction;
		try {
			firstPageAction = PreviousPageAutoLoad.valueOf(firstPageActionName);
		} catch (Exception e) {
			firstPageAction = PreviousPageAutoLoad.DEFAULT;
		}
		onFirstPage(firstPageAction, id, providerName);
	}

	/**
	 * Resolves a mode by recursion. PREVIOUS_LOCAL becomes PREVIOUS for FILE providers and ASK
	 * otherwise, PREVIOUS falls back to ASK when there is no previous issue, LIBRARY opens the
	 * library, and ASK shows the choice list. Every path ends within three calls.
	 */
	public void onFirstPage(PreviousPageAutoLoad firstPageAction, final long id, final String providerName) {
		switch (firstPageAction) {
		case PREVIOUS_LOCAL:
			if (Type.FILE.name().equals(providerName)) {
				onFirstPage(PreviousPageAutoLoad.PREVIOUS, id, providerName);
			} else {
				onFirstPage(PreviousPageAutoLoad.ASK, id, providerName);
			}
			break;
		case PREVIOUS:
			final long previousIssueId = viewSwitcher.getPreviousIssueId(id, providerName);
			if (previousIssueId == -1) {
				onFirstPage(PreviousPageAutoLoad.ASK, id, providerName);
			} else {
				openComic(previousIssueId);
			}
			break;
		case LIBRARY:
			onOptionsItemSelected(R.id.library);
			break;
		case ASK:
			showFirstPageOptions(id, providerName);
			break;
		default:
			break;
		}
	}

	/**
	 * The longer list is used only when a previous issue exists. The short list lacks the first
	 * entry, so the index is shifted by one: tapping its first item gives case 1 and opens the
	 * library.
	 */
	private void showFirstPageOptions(final long id, final String providerName) {
		final boolean previousAvailable = viewSwitcher.getPreviousIssueId(id, providerName) != -1;
		final int resId = previousAvailable ? R.array.previouspage_autoload_ask_values_with_previous
				: R.array.nextpage_autoload_ask_values;
		new AlertDialog.Builder(this).setItems(resId, new DialogInterface.OnClickListener() {
			// Captured in the listener so the index shift matches the list actually shown.
			final boolean previousListed = previousAvailable;

			@Override
			public void onClick(final DialogInterface dialog, final int which) {

				switch (previousListed ? which : which + 1) {
				case 0:
					onFirstPage(PreviousPageAutoLoad.PREVIOUS, id, providerName);
					break;
				case 1:
					onFirstPage(PreviousPageAutoLoad.LIBRARY, id, providerName);
					break;
				case 2:
					onOptionsItemSelected(R.id.open);
					break;
				case 3:
					onOptionsItemSelected(R.id.open_webdav);
					break;
				case 4:
					onOptionsItemSelected(R.id.open_samba);
					break;
				case 5:
					onOptionsItemSelected(R.id.open_sftp);
					break;
				case 6:
					onOptionsItemSelected(R.id.open_ftp);
					break;
				default:
					break;
				}
			}
		}).show();
	}

	/**
	 * Runs on a prefetch thread. It resolves the comic's library provider and a path to load, then
	 * asks the provider for local copies of the pages near that path. Nothing is fetched for local
	 * providers while the view's file cache is off.
	 */
	private void prepareComic(final long comicId) {
		if (comicId != -1) {
			final LibraryDBHelper dbHelper = LibraryDBHelper.getInstance();
			final Comic comic = dbHelper.findComic(comicId);
			if (comic != null) {
				// The library record supplies the provider type and the extra settings used to
				// initialise the provider.
				final Library library = dbHelper.findLibrary(comic.getLibraryId());
				final Type providerType = library.getProviderType();
				final String providerExtra = library.getProviderExtra();
				final SharedPreferences preferences = Preference.getPreference(ChallengerViewer.this);
				final String autoloadName = preferences.getString(PROPERTY_LIBRARY_AUTOLOAD,
						LibraryAutoLoad.DEFAULT.name());
				LibraryAutoLoad autoload;
				try {
					autoload = LibraryAutoLoad.valueOf(autoloadName);
				} catch (Exception e) {
					autoload = LibraryAutoLoad.DEFAULT;
				}
				// The saved reading page is preferred, then the first page, and the comic path
				// when neither exists.
				String toload = comic.getCurrentPage();
				if (toload == null) {
					toload = comic.getFirstPage();
				}
				final String comicPath = comic.getPath();

				final Provider provider = ProviderFactory.getProvider(providerType);
				provider.init(this, providerExtra, preferences);
				// NOTHING always starts at the first page; on hierarchical providers, a saved page
				// outside the comic path is replaced by the comic path.
				if (autoload == LibraryAutoLoad.NOTHING) {
					toload = comic.getFirstPage();
				} else if (toload == null) {
					toload = comicPath;
				} else if (!toload.startsWith(comicPath)) {
					if (provider.isHierarchical()) {
						toload = comicPath;
					}
				}
				final ProviderEntry entry = provider.getFile(toload, challengerView.getView());
				// Only files are prefetched; a folder or a missing entry stops here.
				if (entry != null && entry.isFile()) {
					if (!challengerView.isFileCacheActive() && provider.isLocal()) {
						return;
					}
					final String realName = entry.getPath();
					final String parent = entry.getParent();
					// Siblings are sorted with WindowsExplorerFilenameComparator, so the positions
					// used below follow that order.
					final ProviderEntry[] files = provider.getFiles(parent, challengerView.getView());
					if (files != null) {
						Arrays.sort(files, WindowsExplorerFilenameComparator.INSTANCE);
					}
					final int size = files != null ? files.length : 0;
					int index = -1;
					boolean compressedArchive = false;
					// Finds the loaded file among its siblings by path and notes whether it is an
					// archive the app supports.
					for (int i = 0; i < size; i++) {
						final ProviderEntry childEntry = files[i];
						if (childEntry != null) {
							if (realName.equals(childEntry.getPath())) {
								index = i;
								compressedArchive = CompressedFileManager.isSupported(childEntry);								
								break;
							}
						}
					}
					// Fetching the local path loads the neighbouring entries into the cache
					if (index != -1) {
						// For an archive only the archive itself is fetched. For a plain page, the
						// six entries from index−3 to index+2 are fetched, clamped to the list, so
						// index 1 among 10 files gives entries 0 to 3.
						if (compressedArchive) {
							files[index].getLocalPath();
						} else {
							int start = index - 3;
							int end = index + 3;
							start = Math.max(start, 0);
							end = Math.min(end, size);
							for (int i = start; i < end; i++) {
								final ProviderEntry childEntry = files[i];
								childEntry.getLocalPath();
							}
						}
					}
				}
			}
		}
	}

	private void openComic(final long id) {
		// Ignores -1 and ids that are not in the library.
		if (id != -1) {
			final LibraryDBHelper dbHelper = LibraryDBHelper.getInstance();
			final Comic comic = dbHelper.findComic(id);
			if (comic != null) {
				openComic(comic);
			}
		}
	}

	/**
	 * Works out which file to open and which entry inside it, stores them in preferences under the
	 * same names as the extras onActivityResult reads, and starts LoadOtherComicIssueActivity with
	 * REQUEST_PREVIOUS_COMIC_ISSUE, a request handled like any opened file.
	 */
	private void openComic(final Comic comic) {
		final LibraryDBHelper dbHelper = LibraryDBHelper.getInstance();
		final Library library = dbHelper.findLibrary(comic.getLibraryId());
		final Type providerType = library.getProviderType();
		final String providerExtra = library.getProviderExtra();
		final SharedPreferences preferences = Preference.getPreference(ChallengerViewer.this);
		final String autoloadName = preferences.getString(PROPERTY_LIBRARY_AUTOLOAD,
				LibraryAutoLoad.DEFAULT.name());
		LibraryAutoLoad autoload;
		try {
			autoload = LibraryAutoLoad.valueOf(autoloadName);
		} catch (Exception e) {
			autoload = LibraryAutoLoad.DEFAULT;
		}
		String entry = null;
		String toload = comic.getCurrentPage();
		if (toload == null) {
			toload = comic.getFirstPage();
		}
		final String comicPath = comic.getPath();

		final Provider provider = ProviderFactory.getProvider(providerType);
		provider.init(this, providerExtra, preferences);
		// On a provider that is not hierarchical, a comic path that is itself a file is a
		// container: the saved page becomes the entry inside it and the container is opened. On
		// hierarchical providers, a saved page outside the comic path is treated the same way.
		if (autoload == LibraryAutoLoad.NOTHING) {
			toload = comic.getFirstPage();
		} else if (toload == null) {
			toload = comicPath;
		} else if (!provider.isHierarchical()) {
			final ProviderEntry container = provider.getFile(comicPath, challengerView.getView());
			if (container != null && container.isFile()) {
				entry = toload;
				toload = comicPath;
			}
		} else if (!toload.startsWith(comicPath)) {
			entry = toload;
			toload = comicPath;
		}
		final ProviderEntry file = provider.getFile(toload, challengerView.getView());
		// Only an existing file is opened; otherwise nothing happens.
		if (file != null && file.isFile()) {
			final Editor preferenceEditor = preferences.edit();
			preferenceEditor.putString("COMPRESSED_ARCHIVE_PATH", entry);
			preferenceEditor.putString("RESULT_PATH", toload);
			preferenceEditor.putString("DIALOG_PROVIDER", providerType.name());
			preferenceEditor.commit();
			final Intent intent = new Intent(ChallengerViewer.this, LoadOtherComicIssueActivity.class);
			startActivityForResult(intent, ChallengerViewer.REQUEST_PREVIOUS_COMIC_ISSUE);
		}
	}

	/**
	 * Used for library shortcuts. It resolves the comic like openComic but, instead of opening it,
	 * writes it into the current and .backup keys so the start-up file lookup picks it up.
	 */
	private void loadComicFile(final Comic comic) {
		final LibraryDBHelper dbHelper = LibraryDBHelper.getInstance();
		final Library library = dbHelper.findLibrary(comic.getLibraryId());
		final Type providerType = library.getProviderType();
		final String providerExtra = library.getProviderExtra();
		final SharedPreferences preferences = Preference.getPreference(ChallengerViewer.this);
		final String autoloadName = preferences.getString(PROPERTY_LIBRARY_AUTOLOAD,
				LibraryAutoLoad.DEFAULT.name());
		LibraryAutoLoad autoload;
		try {
			autoload = LibraryAutoLoad.valueOf(autoloadName);
		} catch (Exception e) {
			autoload = LibraryAutoLoad.DEFAULT;
		}
		String entry = null;
		String toload = comic.getCurrentPage();
		if (toload == null) {
			toload = comic.getFirstPage();
		}
		final String comicPath = comic.getPath();

		final Provider provider = ProviderFactory.getProvider(providerType);
		provider.init(this, providerExtra, preferences);
		// May run before any view exists, in which case null is passed to the provider.
		final View currentView =  challengerView != null ? challengerView.getView() : null;
		if (autoload == LibraryAutoLoad.NOTHING) {
			toload = comic.getFirstPage();
		} else if (toload == null) {
			toload = comicPath;
		}
		else if (!provider.isHierarchical()) {
			final ProviderEntry container = provider.getFile(comicPath, currentView);
			if (container != null && container.isFile()) {
				entry = toload;
				toload = comicPath;
			}
		} else if (!toload.startsWith(comicPath)) {
			entry = toload;
			toload = comicPath;
		}
		final ProviderEntry file = provider.getFile(toload, currentView);
		if (file != null) {
			final Editor preferenceEditor = preferences.edit();
			final String fileName = file.getName();
			// EPUB files are stored by id and parent. A saved page written as two integers
			// separated by a space, such as "3 120", becomes book index 3 and position 120 for the
			// book view.
			if (fileName != null && fileName.toLowerCase().endsWith(".epub")) {
				preferenceEditor.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, file.getId());
				preferenceEditor.putString(ChallengerViewer.PROPERTY_CURRENT_FOLDER, file.getParent());
				preferenceEditor.remove(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME);
				// Backup data
				preferenceEditor.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID + ".backup", file.getId());
				preferenceEditor.putString(ChallengerViewer.PROPERTY_CURRENT_FOLDER + ".backup", file.getParent());
				preferenceEditor.remove(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + ".backup");
				preferenceEditor.putString(ChallengerViewer.PROPERTY_PROVIDER, providerType.name());
				final String currentPage = comic.getCurrentPage();
				if (currentPage != null) {
					final String[] split = currentPage.split(" ");
					if (split.length == 2) {
						try {
							final int index = Integer.parseInt(split[0]);
							final int position = Integer.parseInt(split[1]);
							// Save book position for open action
							final Editor editor = preferences.edit();
							editor.putInt(PROPERTY_LIBRARY_BOOK_INDEX, index);
							editor.putInt(PROPERTY_LIBRARY_BOOK_POSITION, position);
							editor.commit();
						} catch (final Exception e) {
							// A malformed page string is only logged; the file location is still
							// stored.
							LOG.error("Unable to get current book position", e);
						}
					}
				}
			} else {
				// Without an entry the file itself is current; with one, the file is the archive
				// and the entry is the page inside it.
				if (entry == null) {
					preferenceEditor.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, file.getId());
					preferenceEditor.putString(ChallengerViewer.PROPERTY_CURRENT_FOLDER, file.getParent());
					preferenceEditor.remove(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME);
					// Backup data
					preferenceEditor.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID + ".backup", file.getId());
					preferenceEditor.putString(ChallengerViewer.PROPERTY_CURRENT_FOLDER + ".backup", file.getParent());
					preferenceEditor.remove(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + ".backup");
					preferenceEditor.putString(ChallengerViewer.PROPERTY_PROVIDER, providerType.name());
				} else {
					preferenceEditor.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, entry);
					preferenceEditor.putString(ChallengerViewer.PROPERTY_CURRENT_FOLDER, file.getParent());
					preferenceEditor.putString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME,
							file.getId());
					// Backup data
					preferenceEditor.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID + ".backup", entry);
					preferenceEditor.putString(ChallengerViewer.PROPERTY_CURRENT_FOLDER + ".backup", file.getParent());
					preferenceEditor.putString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + ".backup",
							file.getId());
					preferenceEditor.putString(ChallengerViewer.PROPERTY_PROVIDER, providerType.name());
				}
			}
			preferenceEditor.commit();
		}
	}

	/**
	 * Mirror of onPrepareFirstPage for the next issue, using the next-page autoload option.
	 */
	@Override
	public void onPrepareLastPage(final long id, final String providerName) {
		Thread thread = prepareLastPageThread;
		if (thread != null) {
			prepareLastPageThread = null;
			thread.interrupt();
		}
		prepareLastPageThread = new CustomThread() {
			@Override
			public void run() {
				final SharedPreferences preference = Preference.getPreference(ChallengerViewer.this);
				final String nextPageActionName = preference.getString(PROPERTY_NEXT_PAGE_AUTOLOAD, NextPageAutoLoad.DEFAULT.name());
				NextPageAutoLoad lastPageAction;
				try {
					lastPageAction = NextPageAutoLoad.valueOf(nextPageActionName);
				} catch (Exception e) {
					lastPageAction = NextPageAutoLoad.DEFAULT;
				}
				onPrepareLastPage(lastPageAction, id, providerName);
			}
		};
		prepareLastPageThread.start();
	}

	/**
	 * NEXT_LOCAL prefetches only for FILE providers and NEXT for any provider; other modes do
	 * nothing.
	 */
	private void onPrepareLastPage(NextPageAutoLoad lastPageAction, final long id,
			final String providerName) {
		switch (lastPageAction) {
		case NEXT_LOCAL:
			if (Type.FILE.name().equals(providerName)) {
			final long nextIssueId = viewSwitcher.getNextIssueId(id, providerName);
				if (nextIssueId != -1) {
					prepareComic(nextIssueId);
				}
			}
			break;
		case NEXT:
			final long nextIssueId = viewSwitcher.getNextIssueId(id, providerName);
			if (nextIssueId != -1) {
				prepareComic(nextIssueId);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onLastPage(final long id, final String providerName) {
		final SharedPreferences preference = Preference.getPreference(this);
		final String nextPageActionName = preference.getString(PROPERTY_NEXT_PAGE_AUTOLOAD, NextPageAutoLoad.DEFAULT.name());
		NextPageAutoLoad lastPageAction;
		try {
			lastPageAction = NextPageAutoLoad.valueOf(nextPageActionName);
		} catch (Exception e) {
			lastPageAction = NextPageAutoLoad.DEFAULT;
		}
		onLastPage(lastPageAction, id, providerName);
	}

	/**
	 * Uses the same recursion as onFirstPage with NEXT, NEXT_LOCAL, LIBRARY and ASK, and also ends
	 * within three calls.
	 */
	public void onLastPage(NextPageAutoLoad lastPageAction, final long id, final String providerName) {
			switch (lastPageAction) {
			case NEXT_LOCAL:
				if (Type.FILE.name().equals(providerName)) {
					onLastPage(NextPageAutoLoad.NEXT, id, providerName);
				} else {
					onLastPage(NextPageAutoLoad.ASK, id, providerName);
				}
				break;
			case NEXT:
				final long nextIssueId = viewSwitcher.getNextIssueId(id, providerName);
				if (nextIssueId == -1) {
					onLastPage(NextPageAutoLoad.ASK, id, providerName);
				} else {
					openComic(nextIssueId);
				}
				break;
			case LIBRARY:
				onOptionsItemSelected(R.id.library);
				break;
			case ASK:
				showLastPageOptions(id, providerName);
				break;
			default:
				break;
			}
	}

	/**
	 * Applies the same index shift as showFirstPageOptions when no next issue exists.
	 */
	private void showLastPageOptions(final long id, final String providerName) {
		final boolean nextAvailable = viewSwitcher.getNextIssueId(id, providerName) != -1;
		final int resId = nextAvailable ? R.array.nextpage_autoload_ask_values_with_next
				: R.array.nextpage_autoload_ask_values;
		new AlertDialog.Builder(this).setItems(resId, new DialogInterface.OnClickListener() {
			final boolean nextListed = nextAvailable;
			
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (nextListed ? which : which + 1) {
				case 0:
					onLastPage(NextPageAutoLoad.NEXT, id, providerName);
					break;
				case 1:
					onLastPage(NextPageAutoLoad.LIBRARY, id, providerName);
					break;
				case 2:
					onOptionsItemSelected(R.id.open);
					break;
				case 3:
					onOptionsItemSelected(R.id.open_webdav);
					break;
				case 4:
					onOptionsItemSelected(R.id.open_samba);
					break;
				case 5:
					onOptionsItemSelected(R.id.open_sftp);
					break;
				case 6:
					onOptionsItemSelected(R.id.open_ftp);
					break;
				default:
					break;
				}
			}
		}).show();
	}

	/**
	 * Wizard button handlers. Each applies its template's preference values and closes its dialog;
	 * the phone and tablet choices then move on to the autoload wizard.
	 */
	public void selectTabletConfiguration(final View v) {
		new TabletTemplate().applyConfiguration(this);
		CoreHelper.dismissDialog(this, DIALOG_WIZARD_PHONE_TABLET);
		CoreHelper.showDialog(this, DIALOG_WIZARD_AUTOLOAD);
	}

	public void selectTelConfiguration(final View v) {
		new PhoneTemplate().applyConfiguration(this);
		CoreHelper.dismissDialog(this, DIALOG_WIZARD_PHONE_TABLET);
		CoreHelper.showDialog(this, DIALOG_WIZARD_AUTOLOAD);
	}

	/**
	 * The autoload wizard choices end setup by showing the shared container.
	 */
	public void selectAutoloadHomeScreen(final View v) {
		new AutoloadHomeScreenTemplate().applyConfiguration(this);
		CoreHelper.dismissDialog(this, DIALOG_WIZARD_AUTOLOAD);
		setContentView(viewGroup);
	}

	public void selectAutoloadLastFile(final View v) {
		new AutoloadLastFileTemplate().applyConfiguration(this);
		CoreHelper.dismissDialog(this, DIALOG_WIZARD_AUTOLOAD);
		setContentView(viewGroup);
	}

	public void selectAutoloadLastFileIfLocal(final View v) {
		new AutoloadLastFileIfLocalTemplate().applyConfiguration(this);
		CoreHelper.dismissDialog(this, DIALOG_WIZARD_AUTOLOAD);
		setContentView(viewGroup);
	}

	public void selectAutoloadLibrary(final View v) {
		new AutoloadLibraryTemplate().applyConfiguration(this);
		CoreHelper.dismissDialog(this, DIALOG_WIZARD_AUTOLOAD);
		setContentView(viewGroup);
	}

	@Override
	public void onDefaultPage(final boolean defaultActivated) {
		if (viewGroup != null) {
			if (defaultView != null) {
				runOnUiThread(new Runnable() {
					@SuppressLint("NewApi")
					@Override
					public void run() {
						homeViewDisplayed = defaultActivated;
						if (defaultActivated) {
							final ViewParent parent = defaultView.getParent();
							if (parent == null) {
								viewGroup.addView(defaultView);
							}
						} else {
							viewGroup.removeView(defaultView);
						}
						// The menu refresh makes onPrepareOptionsMenu show or hide the page items
						// for the new state.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							invalidateOptionsMenu();
						}
					}
				});
			}
		}
	}

	/**
	 * Home-screen button handlers; the View argument is not read.
	 */
	public void openLocalFile(final View v) {
		onOptionsItemSelected(R.id.open);
	}

	public void openRemoteFile(final View v) {
		CoreHelper.showDialog(this, DIALOG_OPEN_OTHER);
	}

	/**
	 * Opens the library screen chosen by the display mode, with extras asking it to add a library:
	 * either a layout id for the type, or type 0 with the path and provider returned by an
	 * add-library result.
	 */
	private void addLibrary(final int libraryType, final String dialogResultPath, final String dialogProvide) {
		final SharedPreferences preferences = Preference.getPreference(this);
		final String libraryDisplayValue = preferences.getString(PROPERTY_LIBRARY_DISPLAY_MODE,
				LibraryDisplay.DEFAULT.name());
		LibraryDisplay libraryDisplay;
		try {
			libraryDisplay = LibraryDisplay.valueOf(libraryDisplayValue);
		} catch (final Exception e) {
			libraryDisplay = LibraryDisplay.DEFAULT;
		}
		Intent libraryIntent = null;
		switch (libraryDisplay) {
		case LIST:
			libraryIntent = new Intent(this, LibraryDialog.class);
			break;
		case GRID:
			libraryIntent = new Intent(this, LibraryCollectionGridDialog.class);
			break;
		case FOLDER:
			libraryIntent = new Intent(this, LibraryFolderViewGridDialog.class);
			break;
		default:
			break;
		}
		libraryIntent.putExtra("triggerLibraryType", libraryType);
		libraryIntent.putExtra("triggerLibraryPath", dialogResultPath);
		libraryIntent.putExtra("triggerLibraryProvider", dialogProvide);
		startActivityForResult(libraryIntent, REQUEST_OPEN_FILE);
	}

	public void addLocalLibrary(final View v) {
		addLibrary(R.id.add_library_file, null, null);
	}

	public void addRemoteLibrary(final View v) {
		CoreHelper.showDialog(this, DIALOG_ADD_LIBRARY_OTHER);
	}

	public void openLibrary(final View v) {
		onOptionsItemSelected(R.id.library);
	}

	/**
	 * Copies the backup keys back into the live keys (putString with null removes a key), then
	 * triggers a successful REQUEST_RELOAD_LAST_OPENED result; activityRank is raised first
	 * because onActivityResult lowers it.
	 */
	public void openLastFile(final View v) {
		final SharedPreferences preference = Preference.getPreference(this);
		final String currentFolderPath = preference.getString(PROPERTY_CURRENT_FOLDER + ".backup", null);
		final String currentFileId = preference.getString(PROPERTY_CURRENT_FILE_ID + ".backup", null);
		final String compressedArchiveFileId = preference.getString(PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME
				+ ".backup", null);
		final String currentBookIndex = preference.getString(PROPERTY_CURRENT_BOOK_INDEX + ".backup", null);
		final String currentBookpPosition = preference.getString(PROPERTY_CURRENT_BOOK_POSITION + ".backup", null);
		final Editor editor = preference.edit();
		editor.putString(PROPERTY_CURRENT_FOLDER, currentFolderPath);
		editor.putString(PROPERTY_CURRENT_FILE_ID, currentFileId);
		editor.putString(PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, compressedArchiveFileId);
		editor.putString(PROPERTY_CURRENT_BOOK_INDEX, currentBookIndex);
		editor.putString(PROPERTY_CURRENT_BOOK_POSITION, currentBookpPosition);
		editor.commit();
		activityRank++;
		onActivityResult(ChallengerViewer.REQUEST_RELOAD_LAST_OPENED, RESULT_OK, getIntent());
	}

	@Override
	public boolean isDefaultPageDisplayed() {
		return homeViewDisplayed;
	}

	@Override
	public void hideOverview() {
		hideGallery();
	}

	@Override
	public void displayOption() {
		Intent optionIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			optionIntent = new Intent(this, OptionPreference.class);
		} else {
			optionIntent = new Intent(this, OptionDialog.class);
		}
		startActivityForResult(optionIntent, REQUEST_OPTION);
	}

	@Override
	public void startActivityForResult(final Intent intent, final int requestCode) {
		activityRank++;
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * Placeholder content view whose first draw performs the deferred start-up. It records the
	 * canvas's maximum bitmap size, replaces itself with the real content (or a black view behind
	 * the first-run wizard), and loads the view through loadPreference. On a fresh launch with
	 * library autoload, it also opens the library.
	 */
	private static final class LauncherView extends View 
	{
		private final ChallengerViewer activity;
		private final ViewGroup group;
		private final boolean isFirstInitialisation;
		private final boolean showStartupDialog;
		private final ProviderEntry file;
		
		public LauncherView(final ChallengerViewer activity, final ViewGroup group, final boolean isFirstInitialisation,
				final boolean showStartupDialog, final ProviderEntry file)
		{
			super(activity);
			this.activity = activity;
			this.group = group;
			this.isFirstInitialisation = isFirstInitialisation;
			this.showStartupDialog = showStartupDialog;
			this.file = file;
		}
		
		@Override
		@SuppressLint("NewApi")
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Raises the drawing thread's priority for the rest of start-up.
			ThreadHelper.setCurrentThreadPriority(Thread.MAX_PRIORITY);
			// The maximum bitmap size can be read from a Canvas only on API 14 and later, which is
			// why it is taken during a draw.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				final int maxTextureHeight = canvas.getMaximumBitmapHeight();
				final int maxTextureWidth = canvas.getMaximumBitmapWidth();
				BitmapDecoderHelper.MAX_TEXTURE_HEIGHT = maxTextureHeight;
				BitmapDecoderHelper.MAX_TEXTURE_WIDTH = maxTextureWidth;
			}
			if (showStartupDialog) {
				final View view = new View(activity);
				view.setBackgroundColor(Color.BLACK);
				activity.setContentView(view);
			} else {
				activity.setContentView(group);
			}
			activity.loadPreference(true);
			if (isFirstInitialisation) {
				final SharedPreferences preferences = Preference.getPreference(activity);
				final String autoloadModeValue = preferences.getString(PROPERTY_AUTOLOAD_MODE, AutoLoad.DEFAULT.name());
				AutoLoad autoload;
				try {
					autoload = AutoLoad.valueOf(autoloadModeValue);
				} catch (final Exception e) {
					autoload = AutoLoad.DEFAULT;
				}
				// Library autoload applies only while no file has been opened explicitly.
				if (activity.autoloadMode) {
					if (autoload == AutoLoad.LIBRARY) {
						activity.onOptionsItemSelected(R.id.library);
					}
				}
			}
		}
	}
	
	/**
	 * Static, so the flag holds across instances; the screen-off receiver checks it before killing
	 * the process.
	 */
	public static void setOnTopDisplay(boolean isOnTopDisplay)
	{
		ChallengerViewer.isOnTopDisplay = isOnTopDisplay;
	}
	
	/**
	 * On screen off, if the kill option is set and isOnTopDisplay is false, it unregisters itself,
	 * finishes the activity and exits the process.
	 */
	private class MyScreenBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
		    {
		    	final SharedPreferences preferences = Preference.getPreference(context);	
				final boolean shouldKill = preferences.getBoolean(PROPERTY_KILL_PROCESS, KillProcess.DEFAULT.shouldKill());
				if (shouldKill && !ChallengerViewer.isOnTopDisplay)
				{
					ChallengerViewer.this.unregisterReceiver(this);
					ChallengerViewer.this.finish();
					ChallengerViewer.this.killProcess();
	
				}
		    }
		}
	}
	
	/**
	 * Ends the whole VM with status 0, not just the activity.
	 */
	private void killProcess() {
		System.exit(0);
	}
}

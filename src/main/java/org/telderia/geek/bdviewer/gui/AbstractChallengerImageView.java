/*
 * Abstract comic view that owns the page list, the decoded bitmaps and the reading position, and
 * leaves drawing, scrolling, zooming and scroll offsets to subclasses. open and
 * loadFromPreferences reach load, which lists the pages into the BitmapDirectory of the
 * bitmapPerPage option and calls setPages. changePage, or moveToPage during strip scrolling, then
 * sets currentPage, queues decodes of that page and its neighbours on the single-thread
 * loaderService, and saves the position to the preferences and library stats. The loader thread
 * writes decoded items into concurrent maps while the UI thread draws them, and the volatile
 * fields are shared between those threads the same way. One static BitmapCacheManager serves every
 * instance and is rebuilt when the cache folder changes.
 */
package org.telderia.geek.bdviewer.gui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.BitmapDecoderHelper;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.history.HistoryManager;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.stats.BitmapSizeStat;
import org.telderia.geek.bdviewer.core.stats.PersistedBitmapSizeStat;
import org.telderia.geek.bdviewer.core.thread.BalkingThreadService;
import org.telderia.geek.bdviewer.core.thread.ThreadHelper;
import org.telderia.geek.bdviewer.gui.action.Action;
import org.telderia.geek.bdviewer.gui.action.ActionRepository;
import org.telderia.geek.bdviewer.gui.action.AnimatedScrollerAction;
import org.telderia.geek.bdviewer.gui.action.AutoScrollerAction;
import org.telderia.geek.bdviewer.gui.action.DoublePressActionWrapper;
import org.telderia.geek.bdviewer.gui.action.LongPressActionWrapper;
import org.telderia.geek.bdviewer.gui.action.NextPreviousPageAction;
import org.telderia.geek.bdviewer.gui.action.NoActionAction;
import org.telderia.geek.bdviewer.gui.action.Switch;
import org.telderia.geek.bdviewer.gui.action.ZoomAction;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.drawable.NotAvailableDrawable;
import org.telderia.geek.bdviewer.gui.gallery.GalleryBitmapAdapter;
import org.telderia.geek.bdviewer.gui.gallery.GalleryLibraryCollectionAdapter;
import org.telderia.geek.bdviewer.gui.gallery.GalleryLibraryComicAdapter;
import org.telderia.geek.bdviewer.gui.option.AnimatedScrollSpeed;
import org.telderia.geek.bdviewer.gui.option.AutoScrollSpeed;
import org.telderia.geek.bdviewer.gui.option.BitmapPerPage;
import org.telderia.geek.bdviewer.gui.option.BitmapScale;
import org.telderia.geek.bdviewer.gui.option.Border;
import org.telderia.geek.bdviewer.gui.option.BorderCropping;
import org.telderia.geek.bdviewer.gui.option.CacheLocation;
import org.telderia.geek.bdviewer.gui.option.CacheSize;
import org.telderia.geek.bdviewer.gui.option.ColorParam;
import org.telderia.geek.bdviewer.gui.option.ComicBackKeyAction;
import org.telderia.geek.bdviewer.gui.option.ComicDoublePressAction;
import org.telderia.geek.bdviewer.gui.option.ComicLongPressAction;
import org.telderia.geek.bdviewer.gui.option.ComicViewDisplay;
import org.telderia.geek.bdviewer.gui.option.ComicsInfoFormat;
import org.telderia.geek.bdviewer.gui.option.ComicsInfoTimeout;
import org.telderia.geek.bdviewer.gui.option.ComicsTitlePosition;
import org.telderia.geek.bdviewer.gui.option.DoubleTapZoomScale;
import org.telderia.geek.bdviewer.gui.option.FileCache;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.HighResolutionBitmapRange;
import org.telderia.geek.bdviewer.gui.option.KeepScreenOn;
import org.telderia.geek.bdviewer.gui.option.PageNumberPosition;
import org.telderia.geek.bdviewer.gui.option.ProgressBarSize;
import org.telderia.geek.bdviewer.gui.option.ReadingOrientation;
import org.telderia.geek.bdviewer.gui.option.RotateDoublePages;
import org.telderia.geek.bdviewer.gui.option.ScaleFilter;
import org.telderia.geek.bdviewer.gui.option.ScrollStep;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;
import org.telderia.geek.bdviewer.gui.option.Swipe;
import org.telderia.geek.bdviewer.gui.option.SwipeSensitivity;
import org.telderia.geek.bdviewer.gui.option.TapToNextPrevious;
import org.telderia.geek.bdviewer.gui.option.ThumbNailType;
import org.telderia.geek.bdviewer.gui.option.TitleOnFirstPageOnly;
import org.telderia.geek.bdviewer.gui.option.UpscaleSmallImage;
import org.telderia.geek.bdviewer.gui.option.Velocity;
import org.telderia.geek.bdviewer.gui.option.VolumeButtonAction;
import org.telderia.geek.bdviewer.gui.page.BitmapDirectory;
import org.telderia.geek.bdviewer.library.db.Bookmark;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.db.Recent;
import org.telderia.geek.bdviewer.provider.BitmapCacheManager;
import org.telderia.geek.bdviewer.provider.CompressedFileManager;
import org.telderia.geek.bdviewer.provider.OnlyImageProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderFactory;
import org.telderia.geek.bdviewer.provider.property.PropertyProviderFactory;

/**
 * Base of the comic views: page list and bitmap loading, view matrix, touch state,
 * page events, preferences, overview gallery and the static bitmap cache.
 */
public abstract class AbstractChallengerImageView extends View implements ChallengerImageView, View.OnTouchListener {

	private static final Logger LOG = LoggerBuilder.getLogger(AbstractChallengerImageView.class.getName());

	/**
	 * Touch gesture state kept in fingerMode. This class only sets it to NONE; subclasses track
	 * drags and pinches with it.
	 */
	protected enum FINGER_MODE {
		NONE, DRAG, ZOOM
	}

	private static final String LOADER_THREAD_SERVICE_NAME = "Bitmap Loader Service";
	private static final String STATS_THREAD_SERVICE_NAME = "Comic Stats Service";
	private static final String BITMAP_CACHE_FOLDER = "bitmaps";
	/**
	 * Turns the cache size preference, which is in megabytes, into bytes. For example, 100 becomes
	 * 104,857,600.
	 */
	private static final long MEGA_OCTETS = 1024 * 1024;
	/**
	 * Width-to-height ratio of the overview thumbnails. getMini makes a 608 px tall thumbnail 425
	 * px wide (608*0.7 = 425.6, truncated).
	 */
	private static final float GALLERY_RATIO = 0.7f;
	/**
	 * Pixel gap between overlay text and the view edges. The dark box behind the text extends half
	 * of it (5 px) past the text on each side.
	 */
	private static final int TEXT_MARGIN = 10;

	/**
	 * Shared by every view. It is only created or replaced inside the class-locked
	 * getCacheManager. pause, resume and clearCache read it as it stands.
	 */
	private static BitmapCacheManager bitmapCacheManager;

	protected VelocityTracker velocityTracker;
	/**
	 * Snapshot of the view matrix, taken before toggleZoom and strip scrolling hand over to the
	 * subclass zoom and scroll. resetViewMatrix keeps it equal to the freshly reset matrix.
	 */
	protected final Matrix savedMatrix = new Matrix();
	protected final Matrix zoomMatrix = new Matrix();
	protected final Matrix drawMatrix = new Matrix();
	protected final Matrix drawMatrixOriginal = new Matrix();
	protected final float[] tempDrawMatrixValues = new float[9];
	/**
	 * Last pinch distance, as measured by spacing. toggleZoom sets it back to 1 before each zoom
	 * call.
	 */
	protected float oldDist = 1f;
	protected FINGER_MODE fingerMode = FINGER_MODE.NONE;
	protected final PointF start = new PointF();
	protected final PointF mid = new PointF();
	protected volatile PointF moved;
	protected ReadingOrientation readingOrientation = ReadingOrientation.DEFAULT;
	protected Velocity velocity = Velocity.DEFAULT;
	/**
	 * Fling speed bounds in pixels per second, scaled for the screen density by ViewConfiguration.
	 */
	protected float velocityMin;
	protected float velocityMax;
	protected final ViewConfiguration viewConfiguration;
	protected FittingType fittingType = FittingType.DEFAULT;
	protected Border border = Border.DEFAULT;
	protected final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	protected BitmapPerPage bitmapPerPage = BitmapPerPage.DEFAULT;
	/**
	 * Offset along the scroll axis of the current page in a continuous strip. updateIndex ignores
	 * a call whose delta no longer matches it, and moveToPage shifts it by the size of the page
	 * crossed.
	 */
	protected volatile long deltaBitmap;
	protected ScrollStep scrollStep = ScrollStep.DEFAULT;
	protected final SharedPreferences preference;
	protected volatile boolean isInZoom;
	protected boolean tapToNextPrevious = TapToNextPrevious.DEFAULT.isOn();
	protected Action zoomAction;
	protected Action longPressAction;
	protected Action doublePressAction;
	protected final AutoScrollerAction autoScroller;
	protected final AnimatedScrollerAction animatedScroller;
	/**
	 * These two flags make the first-page and last-page events fire only once per page.
	 * goToNextPrevious sets them with compareAndSet, and changePage and moveToPage clear them.
	 */
	protected final AtomicBoolean previousActionDone = new AtomicBoolean(false);
	protected final AtomicBoolean nextActionDone = new AtomicBoolean(false);
	/**
	 * Cleared by load for each newly opened comic, so preparation of the next or previous comic
	 * can run again.
	 */
	protected final AtomicBoolean previousPreloadDone = new AtomicBoolean(false);
	protected final AtomicBoolean nextPreloadDone = new AtomicBoolean(false);

	private final ComicViewDisplay comicDisplayMode;
	private final Matrix viewMatrix = new Matrix();
	/**
	 * Page index to decoded item, for the current page and its neighbours. Decode tasks fill it on
	 * the loader thread while getBitmap reads it on the UI thread, which is why it is a concurrent
	 * map.
	 */
	private final Map<Integer, DrawableItem> bitmaps = new ConcurrentHashMap<Integer, DrawableItem>();
	/**
	 * Overview gallery thumbnails by position. prepareHideGallery and clearBitmaps purge and empty
	 * it.
	 */
	private final Map<Integer, DrawableItem> minis = new ConcurrentHashMap<Integer, DrawableItem>();
	/**
	 * Pages whose decode task is queued or running. add returns false for a page already present,
	 * so there is at most one task per page in flight. The task's finally block frees the page.
	 */
	private final Set<Integer> loadingPages = ConcurrentHashMap.newKeySet();
	private final AutoScrollerAction autoScrollerBackward;
	private final AutoScrollerAction autoScrollerForward;
	private final NextPreviousPageAction previousPageAction;
	private final NextPreviousPageAction nextPageAction;
	/**
	 * A single thread, so load, setPages and the decode tasks run one at a time in submission
	 * order. stopAll and resume replace it.
	 */
	private ExecutorService loaderService;
	private BalkingThreadService statsService;
	private PageListener pageListener;
	private volatile Provider provider;
	private volatile ProviderEntry container;
	private volatile ProviderEntry[] pages;
	private volatile String comicPath;
	private volatile int currentPage;
	/**
	 * True only when the page directory holds at least one page. Navigation, key actions, saving
	 * and the overlays all check it.
	 */
	private volatile boolean documentLoaded;
	/**
	 * Set by load and consumed by the first saveCurrentPosition after it, so history records each
	 * opened file once.
	 */
	private volatile boolean fileOpened;
	/**
	 * Time of the last page change. drawPageProgress measures the page-number timeout from it.
	 */
	private volatile long pageChangeTime;
	private BitmapSizeStat bitmapSizeStat;
	private ThumbNailType thumbNailType = ThumbNailType.DEFAULT;
	private BorderCropping borderCropping = BorderCropping.DEFAULT;
	private RotateDoublePages rotateDoublePages = RotateDoublePages.DEFAULT;
	private ScaleFilter scaleFilter = ScaleFilter.DEFAULT;
	private UpscaleSmallImage upscaleSmallImage = UpscaleSmallImage.DEFAULT;
	/**
	 * Scale at which pages are decoded relative to the view. getBitmapScale caps it by the texture
	 * limits before use.
	 */
	private float bitmapScale = BitmapScale.DEFAULT.getScale();
	/**
	 * The option's ordinal is used as a page count. preload keeps range+1 pages on each side:
	 * ordinal 1 means pages p-2 to p+2, five decoded items.
	 */
	private int highResolutionRange = HighResolutionBitmapRange.DEFAULT.ordinal();
	private boolean swipe = Swipe.DEFAULT.isOn();
	private float swipeVelocityMin = SwipeSensitivity.DEFAULT;
	private float doubleTapZoomScale = DoubleTapZoomScale.DEFAULT.getScale();
	private ComicDoublePressAction doublePressActionOption = ComicDoublePressAction.DEFAULT;
	private VolumeButtonAction volumeButtonAction = VolumeButtonAction.DEFAULT;
	private PageNumberPosition pageNumberPosition = PageNumberPosition.DEFAULT;
	private ComicsInfoFormat pageNumberFormat = ComicsInfoFormat.DEFAULT;
	private long pageNumberTimeout = ComicsInfoTimeout.DEFAULT.getTimeout();
	private ComicsTitlePosition titlePosition = ComicsTitlePosition.DEFAULT;
	private boolean titleOnFirstPageOnly = TitleOnFirstPageOnly.DEFAULT.onlyOnFirstPage();
	private long progressBarSize = ProgressBarSize.DEFAULT.getSize();
	private LinearLayout galleryView;
	private Gallery collectionGallery;
	private Gallery comicGallery;
	private Gallery pageGallery;
	private SeekBar pageSeekBar;

	public AbstractChallengerImageView(final Context context, final ComicViewDisplay mode, final SharedPreferences pref) {
		super(context);
		this.comicDisplayMode = mode;
		this.preference = pref;
		this.viewConfiguration = ViewConfiguration.get(context);
		this.velocityMin = viewConfiguration.getScaledMinimumFlingVelocity();
		this.velocityMax = viewConfiguration.getScaledMaximumFlingVelocity();
		this.loaderService = ThreadHelper.createStandardPrioritySingleThreadExecutorService(LOADER_THREAD_SERVICE_NAME);
		this.statsService = ThreadHelper.createLowPriorityBalkingThreadService(STATS_THREAD_SERVICE_NAME);
		final long tapTimeout = CoreHelper.getTapTimeout();
		final long doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
		final long longPressTimeout = ViewConfiguration.getLongPressTimeout();
		final long autoScrollSpeed = pref.getLong(ChallengerViewer.PROPERTY_AUTOSCROLL_SPEED, AutoScrollSpeed.DEFAULT);
		this.autoScroller = new AutoScrollerAction(this, longPressTimeout, autoScrollSpeed);
		// Backward and forward auto-scrollers with no start delay. refreshActions registers them
		// in ActionRepository.
		this.autoScrollerBackward = new AutoScrollerAction(this, 0, autoScrollSpeed, AutoScrollerAction.Way.UP, true);
		this.autoScrollerForward = new AutoScrollerAction(this, 0, autoScrollSpeed, AutoScrollerAction.Way.DOWN, true);
		this.animatedScroller = new AnimatedScrollerAction(this, tapTimeout, doubleTapTimeout,
				pref.getLong(ChallengerViewer.PROPERTY_ANIMATEDSCROLL_SPEED, AnimatedScrollSpeed.DEFAULT.getSpeedInPxlPerSec()));
		// Previous and next page actions. The volume keys start them through getVolumeAction, and
		// refreshActions registers them.
		this.previousPageAction = new NextPreviousPageAction(this, tapTimeout, doubleTapTimeout, null, Switch.PREVIOUS, true);
		this.nextPageAction = new NextPreviousPageAction(this, tapTimeout, doubleTapTimeout, null, Switch.NEXT, true);
		this.zoomAction = new ZoomAction(this);
		// This must come after the actions are built, because readPreferences sets the speed on
		// animatedScroller. resetViewMatrix must follow it because it depends on the bitmapScale
		// read here.
		readPreferences(pref);
		resetViewMatrix();
		createGalleryView(context);
		setOnTouchListener(this);
		setFocusable(true);
	}

	// ------------------------------------------------------------------ preferences

	static <T extends Enum<T>> T getEnum(final SharedPreferences pref, final String key, final T defaultValue) {
		// Stored values are enum constant names. A missing key gives the default's name. An
		// unknown name (IllegalArgumentException) or a non-string value stored under the key
		// (ClassCastException) also falls back to the default instead of failing.
		try {
			return Enum.valueOf(defaultValue.getDeclaringClass(), pref.getString(key, defaultValue.name()));
		} catch (final Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Copies every viewer option into fields. It runs at construction and on each loadPreference
	 * and applyOption, so later calls overwrite earlier values.
	 */
	private void readPreferences(final SharedPreferences pref) {
		fittingType = getEnum(pref, ChallengerViewer.PROPERTY_FITTING_TYPE, FittingType.DEFAULT);
		border = getEnum(pref, ChallengerViewer.PROPERTY_BORDER_TYPE, Border.DEFAULT);
		velocity = getEnum(pref, ChallengerViewer.PROPERTY_VELOCITY_TYPE, Velocity.DEFAULT);
		readingOrientation = getEnum(pref, ChallengerViewer.PROPERTY_READING_ORIENTATION, ReadingOrientation.DEFAULT);
		scrollStep = getEnum(pref, ChallengerViewer.PROPERTY_SCROLLING_STEP, ScrollStep.DEFAULT);
		thumbNailType = getEnum(pref, ChallengerViewer.PROPERTY_THUMBNAIL_TYPE, ThumbNailType.DEFAULT);
		borderCropping = getEnum(pref, ChallengerViewer.PROPERTY_BORDER_CROPPING, BorderCropping.DEFAULT);
		rotateDoublePages = getEnum(pref, ChallengerViewer.PROPERTY_ROTATE_DOUBLE_PAGES, RotateDoublePages.DEFAULT);
		scaleFilter = getEnum(pref, ChallengerViewer.PROPERTY_SCALE_FILTER, ScaleFilter.DEFAULT);
		upscaleSmallImage = getEnum(pref, ChallengerViewer.PROPERTY_UPSCALE_SMALL_IMAGE, UpscaleSmallImage.DEFAULT);
		doublePressActionOption = getEnum(pref, ChallengerViewer.PROPERTY_COMIC_ACTION_DOUBLE_PRESS, ComicDoublePressAction.DEFAULT);
		volumeButtonAction = getEnum(pref, ChallengerViewer.PROPERTY_VOLUME_BUTTON_ACTION, VolumeButtonAction.DEFAULT);
		highResolutionRange = getEnum(pref, ChallengerViewer.PROPERTY_HIGH_RES_BITMAP_RANGE, HighResolutionBitmapRange.DEFAULT).ordinal();
		pageNumberPosition = getEnum(pref, ChallengerViewer.PROPERTY_PAGE_NUMBER_POSITION, PageNumberPosition.DEFAULT);
		pageNumberFormat = getEnum(pref, ChallengerViewer.PROPERTY_PAGE_NUMBER_TYPE, ComicsInfoFormat.DEFAULT);
		titlePosition = getEnum(pref, ChallengerViewer.PROPERTY_COMICS_TITLE_POSITION, ComicsTitlePosition.DEFAULT);
		titleOnFirstPageOnly = getEnum(pref, ChallengerViewer.PROPERTY_COMICS_TITLE_ON_FIRST_PAGE_ONLY, TitleOnFirstPageOnly.DEFAULT).onlyOnFirstPage();
		// The new per-page option is kept local and assigned only at the end, once its directory
		// has its stats and memory protection. Until then, readers of bitmapPerPage see the
		// previous, fully configured directory.
		final BitmapPerPage newBitmapPerPage = getEnum(pref, ChallengerViewer.PROPERTY_BITMAP_PER_PAGE, BitmapPerPage.DEFAULT);
		// The typed getters throw ClassCastException when a key holds another type. The first
		// failure skips the rest of this block, so those fields keep their earlier values.
		try {
			tapToNextPrevious = pref.getBoolean(ChallengerViewer.PROPERTY_TAP_TO_NEXT_PREVIOUS, TapToNextPrevious.DEFAULT.isOn());
			swipe = pref.getBoolean(ChallengerViewer.PROPERTY_SWIPE, Swipe.DEFAULT.isOn());
			swipeVelocityMin = pref.getInt(ChallengerViewer.PROPERTY_SWIPE_VELOCITY, SwipeSensitivity.DEFAULT);
			bitmapScale = pref.getFloat(ChallengerViewer.PROPERTY_CURRENT_SCALE, BitmapScale.DEFAULT.getScale());
			doubleTapZoomScale = pref.getFloat(ChallengerViewer.PROPERTY_ACTION_DOUBLE_TAP_ZOOM_SCALE, DoubleTapZoomScale.DEFAULT.getScale());
			pageNumberTimeout = pref.getLong(ChallengerViewer.PROPERTY_PAGE_NUMBER_TIMEOUT, ComicsInfoTimeout.DEFAULT.getTimeout());
			progressBarSize = getEnum(pref, ChallengerViewer.PROPERTY_PROGRESSBAR_SIZE, ProgressBarSize.DEFAULT).getSize();
			animatedScroller.setAnimatedScrollSpeed(AnimatedScrollSpeed.get(pref.getLong(ChallengerViewer.PROPERTY_ANIMATEDSCROLL_SPEED,
					AnimatedScrollSpeed.DEFAULT.getSpeedInPxlPerSec())));
		} catch (final ClassCastException e) {
			LOG.error("Unable to read a viewer preference.", e);
		}
		applyColor(pref);
		final BitmapDirectory directory = newBitmapPerPage.getBitmapDirectory();
		// Created once and then reused on every reread, so the accumulated statistics follow
		// whichever directory is active.
		if (bitmapSizeStat == null) {
			bitmapSizeStat = new PersistedBitmapSizeStat("Bitmap", pref, ChallengerViewer.PROPERTY_BITMAP_STAT_CUMULATED,
					ChallengerViewer.PROPERTY_BITMAP_STAT_COUNT);
		}
		directory.setBitmapSizeStat(bitmapSizeStat);
		directory.setBitmapMemoryProtection(pref.getBoolean(ChallengerViewer.PROPERTY_BITMAP_MEMORY_PROTECTION_ACTIVE, true));
		bitmapPerPage = newBitmapPerPage;
		// Called only for its side effects: it creates or updates the shared cache manager and
		// records the cache path preference.
		getCacheManager(getContext(), pref);
	}

	/**
	 * Builds a colour matrix from the stored contrast and brightness. When colour is off, the
	 * filter is removed.
	 */
	private void applyColor(final SharedPreferences pref) {
		if (pref.getBoolean(ChallengerViewer.PROPERTY_COLOR_ACTIVE, false)) {
			final float contrast = pref.getFloat(ChallengerViewer.PROPERTY_CONTRAST, ColorParam.CONTRAST.getDefault() / ColorParam.CONTRAST.getStep());
			final float brightness = pref.getFloat(ChallengerViewer.PROPERTY_BRIGHTNESS, ColorParam.BRIGHTNESS.getDefault() / ColorParam.BRIGHTNESS.getStep());
			// Each channel becomes contrast*c + translate, scaled around mid-grey 128. With
			// contrast 1.5 and brightness 0, translate is -64: 128 stays 128 and 200 becomes 236.
			// Alpha keeps its identity row.
			final float translate = brightness + (1 - contrast) * 128;
			final ColorMatrix colorMatrix = new ColorMatrix(new float[] { contrast, 0, 0, 0, translate, 0, contrast, 0, 0, translate, 0, 0, contrast, 0,
					translate, 0, 0, 0, 1, 0 });
			paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		} else {
			paint.setColorFilter(null);
		}
	}

	@Override
	public void loadPreference(final SharedPreferences pref, final boolean autoloadMode, final boolean loadFile, final WindowManager windowManager) {
		readPreferences(pref);
		setScrollingOrientation(getEnum(pref, ChallengerViewer.PROPERTY_SCROLLING_ORIENTATION, ScrollingOrientation.DEFAULT));
		// Reopening the last comic from the stored keys is optional. It runs synchronously in the
		// calling thread.
		if (loadFile) {
			loadFromPreferences(pref);
		}
	}

	@Override
	public void loadPreferenceInMainThreadBefore(final SharedPreferences pref, final boolean autoloadMode, final WindowManager windowManager) {
		refreshActions();
	}

	@Override
	public void loadPreferenceInMainThreadAfter(final SharedPreferences pref, final boolean autoloadMode, final WindowManager windowManager) {
		setKeepScreenOn(pref.getBoolean(ChallengerViewer.PROPERTY_KEEP_SCREEN_ON_ACTIVE, KeepScreenOn.DEFAULT.isActive()));
		if (pageListener != null) {
			// Tells the listener whether to show the default empty page (no document loaded).
			pageListener.onDefaultPage(!documentLoaded);
		}
		invalidate();
	}

	@Override
	public void applyOption(final SharedPreferences pref, final boolean forceReload, final int reloadMask) {
		readPreferences(pref);
		setScrollingOrientation(getEnum(pref, ChallengerViewer.PROPERTY_SCROLLING_ORIENTATION, ScrollingOrientation.DEFAULT));
		refreshActions();
		// When a document is open and reloadMask is 0, the pages are rebuilt on the loader thread
		// with the new settings. The entries and the current page path are captured now, so the
		// reader stays on the same page even if the task runs later.
		if (documentLoaded && reloadMask == 0) {
			final ProviderEntry[] entries = pages;
			final String currentPath = getCurrentEntryPath();
			loaderService.submit(new Runnable() {
				@Override
				public void run() {
					setPages(entries, currentPath);
				}
			});
		}
		postInvalidate();
	}

	/**
	 * Registers the five fixed actions and rebuilds the long-press and double-press actions from
	 * the current preferences. The constructor's startup path also runs it.
	 */
	@Override
	public void refreshActions() {
		final long longPressTimeout = ViewConfiguration.getLongPressTimeout();
		ActionRepository.addAction(zoomAction);
		ActionRepository.addAction(previousPageAction);
		ActionRepository.addAction(nextPageAction);
		ActionRepository.addAction(autoScrollerBackward);
		ActionRepository.addAction(autoScrollerForward);
		final ComicLongPressAction longPress = getEnum(preference, ChallengerViewer.PROPERTY_COMIC_ACTION_LONG_PRESS, ComicLongPressAction.DEFAULT);
		// AUTO_SCROLLER uses the view's own auto-scroller directly. Any other choice wraps the
		// registered action so it only starts after the long-press timeout.
		if (longPress == ComicLongPressAction.AUTO_SCROLLER) {
			longPressAction = autoScroller;
		} else {
			longPressAction = new LongPressActionWrapper(this, getAction(longPress.getId()), longPressTimeout);
		}
		doublePressAction = new DoublePressActionWrapper(this, getAction(doublePressActionOption.getId()), longPressTimeout,
				ViewConfiguration.getDoubleTapTimeout());
	}

	/**
	 * Falls back to NoActionAction when nothing is registered for the id, so the wrappers are
	 * never given null.
	 */
	static Action getAction(final Action.ID id) {
		final Action action = ActionRepository.getAction(id);
		return action != null ? action : new NoActionAction();
	}

	// ------------------------------------------------------------------ loading

	@Override
	public void open(final Provider newProvider, final ProviderEntry file, final String compressedArchivePath, final SharedPreferences pref,
			final boolean autoloadMode, final WindowManager windowManager) {
		// Animation stops on the calling thread. Loading, saving and the UI refresh follow in
		// order: the first two on the loader thread, the refresh posted back to the UI thread.
		stopAnimation();
		loaderService.submit(new Runnable() {
			@Override
			public void run() {
				load(newProvider, file, compressedArchivePath);
				// changePage has already saved the position during load. Calling it again here is
				// cheap, and the fileOpened flag still limits the history to one entry.
				saveCurrentPosition();
				post(new Runnable() {
					@Override
					public void run() {
						if (pageListener != null) {
							pageListener.onDefaultPage(!documentLoaded);
						}
						invalidate();
					}
				});
			}
		});
	}

	/**
	 * Temporary keys take precedence over the persistent ones for both the provider and the
	 * folder. An unknown stored provider name falls back to the default type.
	 */
	private void loadFromPreferences(final SharedPreferences pref) {
		String providerName = pref.getString(ChallengerViewer.PROPERTY_PROVIDER_TEMP, null);
		if (providerName == null) {
			providerName = pref.getString(ChallengerViewer.PROPERTY_PROVIDER, Provider.Type.DEFAULT.name());
		}
		Provider.Type type;
		try {
			type = Provider.Type.valueOf(providerName);
		} catch (final Exception e) {
			type = Provider.Type.DEFAULT;
		}
		final Provider newProvider = ProviderFactory.getProvider(type);
		newProvider.init(getContext(), PropertyProviderFactory.getProvider(pref));
		String folder = pref.getString(ChallengerViewer.PROPERTY_CURRENT_TEMP_FOLDER, null);
		if (folder == null) {
			folder = pref.getString(ChallengerViewer.PROPERTY_CURRENT_FOLDER, null);
		}
		String archive = pref.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_TEMP_NAME, null);
		String fileId = pref.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_TEMP_ID, null);
		// The persistent archive is used only when neither a temporary archive nor a temporary
		// file id is set. The file id falls back on its own.
		if (archive == null && fileId == null) {
			archive = pref.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, null);
		}
		if (fileId == null) {
			fileId = pref.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, null);
		}
		if (folder != null) {
			// With an archive, the archive is looked up in the folder and the file id becomes the
			// page path inside it. Without one, the file itself is looked up and no start page is
			// passed.
			final ProviderEntry file = newProvider.getFile(folder, archive != null ? archive : fileId, this);
			if (file != null) {
				load(newProvider, file, archive != null ? fileId : null);
			}
		}
	}

	/**
	 * Lists the pages of a comic (archive, folder or image in a folder) and goes to the first page to show.
	 */
	private synchronized void load(final Provider newProvider, final ProviderEntry file, final String pagePath) {
		ProviderEntry[] entries;
		String startPath = pagePath;
		ProviderEntry newContainer = null;
		String path;
		// There are three cases. A folder lists its images. A supported archive is listed into the
		// cache folder and becomes the container. A single image lists its siblings in the parent
		// folder and starts on itself.
		if (file.isFolder()) {
			entries = newProvider.getFiles(file.getPath(), new OnlyImageProviderEntryFilter(false), this);
			path = file.getPath();
		} else if (CompressedFileManager.isSupported(file)) {
			entries = CompressedFileManager.getFiles(file, getCacheFolder(getContext(), preference).getPath());
			newContainer = file;
			path = file.getPath();
		} else {
			entries = newProvider.getFiles(file.getParent(), new OnlyImageProviderEntryFilter(false), this);
			startPath = file.getPath();
			path = file.getParent();
		}
		this.provider = newProvider;
		this.container = newContainer;
		this.fileOpened = true;
		// comicPath is the folder or archive path. The library lookups, the title overlay and the
		// stats use it to identify the comic.
		this.comicPath = path;
		final Recent recent = getRecent();
		if (recent != null) {
			LibraryDBHelper.getInstance().insertRecent(recent);
		}
		// With no explicit start page, reading resumes at the page the library recorded for this
		// comic.
		if (startPath == null) {
			final Comic comic = findComic();
			if (comic != null) {
				startPath = comic.getCurrentPage();
			}
		}
		previousPreloadDone.set(false);
		nextPreloadDone.set(false);
		setPages(entries, startPath);
	}

	private void setPages(final ProviderEntry[] entries, final String startPath) {
		// Clears the previous comic's bitmaps before the directory is rebuilt, so no item from old
		// indexes survives under the same keys.
		clearBitmaps();
		final BitmapDirectory directory = bitmapPerPage.getBitmapDirectory();
		directory.reset(readingOrientation, entries);
		directory.sort();
		this.pages = entries;
		final int count = directory.getBitmapCount();
		// The default page is the last index in MANGA orientation and the first otherwise. For
		// example, 12 pages in MANGA start at index 11.
		int page = readingOrientation == ReadingOrientation.MANGA ? count - 1 : 0;
		if (startPath != null && entries != null) {
			final int index = findEntry(directory, entries, startPath);
			if (index != -1) {
				page = directory.getPageForIndex(index);
			}
		}
		documentLoaded = count > 0;
		// Clamps the page into range. With 0 pages, min(page, -1) is -1 and max(0, -1) is 0, so
		// currentPage is 0 while documentLoaded stays false.
		changePage(Math.max(0, Math.min(page, count - 1)));
	}

	/**
	 * Returns the file index for a path, or -1. The directory's search runs first. Only when it
	 * fails is each index compared against the entry id of its page and its entry path.
	 */
	private static int findEntry(final BitmapDirectory directory, final ProviderEntry[] entries, final String path) {
		int index = directory.searchEntryPath(path);
		for (int i = 0; index == -1 && i < directory.getFileCount(); i++) {
			if (path.equals(directory.getEntryId(directory.getPageForIndex(i))) || path.equals(directory.getEntryPath(i))) {
				index = i;
			}
		}
		return index;
	}

	/**
	 * Jumps to a page: resets the view, preloads the neighbours, keeps the position.
	 */
	private void changePage(final int page) {
		// currentPage is set before preload, so the queued decode tasks test their distance
		// against the new page.
		currentPage = page;
		pageChangeTime = System.currentTimeMillis();
		// Clearing these flags lets the first-page and last-page events fire again from the new
		// page.
		previousActionDone.set(false);
		nextActionDone.set(false);
		resetDeltaBitmap();
		resetViewMatrix();
		preload(page);
		saveCurrentPosition();
		postInvalidate();
	}

	/**
	 * Drops and purges items farther than the range from the page, then queues the missing ones.
	 * The single-thread loader decodes them in the order they are queued here.
	 */
	private void preload(final int page) {
		final int range = highResolutionRange + 1;
		final Iterator<Map.Entry<Integer, DrawableItem>> iterator = bitmaps.entrySet().iterator();
		while (iterator.hasNext()) {
			final Map.Entry<Integer, DrawableItem> entry = iterator.next();
			if (Math.abs(entry.getKey() - page) > range) {
				iterator.remove();
				entry.getValue().purge();
			}
		}
		// The page itself is queued first, then neighbours alternately after and before it, moving
		// outward. With range 2 and page 5 the order is 5, 6, 4, 7, 3.
		startLoadBitmapTask(page);
		for (int i = 1; i <= range; i++) {
			startLoadBitmapTask(page + i);
			startLoadBitmapTask(page - i);
		}
	}

	protected void startLoadBitmapTask(final int page) {
		// The field is copied once because stopAll and resume can replace it. The shutdown test
		// and the submit then concern the same executor.
		final ExecutorService service = loaderService;
		// loadingPages.add is the last test, so it only reserves the page when every other test
		// passed. An early return for another reason never leaves a page marked as loading.
		if (!isBitmapExist(page) || bitmaps.containsKey(page) || service.isShutdown() || !loadingPages.add(page)) {
			return;
		}
		service.submit(new Runnable() {
			@Override
			public void run() {
				try {
					// Checked again when the task runs: while it waited in the queue the reader
					// may have moved farther than the preload range, and then the decode is
					// skipped.
					if (Math.abs(page - currentPage) <= highResolutionRange + 1) {
						final DrawableItem item = bitmapPerPage.getBitmapDirectory().getBitmap(getCacheManager(getContext(), preference), page,
								getViewWidth(), getViewHeight(), false, thumbNailType, getBitmapScale(), 0, fittingType, borderCropping,
								rotateDoublePages, scaleFilter, upscaleSmallImage, 0);
						if (item != null) {
							item.setDisplayed(true);
							bitmaps.put(page, item);
							// onImageLoaded runs on the loader thread, not the UI thread.
							onImageLoaded(page);
						}
					}
				} catch (final Throwable t) {
					LOG.error("Unable to load page " + page, t);
				} finally {
					loadingPages.remove(page);
				}
			}
		});
	}

	/**
	 * Items are purged before the maps are emptied, so their bitmaps are released and not just
	 * dropped from the maps.
	 */
	private void clearBitmaps() {
		for (final DrawableItem item : bitmaps.values()) {
			item.purge();
		}
		bitmaps.clear();
		for (final DrawableItem item : minis.values()) {
			item.purge();
		}
		minis.clear();
	}

	/**
	 * Keeps the current page in the preferences (resume) and in the library stats.
	 */
	private void saveCurrentPosition() {
		// The volatile fields are read once into locals, so the loader thread and the UI thread
		// can both call this without seeing them change midway.
		final ProviderEntry[] entries = pages;
		final int page = currentPage;
		final BitmapDirectory directory = bitmapPerPage.getBitmapDirectory();
		final int index = directory.getIndexForPage(page);
		if (entries == null || index < 0 || index >= entries.length || !documentLoaded) {
			return;
		}
		final ProviderEntry entry = entries[index];
		final ProviderEntry archive = container;
		final SharedPreferences.Editor editor = preference.edit();
		// While a temporary folder is set, only the temporary ids are written and the persistent
		// position and history are left alone.
		if (preference.getString(ChallengerViewer.PROPERTY_CURRENT_TEMP_FOLDER, null) != null) {
			editor.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_TEMP_ID, entry.getId());
			if (archive != null) {
				editor.putString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_TEMP_NAME, archive.getId());
			}
		} else {
			// The folder is the archive's parent when reading an archive, and the page's own
			// parent otherwise. The ".backup" keys duplicate each value.
			final String folder = archive != null ? archive.getParent() : entry.getParent();
			editor.putString(ChallengerViewer.PROPERTY_CURRENT_FOLDER, folder);
			editor.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, entry.getId());
			editor.putString(ChallengerViewer.PROPERTY_CURRENT_FOLDER + ".backup", folder);
			editor.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID + ".backup", entry.getId());
			if (archive != null) {
				editor.putString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, archive.getId());
				editor.putString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + ".backup", archive.getId());
			} else {
				// When no archive is open, the archive keys are removed, so a later
				// loadFromPreferences does not reopen an old archive around a plain file id.
				editor.remove(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME);
				editor.remove(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + ".backup");
			}
			if (fileOpened) {
				fileOpened = false;
				new HistoryManager(preference).onFileOpened(provider, folder, entry.getId(), archive != null ? archive.getId() : null);
			}
		}
		// commit writes synchronously. This method already runs on the loader thread from load and
		// on whichever thread calls changePage.
		editor.commit();
		final LibraryDBHelper dbHelper = LibraryDBHelper.getInstance();
		if (dbHelper != null && comicPath != null) {
			final int count = getPageCount();
			// In MANGA orientation page 0 is the end of the comic. Otherwise the last index is.
			// For example, with 20 pages a normal read is finished at page 19.
			statsService.pushTask(new UpdateComicStatsTask(dbHelper, getContext(), comicPath, entry.getPath(), page,
					readingOrientation == ReadingOrientation.MANGA ? page == 0 : page == count - 1, count));
		}
	}

	/**
	 * Works out the current page of a continuous strip after a draw, off the UI thread.
	 */
	protected synchronized void updateIndex(final int page, final long delta) {
		// Returns at once if the page or offset changed since the draw that scheduled this call,
		// or if no document is loaded.
		if (page != currentPage || delta != deltaBitmap || !documentLoaded) {
			return;
		}
		final float[] values = new float[9];
		getViewMatrix().getValues(values);
		final boolean vertical = getScrollingOrientation() == ScrollingOrientation.VERTICAL;
		final float translation = vertical ? values[Matrix.MTRANS_Y] : values[Matrix.MTRANS_X];
		final float scale = vertical ? values[Matrix.MSCALE_Y] : values[Matrix.MSCALE_X];
		// pageStart is where the current page begins on screen along the scroll axis. A positive
		// value means the space above or left of it shows the previous page.
		final float pageStart = delta + translation;
		if (pageStart > 0 && !isFirstPage(page)) {
			final float size = getPageSizeOnScreen(page - 1, vertical) * scale;
			// A first page shorter than the screen can't scroll further up: it becomes the current one once its top shows
			if (size > 0 && (!isFirstPage(page - 1) || !isImageCourte(page - 1, values) || pageStart - (long) size > -1)) {
				moveToPage(page - 1, delta - (long) size);
			}
		} else {
			// The current page has scrolled fully out once its end is at or before the view start.
			// For example, vertical, delta 0, translation -1500 and a page 1200 px tall on screen
			// give -300. The view moves to the next page with delta 1200, and the next call then
			// sees pageStart -300 on that page.
			final float size = getPageSizeOnScreen(page, vertical) * scale;
			// A size of -1 means the bitmap is not loaded yet. Nothing moves, and getBitmap has
			// already queued its decode.
			if (size > 0 && pageStart + (long) size <= 0 && !isLastPage(page)) {
				moveToPage(page + 1, delta + (long) size);
			}
		}
	}

	/**
	 * Like changePage but keeps the view matrix and sets the strip offset, so continuous scrolling
	 * goes on without a jump.
	 */
	private void moveToPage(final int page, final long delta) {
		deltaBitmap = delta;
		currentPage = page;
		pageChangeTime = System.currentTimeMillis();
		previousActionDone.set(false);
		nextActionDone.set(false);
		preload(page);
		saveCurrentPosition();
		postInvalidate();
	}

	/**
	 * Returns the page's size on screen along the scroll axis before the view matrix, or -1 while
	 * its bitmap is unavailable.
	 */
	private float getPageSizeOnScreen(final int page, final boolean vertical) {
		final DrawableItem item = getBitmap(page, true);
		final int width = getBitmapWidth(item);
		final int height = getBitmapHeight(item);
		if (width == -1 || height == -1) {
			return -1;
		}
		return vertical ? getBitmapHeightSizeToScreenSize(width, height) : getBitmapWidthSizeToScreenSize(width, height);
	}

	// ------------------------------------------------------------------ pages and bitmaps

	public int getCurrentPage() {
		return currentPage;
	}

	@Override
	public int getPageCount() {
		// Returns 0 while no page list is set, even if the directory still holds counts from an
		// earlier state.
		return pages != null ? bitmapPerPage.getBitmapDirectory().getBitmapCount() : 0;
	}

	/**
	 * Any page at or below 0 counts as first, and any at or past the last index counts as last, so
	 * out-of-range values are handled too.
	 */
	public boolean isFirstPage(final int page) {
		return page <= 0;
	}

	public boolean isLastPage(final int page) {
		return page >= getPageCount() - 1;
	}

	public boolean isBitmapExist(final int page) {
		return page >= 0 && page < getPageCount();
	}

	/**
	 * @param page the page
	 * @param measure <code>true</code> when only the size is needed
	 * @return the loaded bitmap of the page, or null; a missing bitmap is queued for decoding
	 */
	public DrawableItem getBitmap(final int page, final boolean measure) {
		// Callers must handle null: it comes back both for out-of-range pages and for pages still
		// decoding.
		if (!isBitmapExist(page)) {
			return null;
		}
		final DrawableItem item = bitmaps.get(page);
		// An item that is no longer available, for example purged, is removed from the map, and
		// its page is queued for decoding again.
		if (item == null || !item.isAvailable()) {
			if (item != null) {
				bitmaps.remove(page);
			}
			startLoadBitmapTask(page);
			return null;
		}
		return item;
	}

	/**
	 * Both size getters return -1 when the item is null or unavailable. Callers use -1 as the "not
	 * loaded" marker.
	 */
	public int getBitmapWidth(final DrawableItem item) {
		return item != null && item.isAvailable() ? item.getWidth(getViewWidth(), getViewHeight(), getScrollingOrientation()) : -1;
	}

	public int getBitmapHeight(final DrawableItem item) {
		return item != null && item.isAvailable() ? item.getHeight(getViewWidth(), getViewHeight(), getScrollingOrientation()) : -1;
	}

	public int getBitmapWidth(final int page) {
		return getBitmapWidth(getBitmap(page, true));
	}

	public int getBitmapHeight(final int page) {
		return getBitmapHeight(getBitmap(page, true));
	}

	/**
	 * Decodes synchronously on the calling thread at thumbnail size. A thumbnail one third of 95%
	 * of the screen height, with 1920 px height, is 608 px tall and 425 px wide.
	 */
	@Override
	public DrawableItem getMini(final int position) {
		DrawableItem mini = minis.get(position);
		if (mini == null || !mini.isAvailable()) {
			final int height = getScreenHeight() * 95 / 100 / 3;
			mini = bitmapPerPage.getBitmapDirectory().getBitmap(getCacheManager(getContext(), preference), position, (int) (height * GALLERY_RATIO),
					height, true, thumbNailType, 1f, 0, fittingType, borderCropping, rotateDoublePages, scaleFilter, upscaleSmallImage, 0);
			// A failed decode gives a NotAvailableDrawable placeholder. It is not stored, so the
			// next call tries again.
			if (mini == null) {
				mini = new NotAvailableDrawable();
			} else {
				mini.setDisplayed(true);
				minis.put(position, mini);
			}
		}
		return mini;
	}

	// ------------------------------------------------------------------ sizes and matrix

	public int getViewWidth() {
		// Before layout the view's size is 0, so the display size stands in for it. Decodes queued
		// before the first layout still get a size.
		final int width = getWidth();
		return width > 0 ? width : getResources().getDisplayMetrics().widthPixels;
	}

	public int getViewHeight() {
		final int height = getHeight();
		return height > 0 ? height : getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	public int getScreenHeight() {
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		return metrics.heightPixels;
	}

	/**
	 * @return the scale of the decoded bitmaps against the view, within the texture limits
	 */
	public float getBitmapScale(final int viewWidth, final int viewHeight) {
		float scale = bitmapScale;
		if (viewWidth > 0 && viewHeight > 0) {
			scale = Math.min(scale, Math.min((float) BitmapDecoderHelper.MAX_TEXTURE_WIDTH / viewWidth, (float) BitmapDecoderHelper.MAX_TEXTURE_HEIGHT
					/ viewHeight));
		}
		return scale;
	}

	public float getBitmapScale() {
		return getBitmapScale(getViewWidth(), getViewHeight());
	}

	/**
	 * The explicit fitting types decide directly. Any other type fits on width when the page is
	 * relatively wider than the view. For example, a 2000x1000 page in a 1080x1920 view has 2.0 >
	 * 0.5625, so it fits on width.
	 */
	private boolean isFittedOnWidth(final float width, final float height, final int viewWidth, final int viewHeight) {
		switch (fittingType) {
		case FIT_TO_WIDTH:
			return true;
		case FIT_TO_HEIGHT:
			return false;
		default:
			return width / height > (float) viewWidth / viewHeight;
		}
	}

	/**
	 * @return the width on screen of a page of the given size, before the view matrix
	 */
	public float getBitmapWidthSizeToScreenSize(final float width, final float height, final int viewWidth, final int viewHeight) {
		final float scale = getBitmapScale(viewWidth, viewHeight);
		// When fitted on width, the page takes the full view width. Otherwise its width is scaled
		// by viewHeight/height. Both results are multiplied by the decode scale, which the view
		// matrix cancels with 1/scale after a reset.
		return isFittedOnWidth(width, height, viewWidth, viewHeight) ? viewWidth * scale : width * viewHeight / height * scale;
	}

	public float getBitmapHeightSizeToScreenSize(final float width, final float height, final int viewWidth, final int viewHeight) {
		final float scale = getBitmapScale(viewWidth, viewHeight);
		// A 1000x1500 page in a 1080x1920 view fits on width, since 0.667 > 0.5625. Its on-screen
		// height is 1500*1080/1000 = 1620 times the decode scale.
		return isFittedOnWidth(width, height, viewWidth, viewHeight) ? height * viewWidth / width * scale : viewHeight * scale;
	}

	public float getBitmapWidthSizeToScreenSize(final float width, final float height) {
		return getBitmapWidthSizeToScreenSize(width, height, getViewWidth(), getViewHeight());
	}

	public float getBitmapHeightSizeToScreenSize(final float width, final float height) {
		return getBitmapHeightSizeToScreenSize(width, height, getViewWidth(), getViewHeight());
	}

	/**
	 * Tells whether the page is shorter than the view along the scroll axis at the current matrix
	 * scale. After a reset, the 1620 px page above gives 1620*scale*(1/scale) = 1620 < 1920, so
	 * true. A page not yet loaded also counts as short.
	 */
	public boolean isImageCourte(final DrawableItem item, final float[] matrixValues) {
		final int width = getBitmapWidth(item);
		final int height = getBitmapHeight(item);
		if (width == -1 || height == -1) {
			return true;
		}
		if (getScrollingOrientation() == ScrollingOrientation.VERTICAL) {
			return getBitmapHeightSizeToScreenSize(width, height) * matrixValues[Matrix.MSCALE_Y] < getViewHeight();
		}
		return getBitmapWidthSizeToScreenSize(width, height) * matrixValues[Matrix.MSCALE_X] < getViewWidth();
	}

	public boolean isImageCourte(final int page, final float[] matrixValues) {
		return isImageCourte(getBitmap(page, true), matrixValues);
	}

	public boolean isCurrentImageCourte() {
		final float[] values = new float[9];
		getViewMatrix().getValues(values);
		return isImageCourte(getCurrentPage(), values);
	}

	public Matrix getViewMatrix() {
		return viewMatrix;
	}

	public void setViewMatrix(final Matrix matrix) {
		// Copies the given matrix into the shared instance under its lock, then schedules a redraw
		// from any thread.
		synchronized (viewMatrix) {
			viewMatrix.set(matrix);
		}
		postInvalidate();
	}

	/**
	 * A scale of 1/bitmapScale makes bitmaps decoded at bitmapScale times the view size draw at
	 * exactly the view size. savedMatrix is kept equal to the new matrix.
	 */
	private void resetViewMatrix() {
		final float scale = 1f / getBitmapScale();
		final Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		setViewMatrix(matrix);
		CoreHelper.update(savedMatrix, matrix);
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Decoded sizes depend on the view size. After a real resize, every bitmap is dropped and
		// the current page is reloaded from scratch.
		if (documentLoaded && (w != oldw || h != oldh)) {
			clearBitmaps();
			changePage(currentPage);
		}
	}

	/**
	 * Distance between the first two pointers. The event must carry at least two.
	 */
	protected float spacing(final MotionEvent event) {
		final float x = event.getX(0) - event.getX(1);
		final float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	public void setInZoom(final boolean inZoom) {
		this.isInZoom = inZoom;
	}

	protected void fireLayoutChanged() {
		postInvalidate();
	}

	/**
	 * Zooms to the double tap scale at the given point, or back to the fitted page.
	 */
	public void toggleZoom(final PointF at, final float scale) {
		// The effective zoom is the matrix scale times the decode scale, so 1 means fitted. Above
		// 1.01, which leaves room for float error, the factor returns to fit; otherwise it zooms
		// to the given scale. For example, with scale 2 a fitted page gets factor 2, and the next
		// toggle gets 0.5.
		final float[] values = new float[9];
		getViewMatrix().getValues(values);
		final float current = values[Matrix.MSCALE_X] * getBitmapScale();
		CoreHelper.update(savedMatrix, getViewMatrix());
		oldDist = 1f;
		zoom(current > 1.01f ? 1f / current : scale / current, at, at);
	}

	public float getDoubleTapZoomScale() {
		return doubleTapZoomScale;
	}

	// ------------------------------------------------------------------ navigation and events

	/**
	 * Goes to the next or previous page (one page view) or scrolls by the scroll step (strip view).
	 */
	public void goToNextPrevious(final Switch way) {
		if (way == null || !documentLoaded) {
			return;
		}
		if (comicDisplayMode == ComicViewDisplay.SIMPLE) {
			final int target = currentPage + (way == Switch.NEXT ? 1 : way == Switch.PREVIOUS ? -1 : 0);
			final boolean normal = readingOrientation == ReadingOrientation.NORMAL;
			// Stepping before index 0 is the start of the comic in NORMAL orientation and its end
			// otherwise, matching the end-of-comic rule in saveCurrentPosition. The event fires
			// once until the page changes.
			if (target < 0) {
				if (previousActionDone.compareAndSet(false, true)) {
					if (normal) {
						fireFirstPageEvent();
					} else {
						fireLastPageEvent();
					}
				}
			} else if (target >= getPageCount()) {
				if (nextActionDone.compareAndSet(false, true)) {
					if (normal) {
						fireLastPageEvent();
					} else {
						fireFirstPageEvent();
					}
				}
			} else if (target != currentPage) {
				stopAnimation();
				changePage(target);
			}
		} else {
			// The matrix is snapshotted first, so the scroll starts from the current position.
			final long offset = getSwitchOffset(way);
			CoreHelper.update(savedMatrix, getViewMatrix());
			if (getScrollingOrientation() == ScrollingOrientation.VERTICAL) {
				scroll(0, offset, ScrollSource.ANIMATEDSCROLL);
			} else {
				scroll(offset, 0, ScrollSource.ANIMATEDSCROLL);
			}
		}
	}

	@Override
	public boolean setCurrentPage(final int position, final boolean reload) {
		if (isBitmapExist(position)) {
			stopAnimation();
			changePage(position);
		}
		return false;
	}

	@Override
	public void setLastPageListener(final PageListener listener) {
		this.pageListener = listener;
	}

	protected void fireFirstPageEvent() {
		// Posted to the UI thread because navigation may call it from other threads. The listener
		// is read when the runnable runs, not when it is posted.
		post(new Runnable() {
			@Override
			public void run() {
				if (pageListener != null) {
					pageListener.onFirstPage(getCurrentComicId(), getProviderName());
				}
			}
		});
	}

	protected void fireLastPageEvent() {
		post(new Runnable() {
			@Override
			public void run() {
				if (pageListener != null) {
					pageListener.onLastPage(getCurrentComicId(), getProviderName());
				}
			}
		});
	}

	/**
	 * Unlike the page events, the prepare events run at once on the calling thread.
	 */
	protected void firePreloadFirstPageEvent() {
		if (pageListener != null) {
			pageListener.onPrepareFirstPage(getCurrentComicId(), getProviderName());
		}
	}

	protected void firePreloadLastPageEvent() {
		if (pageListener != null) {
			pageListener.onPrepareLastPage(getCurrentComicId(), getProviderName());
		}
	}

	private String getProviderName() {
		final Provider currentProvider = provider;
		return currentProvider != null ? currentProvider.getType().name() : null;
	}

	public boolean isSwipeGestureActivated() {
		return swipe;
	}

	public float getSwipeVelocityMin() {
		return swipeVelocityMin;
	}

	public ComicDoublePressAction getDoublePressActionOption() {
		return doublePressActionOption;
	}

	public boolean isAutoScrolling() {
		return autoScroller.isScrolling() || autoScrollerBackward.isScrolling() || autoScrollerForward.isScrolling();
	}

	public ScrollStep getScrollStep() {
		return scrollStep;
	}

	public AutoScrollSpeed getAutoScrollSpeed() {
		return AutoScrollSpeed.get(preference.getLong(ChallengerViewer.PROPERTY_AUTOSCROLL_SPEED, AutoScrollSpeed.DEFAULT));
	}

	protected void showNavigationBar() {
		final ActionBar actionBar = ((Activity) getContext()).getActionBar();
		if (actionBar != null) {
			actionBar.show();
		}
	}

	protected void hideNavigationBar() {
		final ActionBar actionBar = ((Activity) getContext()).getActionBar();
		if (actionBar != null && actionBar.isShowing()) {
			actionBar.hide();
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Only the volume keys map to actions, and only when a document is loaded and the option
		// is not NO_ACTION. Returning true consumes the key.
		final Action action = getVolumeAction(keyCode);
		if (action != null) {
			action.start();
		}
		return action != null;
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		// Reports the same keys as handled as onKeyDown does, without starting anything, so the
		// system does not act on the key release either.
		return getVolumeAction(keyCode) != null;
	}

	private Action getVolumeAction(final int keyCode) {
		if (volumeButtonAction == VolumeButtonAction.NO_ACTION || !documentLoaded) {
			return null;
		}
		// VOL_UP_PAGE_UP makes volume up go back a page. Any other active option makes volume up
		// go forward.
		final boolean upIsPrevious = volumeButtonAction == VolumeButtonAction.VOL_UP_PAGE_UP;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return upIsPrevious ? previousPageAction : nextPageAction;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return upIsPrevious ? nextPageAction : previousPageAction;
		}
		return null;
	}

	@Override
	public Action getBackKeyAction() {
		return ActionRepository.getAction(getEnum(preference, ChallengerViewer.PROPERTY_COMIC_ACTION_BACK_KEY, ComicBackKeyAction.DEFAULT).getId());
	}

	// ------------------------------------------------------------------ drawing helpers

	protected void drawProgressBar(final Canvas canvas) {
		// Draws a half-transparent grey bar of progressBarSize pixels at the bottom of the view.
		// Its length is the share of pages reached: index 4 of 10 gives 0.5.
		final int count = getPageCount();
		if (progressBarSize <= 0 || count <= 0) {
			return;
		}
		final int width = getViewWidth();
		final int height = getViewHeight();
		final float done = (float) (currentPage + 1) / count;
		final Paint barPaint = new Paint();
		barPaint.setColor(Color.argb(128, 128, 128, 128));
		// In MANGA orientation the bar grows from the right edge. At 0.5 it starts at half the
		// width.
		final float left = readingOrientation == ReadingOrientation.MANGA ? width * (1 - done) : 0;
		canvas.drawRect(left, height - progressBarSize, left + width * done, height, barPaint);
	}

	protected void drawComicsTitle(final Canvas canvas) {
		final ProviderEntry entry = container;
		// The title is the archive name when an archive is open, and the folder path otherwise.
		final String title = entry != null ? entry.getName() : comicPath;
		if (titlePosition == ComicsTitlePosition.NONE || title == null || (titleOnFirstPageOnly && currentPage != 0)) {
			return;
		}
		drawInfo(canvas, title, titlePosition.name());
	}

	protected void drawPageProgress(final Canvas canvas) {
		if (pageNumberPosition == PageNumberPosition.NONE || pageNumberFormat == ComicsInfoFormat.NONE || !documentLoaded) {
			return;
		}
		// The number is hidden once the timeout has passed since the last page change. A negative
		// timeout keeps it on screen for good.
		final long elapsed = System.currentTimeMillis() - pageChangeTime;
		if (pageNumberTimeout >= 0 && elapsed > pageNumberTimeout) {
			return;
		}
		drawInfo(canvas, (currentPage + 1) + "/" + getPageCount(), pageNumberPosition.name());
		if (pageNumberTimeout >= 0) {
			// Schedules one redraw just after the timeout, so the number disappears without
			// another trigger. For example, a timeout of 2000 ms with 500 ms elapsed redraws in
			// 1501 ms.
			postInvalidateDelayed(pageNumberTimeout - elapsed + 1);
		}
	}

	private void drawInfo(final Canvas canvas, final String text, final String position) {
		final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(pageNumberFormat.getFontSize() > 0 ? pageNumberFormat.getFontSize() : ComicsInfoFormat.DEFAULT.getFontSize());
		final float textWidth = textPaint.measureText(text);
		final int width = getViewWidth();
		// The position enum's name picks the placement. A name ending in LEFT or RIGHT is aligned
		// to that side; any other name is centred.
		final float x = position.endsWith("LEFT") ? TEXT_MARGIN : position.endsWith("RIGHT") ? width - textWidth - TEXT_MARGIN : (width - textWidth) / 2;
		// The baseline is chosen so the text top sits at the margin (ascent is negative). At the
		// bottom, the text also stays clear of the progress bar.
		final float y = position.startsWith("TOP") ? TEXT_MARGIN - textPaint.ascent() : getViewHeight() - TEXT_MARGIN - progressBarSize
				- textPaint.descent();
		if (!pageNumberFormat.isBorderless()) {
			// The box behind the text is more transparent in the clean format (alpha 96) than
			// otherwise (alpha 160). Borderless formats have no box.
			textPaint.setColor(Color.argb(pageNumberFormat.isClean() ? 96 : 160, 0, 0, 0));
			canvas.drawRect(x - TEXT_MARGIN / 2, y + textPaint.ascent(), x + textWidth + TEXT_MARGIN / 2, y + textPaint.descent(), textPaint);
		}
		textPaint.setColor(Color.WHITE);
		canvas.drawText(text, x, y, textPaint);
	}

	// ------------------------------------------------------------------ overview gallery

	private void createGalleryView(final Context context) {
		// Stacks the collection, comic and page galleries and the page seek bar on a translucent
		// black background (alpha 192). Every adapter is given this view.
		galleryView = new LinearLayout(context);
		galleryView.setOrientation(LinearLayout.VERTICAL);
		galleryView.setBackgroundColor(Color.argb(192, 0, 0, 0));
		final LibraryDBHelper dbHelper = LibraryDBHelper.getInstance();
		collectionGallery = new Gallery(context);
		collectionGallery.setAdapter(new GalleryLibraryCollectionAdapter(context, dbHelper, this));
		comicGallery = new Gallery(context);
		comicGallery.setAdapter(new GalleryLibraryComicAdapter(context, dbHelper, this));
		pageGallery = new Gallery(context);
		pageGallery.setAdapter(new GalleryBitmapAdapter(context, this));
		pageSeekBar = new SeekBar(context);
		galleryView.addView(collectionGallery);
		galleryView.addView(comicGallery);
		galleryView.addView(pageGallery);
		galleryView.addView(pageSeekBar);
	}

	@Override
	public void prepareShowGallery() {
		stopAnimation();
		final GalleryLibraryComicAdapter comicAdapter = (GalleryLibraryComicAdapter) comicGallery.getAdapter();
		// The comic list is refreshed only when a comic and provider are known, and the current
		// comic is selected only when the adapter finds it.
		if (comicPath != null && provider != null) {
			comicAdapter.refresh(comicPath, getProviderName());
		}
		comicAdapter.notifyDataSetChanged();
		final int comicPosition = comicAdapter.getPosition(comicAdapter.getCurrentComicId());
		if (comicPosition >= 0) {
			comicGallery.setSelection(comicPosition);
		}
		final GalleryLibraryCollectionAdapter collectionAdapter = (GalleryLibraryCollectionAdapter) collectionGallery.getAdapter();
		collectionAdapter.refresh();
		collectionAdapter.notifyDataSetChanged();
		final GalleryBitmapAdapter pageAdapter = (GalleryBitmapAdapter) pageGallery.getAdapter();
		pageAdapter.setReadIndex(currentPage);
		pageAdapter.notifyDataSetChanged();
		pageGallery.setSelection(currentPage);
		// The seek bar covers indexes 0 to count-1, never below 0 for an empty comic.
		pageSeekBar.setMax(Math.max(0, getPageCount() - 1));
		pageSeekBar.setProgress(currentPage);
	}

	@Override
	public void prepareHideGallery() {
		// Frees every gallery thumbnail when the overview closes. getMini decodes them again on
		// the next show.
		for (final DrawableItem item : minis.values()) {
			item.purge();
		}
		minis.clear();
	}

	@Override
	public View getGalleryView() {
		return galleryView;
	}

	@Override
	public SeekBar getPageSeekBar() {
		return pageSeekBar;
	}

	@Override
	public Gallery getComicGallery() {
		return comicGallery;
	}

	@Override
	public Gallery getPageGallery() {
		return pageGallery;
	}

	@Override
	public Gallery getCollectionGallery() {
		return collectionGallery;
	}

	// ------------------------------------------------------------------ colour dialog

	@Override
	public Dialog getUpdateColorDialog(final Activity activity, final LayoutInflater layoutInflater, final SharedPreferences pref) {
		final Dialog dialog = new Dialog(activity);
		final LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setId(R.id.color_changer_layout);
		final CheckBox active = new CheckBox(activity);
		active.setId(R.id.color_active);
		active.setText("Color");
		layout.addView(active);
		final ColorParam[] params = { ColorParam.CONTRAST, ColorParam.BRIGHTNESS, ColorParam.GAMMA };
		final int[] ids = { R.id.contrast, R.id.brightness, R.id.gamma };
		final int[] valueIds = { R.id.contrast_value, R.id.brightness_value, R.id.gamma_value };
		final String[] labels = { "Contrast", "Brightness", "Gamma" };
		final SeekBar[] seekBars = new SeekBar[params.length];
		for (int i = 0; i < params.length; i++) {
			final ColorParam param = params[i];
			final TextView label = new TextView(activity);
			label.setText(labels[i]);
			final TextView value = new TextView(activity);
			value.setId(valueIds[i]);
			final SeekBar seekBar = new SeekBar(activity);
			seekBar.setId(ids[i]);
			// A bar position p stands for the value (p + min) / step, the same formula the apply
			// button stores.
			seekBar.setMax(param.getRange());
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
					value.setText("" + (progress + param.getMin()) / param.getStep());
				}

				@Override
				public void onStartTrackingTouch(final SeekBar bar) {
				}

				@Override
				public void onStopTrackingTouch(final SeekBar bar) {
				}
			});
			seekBars[i] = seekBar;
			layout.addView(label);
			layout.addView(value);
			layout.addView(seekBar);
		}
		final LinearLayout buttons = new LinearLayout(activity);
		final Button apply = new Button(activity);
		apply.setText(android.R.string.ok);
		apply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean(ChallengerViewer.PROPERTY_COLOR_ACTIVE, active.isChecked());
				// Stores all three values from the bar positions, applies the contrast and
				// brightness filter at once and redraws before closing.
				editor.putFloat(ChallengerViewer.PROPERTY_CONTRAST, (seekBars[0].getProgress() + ColorParam.CONTRAST.getMin()) / ColorParam.CONTRAST.getStep());
				editor.putFloat(ChallengerViewer.PROPERTY_BRIGHTNESS, (seekBars[1].getProgress() + ColorParam.BRIGHTNESS.getMin())
						/ ColorParam.BRIGHTNESS.getStep());
				editor.putFloat(ChallengerViewer.PROPERTY_GAMMA, (seekBars[2].getProgress() + ColorParam.GAMMA.getMin()) / ColorParam.GAMMA.getStep());
				editor.commit();
				applyColor(pref);
				postInvalidate();
				CoreHelper.dismissDialog(dialog);
			}
		});
		final Button reset = new Button(activity);
		reset.setText("Default");
		reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				for (int i = 0; i < params.length; i++) {
					// Moves each bar to default - min, the position whose value is default / step.
					// That is the value applyColor uses when nothing is stored.
					seekBars[i].setProgress(params[i].getDefault() - params[i].getMin());
				}
			}
		});
		final Button cancel = new Button(activity);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				CoreHelper.dismissDialog(dialog);
			}
		});
		buttons.addView(apply);
		buttons.addView(reset);
		buttons.addView(cancel);
		layout.addView(buttons);
		dialog.setTitle("Color");
		dialog.setContentView(layout);
		return dialog;
	}

	// ------------------------------------------------------------------ library

	private Comic findComic() {
		// The library lookup is keyed on comicPath and the provider name. It returns null when the
		// helper, path or provider is missing. Each call queries the helper again.
		final LibraryDBHelper dbHelper = LibraryDBHelper.getInstance();
		final String path = comicPath;
		final String providerName = getProviderName();
		return dbHelper != null && path != null && providerName != null ? dbHelper.findComic(path, providerName) : null;
	}

	@Override
	public Recent getRecent() {
		final Comic comic = findComic();
		return comic != null ? new Recent(comic.getLibraryId(), comic.getCollectionId(), comic.getComicId()) : null;
	}

	@Override
	public Bookmark getCurrentBookmark() {
		final Comic comic = findComic();
		final String pagePath = getCurrentEntryPath();
		if (comic == null || pagePath == null) {
			return null;
		}
		final DrawableItem item = getBitmap(currentPage, true);
		final Bitmap page = item != null ? item.getBitmapToCache() : null;
		return new Bookmark(comic.getLibraryId(), comic.getCollectionId(), comic.getComicId(), comic.getName() + " - " + (currentPage + 1),
				pagePath, page != null ? LibraryDBHelper.createCover(getContext(), page) : null);
	}

	/**
	 * Maps the current page to its first file index through the directory, or null when nothing is
	 * loaded.
	 */
	private String getCurrentEntryPath() {
		final ProviderEntry[] entries = pages;
		final int index = bitmapPerPage.getBitmapDirectory().getIndexForPage(currentPage);
		return entries != null && index >= 0 && index < entries.length ? bitmapPerPage.getBitmapDirectory().getEntryPath(index) : null;
	}

	@Override
	public long getCurrentCollectionId() {
		final Comic comic = findComic();
		return comic != null ? comic.getCollectionId() : -1L;
	}

	@Override
	public long getCurrentComicId() {
		final Comic comic = findComic();
		return comic != null ? comic.getComicId() : -1L;
	}

	/**
	 * A known id (not -1) looks up the next comic by id. Otherwise the lookup falls back to the
	 * comic path and provider, and gives -1 when either is unknown.
	 */
	@Override
	public long getNextIssueId(final long comicId, final String providerName) {
		final LibraryDBHelper dbHelper = LibraryDBHelper.getInstance();
		if (comicId != -1) {
			return dbHelper.getNextComic(comicId);
		}
		return comicPath != null && providerName != null ? dbHelper.getNextComic(comicPath, providerName) : -1L;
	}

	@Override
	public long getPreviousIssueId(final long comicId, final String providerName) {
		final LibraryDBHelper dbHelper = LibraryDBHelper.getInstance();
		if (comicId != -1) {
			return dbHelper.getPreviousComic(comicId);
		}
		return comicPath != null && providerName != null ? dbHelper.getPreviousComic(comicPath, providerName) : -1L;
	}

	@Override
	public void setLibraryAutoRefresh(final boolean autoRefresh) {
		// Nothing to do
	}

	// ------------------------------------------------------------------ life cycle

	@Override
	public void start() {
		// The scrolling orientation is reapplied from the preferences before the services are
		// resumed.
		setScrollingOrientation(getEnum(preference, ChallengerViewer.PROPERTY_SCROLLING_ORIENTATION, ScrollingOrientation.DEFAULT));
		resume();
	}

	@Override
	public void stop() {
		pause();
	}

	@Override
	public void restart() {
		resume();
	}

	@Override
	public void pause() {
		stopAnimation();
		autoScrollerBackward.stop();
		autoScrollerForward.stop();
		if (bitmapCacheManager != null) {
			bitmapCacheManager.pause();
		}
		if (bitmapSizeStat != null) {
			bitmapSizeStat.pause();
		}
	}

	@Override
	public void resume() {
		// Replaces any executor that stopAll or shutdown left shut down, so later submits have a
		// live thread.
		if (loaderService.isShutdown()) {
			loaderService = ThreadHelper.createStandardPrioritySingleThreadExecutorService(LOADER_THREAD_SERVICE_NAME);
		}
		if (statsService.isShutdown()) {
			statsService = ThreadHelper.createLowPriorityBalkingThreadService(STATS_THREAD_SERVICE_NAME);
		}
		if (bitmapCacheManager != null) {
			bitmapCacheManager.resume();
		}
		if (bitmapSizeStat != null) {
			bitmapSizeStat.resume();
		}
	}

	@Override
	public void stopAll() {
		pause();
		// The new executor is installed before the old one is shut down, so new decode tasks go to
		// the live one. shutdownNow interrupts running decodes. Clearing loadingPages lets pages
		// still waiting in the old queue be requested again.
		final ExecutorService service = loaderService;
		loaderService = ThreadHelper.createStandardPrioritySingleThreadExecutorService(LOADER_THREAD_SERVICE_NAME);
		service.shutdownNow();
		loadingPages.clear();
	}

	@Override
	public void clear() {
		stopAnimation();
		documentLoaded = false;
		pages = null;
		container = null;
		comicPath = null;
		clearBitmaps();
		postInvalidate();
	}

	@Override
	public void setDefaultPage() {
		clear();
		if (pageListener != null) {
			pageListener.onDefaultPage(true);
		}
	}

	@Override
	public boolean isDocumentLoaded() {
		return documentLoaded;
	}

	@Override
	public boolean isFileCacheActive() {
		return preference.getBoolean(ChallengerViewer.PROPERTY_FILE_CACHE, FileCache.DEFAULT.isActive());
	}

	@Override
	public int getMenuResourceId() {
		return R.layout.menu;
	}

	@Override
	public void prepareOptionsMenu(final Menu menu) {
		// Bookmarks can only be added while a document is loaded.
		final MenuItem item = menu.findItem(R.id.add_bookmark);
		if (item != null) {
			item.setVisible(documentLoaded);
		}
	}

	@Override
	public void updateConfiguration(final Configuration configuration) {
		postInvalidate();
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public ComicViewDisplay getComicDisplayMode() {
		return comicDisplayMode;
	}

	@Override
	public Border getBorder() {
		return border;
	}

	@Override
	public Paint getPaint() {
		return paint;
	}

	@Override
	public BitmapPerPage getBitmapPerPage() {
		return bitmapPerPage;
	}

	// ------------------------------------------------------------------ subclass contract

	public abstract void resetDeltaBitmap();

	public abstract void onImageLoaded(int page);

	public abstract long getSwitchOffset(Switch way);

	public abstract long getSwitchOffset(Switch way, ScrollStep step);

	public abstract long getSwitchOffset(Switch way, ScrollStep step, int page);

	public abstract ScrollingOrientation getScrollingOrientation();

	/**
	 * @return 0 when nothing changed, 2 when the orientation changed and was kept
	 */
	public abstract int setScrollingOrientation(ScrollingOrientation orientation);

	public abstract void stopAnimation();

	protected abstract float drawBitmaps(Canvas canvas, Matrix matrix, float matrixScaleX, float matrixScaleY, int deltaIndex,
			float previouslyComputedDelta, boolean loadThumbNail, int page, ScrollingOrientation orientation, long delta, FittingType fitting,
			Border pageBorder, int viewWidth, int viewHeight);

	/**
	 * @return the applied offset, or null when blocked or when a page event fired
	 */
	public abstract PointF scroll(float dx, float dy, ScrollSource source);

	public abstract void zoom(float newDist, PointF center, PointF origin);

	public abstract void manageVelocity(float dx, float dy, float vx, float vy);

	public abstract boolean isVelocityScrolling();

	@Override
	public abstract void onDraw(Canvas canvas);

	// ------------------------------------------------------------------ static bitmap cache

	/**
	 * @return the cache folder chosen by the cache location option (kept in PROPERTY_CURRENT_CACHE_PATH)
	 */
	public static File getCacheFolder(final Context context, final SharedPreferences pref) {
		final CacheLocation location = getEnum(pref, ChallengerViewer.PROPERTY_CACHE_LOCATION, CacheLocation.DEFAULT);
		File folder = null;
		if (location == CacheLocation.INTERNAL_SDCARD) {
			folder = context.getExternalCacheDir();
		} else if (location == CacheLocation.EXTERNAL_SDCARD) {
			final File internal = context.getExternalCacheDir();
			final String external = CoreHelper.getExternalSdCacheFolder(context, internal != null ? internal.getPath() : null);
			folder = external != null ? new File(external) : null;
		}
		if (folder == null) {
			folder = context.getCacheDir();
		}
		if (!folder.exists()) {
			folder.mkdirs();
		}
		final String path = folder.getPath();
		// The path is written only when it changed. This runs on every decode through
		// getCacheManager, and skipping unchanged writes avoids a commit each time.
		if (!path.equals(pref.getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, null))) {
			pref.edit().putString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, path).commit();
		}
		return folder;
	}

	/**
	 * Synchronized on the class because decode tasks of several views call it. The size preference
	 * is in megabytes and is multiplied into bytes.
	 */
	private static synchronized BitmapCacheManager getCacheManager(final Context context, final SharedPreferences pref) {
		final File root = new File(getCacheFolder(context, pref), BITMAP_CACHE_FOLDER);
		final long size = pref.getLong(ChallengerViewer.PROPERTY_CURRENT_CACHE_SIZE, CacheSize.DEFAULT.getSize()) * MEGA_OCTETS;
		final boolean active = pref.getBoolean(ChallengerViewer.PROPERTY_FILE_CACHE, FileCache.DEFAULT.isActive());
		// A new manager is built when there is none or the root folder moved, and the old one is
		// stopped first. Otherwise the existing one only picks up the activation flag and size.
		if (bitmapCacheManager == null || !root.getPath().equals(bitmapCacheManager.getRootFolder())) {
			if (bitmapCacheManager != null) {
				bitmapCacheManager.stop();
			}
			bitmapCacheManager = new BitmapCacheManager(root, size, active);
		} else {
			bitmapCacheManager.setActivated(active);
			bitmapCacheManager.setCacheSize(size);
		}
		return bitmapCacheManager;
	}

	/**
	 * Empties the bitmap cache and its folder.
	 */
	public static synchronized void clearCache() {
		// Restores the size read before clean, so the configured limit holds afterwards.
		final BitmapCacheManager manager = bitmapCacheManager;
		if (manager != null) {
			final long size = manager.getCacheSize();
			manager.clean();
			manager.setCacheSize(size);
		}
	}

	private static String getCacheKey(final ProviderEntry entry, final boolean thumbnail, final ThumbNailType thumbNailType, final float factor,
			final int angle, final FittingType fitting, final BorderCropping cropping, final RotateDoublePages rotate, final BitmapPerPage perPage,
			final ScaleFilter filter, final UpscaleSmallImage upscale, final int accelerationLayer) {
		// The key joins every setting that changes the decoded pixels. Changing any option then
		// misses the cache instead of returning output made with other settings.
		final String key = entry.getCacheId() + "_" + (thumbnail ? thumbNailType.name() : "FULL") + "_" + factor + "_" + angle + "_" + fitting.name()
				+ "_" + cropping.name() + "_" + rotate.name() + "_" + perPage.name() + "_" + filter.name() + "_" + upscale.name() + "_"
				+ accelerationLayer;
		// Every character other than letters, digits, dot, underscore and hyphen becomes an
		// underscore. A factor such as 1.5 is kept as is, and path separators in ids are replaced.
		return key.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	public static Bitmap getBitmapFromCache(final BitmapCacheManager manager, final ProviderEntry entry, final int width, final int height,
			final boolean thumbnail, final ThumbNailType thumbNailType, final float factor, final int angle, final FittingType fitting,
			final BorderCropping cropping, final RotateDoublePages rotate, final BitmapPerPage perPage, final ScaleFilter filter,
			final UpscaleSmallImage upscale, final int accelerationLayer, final BitmapSizeStat stat) {
		// Returns null when the cache is off or missing, or when the entry has no cache id, so
		// callers decode from the source.
		if (manager == null || !manager.isActivated() || entry == null || entry.getCacheId() == null) {
			return null;
		}
		return manager.get(entry.getCacheModule(), getCacheKey(entry, thumbnail, thumbNailType, factor, angle, fitting, cropping, rotate, perPage,
				filter, upscale, accelerationLayer), width, height, fitting, stat);
	}

	/**
	 * The parameter order differs from getBitmapFromCache: filter and upscale come before perPage
	 * here. The key is built the same way in both.
	 */
	public static void putBitmapInCache(final BitmapCacheManager manager, final ProviderEntry entry, final boolean thumbnail,
			final ThumbNailType thumbNailType, final float factor, final int angle, final FittingType fitting, final BorderCropping cropping,
			final RotateDoublePages rotate, final ScaleFilter filter, final UpscaleSmallImage upscale, final BitmapPerPage perPage,
			final int accelerationLayer, final Bitmap bitmap) {
		if (manager != null && manager.isActivated() && entry != null && entry.getCacheId() != null && bitmap != null && !bitmap.isRecycled()) {
			manager.add(entry.getCacheModule(), getCacheKey(entry, thumbnail, thumbNailType, factor, angle, fitting, cropping, rotate, perPage,
					filter, upscale, accelerationLayer), bitmap);
		}
	}
}

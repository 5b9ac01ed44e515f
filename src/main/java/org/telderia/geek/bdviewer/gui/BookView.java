/*
 * Shows an EPUB book as laid-out text, one spine section at a time, with page turns by touch.
 * Opening runs load on a worker thread: it collects the spine resources, restores a saved section
 * and character offset, records the file as current in the preferences and history, and calls
 * goTo; showLoaded then runs on the UI thread and marks the document as shown. goTo is where the
 * section layout is rebuilt when needed, the offset is snapped to a line start, and the position
 * is saved and a stats task queued; page turns, the section list and size changes all go through
 * it. Drawing reads the volatile layout, index and position that the loading thread writes.
 */
package org.telderia.geek.bdviewer.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Html;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.SpineReference;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.history.HistoryManager;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.thread.BalkingThreadService;
import org.telderia.geek.bdviewer.core.thread.ThreadHelper;
import org.telderia.geek.bdviewer.gui.action.Action;
import org.telderia.geek.bdviewer.gui.action.ActionRepository;
import org.telderia.geek.bdviewer.gui.action.DoublePressActionWrapper;
import org.telderia.geek.bdviewer.gui.action.LongPressActionWrapper;
import org.telderia.geek.bdviewer.gui.action.ToggleBookNightMode;
import org.telderia.geek.bdviewer.gui.option.BookBackKeyAction;
import org.telderia.geek.bdviewer.gui.option.BookDoublePressAction;
import org.telderia.geek.bdviewer.gui.option.BookLongPressAction;
import org.telderia.geek.bdviewer.gui.option.BookNightMode;
import org.telderia.geek.bdviewer.library.db.Bookmark;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.db.Recent;
import org.telderia.geek.bdviewer.provider.BookFileManager;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderFactory;
import org.telderia.geek.bdviewer.provider.epub.StaticLayoutFactory;
import org.telderia.geek.bdviewer.provider.property.PropertyProviderFactory;

/**
 * EPUB reader: one spine section at a time, laid out as text and read page by page.
 * The position is the section index and the character offset of the top of the page.
 */
public class BookView extends View implements ChallengerView {

	private static final Logger LOG = LoggerBuilder.getLogger(BookView.class.getName());
	private static final String STATS_THREAD_SERVICE_NAME = "Book Stats Service";
	/**
	 * Used on the left, top and right of the text, and twice more below it around the status line.
	 */
	private static final int MARGIN = 20;
	/**
	 * Also reserved as the height of the status line in getTextHeight.
	 */
	private static final float TEXT_SIZE = 32f;

	private final SharedPreferences preference;
	private final TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
	private final StaticLayoutFactory layoutFactory = new StaticLayoutFactory();
	/**
	 * Receives a stats task from savePosition on every position change.
	 */
	private final BalkingThreadService statsService = ThreadHelper.createLowPriorityBalkingThreadService(STATS_THREAD_SERVICE_NAME);
	/**
	 * Spine resources in reading order, skipping references without a resource; index points into
	 * this list.
	 */
	private final List<Resource> sections = new ArrayList<Resource>();
	private PageListener pageListener;
	private OverviewController overviewController;
	private ListView galleryView;
	/**
	 * Volatile because load writes these on a worker thread while drawing and touch handling read
	 * them on the UI thread.
	 */
	private volatile Provider provider;
	private volatile ProviderEntry bookEntry;
	private volatile StaticLayout layout;
	private volatile int index;
	/**
	 * Character offset in the current section of the first line on the page; goTo keeps it at a
	 * line start.
	 */
	private volatile int position;
	/**
	 * Set only by showLoaded and cleared by clear, so a document counts as loaded only after the
	 * UI thread has shown it.
	 */
	private volatile boolean shown;
	private boolean nightMode;
	/**
	 * Together with firstPageDone, makes onLastPage or onFirstPage fire once at an edge of the
	 * book until goTo moves the position again.
	 */
	private boolean lastPageDone;
	private boolean firstPageDone;
	private Action longPressAction;
	private Action doublePressAction;
	private BookDoublePressAction doublePressActionOption = BookDoublePressAction.DEFAULT;
	private boolean nextPageTurn;
	/**
	 * True while a delayed page turn waits to see whether a second press arrives.
	 */
	private boolean pageTurnPending;
	/**
	 * Marks the current gesture as the second press of a double press, so its release does not
	 * turn the page.
	 */
	private boolean secondPress;
	private final Runnable pageTurn = new Runnable() {
		@Override
		public void run() {
			// Cleared before turning so a later press is not taken for the second press of a
			// double press.
			pageTurnPending = false;
			if (nextPageTurn) {
				nextPage();
			} else {
				previousPage();
			}
		}
	};

	public BookView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.preference = Preference.getPreference(context);
		textPaint.setTextSize(TEXT_SIZE);
		readNightMode();
		setFocusable(true);
	}

	public void setPageListener(final PageListener listener) {
		this.pageListener = listener;
	}

	public void setOverviewController(final OverviewController controller) {
		this.overviewController = controller;
	}

	private void readNightMode() {
		try {
			// An unknown stored name makes valueOf throw; any failure falls back to the default
			// mode.
			nightMode = BookNightMode.valueOf(preference.getString(ChallengerViewer.PROPERTY_BOOK_NIGHT_MODE, BookNightMode.DEFAULT.name())).isNightMode();
		} catch (final Exception e) {
			nightMode = BookNightMode.DEFAULT.isNightMode();
		}
	}

	public void toggleNightMode() {
		nightMode = !nightMode;
		// Stored so readNightMode picks the same mode on the next load or option change.
		preference.edit().putString(ChallengerViewer.PROPERTY_BOOK_NIGHT_MODE, BookNightMode.get(nightMode).name()).commit();
		postInvalidate();
	}

	// ------------------------------------------------------------------ loading

	@Override
	public void open(final Provider newProvider, final ProviderEntry container, final String containerType, final SharedPreferences pref,
			final boolean autoloadMode, final WindowManager windowManager) {
		// Reading and laying out the book blocks, so it runs off the UI thread; only showLoaded is
		// posted back. The other parameters are not used.
		new Thread(new Runnable() {
			@Override
			public void run() {
				load(newProvider, container);
				post(new Runnable() {
					@Override
					public void run() {
						showLoaded();
					}
				});
			}
		}).start();
	}

	/**
	 * Synchronized so a load from open and one from loadPreference cannot interleave their changes
	 * to sections.
	 */
	private synchronized void load(final Provider newProvider, final ProviderEntry entry) {
		final Book book = BookFileManager.getBook(entry);
		// With no book, sections stays empty, goTo sets layout to null, and showLoaded then shows
		// the home screen.
		sections.clear();
		if (book != null) {
			for (final SpineReference reference : book.getSpine().getSpineReferences()) {
				if (reference.getResource() != null) {
					sections.add(reference.getResource());
				}
			}
		}
		// Set before getRecent, because findComic reads both provider and bookEntry.
		this.provider = newProvider;
		this.bookEntry = entry;
		final Recent recent = getRecent();
		if (recent != null) {
			LibraryDBHelper.getInstance().insertRecent(recent);
		}
		int newIndex = 0;
		int newPosition = 0;
		try {
			// A position handed over by the library is used once and removed, so a later reopen
			// falls back to the current-book keys; these are ints while the current-book keys are
			// strings.
			if (preference.contains(ChallengerViewer.PROPERTY_LIBRARY_BOOK_INDEX)) {
				newIndex = preference.getInt(ChallengerViewer.PROPERTY_LIBRARY_BOOK_INDEX, 0);
				newPosition = preference.getInt(ChallengerViewer.PROPERTY_LIBRARY_BOOK_POSITION, 0);
				preference.edit().remove(ChallengerViewer.PROPERTY_LIBRARY_BOOK_INDEX).remove(ChallengerViewer.PROPERTY_LIBRARY_BOOK_POSITION).commit();
			} else if (entry.getId().equals(preference.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, null))) {
				newIndex = Integer.parseInt(preference.getString(ChallengerViewer.PROPERTY_CURRENT_BOOK_INDEX, "0"));
				newPosition = Integer.parseInt(preference.getString(ChallengerViewer.PROPERTY_CURRENT_BOOK_POSITION, "0"));
			}
		} catch (final Exception e) {
			// If only the offset fails to parse, the index already read is kept and the offset
			// stays 0.
			LOG.error("Unable to read the book position.", e);
		}
		final SharedPreferences.Editor editor = preference.edit();
		editor.putString(ChallengerViewer.PROPERTY_CURRENT_FOLDER, entry.getParent());
		editor.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, entry.getId());
		// Cleared so that no archive name from an earlier file stays paired with this file id.
		editor.remove(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME);
		editor.putString(ChallengerViewer.PROPERTY_CURRENT_FOLDER + ".backup", entry.getParent());
		editor.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID + ".backup", entry.getId());
		editor.remove(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + ".backup");
		editor.commit();
		new HistoryManager(preference).onFileOpened(newProvider, entry.getParent(), entry.getId(), null);
		// Clamps the section, e.g. saved index 12 with 5 sections gives 4; with no sections it
		// gives 0 and goTo returns early.
		goTo(Math.max(0, Math.min(newIndex, sections.size() - 1)), newPosition);
	}

	private StaticLayout createLayout(final int sectionIndex) {
		// Starts empty so a section that cannot be read lays out as an empty page instead of
		// failing the load.
		String html = "";
		try {
			final Resource resource = sections.get(sectionIndex);
			// Falls back to UTF-8 when the resource declares no encoding.
			final String encoding = resource.getInputEncoding() != null ? resource.getInputEncoding() : "UTF-8";
			html = new String(resource.getData(), encoding);
		} catch (final Exception e) {
			LOG.error("Unable to read book section " + sectionIndex, e);
		}
		// Removes the head element and every img tag, case-insensitive and across line breaks, so
		// only body markup reaches Html.fromHtml.
		html = html.replaceAll("(?is)<head.*?</head>", "").replaceAll("(?is)<img[^>]*>", "");
		// The width is kept at least 1 for a view narrower than its two margins.
		return layoutFactory.create(Html.fromHtml(html), textPaint, Math.max(1, getTextWidth()), 0);
	}

	private int getTextWidth() {
		// Before the view is measured its width is 0, so the screen width is used; e.g. 1080
		// pixels give a text width of 1040.
		final int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		return width - 2 * MARGIN;
	}

	private int getTextHeight() {
		final int height = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
		// Reserves the top margin, a margin below the text, the status line and the bottom margin,
		// e.g. 1920 - 60 - 32 = 1828 pixels.
		return height - 3 * MARGIN - (int) TEXT_SIZE;
	}

	private void goTo(final int newIndex, final int newPosition) {
		if (sections.isEmpty()) {
			layout = null;
			return;
		}
		// Reuses the layout within a section; callers set layout to null to force a rebuild for a
		// new width or section.
		if (layout == null || newIndex != index) {
			layout = createLayout(newIndex);
		}
		index = newIndex;
		// Snaps the offset to the start of its line, e.g. offset 130 in a line starting at 118
		// gives 118, so every page begins on a whole line.
		position = layout.getLineStart(layout.getLineForOffset(Math.max(0, newPosition)));
		// Moving resets both flags, so reaching an edge again notifies the listener again.
		firstPageDone = false;
		lastPageDone = false;
		savePosition();
		postInvalidate();
	}

	/** @return the last line fully shown on the page starting at the current position */
	private int getLastLine(final StaticLayout current, final int firstLine) {
		// Page bottom in layout coordinates; the loop adds lines while the next one ends within
		// it.
		final int bottom = current.getLineTop(firstLine) + getTextHeight();
		int line = firstLine;
		while (line + 1 < current.getLineCount() && current.getLineBottom(line + 1) <= bottom) {
			line++;
		}
		return line;
	}

	public void nextPage() {
		final StaticLayout current = layout;
		if (current == null) {
			return;
		}
		final int lastLine = getLastLine(current, current.getLineForOffset(position));
		// The next page starts at the line after the last full one; after the last line of a
		// section it moves to the next section, and after the last section it notifies the
		// listener once.
		if (lastLine + 1 < current.getLineCount()) {
			goTo(index, current.getLineStart(lastLine + 1));
		} else if (index + 1 < sections.size()) {
			// Forces goTo to build the layout of the next section.
			layout = null;
			goTo(index + 1, 0);
		} else if (!lastPageDone && pageListener != null) {
			lastPageDone = true;
			pageListener.onLastPage(getCurrentComicId(), getProviderName());
		}
	}

	public void previousPage() {
		final StaticLayout current = layout;
		if (current == null) {
			return;
		}
		final int firstLine = current.getLineForOffset(position);
		// Goes back one page within the section while the page does not start at its first line.
		if (firstLine > 0) {
			goTo(index, current.getLineStart(getFirstLineBefore(current, firstLine)));
		} else if (index > 0) {
			final StaticLayout previous = createLayout(index - 1);
			// Layout and index are set before goTo, so its rebuild check sees the same index and
			// reuses this layout; the line count asks for the last page of that section.
			layout = previous;
			index = index - 1;
			goTo(index, previous.getLineStart(getFirstLineBefore(previous, previous.getLineCount())));
		} else if (!firstPageDone && pageListener != null) {
			firstPageDone = true;
			pageListener.onFirstPage(getCurrentComicId(), getProviderName());
		}
	}

	/** @return the first line of the page that ends just before the given line */
	private int getFirstLineBefore(final StaticLayout current, final int line) {
		// Top of the wanted page is the top of the given line, or the layout height when the line
		// is past the end, minus one page height.
		final int top = (line < current.getLineCount() ? current.getLineTop(line) : current.getHeight()) - getTextHeight();
		int first = current.getLineForVertical(Math.max(0, top));
		if (current.getLineTop(first) < top && first + 1 < line) {
			first++;
		}
		// Keeps the result below the given line, so going back always moves at least one line, and
		// never below 0.
		return Math.min(first, Math.max(0, line - 1));
	}

	private void savePosition() {
		final ProviderEntry entry = bookEntry;
		if (entry == null) {
			return;
		}
		// Stored as strings, matching the parsing in load.
		preference.edit().putString(ChallengerViewer.PROPERTY_CURRENT_BOOK_INDEX, String.valueOf(index))
				.putString(ChallengerViewer.PROPERTY_CURRENT_BOOK_POSITION, String.valueOf(position)).commit();
		final LibraryDBHelper dbHelper = LibraryDBHelper.getInstance();
		if (dbHelper != null) {
			// Passes the book path, the position as "index offset", the section index, whether
			// this is the last section, and the section count.
			statsService.pushTask(new UpdateComicStatsTask(dbHelper, getContext(), entry.getPath(), index + " " + position, index,
					index == sections.size() - 1, sections.size()));
		}
	}

	// ------------------------------------------------------------------ drawing and touch

	@Override
	protected void onDraw(final Canvas canvas) {
		// Colors are set on each draw because night mode can change without a new layout; the
		// layout draws with this same paint.
		canvas.drawColor(nightMode ? Color.BLACK : Color.WHITE);
		textPaint.setColor(nightMode ? Color.LTGRAY : Color.BLACK);
		final StaticLayout current = layout;
		if (current == null) {
			return;
		}
		final int firstLine = current.getLineForOffset(position);
		final int lastLine = getLastLine(current, firstLine);
		final int top = current.getLineTop(firstLine);
		canvas.save();
		// Clips to the lines that fully fit, so the partly visible line after them is not drawn.
		canvas.clipRect(MARGIN, MARGIN, MARGIN + getTextWidth(), MARGIN + current.getLineBottom(lastLine) - top);
		// Shifts the layout so the first line of the page lands at the top margin.
		canvas.translate(MARGIN, MARGIN - top);
		current.draw(canvas);
		canvas.restore();
		final int length = current.getText().length();
		// Progress within the current section by characters, e.g. offset 2500 of 10000 shows "3/12
		// - 25%" in section 3 of 12.
		final int percentage = length > 0 ? position * 100 / length : 0;
		canvas.drawText((index + 1) + "/" + sections.size() + " - " + percentage + "%", MARGIN, getHeight() - MARGIN, textPaint);
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Rebuilds the layout for the new size and keeps the offset, so the same text stays at the
		// top of the page; nothing is done before a book is loaded.
		if (!sections.isEmpty()) {
			layout = null;
			goTo(index, position);
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Both action wrappers see every event before page turns are considered; they are set by
		// refreshActions, which must run first.
		longPressAction.addMovement(event);
		doublePressAction.addMovement(event);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A press while a page turn waits for it is the second one of a double press: neither turns the page
			secondPress = pageTurnPending;
			pageTurnPending = false;
			// A new press cancels any waiting page turn.
			removeCallbacks(pageTurn);
		} else if (event.getAction() == MotionEvent.ACTION_UP && isDocumentLoaded() && !secondPress
				&& event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
			// Only a short press turns the page, after the time for a second press when a double press has an action
			nextPageTurn = event.getX() >= getWidth() / 2;
			if (doublePressActionOption == BookDoublePressAction.NO) {
				pageTurn.run();
			} else {
				pageTurnPending = true;
				// Waits for the double-tap timeout so a second press can cancel the turn.
				postDelayed(pageTurn, ViewConfiguration.getDoubleTapTimeout());
			}
		}
		// Consuming every event keeps the whole gesture, including the release, coming to this
		// view.
		return true;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Keys are never consumed here and are left to other handlers.
		return false;
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		return false;
	}

	// ------------------------------------------------------------------ overview

	@Override
	public View getGalleryView() {
		// Created once and reused; the background is black with alpha 224.
		if (galleryView == null) {
			galleryView = new ListView(getContext());
			galleryView.setBackgroundColor(Color.argb(224, 0, 0, 0));
			galleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int item, final long id) {
					if (overviewController != null) {
						overviewController.hideOverview();
					}
					// Forces a rebuild and opens the chosen section at its start; the item
					// position equals the section index because prepareShowGallery lists sections
					// in order.
					layout = null;
					goTo(item, 0);
				}
			});
		}
		return galleryView;
	}

	@Override
	public void prepareShowGallery() {
		final List<String> titles = new ArrayList<String>();
		for (int i = 0; i < sections.size(); i++) {
			final String title = sections.get(i).getTitle();
			// Each entry is the 1-based section number followed by its title when there is one,
			// e.g. "3 Chapter Two" or "3".
			titles.add((i + 1) + (title != null ? " " + title : ""));
		}
		((ListView) getGalleryView()).setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, titles));
		// Scrolls the list to the section being read.
		galleryView.setSelection(index);
	}

	@Override
	public void prepareHideGallery() {
		// Nothing to do
	}

	// ------------------------------------------------------------------ ChallengerView

	@Override
	public void start() {
		refreshActions();
	}

	@Override
	public void clear() {
		// Cleared first so isDocumentLoaded turns false before the rest is emptied.
		shown = false;
		sections.clear();
		layout = null;
		bookEntry = null;
		postInvalidate();
	}

	@Override
	public void stop() {
		// Nothing to do
	}

	@Override
	public void restart() {
		// Nothing to do
	}

	@Override
	public void stopAll() {
		// Nothing to do
	}

	@Override
	public void pause() {
		// Nothing to do
	}

	@Override
	public void resume() {
		// Nothing to do
	}

	@Override
	public boolean isFileCacheActive() {
		return false;
	}

	@Override
	public int getMenuResourceId() {
		return R.layout.menu_book;
	}

	@Override
	public void setDefaultPage() {
		clear();
		if (pageListener != null) {
			pageListener.onDefaultPage(true);
		}
	}

	@Override
	public Action getBackKeyAction() {
		BookBackKeyAction action;
		try {
			// An unknown stored name falls back to the default back key action.
			action = BookBackKeyAction.valueOf(preference.getString(ChallengerViewer.PROPERTY_BOOK_ACTION_BACK_KEY, BookBackKeyAction.DEFAULT.name()));
		} catch (final Exception e) {
			action = BookBackKeyAction.DEFAULT;
		}
		return ActionRepository.getAction(action.getId());
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void prepareOptionsMenu(final Menu menu) {
		// Nothing to do
	}

	@Override
	public void updateConfiguration(final Configuration configuration) {
		postInvalidate();
	}

	@Override
	public void applyOption(final SharedPreferences pref, final boolean override, final int key) {
		readNightMode();
		refreshActions();
		postInvalidate();
	}

	@Override
	public void refreshActions() {
		final long longPressTimeout = ViewConfiguration.getLongPressTimeout();
		// Registers the night mode toggle so it can be found by its id.
		ActionRepository.addAction(new ToggleBookNightMode(this));
		final BookLongPressAction longPress = AbstractChallengerImageView.getEnum(preference, ChallengerViewer.PROPERTY_BOOK_ACTION_LONG_PRESS,
				BookLongPressAction.DEFAULT);
		longPressAction = new LongPressActionWrapper(this, AbstractChallengerImageView.getAction(longPress.getId()), longPressTimeout);
		// This option also decides in onTouchEvent whether a tap turns the page at once or after
		// the double-tap timeout.
		doublePressActionOption = AbstractChallengerImageView.getEnum(preference, ChallengerViewer.PROPERTY_BOOK_ACTION_DOUBLE_PRESS,
				BookDoublePressAction.DEFAULT);
		doublePressAction = new DoublePressActionWrapper(this, AbstractChallengerImageView.getAction(doublePressActionOption.getId()), longPressTimeout,
				ViewConfiguration.getDoubleTapTimeout());
	}

	@Override
	public void loadPreference(final SharedPreferences pref, final boolean restore, final boolean withLoad, final WindowManager windowManager) {
		// Night mode is read even when nothing is loaded.
		readNightMode();
		if (!withLoad) {
			return;
		}
		String providerName = pref.getString(ChallengerViewer.PROPERTY_PROVIDER, Provider.Type.DEFAULT.name());
		Provider.Type type;
		try {
			// An unknown provider name falls back to the default provider type.
			type = Provider.Type.valueOf(providerName);
		} catch (final Exception e) {
			type = Provider.Type.DEFAULT;
		}
		final Provider newProvider = ProviderFactory.getProvider(type);
		newProvider.init(getContext(), PropertyProviderFactory.getProvider(pref));
		final String folder = pref.getString(ChallengerViewer.PROPERTY_CURRENT_FOLDER, null);
		final String fileId = pref.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, null);
		// Loads only when both folder and file id are stored and the provider finds the entry;
		// showLoaded runs later from loadPreferenceInMainThreadAfter.
		if (folder != null && fileId != null) {
			final ProviderEntry entry = newProvider.getFile(folder, fileId, this);
			if (entry != null) {
				load(newProvider, entry);
			}
		}
	}

	@Override
	public void loadPreferenceInMainThreadBefore(final SharedPreferences pref, final boolean autoloadMode, final WindowManager windowManager) {
		refreshActions();
	}

	@Override
	public void loadPreferenceInMainThreadAfter(final SharedPreferences pref, final boolean autoloadMode, final WindowManager windowManager) {
		showLoaded();
	}

	/** Shows what the last load built, or the home screen: only from here on is the document loaded for the callers. */
	private void showLoaded() {
		// A book with no sections leaves layout null, so the listener is told to show the home
		// screen.
		shown = layout != null && bookEntry != null;
		if (pageListener != null) {
			pageListener.onDefaultPage(!shown);
		}
		// Runs on the UI thread, so it invalidates directly.
		invalidate();
	}

	@Override
	public Dialog getUpdateColorDialog(final Activity activity, final LayoutInflater layoutInflater, final SharedPreferences pref) {
		return null;
	}

	@Override
	public void setLibraryAutoRefresh(final boolean libraryAutoRefresh) {
		// Nothing to do
	}

	private String getProviderName() {
		final Provider current = provider;
		return current != null ? current.getType().name() : null;
	}

	private Comic findComic() {
		final ProviderEntry entry = bookEntry;
		final LibraryDBHelper dbHelper = LibraryDBHelper.getInstance();
		// Queries the library database by path and provider name on each call; null when no book
		// is open, no helper exists or there is no provider.
		return entry != null && dbHelper != null && getProviderName() != null ? dbHelper.findComic(entry.getPath(), getProviderName()) : null;
	}

	@Override
	public Recent getRecent() {
		final Comic comic = findComic();
		return comic != null ? new Recent(comic.getLibraryId(), comic.getCollectionId(), comic.getComicId()) : null;
	}

	@Override
	public Bookmark getCurrentBookmark() {
		final Comic comic = findComic();
		// The name adds the 1-based section, e.g. "Name - 3", and the position uses the "index
		// offset" form, e.g. "2 1450".
		return comic != null ? new Bookmark(comic.getLibraryId(), comic.getCollectionId(), comic.getComicId(), comic.getName() + " - " + (index + 1),
				index + " " + position, null) : null;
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

	@Override
	public long getNextIssueId(final long comicId, final String providerName) {
		// -1 means no comic and is returned without a database query.
		return comicId != -1 ? LibraryDBHelper.getInstance().getNextComic(comicId) : -1L;
	}

	@Override
	public long getPreviousIssueId(final long comicId, final String providerName) {
		return comicId != -1 ? LibraryDBHelper.getInstance().getPreviousComic(comicId) : -1L;
	}

	@Override
	public boolean isDocumentLoaded() {
		// shown alone is not enough, because clear or a later load can remove the layout or entry.
		return shown && layout != null && bookEntry != null;
	}
}

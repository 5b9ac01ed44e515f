/*
 * Stores and queries a comic library in SQLite across the library, collection, comic, bookmark and
 * recent tables. It also creates covers, deletes comic files and starts provider downloads. Query
 * and update methods open the database lazily and run under one class-wide read/write lock:
 * lookups take the read lock, changes take the write lock and may call the lookups reentrantly.
 * Paths pass through formatPath before they are matched with LIKE, and path lookups retry once
 * with a trailing separator. Many changes notify the registered listeners and clear or patch
 * entries held by LibraryCacheHelper.
 */
package org.telderia.geek.bdviewer.library.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;
import java.util.regex.Pattern;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.BitmapDecoderHelper;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.WindowsExplorerFilenameComparator;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.option.BorderCropping;
import org.telderia.geek.bdviewer.gui.option.CoverGeneration;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.RotateDoublePages;
import org.telderia.geek.bdviewer.gui.option.ScaleFilter;
import org.telderia.geek.bdviewer.library.LibraryCacheHelper;
import org.telderia.geek.bdviewer.library.db.LibraryDBListener.EventType;
import org.telderia.geek.bdviewer.library.gui.ComicGroup;
import org.telderia.geek.bdviewer.library.gui.ComicItem;
import org.telderia.geek.bdviewer.library.gui.FolderViewNode;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.CompressedFileManager;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.Provider.Type;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderFactory;

public final class LibraryDBHelper {

	/**
	 * Set lazily by open() and null until the first query or update. A handle closed through
	 * dbOpenHelper.close() is replaced on the next open() call.
	 */
	private SQLiteDatabase database;
	private LibraryOpenHelper dbOpenHelper;

	private static final Logger LOG = LoggerBuilder
			.getLogger(LibraryDBHelper.class.getName());

	public static final String DB_TYPE_INTEGER = "INTEGER";
	public static final String DB_TYPE_TEXT = "TEXT";
	public static final String DB_TYPE_BLOB = "BLOB";

	/**
	 * Recent rows are purged back to this many newest entries, but only once the table holds more
	 * than twice this count, that is more than 128.
	 */
	private static final int MAX_RECENT_ITEMS_COUNT = 64;

	private static final ReplacePattern[] PATH_MAPPING = new ReplacePattern[] {
			new ReplacePattern("\\+", "@@PLU@@"),//
			new ReplacePattern("\\\\", "@@SLA@@"),//
			new ReplacePattern("\\\"", "@@DST@@"),//
			new ReplacePattern("%", "@@PCT@@"),//
			new ReplacePattern("\'", "@@STR@@"), };

	/**
	 * Static, so every LibraryDBHelper instance shares it. A thread holding the write lock may
	 * also take the read lock, which lets write methods call findComic and the other readers.
	 * ReentrantReadWriteLock does not upgrade a read lock to a write lock: a thread holding only
	 * the read lock that calls a write method blocks for good.
	 */
	private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * The fire methods iterate this list inside synchronized (listeners), as
	 * Collections.synchronizedList requires for iteration. Adding or removing a listener therefore
	 * waits for a running notification to finish.
	 */
	private final static List<LibraryDBListener> listeners = Collections
			.synchronizedList(new ArrayList<LibraryDBListener>());

	/**
	 * Builds only the open helper; no database is opened until open() runs. Instances built here
	 * rather than through getInstance still share the static lock and listener list.
	 */
	public LibraryDBHelper(Context context) {
		this.dbOpenHelper = new LibraryOpenHelper(context);
	}

	private static LibraryDBHelper instance = null;

	/**
	 * Lazily creates one shared helper from the global application context. It is synchronized so
	 * two threads cannot each build an instance.
	 */
	public synchronized static final LibraryDBHelper getInstance() {
		if (instance == null) {
			Context context = ChallengerViewer.getGlobalApplicationContext();
			instance = new LibraryDBHelper(context);
		}
		return instance;
	}

	/**
	 * Takes no lock itself; callers invoke it after taking the read or write lock. It reuses the
	 * handle while it is open and otherwise asks the open helper for a writable database.
	 */
	public void open() {
		if (database == null || !database.isOpen()) {
			database = dbOpenHelper.getWritableDatabase();
		}
	}

	/**
	 * Takes the write lock so the close waits for running reads and writes to finish. Later calls
	 * reopen through open(), because the closed handle fails isOpen().
	 */
	public void close() {
		WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		dbOpenHelper.close();
		writeLock.unlock();
	}

	public static final void addLibraryDBListener(LibraryDBListener listener) {
		listeners.add(listener);
	}

	public static final void removeLibraryDBListener(LibraryDBListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Library events always clear LibraryCacheHelper before any listener is called. Callers invoke
	 * this while holding the write lock, so listeners run with it held.
	 */
	private static void fireLibraryChanged(EventType type, long libraryId) {
		synchronized (listeners) {
			LibraryCacheHelper.clear();
			for (LibraryDBListener listener : listeners) {
				listener.libraryChanged(type, libraryId);
			}
		}
	}

	/**
	 * Unlike library events, only INSERT clears the cache. UPDATE and DELETE reach the listeners
	 * with the cache left as it is.
	 */
	private static void fireCollectionChanged(EventType type, long libraryId,
			long collectionId) {
		synchronized (listeners) {
			if (type == EventType.INSERT) {
				LibraryCacheHelper.clear();
			}
			for (LibraryDBListener listener : listeners) {
				listener.collectionChanged(type, libraryId, collectionId);
			}
		}
	}

	/**
	 * Follows the same rule as fireCollectionChanged: only INSERT clears the cache before the
	 * listeners run.
	 */
	private static void fireComicChanged(EventType type, long libraryId,
			long collectionId, long comicId) {
		synchronized (listeners) {
			if (type == EventType.INSERT) {
				LibraryCacheHelper.clear();
			}
			for (LibraryDBListener listener : listeners) {
				listener.comicChanged(type, libraryId, collectionId, comicId);
			}
		}
	}

	/**
	 * Returns null until some method has called open(), and may return a closed handle after
	 * close(). It takes no lock.
	 */
	public SQLiteDatabase getDatabase() {
		return database;
	}

	/**
	 * Upserts a library keyed on the formatted path and the provider name. An existing row is
	 * rewritten only when its update values differ, and an UPDATE event fires only when the whole
	 * Library objects differ too. A new row fires INSERT, and in both branches the argument
	 * receives the row id.
	 */
	public void insertLibrary(final Library library) {
		WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		open();
		String path = library.getPath();
		path = formatPath(path);
		String providerName = library.getProviderType().name();
		// findLibrary takes the read lock while this thread holds the write lock, which
		// ReentrantReadWriteLock allows.
		Library existingLibrary = findLibrary(path, providerName);
		if (existingLibrary != null) {
			ContentValues values = library.toUpdateValues();
			library.setLibraryId(existingLibrary.getId());
			ContentValues existingValues = existingLibrary.toUpdateValues();
			// Skips the write when no update column changed, so saving an unchanged library issues
			// no UPDATE statement.
			if (!existingValues.equals(values)) {
				// The formatted path is bound as an argument, and SQLite's LIKE compares ASCII
				// letters without regard to case.
				database.update("library", values, "PATH LIKE ?"
						+ " AND " + "PROVIDER LIKE ?",
						new String[] { path, providerName });
				if (!existingLibrary.equals(library)) {
					fireLibraryChanged(EventType.UPDATE, library.getId());
				}
			}
		} else {
			ContentValues values = library.toContentValues();
			long insertedId = database.insert("library", null, values);
			library.setLibraryId(insertedId);
			fireLibraryChanged(EventType.INSERT, library.getId());
		}
		writeLock.unlock();
	}

	/**
	 * Returns true only when a new row was inserted. Grouped collections are not written at all
	 * and yield false. For a plain collection, an existing row lends its ids to the argument; a
	 * new row gives the argument a one-element list holding the inserted id.
	 */
	public boolean insertCollection(final Collection collection) {
		WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		boolean isNew = false;

		List<Long> collectionIds = collection.getCollectionIds();
		if (!collection.isGroupedCollection()) {
			// A non-grouped collection must carry at least one id, because get(0) throws on an
			// empty list. This first id is the one reported in UPDATE events.
			Long collectionId = collectionIds.get(0);

			open();
			String path = collection.getPath();
			path = formatPath(path);
			long libraryId = collection.getLibraryId();
			Collection existingCollection = findCollection(path, libraryId);
			if (existingCollection != null) {
				ContentValues values = collection.toUpdateValues();
				collection.setCollectionIds(existingCollection
						.getCollectionIds());
				ContentValues existingValues = existingCollection
						.toUpdateValues();
				if (!existingValues.equals(values)) {
					database.update("collection", values, "PATH LIKE ?"
							+ " AND " + "LIBRARY_ID"
							+ " = " + libraryId, new String[] { path });
					if (!existingCollection.equals(collection)) {
						fireCollectionChanged(EventType.UPDATE,
								collection.getLibraryId(), collectionId);
					}
				}
			} else {
				isNew = true;
				ContentValues values = collection.toContentValues();
				long insertedId = database.insert("collection", null, values);
				// Collections.singletonList is immutable, so later code must replace this list
				// rather than add to it.
				collection.setCollectionIds(Collections
						.singletonList(insertedId));
				fireCollectionChanged(EventType.INSERT,
						collection.getLibraryId(), insertedId);
			}
		}
		writeLock.unlock();
		return isNew;
	}

	/**
	 * Upserts a comic keyed on the formatted path and collection id, as insertLibrary does for
	 * libraries. A finally block releases the write lock even when cover creation or SQL throws. A
	 * cover is built only for a new comic, through comic.getCover. That call runs while the write
	 * lock is held, so every other database call waits for it. Returns true only for an insert.
	 */
	public boolean insertComic(final Comic comic, final Provider provider,
			Context context, File cacheFolder, CoverGeneration coverGenerationMode,
			LibraryProgressItem downloadProgress) {
		WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		boolean isNew = false;
		try {

		open();
		String path = comic.getPath();
		path = formatPath(path);
		long collectionId = comic.getCollectionId();
		Comic existingComic = findComic(path, collectionId);
		if (existingComic != null) {
			ContentValues values = comic.toUpdateValues();
			comic.setComicId(existingComic.getComicId());
			ContentValues existingValues = existingComic.toUpdateValues();
			if (!existingValues.equals(values)) {
				database.update("comic", values, "PATH LIKE ?"
						+ " AND " + "COLLECTION_ID"
						+ " = " + collectionId, new String[] { path });
				if (!existingComic.equals(comic)) {
					fireComicChanged(EventType.UPDATE, comic.getLibraryId(),
							comic.getCollectionId(), comic.getComicId());
				}
			}
		} else {
			isNew = true;
			ContentValues values = comic.toContentValues();
			// The cover is computed first and put into the same insert, so the new row is written
			// with its COVER value in one statement; a null cover stores NULL.
			byte[] cover = comic.getCover(provider, context, cacheFolder,
					coverGenerationMode, downloadProgress);
			// The bytes go only into the row values; the comic object's own cover field is
			// cleared.
			comic.setCoverBytes(null);
			values.put("COVER", cover);
			long insertedId = database.insert("comic", null, values);
			comic.setComicId(insertedId);
			fireComicChanged(EventType.INSERT, comic.getLibraryId(),
					comic.getCollectionId(), comic.getComicId());
		}
		} finally {
			writeLock.unlock();
		}
		return isNew;
	}

	/**
	 * Upserts a recent entry keyed on comic id alone. Only the insert branch calls purgeRecent,
	 * which retakes the write lock reentrantly.
	 */
	public void insertRecent(final Recent recent) {
		WriteLock writeLock = lock.writeLock();
		writeLock.lock();

		open();
		Recent existingRecent = findRecent(recent.getComicId());
		if (existingRecent != null) {
			ContentValues values = recent.toUpdateValues();
			recent.setRecentId(existingRecent.getRecentId());
			ContentValues existingValues = existingRecent.toUpdateValues();
			if (!existingValues.equals(values)) {
				// Rewrites only the update columns, and only when they differ from the stored
				// ones.
				database.update("recent", values, "COMIC_ID = "
						+ "\"" + recent.getComicId() + "\"", null);
			}
		} else {
			ContentValues values = recent.toContentValues();
			long insertedId = database.insert("recent", null, values);
			recent.setRecentId(insertedId);
			purgeRecent();
		}
		writeLock.unlock();
	}

	/**
	 * Upserts a bookmark keyed on comic id and page string. When the comic had no bookmark before
	 * this call, its cached ComicItem and folder-view item are flagged as bookmarked. Views built
	 * from LibraryCacheHelper then show the flag without a reload.
	 */
	public void insertBookmark(long comicId, Bookmark bookmark) {
		WriteLock writeLock = lock.writeLock();
		writeLock.lock();

		open();
		Bookmark existingBookmark = findBookmark(comicId,
				bookmark.getCurrentPage());
		// Read before the insert, so an empty list means this is the comic's first bookmark. Read
		// afterwards, it would always contain at least one.
		List<Bookmark> existingBookmarks = listOfBookmark(comicId);
		if (existingBookmark != null) {
			ContentValues values = bookmark.toUpdateValues();
			bookmark.setBookmarkId(existingBookmark.getBookmarkId());
			ContentValues existingValues = existingBookmark.toUpdateValues();
			if (!existingValues.equals(values)) {
				database.update("bookmark", values,
						"CURRENT_PAGE LIKE ?" + " AND "
								+ "COMIC_ID = " + comicId,
						new String[] { bookmark.getCurrentPage() });
			}
		} else {
			ContentValues values = bookmark.toContentValues();
			long insertedId = database.insert("bookmark", null, values);

			bookmark.setBookmarkId(insertedId);
		}

		// A comic can be cached both as a ComicItem of its collection and inside a FolderViewNode;
		// both copies are flagged. A comic absent from the cache is skipped.
		if (existingBookmarks == null || existingBookmarks.isEmpty()) {
			Comic comic = findComic(comicId);
			if (comic != null) {
				long collectionId = comic.getCollectionId();
				ComicItem comicItem = LibraryCacheHelper.getComicItem(
						collectionId, comicId);
				if (comicItem != null) {
					comicItem.setBookmarked(true);
				}
				FolderViewNode node = LibraryCacheHelper
						.getFolderViewComicNode(collectionId, comicId);
				if (node != null) {
					comicItem = node.getComicItem();
					if (comicItem != null) {
						comicItem.setBookmarked(true);
					}
				}
			}
		}
		writeLock.unlock();
	}

	/**
	 * Counts comic rows joined to their library; with onlyActive, only libraries whose ACTIVE
	 * column is 1 count. The number is the cursor's row count, and a failing count reads as 0.
	 */
	public int getComicCount(boolean onlyActive) {
		ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		int result = 0;
		String selectQuery = "SELECT C.LIBRARY_ID"
				+ " FROM comic C, library L WHERE C."
				+ "LIBRARY_ID" + " =  L."
				+ "_id";
		if (onlyActive) {
			selectQuery += " AND L." + "ACTIVE" + " = 1";
		}
		Cursor cursor = database.rawQuery(selectQuery, null);
		if (cursor != null) {
			result = getSafeCursorCount(cursor);
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * This method return the number of bookmark for a given comic Id.
	 * 
	 * @param comicId
	 *            the comic Id.
	 * @return the number of bookmark.
	 */
	public int getBookmarkCount(long comicId) {
		// The number is the cursor's row count; a failing getCount is logged and reads as 0.
		ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		int result = 0;
		String selectQuery = "SELECT B."
				+ "_id" + " FROM bookmark B WHERE B."
				+ "COMIC_ID" + " = " + comicId;
		Cursor cursor = database.rawQuery(selectQuery, null);
		if (cursor != null) {
			result = getSafeCursorCount(cursor);
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Works like getComicCount but keeps only libraries whose provider is FILE.
	 */
	public int getLocalComicCount(boolean onlyActive) {
		ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		int result = 0;
		String selectQuery = "SELECT C.LIBRARY_ID"
				+ " FROM comic C, library L WHERE C."
				+ "LIBRARY_ID" + " =  L."
				+ "_id" + " AND L."
				+ "PROVIDER" + " LIKE \""
				+ Type.FILE.name() + "\"";
		if (onlyActive) {
			selectQuery += " AND L." + "ACTIVE" + " = 1";
		}
		Cursor cursor = database.rawQuery(selectQuery, null);
		if (cursor != null) {
			result = getSafeCursorCount(cursor);
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Counterpart of getLocalComicCount: keeps libraries whose provider is not FILE.
	 */
	public int getNetworkComicCount(boolean onlyActive) {
		ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		int result = 0;
		String selectQuery = "SELECT C.LIBRARY_ID"
				+ " FROM comic C, library L WHERE C."
				+ "LIBRARY_ID" + " =  L."
				+ "_id" + " AND L."
				+ "PROVIDER" + " NOT LIKE \""
				+ Type.FILE.name() + "\"";
		if (onlyActive) {
			selectQuery += " AND L." + "ACTIVE" + " = 1";
		}
		Cursor cursor = database.rawQuery(selectQuery, null);
		if (cursor != null) {
			result = getSafeCursorCount(cursor);
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Returns the first recent row for the comic. It returns null when there is none or when the
	 * cursor fails.
	 */
	public Recent findRecent(long comicId) {
		ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		Recent result = null;

		Cursor cursor = database.query("recent", Recent.ALL_COLUMNS,
				"COMIC_ID = " + comicId, null, null, null, null);

		if (cursor != null && getSafeCursorCount(cursor) > 0) {
			if (safeMoveToNext(cursor)) {
				result = Recent.fromCursor(cursor);
			}
		}
		if (cursor != null) {
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Looks up a bookmark by row id and returns null when it is absent. deleteBookmark calls it to
	 * learn the comic id before the row is removed.
	 */
	public Bookmark findBookmark(long bookmarkId) {
		ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		Bookmark result = null;

		Cursor cursor = database.query("bookmark", Bookmark.ALL_COLUMNS,
				"_id = " + bookmarkId, null, null, null, null);

		if (cursor != null && getSafeCursorCount(cursor) > 0) {
			if (safeMoveToNext(cursor)) {
				result = Bookmark.fromCursor(cursor);
			}
		}
		if (cursor != null) {
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Reads one comic by row id, or null. Many write methods call it while holding the write lock.
	 */
	public Comic findComic(long comicId) {
		ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		Comic result = null;

		Cursor cursor = database.query("comic", Comic.ALL_COLUMNS, "_id = "
				+ comicId, null, null, null, null);

		if (cursor != null && getSafeCursorCount(cursor) > 0) {
			if (safeMoveToNext(cursor)) {
				result = Comic.fromCursor(cursor);
			}
		}
		if (cursor != null) {
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Finds a comic by path among libraries of the given provider type. The join to collection
	 * means a comic whose collection row is missing is not returned. The formatted path is tried
	 * first; if nothing matched and it lacks a trailing separator, it is tried again with one.
	 * Only the first row is used when several match.
	 */
	public Comic findComic(final String currentComicPath,
			final String providerType) {
		ReadLock readLock = lock.readLock();
		readLock.lock();
		Comic result = null;
		try {
		open();
		String path = formatPath(currentComicPath);
		String selectQuery = "SELECT "
				+ Comic.ALL_COLUMNS_STRING
				+ " FROM comic C, collection D, library L WHERE C.LIBRARY_ID =  L._id AND C.COLLECTION_ID =  D._id AND C.PATH LIKE ?"
				+ " AND L.PROVIDER LIKE ?";

		Cursor cursor = database.rawQuery(selectQuery, new String[] { path,
				providerType });
		// Retry example: a folder comic stored as /comics/Foo/ is not matched by /comics/Foo, so
		// the second query binds /comics/Foo/. A path that already ends with the separator is not
		// retried.
		if (cursor != null && getSafeCursorCount(cursor) == 0 && path != null
				&& !path.endsWith(File.separator)) {
			safeClose(cursor);
			cursor = database.rawQuery(selectQuery, new String[] {
					path + File.separator, providerType });
		}
		if (cursor != null && getSafeCursorCount(cursor) > 0) {
			if (safeMoveToNext(cursor)) {
				result = Comic.fromCursor(cursor);
			}
		}
		if (cursor != null) {
			safeClose(cursor);
		}
		} finally {
			readLock.unlock();
		}
		return result;
	}

	/**
	 * Returns every comic with this path in any library or collection, using the same
	 * trailing-separator retry, and an empty list when none matches. updateComicCover(Context,
	 * String, Bitmap) relies on it to reach every row that shares a path.
	 */
	public List<Comic> findComics(final String path) {
		ReadLock readLock = lock.readLock();
		readLock.lock();
		List<Comic> result = new ArrayList<Comic>();
		try {
		open();
		String internalPath = formatPath(path);
		Cursor cursor = database.query("comic", Comic.ALL_COLUMNS, "PATH LIKE ?",
				new String[] { internalPath }, null, null, null);
		if (cursor != null && getSafeCursorCount(cursor) == 0
				&& internalPath != null && !internalPath.endsWith(File.separator)) {
			safeClose(cursor);
			cursor = database.query("comic", Comic.ALL_COLUMNS,
					"PATH LIKE ?", new String[] { internalPath
							+ File.separator }, null, null, null);
		}
		if (cursor != null && getSafeCursorCount(cursor) > 0) {
			while (safeMoveToNext(cursor)) {
				Comic c = Comic.fromCursor(cursor);
				result.add(c);
			}
		}
		if (cursor != null) {
			safeClose(cursor);
		}
		} finally {
			readLock.unlock();
		}
		return result;
	}

	/**
	 * Matches a path within one collection, with the trailing-separator retry. insertComic uses it
	 * to choose between update and insert.
	 */
	public Comic findComic(final String path, long collectionId) {
		ReadLock readLock = lock.readLock();
		readLock.lock();
		Comic result = null;
		try {
		open();
		String internalPath = formatPath(path);
		Cursor cursor = database.query("comic", Comic.ALL_COLUMNS, "PATH LIKE ?"
				+ " AND "
				+ "COLLECTION_ID" + " = " + collectionId,
				new String[] { internalPath }, null, null, null, null);
		if (cursor != null && getSafeCursorCount(cursor) == 0
				&& internalPath != null && !internalPath.endsWith(File.separator)) {
			safeClose(cursor);
			cursor = database.query("comic", Comic.ALL_COLUMNS,
					"PATH LIKE ?"
							+ " AND " + "COLLECTION_ID" + " = "
							+ collectionId,
					new String[] { internalPath + File.separator },
					null, null, null, null);
		}
		if (cursor != null && getSafeCursorCount(cursor) > 0) {
			if (safeMoveToNext(cursor)) {
				result = Comic.fromCursor(cursor);
			}
		}
		if (cursor != null) {
			safeClose(cursor);
		}
		} finally {
			readLock.unlock();
		}
		return result;
	}

	/**
	 * This method return all bookmark for a given comic Id.
	 * 
	 * @param comicId
	 *            the comic Id.
	 * @return the list of bookmark.
	 */
	public List<Bookmark> listOfBookmark(long comicId) {
		ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		// The list is always created here, so callers get an empty list rather than null when the
		// comic has no bookmark.
		List<Bookmark> result = new ArrayList<Bookmark>();

		Cursor cursor = database.query("bookmark", Bookmark.ALL_COLUMNS,
				"COMIC_ID = " + comicId, null, null, null, null);
		if (cursor != null && getSafeCursorCount(cursor) > 0) {
			if (cursor != null && getSafeCursorCount(cursor) > 0) {
				while (safeMoveToNext(cursor)) {
					Bookmark b = Bookmark.fromCursor(cursor);
					result.add(b);
				}
			}
		}
		if (cursor != null) {
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * This method returns the latest read comics.
	 * 
	 * @param limit
	 *            the maximum number of returned comics.
	 * @return the list of recent comics.
	 */
	public List<Recent> listOfRecent(int limit) {
		ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		List<Recent> result = new ArrayList<Recent>();
		// The subquery picks the ROWIDs of the limit newest rows by CREATION_DATE, and the outer
		// query sorts them newest first. Example: with 100 rows and limit 10, the result holds the
		// 10 latest. SQLite treats a negative LIMIT as no limit.
		String where = "ROWID IN (select ROWID "
				+ " from " + "recent" + " order by " + "CREATION_DATE" + " DESC LIMIT "
				+ limit + ")";
		Cursor cursor = database.query("recent", Recent.ALL_COLUMNS, where,
				null, null, null, "CREATION_DATE" + " DESC");
		if (cursor != null && getSafeCursorCount(cursor) > 0) {
			if (cursor != null && getSafeCursorCount(cursor) > 0) {
				while (safeMoveToNext(cursor)) {
					Recent b = Recent.fromCursor(cursor);
					result.add(b);
				}
			}
		}
		if (cursor != null) {
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * This method return the bookmark for a given comic Id and current page.
	 * 
	 * @param comicId
	 *            the comic Id.
	 * @param currentPage
	 *            the current page.
	 * @return the bookmark.
	 */
	public Bookmark findBookmark(long comicId, String currentPage) {
		ReadLock readLock = lock.readLock();
		readLock.lock();
		Bookmark result = null;
		try {
		open();

		// The page string is matched with LIKE, so the match ignores ASCII letter case.
		Cursor cursor = database.query("bookmark", Bookmark.ALL_COLUMNS,
				"CURRENT_PAGE LIKE ?" + " AND "
						+ "COMIC_ID" + " = " + comicId,
						new String[] { currentPage }, null, null, null);
		if (cursor != null && getSafeCursorCount(cursor) > 0) { 
			if (safeMoveToNext(cursor)) {
				result = Bookmark.fromCursor(cursor);
			}
		}
		if (cursor != null) {
			safeClose(cursor);
		}
		} finally {
			readLock.unlock();
		}
		return result;
	}

	/**
	 * This method checks if the given comic Id have a bookmark or not.
	 * 
	 * @param comicId
	 *            the comic Id.
	 * @return true is the given comic Id have already a bookmark.
	 */
	public boolean hasBookmark(long comicId) {
		boolean bookmarked = false;
		ReadLock readLock = lock.readLock();
		readLock.lock();
		open();

		// Selects only the id column, so no cover is read, and the answer is true as soon as one
		// row exists.
		Cursor cursor = database.query("bookmark", Bookmark.ONLY_ID_COLUMN,
				"COMIC_ID = " + comicId, null, null, null, null);
		if (cursor != null && getSafeCursorCount(cursor) > 0) {
			if (safeMoveToNext(cursor)) {
				bookmarked = true;
			}
		}
		if (cursor != null) {
			safeClose(cursor);
		}
		readLock.unlock();
		return bookmarked;
	}

	/**
	 * Reads the comic's COVER blob and reports whether it is non-null. An empty blob still counts
	 * as a cover, and an unknown comic gives false.
	 */
	public boolean hasCover(long comicId) {
		boolean hasCover = false;
		ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		Cursor cursor = database.query("comic", Comic.ONLY_COVER_COLUMN,
				"_id = " + comicId, null, null, null, null);
		if (cursor != null && getSafeCursorCount(cursor) > 0) {
			if (safeMoveToNext(cursor)) {
				byte[] coverBytes = cursor.getBlob(0);
				if (coverBytes != null) {
					hasCover = true;
				}
			}
		}
		if (cursor != null) {
			safeClose(cursor);
		}
		readLock.unlock();
		return hasCover;
	}

	/**
	 * Decodes the stored cover through BitmapDecoderHelper. It returns null when the comic has no
	 * cover or when decoding throws; any Throwable, OutOfMemoryError included, is logged rather
	 * than thrown. The decoding options are released in finally on every path.
	 */
	public Bitmap findComicCover(long comicId) {
		Bitmap bitmap = null;
		byte[] coverBytes = findComicCoverData(comicId);
		if (coverBytes != null) {
			BitmapFactory.Options option = BitmapDecoderHelper
					.getDecodingOption(0, 0);
			try {
				bitmap = BitmapDecoderHelper.decodeByteArray(coverBytes, 0,
						coverBytes.length, option);
			} catch (Throwable e) {
				LOG.error("Error while decoding cover for comic Id : " + comicId, e);			
			} finally {
				BitmapDecoderHelper.clearDecodingOption(option);
			}
		}
		return bitmap;
	}

	/**
	 * Package-private access to the raw cover blob. Returns null when the comic is unknown or its
	 * COVER column is NULL.
	 */
	byte[] findComicCoverData(long comicId) {
		ReadLock readLock = lock.readLock();
		readLock.lock();
		open();

		byte[] coverBytes = null;

		Cursor cursor = database.query("comic", Comic.ONLY_COVER_COLUMN,
				"_id = " + comicId, null, null, null, null);
		if (cursor != null && getSafeCursorCount(cursor) > 0) {
			if (safeMoveToNext(cursor)) {
				coverBytes = cursor.getBlob(0);
			}
		}
		if (cursor != null) {
			safeClose(cursor);
		}
		readLock.unlock();
		return coverBytes;
	}

	/**
	 * This method will try to decode a bookmark cover using the current
	 * configuration.
	 * 
	 * @param bookmarkId
	 *            the bookmark Id of the cover.
	 * @return the cover.
	 */
	public Bitmap findBookmarkCover(long bookmarkId) {
		Bitmap bitmap = null;
		byte[] coverBytes = findBookmarkCoverData(bookmarkId);
		if (coverBytes != null) {
			// Uses the same decode-and-release sequence as findComicCover, here for the bookmark's
			// blob.
			BitmapFactory.Options option = BitmapDecoderHelper
					.getDecodingOption(0, 0);
			try {
				bitmap = BitmapDecoderHelper.decodeByteArray(coverBytes, 0,
						coverBytes.length, option);
			} catch (Throwable e) {
				LOG.error("Error while decoding cover for bookmark Id : "
						+ bookmarkId, e);
			} finally {
				BitmapDecoderHelper.clearDecodingOption(option);
			}
		}
		return bitmap;
	}

	/**
	 * This method will return the bookmark cover byte array for the given
	 * bookmark Id.
	 * 
	 * @param bookmarkId
	 *            the bookmark Id.
	 * @return the bookmark cover byte array.
	 */
	byte[] findBookmarkCoverData(long bookmarkId) {
		ReadLock readLock = lock.readLock();
		readLock.lock();
		open();

		// Stays null when the bookmark row is absent or its cover column is NULL.
		byte[] coverBytes = null;

		Cursor cursor = database.query("bookmark", Bookmark.ONLY_COVER_COLUMN,
				"_id = " + bookmarkId, null, null, null, null);
		if (cursor != null && getSafeCursorCount(cursor) > 0) {
			if (safeMoveToNext(cursor)) {
				coverBytes = cursor.getBlob(0);
			}
		}
		if (cursor != null) {
			safeClose(cursor);
		}
		readLock.unlock();
		return coverBytes;
	}

	/**
	 * Looks up a collection by formatted path inside one library, with the trailing-separator
	 * retry. insertCollection uses it to choose between update and insert.
	 */
	public Collection findCollection(final String path, long libraryId) {
		ReadLock readLock = lock.readLock();
		readLock.lock();
		Collection result = null;
		try {
		open();
		String internalPath = formatPath(path);
		Cursor cursor = database.query("collection",
				Collection.ALL_COLUMNS, "PATH LIKE ?"
						+ " AND " + "LIBRARY_ID" + " = "
						+ libraryId,
						new String[] { internalPath }, null, null, null, null);
		if (cursor != null && getSafeCursorCount(cursor) == 0
				&& internalPath != null && !internalPath.endsWith(File.separator)) {
			safeClose(cursor);
			cursor = database.query("collection",
					Collection.ALL_COLUMNS, "PATH LIKE ?"
							+ " AND "
							+ "LIBRARY_ID" + " = " + libraryId,
							new String[] { internalPath + File.separator },
							null, null, null, null);
		}
		if (cursor != null && getSafeCursorCount(cursor) > 0) {
			if (safeMoveToNext(cursor)) {
				result = Collection.fromCursor(cursor);
			}
		}
		if (cursor != null) {
			safeClose(cursor);
		}
		} finally {
			readLock.unlock();
		}
		return result;
	}

	/**
	 * Called from deleteCollection inside its transaction, taking the read lock reentrantly under
	 * the write lock.
	 */
	public Collection findCollection(long collectionId) {
		ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		Collection result = null;

		Cursor cursor = database.query("collection",
				Collection.ALL_COLUMNS, "_id = " + collectionId, null, null,
				null, null);
		if (cursor != null && getSafeCursorCount(cursor) > 0) {
			if (safeMoveToNext(cursor)) {
				result = Collection.fromCursor(cursor);
			}
		}
		if (cursor != null) {
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Finds a library by formatted path and provider name, with the trailing-separator retry. The
	 * provider name is matched with LIKE as well, so its ASCII letter case does not matter.
	 */
	public Library findLibrary(final String path, final String providerName) {
		ReadLock readLock = lock.readLock();
		readLock.lock();
		Library result = null;
		try {
		open();

		String internalPath = formatPath(path);
		Cursor cursor = database.query("library", Library.ALL_COLUMNS,
				"PATH LIKE ?" + " AND "
						+ "PROVIDER" + " LIKE ?",
						new String[] { internalPath, providerName }, null, null,
						null);
		if (cursor != null && getSafeCursorCount(cursor) == 0
				&& internalPath != null && !internalPath.endsWith(File.separator)) {
			safeClose(cursor);
			cursor = database.query("library", Library.ALL_COLUMNS, "PATH LIKE ?"
					+ " AND " + "PROVIDER" + " LIKE ?",
					new String[] { internalPath + File.separator, providerName },
					null, null, null);
		}
		if (cursor != null && getSafeCursorCount(cursor) > 0) {
			if (safeMoveToNext(cursor)) {
				result = Library.fromCursor(cursor);
			}
		}
		if (cursor != null) {
			safeClose(cursor);
		}
		} finally {
			readLock.unlock();
		}
		return result;
	}

	/**
	 * Removes rows of a library whose REFRESH_DATE is below refreshLimit, in one transaction so
	 * all deletions take effect or none do. Recents and bookmarks go first because their WHERE
	 * selects ids from the comic table, where those rows must still exist. The library row goes
	 * only if its own REFRESH_DATE is also below the limit. Example: refreshLimit 1000 removes a
	 * comic refreshed at 900 and keeps one refreshed at 1200.
	 */
	public void cleanLibrary(long libraryId, long refreshLimit) {
		WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		try {
		open();
		int deletedComic = 0;
		int deletedCollection = 0;
		int deletedLibrary = 0;
		database.beginTransaction();
		try {
			// Remove recents
			String where = "COMIC_ID IN (SELECT " + "_id" + " FROM "
					+ "comic" + " WHERE " + "LIBRARY_ID" + " = "
					+ libraryId + " AND " + "REFRESH_DATE" + " < " + refreshLimit + ")";
			database.delete("recent", where, null);

			// Remove bookmarks
			where = "COMIC_ID IN (SELECT " + "_id" + " FROM "
					+ "comic" + " WHERE " + "LIBRARY_ID" + " = "
					+ libraryId + " AND " + "REFRESH_DATE" + " < " + refreshLimit + ")";
			database.delete("bookmark", where, null);

			// Remove comics
			where = "LIBRARY_ID" + " = " + libraryId + " AND "
					+ "REFRESH_DATE" + " < " + refreshLimit;
			deletedComic = database.delete("comic", where, null);

			// Remove collections
			where = "LIBRARY_ID" + " = " + libraryId + " AND "
					+ "REFRESH_DATE" + " < " + refreshLimit;
			deletedCollection = database.delete("collection", where, null);

			// Remove library
			where = "_id" + " = " + libraryId + " AND "
					+ "REFRESH_DATE" + " < " + refreshLimit;
			deletedLibrary = database.delete("library", where, null);

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		// A deleted library fires DELETE, which clears the cache. Otherwise the cache is cleared
		// directly when any collection or comic row went away, and no listener is called.
		if (deletedLibrary > 0) {
			fireLibraryChanged(EventType.DELETE, libraryId);
		} else {
			if (deletedCollection > 0 || deletedComic > 0) {
				LibraryCacheHelper.clear();
			}
		}
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Runs the same sweep scoped to one collection: its recents, bookmarks and comics, then the
	 * collection row, each only when REFRESH_DATE is below refreshLimit. The library row is also
	 * tested and removed when its own REFRESH_DATE is below the limit.
	 */
	public void cleanLibrary(long libraryId, long collectionId,
			long refreshLimit) {
		WriteLock writeLock = lock.writeLock();
		writeLock.lock();		
		try {
		open();
		int deletedComic = 0;
		int deletedCollection = 0;
		int deletedLibrary = 0;
		database.beginTransaction();
		try {
			// Remove recents
			String where = "COMIC_ID IN (SELECT " + "_id" + " FROM "
					+ "comic" + " WHERE " + "COLLECTION_ID" + " = "
					+ collectionId + " AND " + "REFRESH_DATE" + " < " + refreshLimit + ")";
			database.delete("recent", where, null);

			// Remove bookmarks
			where = "COMIC_ID IN (SELECT " + "_id" + " FROM "
					+ "comic" + " WHERE " + "COLLECTION_ID" + " = "
					+ collectionId + " AND " + "REFRESH_DATE" + " < " + refreshLimit + ")";
			database.delete("bookmark", where, null);

			// Remove comics
			where = "LIBRARY_ID" + " = " + libraryId + " AND "
					+ "COLLECTION_ID" + " = " + collectionId + " AND "
					+ "REFRESH_DATE" + " < " + refreshLimit;
			deletedComic = database.delete("comic", where, null);

			// Remove collections
			where = "LIBRARY_ID" + " = " + libraryId + " AND "
					+ "_id" + " = " + collectionId + " AND "
					+ "REFRESH_DATE" + " < " + refreshLimit;
			deletedCollection = database.delete("collection", where, null);

			// Remove library
			where = "_id" + " = " + libraryId + " AND "
					+ "REFRESH_DATE" + " < " + refreshLimit;
			deletedLibrary = database.delete("library", where, null);

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		if (deletedLibrary > 0) {
			fireLibraryChanged(EventType.DELETE, libraryId);
		} else {
			if (deletedCollection > 0 || deletedComic > 0) {
				LibraryCacheHelper.clear();
			}
		}
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Returns all collections whose LIBRARY_ID equals the library's id, or an empty list.
	 */
	public List<Collection> listOfCollection(Library library) {
		ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		List<Collection> result = new ArrayList<Collection>();
		long libraryId = library.getId();
		Cursor cursor = database.query("collection",
				Collection.ALL_COLUMNS, "LIBRARY_ID" + " = "
						+ libraryId, null, null, null, null);
		if (cursor != null && getSafeCursorCount(cursor) > 0) {
			while (safeMoveToNext(cursor)) {
				Collection c = Collection.fromCursor(cursor);
				result.add(c);
			}
		}
		if (cursor != null) {
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Concatenates the comics of every id in the collection, in id-list order. Each id is queried
	 * under its own read lock, so the result is not one snapshot.
	 */
	public List<Comic> listOfComic(Collection collection) {
		List<Long> collectionIds = collection.getCollectionIds();
		return listOfComic(collectionIds);
	}

	/**
	 * A null id list gives an empty result.
	 */
	public List<Comic> listOfComic(List<Long> collectionIds) {
		List<Comic> result = new ArrayList<Comic>();
		if (collectionIds != null) {
			for (Long c : collectionIds) {
				List<Comic> comics = listOfComic(c.longValue());
				result.addAll(comics);
			}
		}
		return result;
	}

	/**
	 * Array form of the same concatenation; a null array gives an empty result.
	 */
	public List<Comic> listOfComic(long[] collectionIds) {
		List<Comic> result = new ArrayList<Comic>();
		if (collectionIds != null) {
			for (long c : collectionIds) {
				List<Comic> comics = listOfComic(c);
				result.addAll(comics);
			}
		}
		return result;
	}

	/**
	 * Returns the comics of one collection in database order, unsorted. Callers that need reading
	 * order sort the list, as getNextComic does.
	 */
	public List<Comic> listOfComic(long collectionId) {
		ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		List<Comic> result = new ArrayList<Comic>();
		Cursor cursor = database.query("comic", Comic.ALL_COLUMNS,
				"COLLECTION_ID" + " = " + collectionId, null, null, null, null);
		if (cursor != null && getSafeCursorCount(cursor) > 0) {
			while (safeMoveToNext(cursor)) {
				Comic c = Comic.fromCursor(cursor);
				result.add(c);
			}
		}
		if (cursor != null) {
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Uses the same selection as listOfComic(long), but only the _id column is read.
	 */
	public List<Long> listOfComicId(long collectionId) {
		ReadLock readLock = lock.readLock();
		readLock.lock();		
		open();
		List<Long> result = new ArrayList<Long>();
		Cursor cursor = database.query("comic", new String[]{"_id"},
				"COLLECTION_ID" + " = " + collectionId, null, null, null, null);
		if (cursor != null && getSafeCursorCount(cursor) > 0) {
			while (safeMoveToNext(cursor)) {
				Long c = cursor.getLong(0);
				result.add(c);
			}
		}
		if (cursor != null) {
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * With onlyActive the WHERE keeps ACTIVE = 1; otherwise a null WHERE returns every library.
	 */
	public List<Library> listOfLibrary(boolean onlyActive) {
		ReadLock readLock = lock.readLock();
		readLock.lock();		
		open();
		List<Library> result = new ArrayList<Library>();
		String where = null;
		if (onlyActive) {
			where = "ACTIVE" + " = 1";
		}

		Cursor cursor = database.query("library",
				Library.ALL_COLUMNS, where, null, null, null, null);
		if (cursor != null && getSafeCursorCount(cursor) > 0) {
			while (safeMoveToNext(cursor)) {
				Library c = Library.fromCursor(cursor);
				result.add(c);
			}
		}
		if (cursor != null) {
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Returns libraries whose provider is FILE, optionally only active ones. The literal is
	 * written with single quotes, the SQL string form.
	 */
	public List<Library> listOfLocalLibrary(boolean onlyActive) {
		ReadLock readLock = lock.readLock();
		readLock.lock();		
		open();
		List<Library> result = new ArrayList<Library>();
		String where;
		if (onlyActive) {
			where = "ACTIVE" + " = 1 AND "
					+ "PROVIDER" + " LIKE '"
					+ Type.FILE.name() + "'";
		} else {
			where = "PROVIDER" + " LIKE '" + Type.FILE.name()
					+ "'";
		}

		Cursor cursor = database.query("library",
				Library.ALL_COLUMNS, where, null, null, null, null);
		if (cursor != null && getSafeCursorCount(cursor) > 0) {
			while (safeMoveToNext(cursor)) {
				Library c = Library.fromCursor(cursor);
				result.add(c);
			}
		}
		if (cursor != null) {
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Counterpart of listOfLocalLibrary: returns libraries whose provider is not FILE.
	 */
	public List<Library> listOfNetworkLibrary(boolean onlyActive) {
		ReadLock readLock = lock.readLock();
		readLock.lock();		
		open();
		List<Library> result = new ArrayList<Library>();
		String where;
		if (onlyActive) {
			where = "ACTIVE" + " = 1 AND "
					+ "PROVIDER" + " NOT LIKE '"
					+ Type.FILE.name() + "'";
		} else {
			where = "PROVIDER" + " NOT LIKE '" + Type.FILE.name()
					+ "'";
		}

		Cursor cursor = database.query("library",
				Library.ALL_COLUMNS, where, null, null, null, null);
		if (cursor != null && getSafeCursorCount(cursor) > 0) {
			while (safeMoveToNext(cursor)) {
				Library c = Library.fromCursor(cursor);
				result.add(c);
			}
		}
		if (cursor != null) {
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Joins collections to their library so onlyActive can filter on L.ACTIVE. C.* hands
	 * Collection.fromCursor the collection columns alone.
	 */
	public List<Collection> listOfCollection(boolean onlyActive) {
		ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		List<Collection> result = new ArrayList<Collection>();
		String selectQuery = "SELECT C.* FROM collection C, library L WHERE C."
				+ "LIBRARY_ID" + " =  L."
				+ "_id";
		if (onlyActive) {
			selectQuery += " AND L." + "ACTIVE" + " = 1";
		}
		Cursor cursor = database.rawQuery(selectQuery, null);
		if (cursor != null && getSafeCursorCount(cursor) > 0) {
			while (safeMoveToNext(cursor)) {
				Collection c = Collection.fromCursor(cursor);
				result.add(c);
			}
		}
		if (cursor != null) {
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Deletes a library and every row tied to it by LIBRARY_ID in one transaction, child tables
	 * before the library row. DELETE is fired after the transaction ends, even when no library row
	 * matched. Returns the number of library rows removed.
	 */
	public int deleteLibrary(long libraryId) {
		WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		int deleted = 0;
		try {
		open();
		database.beginTransaction();
		try {
			// Remove recents
			String where = "LIBRARY_ID" + " = " + libraryId;
			database.delete("recent", where, null);

			// Remove bookmarks
			where = "LIBRARY_ID" + " = " + libraryId;
			database.delete("bookmark", where, null);

			// Remove comics
			where = "LIBRARY_ID" + " = " + libraryId;
			database.delete("comic", where, null);

			// Remove collections
			where = "LIBRARY_ID" + " = " + libraryId;
			database.delete("collection", where, null);

			// Last phase to remove library
			where = "_id" + " = " + libraryId;
			deleted = database.delete("library", where, null);

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		fireLibraryChanged(EventType.DELETE, libraryId);
		} finally {
			writeLock.unlock();
		}
		return deleted;
	}

	/**
	 * Deletes files on disk, not database rows. Each comic's file or folder is removed through
	 * deleteComicFiles, then the collection folder is deleted if it still exists as a directory;
	 * File.delete removes only an empty directory. The result is false when any comic deletion
	 * failed and ignores the folder outcome. An unknown collection gives true.
	 */
	public boolean deleteCollectionFiles(long collectionId) {
		boolean deleted = true;
		Collection collection = findCollection(collectionId);
		if (collection != null) {
			List<Comic> comics = listOfComic(collectionId);
			if (comics != null) {
				for (Comic comic : comics) {
					boolean fileDeleted = deleteComicFiles(comic);
					if (!fileDeleted) {
						deleted = false;
					}
				}
			}
			String path = collection.getPath();
			if (path != null) {
				File folder = new File(path);
				if (folder.exists() && folder.isDirectory()) {
					folder.delete();
				}
			}
		}
		return deleted;
	}

	/**
	 * Returns false when the comic row is missing.
	 */
	public boolean deleteComicFiles(long comicId) {
		boolean deleted = false;
		Comic comic = findComic(comicId);
		if (comic != null) {
			deleted = deleteComicFiles(comic);
		}
		return deleted;
	}

	/**
	 * Uses CoreHelper.deleteComicsFile for a plain file and deleteComicsFolder for a directory. A
	 * null path or a path that does not exist gives false.
	 */
	private boolean deleteComicFiles(Comic comic) {
		boolean deleted = false;
		if (comic != null) {
			String path = comic.getPath();
			if (path != null) {
				File fileOrDirectory = new File(path);
				if (fileOrDirectory.exists()) {
					if (fileOrDirectory.isFile()) {
						deleted = CoreHelper.deleteComicsFile(fileOrDirectory);
					} else if (fileOrDirectory.isDirectory()) {
						deleted = CoreHelper.deleteComicsFolder(fileOrDirectory);
					}
				}
			}
		}
		return deleted;
	}

	/**
	 * Deletes a collection with its recents, bookmarks and comics in one transaction, matching on
	 * COLLECTION_ID. Returns the number of collection rows removed, 0 for an unknown id. The
	 * DELETE event is sent from inside the transaction, before it commits.
	 */
	public int deleteCollection(long collectionId) {
		WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		int deleted = 0;
		try {
		open();
		database.beginTransaction();
		try {
			Collection collection = findCollection(collectionId);
			if (collection != null) {
				// Remove recents
				String where = "COLLECTION_ID" + " = " + collectionId;
				database.delete("recent", where, null);

				// Remove bookmarks
				where = "COLLECTION_ID" + " = " + collectionId;
				database.delete("bookmark", where, null);

				// Remove comics
				where = "COLLECTION_ID" + " = " + collectionId;
				database.delete("comic", where, null);

				// Last phase to remove collection
				where = "_id" + " = " + collectionId;
				deleted = database.delete("collection", where,
						null);
				fireCollectionChanged(EventType.DELETE,
						collection.getLibraryId(), collectionId);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		} finally {
			writeLock.unlock();
		}
		return deleted;
	}

	/**
	 * Deletes the comic row, then its bookmarks and recents, without a transaction. An unknown id
	 * deletes nothing and fires nothing.
	 */
	public int deleteComic(long comicId) {
		WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		open();
		int deleted = 0;
		// Read before deletion because the event needs the comic's library and collection ids,
		// which are gone once the row is removed.
		Comic comic = findComic(comicId);
		if (comic != null) {
			String where = "_id" + " = " + comicId;
			deleted = database.delete("comic", where, null);

			where = "COMIC_ID" + " = " + comicId;
			database.delete("bookmark", where, null);

			where = "COMIC_ID" + " = " + comicId;
			database.delete("recent", where, null);

			fireComicChanged(EventType.DELETE, comic.getLibraryId(),
					comic.getCollectionId(), comicId);
		}
		writeLock.unlock();
		return deleted;
	}

	/**
	 * Deletes by row id even if the lookup found nothing. The bookmark is read first to learn its
	 * comic. If that comic has no bookmark left, its cached items are flagged as not bookmarked,
	 * mirroring insertBookmark.
	 */
	public int deleteBookmark(long bookmarkId) {
		WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		open();
		int deleted = 0;
		Bookmark bookmark = findBookmark(bookmarkId);
		String where = "_id" + " = " + bookmarkId;
		deleted = database.delete("bookmark", where, null);
		if (bookmark != null) {
			long comicId = bookmark.getComicId();
			List<Bookmark> bookmarks = listOfBookmark(comicId);
			if (bookmarks == null || bookmarks.isEmpty()) {
				Comic comic = findComic(comicId);
				if (comic != null) {
					long collectionId = comic.getCollectionId();
					ComicItem comicItem = LibraryCacheHelper.getComicItem(
							collectionId, comicId);
					if (comicItem != null) {
						comicItem.setBookmarked(false);
					}
					FolderViewNode node = LibraryCacheHelper
							.getFolderViewComicNode(collectionId, comicId);
					if (node != null) {
						comicItem = node.getComicItem();
						if (comicItem != null) {
							comicItem.setBookmarked(false);
						}
					}
				}
			}
		}
		writeLock.unlock();
		return deleted;
	}

	/**
	 * Counts recent rows and, only above twice MAX_RECENT_ITEMS_COUNT, deletes all but the newest
	 * MAX_RECENT_ITEMS_COUNT by CREATION_DATE. Example: at 129 rows, 65 are deleted and 64 remain;
	 * at 128 nothing happens. Returns the number of rows removed.
	 */
	public int purgeRecent() {
		WriteLock writeLock = lock.writeLock();
		writeLock.lock();	
		open();
		int deleted = 0;
		Cursor cursor = database.query("recent", new String[]{"_id"},
				null, null, null, null, null);
		int recentCount = 0;
		if (cursor != null) {
			recentCount = getSafeCursorCount(cursor);
			safeClose(cursor);
		}
		if (recentCount > MAX_RECENT_ITEMS_COUNT * 2) {
			String where = "ROWID NOT IN (select ROWID "
					+ " from " + "recent" + " order by " + "CREATION_DATE" + " DESC LIMIT "
					+ MAX_RECENT_ITEMS_COUNT + ")";
			deleted = database.delete("recent", where, null);
		}
		writeLock.unlock();
		return deleted;
	}

	/**
	 * Starts a download for every comic of each listed collection and skips unknown ids. Each
	 * comic goes through downloadComic, which passes the transfer to CoreHelper.
	 */
	public void downloadCollection(Activity activity, long[] collectionIds,
			View view) {
		for (long collectionId : collectionIds) {
			Collection collection = findCollection(collectionId);
			if (collection != null) {
				List<Comic> comics = listOfComic(collection);
				if (comics != null) {
					for (Comic comic : comics) {
						downloadComic(activity, comic, view);
					}
				}
			}
		}
	}

	/**
	 * An unknown id yields null, which downloadComic ignores.
	 */
	public void downloadComic(Activity activity, long comicId, View view) {
		Comic comic = findComic(comicId);
		downloadComic(activity, comic, view);
	}

	/**
	 * Resolves the comic's library to build and initialise the matching Provider; a comic whose
	 * library is gone is ignored. If the path names an archive that CompressedFileManager
	 * supports, the single entry named by the comic's first page is downloaded. Otherwise every
	 * entry under the path is listed and passed with the comic name to CoreHelper.downloadFiles.
	 * Both branches show a toast naming the download folder when CoreHelper runs the callback.
	 */
	public void downloadComic(final Activity activity, final Comic comic,
			final View view) {
		if (comic != null) {
			long libraryId = comic.getLibraryId();
			Library library = findLibrary(libraryId);
			if (library != null) {
				Type providerType = library.getProviderType();
				Provider provider = ProviderFactory.getProvider(providerType);
				provider.init(activity, library.getProviderExtra(), null);

				String firstPage = comic.getFirstPage();
				String path = comic.getPath();
				ProviderEntry file = provider.getFile(path, view);
				boolean compressedFiles = CompressedFileManager
						.isSupported(file);
				if (compressedFiles) {
					file = provider.getFile(firstPage, view);
					if (file != null) {
						final String downloadFolder = CoreHelper
								.getComicsDownloadFolder();
						CoreHelper.downloadFile(activity, downloadFolder, file,
								new Runnable() {

							@Override
							public void run() {
								CoreHelper.showToast(
										view,
										comic.getName()
										+ " downloaded in "
										+ downloadFolder);
							}
						});
					}
				} else {
					ProviderEntry[] files = provider.getFiles(path, view);
					if (files != null) {
						// Gives downloadFiles the entries in WindowsExplorerFilenameComparator
						// order rather than provider order.
						Arrays.sort(files,
								WindowsExplorerFilenameComparator.INSTANCE);
					}
					if (files != null) {
						final String downloadFolder = CoreHelper
								.getComicsDownloadFolder();
						CoreHelper.downloadFiles(activity, downloadFolder,
								comic.getName(), files, new Runnable() {

							@Override
							public void run() {
								CoreHelper.showToast(
										view,
										comic.getName()
										+ " downloaded in "
										+ downloadFolder);
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Reads one library by row id, or null.
	 */
	public Library findLibrary(long selectedlibraryId) {
		ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		Library result = null;
		Cursor cursor = database.query("library",
				Library.ALL_COLUMNS, "_id = " + selectedlibraryId, null, null,
				null, null);
		if (cursor != null && getSafeCursorCount(cursor) > 0) {
			if (safeMoveToNext(cursor)) {
				result = Library.fromCursor(cursor);
			}
		}
		if (cursor != null) {
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Writes a cover only when the bitmap is usable and either forceCover is set or the comic has
	 * none yet. createCover runs under the write lock. A null or empty result leaves the row
	 * unchanged.
	 */
	public void updateComicCover(Context context, long comicId, Bitmap bitmap,
			boolean forceCover) {
		WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		open();
		if (bitmap != null && !bitmap.isRecycled()) {
			if (forceCover || !hasCover(comicId)) {
				byte[] coverBytes = createCover(context, bitmap);
				if (coverBytes != null && coverBytes.length > 0) {
					ContentValues comicValues = new ContentValues();
					comicValues.put("COVER", coverBytes);

					database.update("comic", comicValues,
							"_id = " + comicId, null);
				}
			}
		}
		writeLock.unlock();
	}

	/**
	 * @return the bitmap sized and compressed as the library's covers are, or null
	 */
	public static byte[] createCover(Context context, Bitmap bitmap) {
		// Create cover
		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		// The cover box is a third of the display's shorter side wide, at a 2:3 width-to-height
		// ratio. Example: on a 1080 by 1920 display maxWidth is 360 and maxHeight 540. Integer
		// division truncates, so a shorter side of 1000 gives 333 and 499.
		final int maxWidth = Math.min(display.getWidth(),
				display.getHeight()) / 3;
		final int maxHeight = (3 * maxWidth) / 2;
		// Fits the bitmap into that box with no border cropping and no double-page rotation.
		bitmap = BitmapDecoderHelper.decode(bitmap, maxWidth, maxHeight,
				1f, FittingType.FIT_TO_SCREEN, BorderCropping.NO,
				RotateDoublePages.NO, ScaleFilter.ANDROID_INTERNAL,
				null);
		if (bitmap == null) {
			return null;
		}
		// The buffer starts at Comic.BITMAP_COMPRESSION_BUFFER_SIZE and grows as needed; the bytes
		// are JPEG at Comic.COVER_COMPRESSION_QUALITY.
		final ByteArrayOutputStream stream = new ByteArrayOutputStream(
				Comic.BITMAP_COMPRESSION_BUFFER_SIZE);
		bitmap.compress(CompressFormat.JPEG, Comic.COVER_COMPRESSION_QUALITY, stream);
		return stream.toByteArray();
	}

	/**
	 * Sets a cover on every comic row sharing this path that has none yet; this method never
	 * overwrites a cover. A fresh cover is encoded for each such row.
	 */
	public void updateComicCover(Context context, String comicPath,
			Bitmap bitmap) {
		WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		open();
		if (bitmap != null && !bitmap.isRecycled()) {
			List<Comic> comicToUpdates = findComics(comicPath);
			for (Comic comicToUpdate : comicToUpdates) {
				long comicId = comicToUpdate.getComicId();
				if (!hasCover(comicId)) {
					byte[] coverBytes = createCover(context, bitmap);
					if (coverBytes != null && coverBytes.length > 0) {
						ContentValues comicValues = new ContentValues();
						comicValues.put("COVER", coverBytes);

						database.update("comic", comicValues,
								"_id = " + comicId, null);
					}
				}
			}
		}
		writeLock.unlock();
	}

	/**
	 * Records reading progress on every comic row matching the formatted path, in any collection.
	 * ALREADY_READ is set to 1 when complete is true and left untouched otherwise, so this method
	 * never clears it. LAST_READ_DATE is the current time in milliseconds.
	 */
	public void updateComicStat(Context context, final String comicPath,
			final String currentPage, final int currentPageIndex,
			boolean complete, final int pageCount) {
		WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		open();
		ContentValues comicValues = new ContentValues();
		String updatePath = formatPath(comicPath);
		comicValues.put("CURRENT_PAGE", currentPage);
		comicValues.put("CURRENT_PAGE_INDEX", Integer.valueOf(currentPageIndex));
		comicValues.put("PAGE_COUNT", Integer.valueOf(pageCount));
		if (complete) {
			comicValues.put("ALREADY_READ", Integer.valueOf(1));
		}
		comicValues.put("LAST_READ_DATE", Long.valueOf(System.currentTimeMillis()));
		int update = database.update("comic", comicValues, "PATH LIKE ?",
				new String[] { updatePath });
		// Retries with a trailing separator only when the first update touched no row, as the
		// lookups do.
		if (update == 0 && updatePath != null && !updatePath.endsWith(File.separator)) {
			database.update("comic", comicValues, "PATH LIKE ?",
					new String[] { updatePath + File.separator });
		}
		writeLock.unlock();
	}

	/**
	 * Updates the row and then both cached views of the comic, so views built from
	 * LibraryCacheHelper show the change without a reload. No listener is notified.
	 */
	public void updateComicRead(long comicId, boolean read) {
		WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		open();
		ContentValues comicValues = new ContentValues();
		comicValues.put("ALREADY_READ", Integer.valueOf(read ? 1 : 0));

		database.update("comic", comicValues, "_id = " + comicId,
				null);

		Comic comic = findComic(comicId);
		if (comic != null) {
			ComicItem item = LibraryCacheHelper.getComicItem(
					comic.getCollectionId(), comicId);
			if (item != null) {
				item.setAlreadyRead(read);
			}
			FolderViewNode node = LibraryCacheHelper
					.getFolderViewComicNode(comic.getCollectionId(), comicId);
			if (node != null) {
				node.setAlreadyRead(read);
			}
		}
		writeLock.unlock();
	}

	/**
	 * Sets ALREADY_READ with one UPDATE per comic and no transaction. It then updates the cached
	 * group and folder node of the collection; cached items of the individual comics are left as
	 * they are.
	 */
	public void updateCollectionRead(long collectionId, boolean read) {
		WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		open();
		List<Comic> comics = listOfComic(collectionId);
		for (Comic comic : comics) {
			if (comic != null) {
				ContentValues comicValues = new ContentValues();
				comicValues.put("ALREADY_READ", Integer.valueOf(read ? 1 : 0));

				database.update("comic", comicValues,
						"_id = " + comic.getComicId(), null);
			}
		}
		ComicGroup group = LibraryCacheHelper.getComicGroup(collectionId);
		if (group != null) {
			group.setAlreadyRead(read);
		}
		FolderViewNode node = LibraryCacheHelper
				.getFolderViewCollectionNode(collectionId);
		if (node != null) {
			node.setAlreadyRead(read);
		}
		writeLock.unlock();
	}

	/**
	 * Returns the id of the comic after the given one in its collection, or -1 when the path is
	 * unknown or the comic is last. The collection comes from a join on path and provider type,
	 * with the trailing-separator retry. Its comics are sorted by Comic's natural order, and the
	 * current one is matched on formatted path with or without a trailing separator. Example:
	 * sorted A, B, C with current B gives C; current C gives -1.
	 */
	public long getNextComic(String currentComicPath, String providerType) {
		ReadLock readLock = lock.readLock();
		readLock.lock();
		long result = -1;
		try {
		open();
		long collectionId = -1;
		String path = formatPath(currentComicPath);
		String selectQuery = "SELECT C.COLLECTION_ID FROM comic C, library L WHERE C.LIBRARY_ID =  L._id AND C.PATH LIKE ?"
				+ " AND L.PROVIDER LIKE ?";

		Cursor cursor = database.rawQuery(selectQuery, new String[] { path,
				providerType });
		if (cursor != null && getSafeCursorCount(cursor) == 0 && path != null
				&& !path.endsWith(File.separator)) {
			safeClose(cursor);
			cursor = database.rawQuery(selectQuery, new String[] {
					path + File.separator, providerType });
		}
		if (cursor != null && getSafeCursorCount(cursor) > 0) {
			if (safeMoveToNext(cursor)) {
				collectionId = cursor.getLong(0);
			}
		}
		if (cursor != null) {
			safeClose(cursor);
		}
		if (collectionId != -1) {
			List<Comic> comics = listOfComic(collectionId);
			// Comic's natural order decides which comic counts as next, since listOfComic returns
			// rows in database order.
			Collections.sort(comics);
			int count = comics.size();
			// Stops at count - 1 so i + 1 stays in range; the last comic is never matched.
			for (int i = 0; i < count - 1; i++) {
				Comic comic = comics.get(i);
				if (comic != null) {
					String comicPath = formatPath(comic.getPath());
					if (path.equals(comicPath)
							|| (path + File.separator).equals(comicPath)) {
						comic = comics.get(i + 1);
						if (comic != null) {
							result = comic.getComicId();
							break;
						}
					}
				}
			}
		}
		} finally {
			readLock.unlock();
		}
		return result;
	}

	/**
	 * Runs the same search by id, without one lock across the steps. findComic and listOfComic
	 * each lock on their own, so the collection can change between them.
	 */
	public long getNextComic(long comicId) {
		long result = -1;
		Comic currentComic = findComic(comicId);
		if (currentComic != null) {
			long collectionId = currentComic.getCollectionId();
			if (collectionId != -1) {
				List<Comic> comics = listOfComic(collectionId);
				Collections.sort(comics);
				int count = comics.size();
				for (int i = 0; i < count - 1; i++) {
					Comic comic = comics.get(i);
					if (comic != null && comic.getComicId() == comicId) {
						comic = comics.get(i + 1);
						if (comic != null) {
							result = comic.getComicId();
							break;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Mirror of getNextComic: returns the comic before the current one in sorted order, or -1 when
	 * it is first or unknown.
	 */
	public long getPreviousComic(String currentComicPath, String providerType) {
		ReadLock readLock = lock.readLock();
		readLock.lock();
		long result = -1;
		try {
		open();
		long collectionId = -1;
		String path = formatPath(currentComicPath);
		String selectQuery = "SELECT C.COLLECTION_ID FROM comic C, library L WHERE C.LIBRARY_ID =  L._id AND C.PATH LIKE ?"
				+ " AND L.PROVIDER LIKE ?";

		Cursor cursor = database.rawQuery(selectQuery, new String[] { path,
				providerType });
		if (cursor != null && getSafeCursorCount(cursor) == 0 && path != null
				&& !path.endsWith(File.separator)) {
			safeClose(cursor);
			cursor = database.rawQuery(selectQuery, new String[] {
					path + File.separator, providerType });
		}
		if (cursor != null && getSafeCursorCount(cursor) > 0) {
			if (safeMoveToNext(cursor)) {
				collectionId = cursor.getLong(0);
			}
		}
		if (cursor != null) {
			safeClose(cursor);
		}
		if (collectionId != -1) {
			List<Comic> comics = listOfComic(collectionId);
			Collections.sort(comics);
			int count = comics.size();
			// Starts at 1 so i - 1 stays in range; the first comic is never matched.
			for (int i = 1; i < count; i++) {
				Comic comic = comics.get(i);
				if (comic != null) {
					String comicPath = formatPath(comic.getPath());
					if (path.equals(comicPath)
							|| (path + File.separator).equals(comicPath)) {
						comic = comics.get(i - 1);
						if (comic != null) {
							result = comic.getComicId();
							break;
						}
					}
				}
			}
		}
		} finally {
			readLock.unlock();
		}
		return result;
	}

	/**
	 * Id-based mirror of getNextComic(long), returning the previous comic or -1.
	 */
	public long getPreviousComic(long comicId) {
		long result = -1;
		Comic currentComic = findComic(comicId);
		if (currentComic != null) {
			long collectionId = currentComic.getCollectionId();
			if (collectionId != -1) {
				List<Comic> comics = listOfComic(collectionId);
				Collections.sort(comics);
				int count = comics.size();
				for (int i = 1; i < count; i++) {
					Comic comic = comics.get(i);
					if (comic != null && comic.getComicId() == comicId) {
						comic = comics.get(i - 1);
						if (comic != null) {
							result = comic.getComicId();
							break;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns the library id of the first comic matching the path and provider type, with the
	 * trailing-separator retry, or -1 when none matches.
	 */
	public long getLibraryIdFromComicPath(String currentComicPath,
			String providerType) {
		ReadLock readLock = lock.readLock();
		readLock.lock();
		long result = -1;
		try {
		open();
		String path = formatPath(currentComicPath);
		String selectQuery = "SELECT C.LIBRARY_ID"
				+ " FROM comic C, library L WHERE C."
				+ "LIBRARY_ID" + " =  L."
				+ "_id" + " AND C." + "PATH"
				+ " LIKE ?" + " AND L." + "PROVIDER"
				+ " LIKE ?";
		Cursor cursor = database.rawQuery(selectQuery, new String[] { path,
				providerType });
		if (cursor != null && getSafeCursorCount(cursor) == 0 && path != null
				&& !path.endsWith(File.separator)) {
			safeClose(cursor);
			cursor = database.rawQuery(selectQuery, new String[] {
					path + File.separator, providerType });
		}
		if (cursor != null && getSafeCursorCount(cursor) > 0) {
			if (safeMoveToNext(cursor)) {
				result = cursor.getLong(0);
			}
		}
		if (cursor != null) {
			safeClose(cursor);
		}
		} finally {
			readLock.unlock();
		}
		return result;
	}

	/**
	 * Returns the collection row of the first comic matching the path and provider type, or null.
	 * D.* yields only collection columns, so Collection.fromCursor reads them as it would from the
	 * collection table.
	 */
	public Collection getCollectionFromComicPath(String currentComicPath,
			String providerType) {
		ReadLock readLock = lock.readLock();
		readLock.lock();
		Collection result = null;
		try {
		open();
		String path = formatPath(currentComicPath);
		String selectQuery = "SELECT D.* FROM comic C, collection D, library L WHERE C."
				+ "LIBRARY_ID"
				+ " =  L."
				+ "_id"
				+ " AND C."
				+ "COLLECTION_ID"
				+ " =  D."
				+ "_id"
				+ " AND C."
				+ "PATH"
				+ " LIKE ?"
				+ " AND L."
				+ "PROVIDER"
				+ " LIKE ?";
		Cursor cursor = database.rawQuery(selectQuery, new String[] { path,
				providerType });
		if (cursor != null && getSafeCursorCount(cursor) == 0 && path != null
				&& !path.endsWith(File.separator)) {
			safeClose(cursor);

			cursor = database.rawQuery(selectQuery, new String[] {
					path + File.separator, providerType });
		}
		if (cursor != null && getSafeCursorCount(cursor) > 0) {
			if (safeMoveToNext(cursor)) {
				result = Collection.fromCursor(cursor);
			}
		}
		if (cursor != null) {
			safeClose(cursor);
		}
		} finally {
			readLock.unlock();
		}
		return result;
	}

	/**
	 * Returns the same rows as listOfLibrary(false).
	 */
	public List<Library> listOfLibrary() {
		ReadLock readLock = lock.readLock();
		readLock.lock();	
		open();
		List<Library> result = new ArrayList<Library>();

		Cursor cursor = database.query("library", Library.ALL_COLUMNS, null, null, null, null, null);
		if (cursor != null && getSafeCursorCount(cursor) > 0) {
			while (safeMoveToNext(cursor)) {
				Library c = Library.fromCursor(cursor);
				result.add(c);
			}
		}
		if (cursor != null) {
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	public int getLibraryCount() {
		ReadLock readLock = lock.readLock();
		readLock.lock();	
		int result = 0;
		open();
		// Counted from the cursor's rows; a failing count reads as 0.
		Cursor cursor = database.query("library", new String[]{"_id"}, null, null, null, null, null);
		if (cursor != null) {
			result = getSafeCursorCount(cursor);
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Returns every collection, whatever the state of its library.
	 */
	public List<Collection> listOfCollection() {
		ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		List<Collection> result = new ArrayList<Collection>();
		Cursor cursor = database.query("collection", Collection.ALL_COLUMNS, null, null, null, null, null);
		if (cursor != null && getSafeCursorCount(cursor) > 0) {
			while (safeMoveToNext(cursor)) {
				Collection c = Collection.fromCursor(cursor);
				result.add(c);
			}
		}
		if (cursor != null) {
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	public int getCollectionCount() {
		ReadLock readLock = lock.readLock();
		readLock.lock();
		int result = 0;
		open();
		Cursor cursor = database.query("collection", new String[]{"_id"}, null, null, null, null, null);
		if (cursor != null) {
			result = getSafeCursorCount(cursor);
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Returns every comic row of every library, in database order.
	 */
	public List<Comic> listOfComic() {
		ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		List<Comic> result = new ArrayList<Comic>();
		Cursor cursor = database.query("comic", Comic.ALL_COLUMNS, null, null, null, null, null);
		if (cursor != null && getSafeCursorCount(cursor) > 0) {
			while (safeMoveToNext(cursor)) {
				Comic c = Comic.fromCursor(cursor);
				result.add(c);
			}
		}
		if (cursor != null) {
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Catches any Throwable from getCount, logs it and returns 0, so every caller treats a failing
	 * cursor as empty.
	 */
	private static final int getSafeCursorCount(final Cursor cursor) {
		int count = 0;
		try {
			count = cursor.getCount();
		} catch (Throwable e) {
			LOG.error("Unable to get Cursor count.", e);
		}
		return count;
	}

	/**
	 * Logs a failure and returns false, which ends the callers' read loops as if the rows had run
	 * out.
	 */
	private static final boolean safeMoveToNext(final Cursor cursor) {
		boolean moveToNext = false;
		try {
			moveToNext = cursor.moveToNext();
		} catch (Throwable e) {
			LOG.error("Unable to go to Cursor next.", e);
		}
		return moveToNext;
	}

	/**
	 * A failing close is logged and dropped, so it never replaces the caller's result.
	 */
	private static void safeClose(final Cursor cursor) {
		try {
			cursor.close();
		} catch (Throwable e) {
			LOG.error("Unable to close cursor.", e);
		}
	}

	/**
	 * Applies every PATH_MAPPING replacement in array order and returns null unchanged. Lookups
	 * format the search path before binding it to LIKE, so stored paths match only when they are
	 * in the same encoded form.
	 */
	public static final String formatPath(final String path) {
		String result = path;
		if (result != null) {
			for (ReplacePattern mapping : PATH_MAPPING) {
				result = mapping.format(result);
			}
		}
		return result;
	}

	public static final String unformatPath(final String path) {
		String result = path;
		if (result != null) {
			for (ReplacePattern mapping : PATH_MAPPING) {
				result = mapping.unformat(result);
			}
		}
		return result;
	}

	/**
	 * Pairs a regex with its token: format swaps matches of the regex for the token, and unformat
	 * swaps the token back. Unformat restores the original only because each regex, read as
	 * replacement text, produces the character it matches.
	 */
	private static class ReplacePattern {
		Pattern patternFormat;
		Pattern patternUnformat;

		String regexp;
		String replaceText;

		/**
		 * Both directions are compiled once. The tokens contain no regex metacharacters, so their
		 * patterns match them literally.
		 */
		private ReplacePattern(final String regexp, final String replaceText) {
			patternFormat = Pattern.compile(regexp);
			patternUnformat = Pattern.compile(replaceText);
			this.regexp = regexp;
			this.replaceText = replaceText;
		}

		/**
		 * Synchronized on this instance; each call builds its own Matcher from the shared compiled
		 * Pattern.
		 */
		private synchronized String format(final String str) {
			return patternFormat.matcher(str).replaceAll(replaceText);
		}

		private synchronized String unformat(final String str) {
			return patternUnformat.matcher(str).replaceAll(regexp);
		}
	}
}

package org.telderia.geek.bdviewer.library.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.BaseColumns;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Date;

import org.telderia.geek.bdviewer.core.BitmapDecoderHelper;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.ImageCache;
import org.telderia.geek.bdviewer.core.WindowsExplorerFilenameComparator;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.option.BorderCropping;
import org.telderia.geek.bdviewer.gui.option.CoverGeneration;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.RotateDoublePages;
import org.telderia.geek.bdviewer.gui.option.ScaleFilter;
import org.telderia.geek.bdviewer.gui.option.UpscaleSmallImage;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.BookFileManager;
import org.telderia.geek.bdviewer.provider.CompressedFileManager;
import org.telderia.geek.bdviewer.provider.OnlyImageProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

/**
 * One row of the comic table. Natural ordering goes by name using the same comparator that orders
 * archive entries. Equality ignores reading progress, dates and the cover.
 */
public final class Comic implements BaseColumns, Comparable<Comic> {

	/**
	 * Cover compression quality
	 */
	public static final int COVER_COMPRESSION_QUALITY = 25;

	/**
	 * Bitmap output buffer size for cover compression
	 */
	public static final int BITMAP_COMPRESSION_BUFFER_SIZE = 10000;

	/**
	 * Bitmap compression quality (0-100)
	 */
	public static final int BITMAP_COMPRESSION_QUALITY = 90;

	/**
	 * Logger for this class
	 */
	private static final Logger LOG = LoggerBuilder.getLogger(Comic.class.getName());

	/**
	 * Table name
	 */
	static final String TABLE_NAME = "comic";

	/**
	 * Column COVER name
	 */
	static final String COLUMN_COVER_NAME = "COVER";
	/**
	 * Column COVER type
	 */
	static final String COLUMN_COVER_TYPE = "BLOB";
	/**
	 * Column COVER index
	 */
	static final int COLUMN_COVER_INDEX = 0;

	/**
	 * Column ID index
	 */
	static final int COLUMN_ID_INDEX = 0;

	/**
	 * Column LIBRARY_ID name
	 */
	static final String COLUMN_LIBRARY_ID_NAME = "LIBRARY_ID";
	/**
	 * Column LIBRARY_ID type
	 */
	static final String COLUMN_LIBRARY_ID_TYPE = "INTEGER";
	/**
	 * Column LIBRARY_ID index
	 */
	static final int COLUMN_LIBRARY_ID_INDEX = 1;

	/**
	 * Column COLLECTION_ID name
	 */
	static final String COLUMN_COLLECTION_ID_NAME = "COLLECTION_ID";
	/**
	 * Column COLLECTION_ID type
	 */
	static final String COLUMN_COLLECTION_ID_TYPE = "INTEGER";
	/**
	 * Column COLLECTION_ID index
	 */
	static final int COLUMN_COLLECTION_ID_INDEX = 2;

	/**
	 * Column NAME name
	 */
	static final String COLUMN_NAME_NAME = "NAME";
	/**
	 * Column NAME type
	 */
	static final String COLUMN_NAME_TYPE = "TEXT";
	/**
	 * Column NAME index
	 */
	static final int COLUMN_NAME_INDEX = 3;

	/**
	 * Column PATH name
	 */
	static final String COLUMN_PATH_NAME = "PATH";
	/**
	 * Column PATH type
	 */
	static final String COLUMN_PATH_TYPE = "TEXT";
	/**
	 * Column PATH index
	 */
	static final int COLUMN_PATH_INDEX = 4;

	/**
	 * Column FIRST_PAGE name
	 */
	static final String COLUMN_FIRST_PAGE_NAME = "FIRST_PAGE";
	/**
	 * Column FIRST_PAGE type
	 */
	static final String COLUMN_FIRST_PAGE_TYPE = "TEXT";
	/**
	 * Column FIRST_PAGE index
	 */
	static final int COLUMN_FIRST_PAGE_INDEX = 5;

	/**
	 * Column PAGE_COUNT name
	 */
	static final String COLUMN_PAGE_COUNT_NAME = "PAGE_COUNT";
	/**
	 * Column PAGE_COUNT type
	 */
	static final String COLUMN_PAGE_COUNT_TYPE = "INTEGER";
	/**
	 * Column PAGE_COUNT index
	 */
	static final int COLUMN_PAGE_COUNT_INDEX = 6;

	/**
	 * Column CURRENT_PAGE name
	 */
	static final String COLUMN_CURRENT_PAGE_NAME = "CURRENT_PAGE";
	/**
	 * Column CURRENT_PAGE type
	 */
	static final String COLUMN_CURRENT_PAGE_TYPE = "TEXT";
	/**
	 * Column CURRENT_PAGE index
	 */
	static final int COLUMN_CURRENT_PAGE_INDEX = 7;

	/**
	 * Column CURRENT_PAGE_INDEX name
	 */
	static final String COLUMN_CURRENT_PAGE_INDEX_NAME = "CURRENT_PAGE_INDEX";
	/**
	 * Column CURRENT_PAGE_INDEX type
	 */
	static final String COLUMN_CURRENT_PAGE_INDEX_TYPE = "INTEGER";
	/**
	 * Column CURRENT_PAGE_INDEX index
	 */
	static final int COLUMN_CURRENT_PAGE_INDEX_INDEX = 11;

	/**
	 * Column CREATION_DATE name
	 */
	static final String COLUMN_CREATION_DATE_NAME = "CREATION_DATE";
	/**
	 * Column CREATION_DATE type
	 */
	static final String COLUMN_CREATION_DATE_TYPE = "INTEGER";
	/**
	 * Column CREATION_DATE index
	 */
	static final int COLUMN_CREATION_DATE_INDEX = 8;

	/**
	 * Column REFRESH_DATE name
	 */
	static final String COLUMN_REFRESH_DATE_NAME = "REFRESH_DATE";
	/**
	 * Column REFRESH_DATE type
	 */
	static final String COLUMN_REFRESH_DATE_TYPE = "INTEGER";
	/**
	 * Column REFRESH_DATE index
	 */
	static final int COLUMN_REFRESH_DATE_INDEX = 9;

	/**
	 * Column LAST_READ_DATE name
	 */
	static final String COLUMN_LAST_READ_DATE_NAME = "LAST_READ_DATE";
	/**
	 * Column LAST_READ_DATE type
	 */
	static final String COLUMN_LAST_READ_DATE_TYPE = "INTEGER";
	/**
	 * Column LAST_READ_DATE index
	 */
	static final int COLUMN_LAST_READ_DATE_INDEX = 10;

	/**
	 * Column ALREADY_READ name
	 */
	static final String COLUMN_ALREADY_READ_NAME = "ALREADY_READ";
	/**
	 * Column ALREADY_READ type
	 */
	static final String COLUMN_ALREADY_READ_TYPE = "INTEGER";
	/**
	 * Column ALREADY_READ index
	 */
	static final int COLUMN_ALREADY_READ_INDEX = 12;

	/**
	 * Only the ID column
	 */
	public static final String ONLY_ID_COLUMN[] = new String[] { _ID };

	/**
	 * Only the cover column
	 */
	public static final String ONLY_COVER_COLUMN[] = new String[] {
			COLUMN_COVER_NAME };

	/**
	 * All Columns used by the SQL query
	 */
	public static final String ALL_COLUMNS[] = new String[] { _ID,
			COLUMN_LIBRARY_ID_NAME, COLUMN_COLLECTION_ID_NAME,
			COLUMN_NAME_NAME, COLUMN_PATH_NAME, COLUMN_FIRST_PAGE_NAME,
			COLUMN_PAGE_COUNT_NAME, COLUMN_CURRENT_PAGE_NAME,
			COLUMN_CREATION_DATE_NAME, COLUMN_REFRESH_DATE_NAME,
			COLUMN_LAST_READ_DATE_NAME, COLUMN_CURRENT_PAGE_INDEX_NAME,
			COLUMN_ALREADY_READ_NAME };

	/**
	 * All Columns used by the SQL query (as a string)
	 */
	public static final String ALL_COLUMNS_STRING = computeAllColumns("C.");

	/**
	 * Id
	 */
	private long comicId;

	/**
	 * Collection Id
	 */
	private final long collectionId;

	/**
	 * Library Id
	 */
	private final long libraryId;

	/**
	 * Name
	 */
	private String name;

	/**
	 * Path to get this comic
	 */
	private final String path;

	/**
	 * First page
	 */
	private final String firstPage;

	/**
	 * Last page index to be read
	 */
	private final int currentPageIndex;

	/**
	 * Number of pages
	 */
	private final int pageCount;

	/**
	 * Current page
	 */
	private final String currentPage;

	/**
	 * Date of creation of this comic in database
	 */
	private final Date creationDate;

	/**
	 * Date of refresh for this comic in database
	 */
	private Date refreshDate;

	/**
	 * Date of last read for this comic in database
	 */
	private final Date lastReadDate;

	/**
	 * To know if this comic is already read
	 */
	private boolean isAlreadyRead;

	/**
	 * Computed cover
	 */
	private byte[] coverBytes;

	/**
	 * Default constructor
	 * 
	 * @param comicId
	 *            Comic ID
	 * @param collectionId
	 *            Associated collection ID
	 * @param libraryId
	 *            Associated library ID
	 * @param name
	 *            Comic name
	 * @param path
	 *            Path to get this comic
	 * @param firstPage
	 *            First page
	 * @param currentPageIndex
	 *            Last page index to be read
	 * @param pageCount
	 *            Number of pages
	 * @param currentPage
	 *            Current page
	 * @param creationDate
	 *            Creation date
	 * @param refreshDate
	 *            Refresh date
	 * @param lastReadDate
	 *            Last read date
	 * @param isAlreadyRead
	 *            True if this comic has already been read
	 * @param coverBytes
	 *            Cover bytes
	 */
	public Comic(final long comicId, final long collectionId,
			final long libraryId, final String name, final String path,
			final String firstPage, final int currentPageIndex,
			final int pageCount, final String currentPage,
			final long creationDate, final long refreshDate,
			final long lastReadDate, final boolean isAlreadyRead,
			final byte[] coverBytes) {
		this.comicId = comicId;
		this.collectionId = collectionId;
		this.libraryId = libraryId;
		this.name = name;
		this.path = path;
		this.firstPage = firstPage;
		this.currentPageIndex = currentPageIndex;
		this.pageCount = pageCount;
		this.currentPage = currentPage;
		// A stored date of zero means unset. Creation and refresh dates then fall back to now, so
		// they are never null after construction. A zero last-read date stays null, meaning never
		// read.
		this.creationDate = creationDate == 0 ? new Date() : new Date(
				creationDate);
		this.refreshDate = refreshDate == 0 ? new Date() : new Date(
				refreshDate);
		this.lastReadDate = lastReadDate == 0 ? null : new Date(lastReadDate);
		this.isAlreadyRead = isAlreadyRead;
		this.coverBytes = coverBytes;
	}

	/**
	 * Constructor used to create a new comic in database
	 * 
	 * @param collectionId
	 *            Associated collection ID
	 * @param libraryId
	 *            Associated library ID
	 * @param name
	 *            Comic name
	 * @param path
	 *            Path to get this comic
	 * @param firstPage
	 *            First page
	 * @param pageCount
	 *            Number of pages
	 * @param creationDate
	 *            Creation date
	 * @param refreshDate
	 *            Refresh date
	 */
	public Comic(final long collectionId, final long libraryId,
			final String name, final String path, final String firstPage,
			final int pageCount,
			final long creationDate, final long refreshDate) {
		// The ID stays -1 until setComicId is called after insertion. A new comic starts at page
		// index 1, with no current page, unread and without a cached cover.
		this(-1, collectionId, libraryId, name,
				path, firstPage, 1, pageCount, null, creationDate, refreshDate,
				0, false, null);
	}

	/**
	 * Join all column names, each one prefixed, separated by commas
	 * 
	 * @param prefix
	 *            Prefix put before each column name
	 * @return Comma separated column list
	 */
	private static final String computeAllColumns(final String prefix) {
		final StringBuffer stb = new StringBuffer();
		// ALL_COLUMNS must be declared above ALL_COLUMNS_STRING, because static fields are
		// initialised in text order and this loop would otherwise read a null array. With prefix
		// "C." the result starts "C._id,C.LIBRARY_ID,C.COLLECTION_ID".
		for (int i = 0, size = ALL_COLUMNS.length; i < size; i++) {
			if (i != 0) {
				stb.append(",");
			}
			stb.append(prefix).append(ALL_COLUMNS[i]);
		}
		return stb.toString();
	}

	/**
	 * @return the comicId
	 */
	public long getComicId() {
		return comicId;
	}

	/**
	 * @return the collectionId
	 */
	public long getCollectionId() {
		return collectionId;
	}

	/**
	 * @return the libraryId
	 */
	public long getLibraryId() {
		return libraryId;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @return the firstPage
	 */
	public String getFirstPage() {
		return firstPage;
	}

	/**
	 * @return the currentPageIndex
	 */
	public int getCurrentPageIndex() {
		return currentPageIndex;
	}

	/**
	 * @return the pageCount
	 */
	public int getPageCount() {
		return pageCount;
	}

	/**
	 * @return the currentPage
	 */
	public String getCurrentPage() {
		return currentPage;
	}

	/**
	 * @return the creationDate
	 */
	public Date getCreationDate() {
		return creationDate;
	}

	/**
	 * @return the refreshDate
	 */
	public Date getRefreshDate() {
		return refreshDate;
	}

	/**
	 * @param refreshDate
	 *            the refreshDate to set
	 */
	public void setRefreshDate(final Date refreshDate) {
		this.refreshDate = refreshDate;
	}

	/**
	 * @return the lastReadDate
	 */
	public Date getLastReadDate() {
		return lastReadDate;
	}

	/**
	 * @param isAlreadyRead
	 *            the isAlreadyRead to set
	 */
	public void setAlreadyRead(final boolean isAlreadyRead) {
		this.isAlreadyRead = isAlreadyRead;
	}

	/**
	 * @return the isAlreadyRead
	 */
	public boolean isAlreadyRead() {
		return isAlreadyRead;
	}

	/**
	 * Create a comic from a cursor position
	 * 
	 * @param cursor
	 *            Cursor position
	 * @return Newly created comic
	 */
	static Comic fromCursor(final Cursor cursor) {
		// These indexes only hold for a cursor whose projection is ALL_COLUMNS in its declared
		// order. CURRENT_PAGE_INDEX sits at 11, after LAST_READ_DATE at 10, so reordering that
		// array shifts every value read here.
		final long comicId = cursor.getLong(COLUMN_ID_INDEX);
		final long collectionId = cursor.getLong(COLUMN_COLLECTION_ID_INDEX);
		final long libraryId = cursor.getLong(COLUMN_LIBRARY_ID_INDEX);
		final String name = cursor.getString(COLUMN_NAME_INDEX);
		// The path is written through LibraryDBHelper.formatPath in toContentValues, so it must be
		// read back through unformatPath to round-trip.
		final String path = LibraryDBHelper.unformatPath(cursor
				.getString(COLUMN_PATH_INDEX));
		final String firstPage = cursor.getString(COLUMN_FIRST_PAGE_INDEX);
		final int currentPageIndex = cursor
				.getInt(COLUMN_CURRENT_PAGE_INDEX_INDEX);
		final int pageCount = cursor.getInt(COLUMN_PAGE_COUNT_INDEX);
		final String currentPage = cursor.getString(COLUMN_CURRENT_PAGE_INDEX);
		final long creationDate = cursor.getLong(COLUMN_CREATION_DATE_INDEX);
		final long refreshDate = cursor.getLong(COLUMN_REFRESH_DATE_INDEX);
		final long lastReadDate = cursor.getLong(COLUMN_LAST_READ_DATE_INDEX);
		// Any positive stored value counts as read; zero or a negative value counts as unread.
		final boolean isAlreadyRead = cursor
				.getInt(COLUMN_ALREADY_READ_INDEX) > 0;
		return new Comic(comicId, collectionId, libraryId, name,
				path, firstPage, currentPageIndex, pageCount, currentPage,
				creationDate, refreshDate, lastReadDate, isAlreadyRead, null);
	}

	/**
	 * Build the values used to insert this comic in database
	 */
	ContentValues toContentValues() {
		// The ID is left out here and set afterwards through setComicId. Current page index, last
		// read date, already-read flag and cover are also not written by this method.
		final ContentValues values = new ContentValues();
		values.put(COLUMN_COLLECTION_ID_NAME, collectionId);
		values.put(COLUMN_LIBRARY_ID_NAME, libraryId);

		values.put(COLUMN_NAME_NAME, name);
		values.put(COLUMN_PATH_NAME, LibraryDBHelper.formatPath(path));
		values.put(COLUMN_FIRST_PAGE_NAME, firstPage);
		values.put(COLUMN_PAGE_COUNT_NAME, pageCount);
		values.put(COLUMN_CURRENT_PAGE_NAME, currentPage);

		final long creationLong = creationDate.getTime();
		values.put(COLUMN_CREATION_DATE_NAME, creationLong);
		values.put(COLUMN_REFRESH_DATE_NAME, refreshDate.getTime());

		return values;
	}

	/**
	 * Build the values used to update this comic in database
	 */
	ContentValues toUpdateValues() {
		// A refresh only rewrites name, first page, page count and refresh date. Path, IDs,
		// creation date and reading progress are left as stored.
		final ContentValues values = new ContentValues();
		values.put(COLUMN_NAME_NAME, name);
		values.put(COLUMN_FIRST_PAGE_NAME, firstPage);
		values.put(COLUMN_PAGE_COUNT_NAME, pageCount);

		final long refreshLong = refreshDate.getTime();
		values.put(COLUMN_REFRESH_DATE_NAME, refreshLong);
		return values;
	}

	/**
	 * Set the comicId
	 * 
	 * @param comicId
	 *            the comicId to set
	 */
	void setComicId(final long comicId) {
		this.comicId = comicId;
	}

	/**
	 * Returns the cached cover when one was set through setCoverBytes. Otherwise a JPEG is built
	 * at quality 25 each time, because the result is not stored back into coverBytes. Modes other
	 * than the three listed return null. Any failure is logged and also gives null.
	 */
	public byte[] getCover(final Provider provider, Context context,
			final File cachePreferenceDirectory,
			final CoverGeneration coverGenerationMode,
			final LibraryProgressItem progressBar) {
		byte[] result = null;
		if (coverBytes != null) {
			result = coverBytes;
		} else {
			Bitmap bitmap = null;
			if (coverGenerationMode == CoverGeneration.USE_FILE_IF_EXIST
					|| coverGenerationMode == CoverGeneration.ONLY_FILE_IF_EXIST
					|| coverGenerationMode == CoverGeneration.GENERATE) {
				ProviderEntry file = null;
				try {
					// The progress bar is optional, so a null item passes a null bar.
					file = provider.getFile(firstPage, progressBar != null ? progressBar
							.getBar()
							: null);
					if (file != null) {
						boolean isCompressedFile = CompressedFileManager
								.isSupported(file);

						// Reduces to this: plain files are always processed, while archives are
						// skipped under ONLY_FILE_IF_EXIST.
						if (!isCompressedFile
								|| (isCompressedFile && coverGenerationMode != CoverGeneration.ONLY_FILE_IF_EXIST)) {
							if (isCompressedFile) {
								// The returned path is not used here; the call is made before the
								// archive is listed.
								file.getLocalPathForCover(progressBar);
								ProviderEntry[] uncompressedFiles = CompressedFileManager
										.getFiles(file, cachePreferenceDirectory
												.getAbsolutePath());
								if (uncompressedFiles != null
										&& uncompressedFiles.length > 0) {
									// Entries are sorted and the first one becomes the cover. If
									// the listing is null or empty, file still refers to the
									// archive itself.
									Arrays
											.sort(
													uncompressedFiles,
													WindowsExplorerFilenameComparator.INSTANCE);
									// From here on file is the extracted entry, so the finally
									// block cleans and closes this entry rather than the archive.
									file = uncompressedFiles[0];
								}
							}

							Display display = ((WindowManager) context
									.getSystemService(Context.WINDOW_SERVICE))
									.getDefaultDisplay();
							// Thumbnail box is a third of the shorter screen side, in a 2:3 ratio.
							// For example, a 1080x1920 display gives width 360 and height 540
							// (integer division).
							int width = Math.min(display.getWidth(), display
									.getHeight()) / 3;
							int height = width * 3 / 2;
							if (BookFileManager.isSupported(file)) {
								final Bitmap bookCover = BookFileManager
										.getCover(file);
								if (bookCover != null) {
									bitmap = BitmapDecoderHelper.decode(
											bookCover, width, height, 1.0f,
											FittingType.FIT_TO_SCREEN,
											BorderCropping.NO,
											RotateDoublePages.NO,
											ScaleFilter.ANDROID_INTERNAL, null);

									// Recycle bitmap provided by the book
									ImageCache.getInstance().recycleBitmap(
											bookCover);
								}
							} else {
								// Progress is reported only for plain files; for an entry taken
								// from an archive the bar is null.
								String localPath = file
										.getLocalPathForCover(isCompressedFile ? null
												: progressBar);
								// Files that are not images produce no bitmap, so the method
								// returns null.
								if (OnlyImageProviderEntryFilter
										.isImageFile(localPath)) {
									bitmap = BitmapDecoderHelper.decode(
											localPath, width, height, 1.0f,
											FittingType.FIT_TO_SCREEN,
											BorderCropping.NO,
											RotateDoublePages.NO,
											ScaleFilter.ANDROID_INTERNAL,
											UpscaleSmallImage.NO_UPSCALE, null);
								}
							}
						}
					}
					if (bitmap != null) {
						// The buffer size is only an initial capacity; the stream grows as needed.
						// The cover is compressed with COVER_COMPRESSION_QUALITY, not
						// BITMAP_COMPRESSION_QUALITY.
						ByteArrayOutputStream out = new ByteArrayOutputStream(
								BITMAP_COMPRESSION_BUFFER_SIZE);
						bitmap
								.compress(Bitmap.CompressFormat.JPEG,
										COVER_COMPRESSION_QUALITY, out);
						result = out.toByteArray();

						// Recycle bitmap
						ImageCache.getInstance().recycleBitmap(bitmap);
					}
				} catch (Throwable e) {
					// Throwable is caught, so errors such as running out of memory also end in a
					// logged null cover instead of propagating.
					LOG.error("Unable to extract cover for comic : " + path, e);
				} finally {
					// file can still be null here if getFile threw or returned nothing.
					if (file != null) {
						file.cleanLocalData();
						file.close();
					}
				}
			}
		}
		return result;
	}

	/**
	 * The caller hands coverFile over: it is cleaned and closed here, but only when no cached
	 * cover exists. With cached bytes it is left untouched. Failures are logged and yield null.
	 */
	public byte[] getCoverFromCoverFile(final Provider provider,
			Context context, final ProviderEntry coverFile,
			final LibraryProgressItem progressBar) {
		byte[] result = null;
		if (coverBytes != null) {
			result = coverBytes;
		} else {
			Bitmap bitmap = null;
			try {
				if (coverFile != null) {
					Display display = ((WindowManager) context
							.getSystemService(Context.WINDOW_SERVICE))
							.getDefaultDisplay();
					// Same sizing as getCover: a third of the shorter screen side, height one and
					// a half times the width.
					int width = Math.min(display.getWidth(), display.getHeight()) / 3;
					int height = width * 3 / 2;
					if (BookFileManager.isSupported(coverFile)) {
						Bitmap cover = BookFileManager.getCover(coverFile);
						bitmap = BitmapDecoderHelper.decode(cover, width,
								height, 1.0f, FittingType.FIT_TO_SCREEN,
								BorderCropping.NO, RotateDoublePages.NO,
								ScaleFilter.ANDROID_INTERNAL, null);

						// Recycle bitmap provided by the book
						ImageCache.getInstance().recycleBitmap(cover);
					} else {
						String localPath = coverFile
								.getLocalPathForCover(progressBar);
						bitmap = BitmapDecoderHelper.decode(localPath, width,
								height, 1.0f, FittingType.FIT_TO_SCREEN,
								BorderCropping.NO, RotateDoublePages.NO,
								ScaleFilter.ANDROID_INTERNAL,
								UpscaleSmallImage.NO_UPSCALE, null);
					}
				}
				if (bitmap != null) {
					ByteArrayOutputStream out = new ByteArrayOutputStream(
							BITMAP_COMPRESSION_BUFFER_SIZE);
					bitmap.compress(Bitmap.CompressFormat.JPEG,
							COVER_COMPRESSION_QUALITY, out);
					result = out.toByteArray();

					// Recycle bitmap
					ImageCache.getInstance().recycleBitmap(bitmap);
				}
			} catch (Throwable e) {
				LOG.error("Unable to extract cover for comic : " + path
						+ " using cover file", e);
			} finally {
				if (coverFile != null) {
					coverFile.cleanLocalData();
					coverFile.close();
				}
			}
		}
		return result;
	}

	/**
	 * @param coverBytes
	 *            the coverBytes to set
	 */
	public void setCoverBytes(final byte[] coverBytes) {
		this.coverBytes = coverBytes;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compareTo(final Comic another) {
		// A null argument, or one without a name, makes this comic sort first. A comic without a
		// name sorts after one that has a name.
		int result = 0;
		if (another != null && another.getName() != null) {
			if (this.getName() != null) {
				result = WindowsExplorerFilenameComparator.INSTANCE.compare(
						this.getName(), another.getName());
			} else {
				result = 1;
			}
		} else {
			result = -1;
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// Uses exactly the fields compared in equals, so equal comics hash equally. The sum runs
		// in a long, where overflow wraps, and is then truncated to its low 32 bits.
		long result = comicId;
		result *= 21;
		result += collectionId;

		result *= 21;
		result += libraryId;

		result *= 21;
		result += pageCount;

		result *= 21;
		result += (firstPage != null ? firstPage.hashCode() : 0);

		result *= 21;
		result += (name != null ? name.hashCode() : 0);

		result *= 21;
		result += (path != null ? path.hashCode() : 0);

		return (int) result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object object) {
		// Dates, current page, page index, read flag and cover are not compared. Two loads of the
		// same row that differ only in reading progress are therefore equal.
		boolean result = true;
		if (this == object) {
			result = true;
		} else if (object == null) {
			result = false;
		} else if (!(object instanceof Comic)) {
			result = false;
		} else {
			final Comic comic = (Comic) object;
			if (comic.comicId != comicId) {
				result = false;
			} else if (comic.collectionId != collectionId) {
				result = false;
			} else if (comic.libraryId != libraryId) {
				result = false;
			} else if (comic.pageCount != pageCount) {
				result = false;
			} else if (!CoreHelper.compare(comic.firstPage, this.firstPage)) {
				result = false;
			} else if (!CoreHelper.compare(comic.name, this.name)) {
				result = false;
			} else if (!CoreHelper.compare(comic.path, this.path)) {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append("Comic [comicId=").append(comicId)
		.append(", collectionId=").append(collectionId)
		.append(", libraryId=").append(libraryId)
		.append(", name=").append(name)
		.append(", path=").append(path)
		.append(", firstPage=").append(firstPage)
		.append(", currentPageIndex=").append(currentPageIndex)
		.append(", pageCount=").append(pageCount)
		.append(", currentPage=").append(currentPage)
		.append(", creationDate=").append(creationDate)
		.append(", refreshDate=").append(refreshDate)
		.append(", lastReadDate=").append(lastReadDate)
		.append(", isAlreadyRead=").append(isAlreadyRead)
		.append("]");

		return b.toString();
	}
}

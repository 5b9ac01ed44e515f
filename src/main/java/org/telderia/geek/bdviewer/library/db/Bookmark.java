package org.telderia.geek.bdviewer.library.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.util.Date;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

/**
 * <p>This class is an image of a bookmark into the application database.</p>
 */
public final class Bookmark implements BaseColumns, Comparable<Bookmark> {
    
    /**
     * Maps one row of the "bookmark" table. Equality and hashCode use the id, comic id, name and
     * current page. Ordering uses only the name.
     */
    private static final Logger LOG = LoggerBuilder.getLogger(Bookmark.class.getName());

    // Database table
    static final String TABLE_NAME = "bookmark";

    // Database table's columns info.
    // Columns must be in the same order than the attributes of this class.
    // WARNING : Full table contain columns _id (index 0), LIBRARY_ID (index 1), COLLECTION_ID (index 2), COMIC_ID (index 3)
    // Column "_id" is inherited from BaseColumns interface
    static final String COLUMN_LIBRARY_ID_NAME = "LIBRARY_ID";
    static final String COLUMN_LIBRARY_ID_TYPE = "INTEGER";
    static final String COLUMN_COLLECTION_ID_NAME = "COLLECTION_ID";
    static final String COLUMN_COLLECTION_ID_TYPE = "INTEGER";
    static final String COLUMN_COMIC_ID_NAME = "COMIC_ID";
    static final String COLUMN_COMIC_ID_TYPE = "INTEGER";
    static final String COLUMN_NAME_NAME = "NAME";
    static final String COLUMN_NAME_TYPE = "TEXT";
    static final String COLUMN_CURRENT_PAGE_NAME = "CURRENT_PAGE";
    static final String COLUMN_CURRENT_PAGE_TYPE = "TEXT";
    static final String COLUMN_CREATION_DATE_NAME = "CREATION_DATE";
    static final String COLUMN_CREATION_DATE_TYPE = "INTEGER";
    static final String COLUMN_COVER_NAME = "COVER";
    static final String COLUMN_COVER_TYPE = "BLOB";

    // Column indexes in the table. Column "_id" is inherited from BaseColumns interface
    static final int COLUMN_ID_INDEX = 0;
    /**
     * These indexes are positions in ALL_COLUMNS. Reordering that array requires renumbering them,
     * or fromCursor reads the wrong columns.
     */
    static final int COLUMN_LIBRARY_ID_INDEX = 1;
    static final int COLUMN_COLLECTION_ID_INDEX = 2;
    static final int COLUMN_COMIC_ID_INDEX = 3;
    static final int COLUMN_NAME_INDEX = 4;
    static final int COLUMN_CURRENT_PAGE_INDEX = 5;
    static final int COLUMN_CREATION_DATE_INDEX = 6;
    /**
     * The index is 0 because the cover is read through ONLY_COVER_COLUMN, where it is the only
     * column. ALL_COLUMNS leaves the blob out.
     */
    static final int COLUMN_COVER_INDEX = 0;

    // All columns
    public static final String[] ONLY_ID_COLUMN = new String[] {_ID};
    /**
     * This separate projection lets the cover blob be loaded only when needed. List queries never
     * pull it.
     */
    public static final String[] ONLY_COVER_COLUMN = new String[] {COLUMN_COVER_NAME};
    public static final String[] ALL_COLUMNS = new String[] {_ID, COLUMN_LIBRARY_ID_NAME,
        COLUMN_COLLECTION_ID_NAME, COLUMN_COMIC_ID_NAME, COLUMN_NAME_NAME,
        COLUMN_CURRENT_PAGE_NAME, COLUMN_CREATION_DATE_NAME};

    // String with all columns, comma separated, each prefixed by a table alias
    public static final String ALL_COLUMNS_STRING = computeAllColumns("B.");

    private long bookmarkId;
    private final long libraryId;
    private final long collectionId;
    private final long comicId;
    private String name;
    private final String currentPage;
    private final Date creationDate;
    private byte[] coverBytes;

    /**
     * Create a bookmark entity with given parameters.
     * @param bookmarkId
     * @param libraryId
     * @param collectionId
     * @param comicId
     * @param name
     * @param currentPage
     * @param creationDate
     * @param coverBytes
     */
    public Bookmark(final long bookmarkId, final long libraryId, final long collectionId, final long comicId,
            final String name, final String currentPage, final long creationDate, final byte[] coverBytes) {
        super();

        this.bookmarkId = bookmarkId;
        this.libraryId = libraryId;
        this.collectionId = collectionId;
        this.comicId = comicId;
        this.name = name;
        this.currentPage = currentPage;
        // A value of 0 means "now". A stored date of 0 therefore also loads as the current time.
        this.creationDate = creationDate == 0 ? new Date() : new Date(creationDate);
        this.coverBytes = coverBytes;
    }

    /**
     * Create a bookmark entity.
     * @param libraryId
     * @param collectionId
     * @param comicId
     * @param name
     * @param currentPage
     * @param coverBytes
     */
    public Bookmark(final long libraryId, final long collectionId, final long comicId, final String name,
            final String currentPage, final byte[] coverBytes) {
        // The id is -1 until setBookmarkId stores the row id after insert.
        this(-1, libraryId, collectionId, comicId, name, currentPage, 0, coverBytes);
    }

    /**
     * Loop around ALL_COLUMNS, add the tableAlias param as prefix before each value and return it appended in a StringBuffer.
     * @param tableAlias
     * @return
     */
    private static final String computeAllColumns(final String tableAlias) {

        final StringBuffer result = new StringBuffer();

        // ALL_COLUMNS must already be set when ALL_COLUMNS_STRING calls this. That holds only
        // because ALL_COLUMNS is declared first. With "B." the result is
        // "B._id,B.LIBRARY_ID,B.COLLECTION_ID,B.COMIC_ID,B.NAME,B.CURRENT_PAGE,B.CREATION_DATE".
        final int size = Bookmark.ALL_COLUMNS.length;
        for (int i = 0; i < size; i++) {
            if (i != 0) {
                result.append(",");
            }
            result.append(tableAlias).append(Bookmark.ALL_COLUMNS[i]);
        }

        return result.toString();
    }

    /**
     * @return the idBookmark
     */
    public long getBookmarkId() {
        return bookmarkId;
    }

    /**
     * @return the comicId
     */
    public long getComicId() {
        return comicId;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(final String name) {
        this.name = name;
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
     * Create a Bookmark with the values obtained from the cursor (cover is not read).
     * @param cursor
     */
    static Bookmark fromCursor(final Cursor cursor) {

        // The cursor must project ALL_COLUMNS in order. The cover is not among them, so the result
        // has a null cover until setCoverBytes is called.
        Bookmark result = null;

        final long bookmarkId = cursor.getLong(Bookmark.COLUMN_ID_INDEX);
        final long libraryId = cursor.getLong(Bookmark.COLUMN_LIBRARY_ID_INDEX);
        final long collectionId = cursor.getLong(Bookmark.COLUMN_COLLECTION_ID_INDEX);
        final long comicId = cursor.getLong(Bookmark.COLUMN_COMIC_ID_INDEX);
        final String name = cursor.getString(Bookmark.COLUMN_NAME_INDEX);
        final String currentPage = cursor.getString(Bookmark.COLUMN_CURRENT_PAGE_INDEX);
        final long creationDate = cursor.getLong(Bookmark.COLUMN_CREATION_DATE_INDEX);

        result = new Bookmark(bookmarkId, libraryId, collectionId, comicId, name, currentPage, creationDate, null);

        return result;
    }

    /**
     * Fill and return the current Bookmark attributes as ContentValues object for the Sqlite database.
     * @return
     */
    ContentValues toContentValues() {

        final ContentValues values = new ContentValues();

        // _id is not put, so the database assigns it on insert.
        values.put(Bookmark.COLUMN_LIBRARY_ID_NAME, libraryId);
        values.put(Bookmark.COLUMN_COLLECTION_ID_NAME, collectionId);
        values.put(Bookmark.COLUMN_COMIC_ID_NAME, comicId);
        values.put(Bookmark.COLUMN_NAME_NAME, name);
        values.put(Bookmark.COLUMN_CURRENT_PAGE_NAME, currentPage);
        // Stored as milliseconds since the epoch, the same unit the constructor reads back.
        final long creationDateValue = creationDate.getTime();
        values.put(Bookmark.COLUMN_CREATION_DATE_NAME, creationDateValue);
        values.put(Bookmark.COLUMN_COVER_NAME, coverBytes);

        return values;
    }

    /**
     * Fill and return the current Bookmark attributes as ContentValues object for the Sqlite database.<br>
     * Does not include libraryId, collectionId, comicId, currentPage and cover.
     * @return
     */
    ContentValues toUpdateValues() {

        final ContentValues values = new ContentValues();

        // Only values than can be updated
        values.put(Bookmark.COLUMN_NAME_NAME, name);
        // Only the name and creation date are written. The comic reference, page and cover keep
        // their stored values.
        final long creationDateValue = creationDate.getTime();
        values.put(Bookmark.COLUMN_CREATION_DATE_NAME, creationDateValue);

        return values;
    }

    /**
     * Used to update bookmarkId after insert into database.
     * @param bookmarkId
     */
    void setBookmarkId(final long bookmarkId) {
        this.bookmarkId = bookmarkId;
    }

    /**
     * @param coverBytes the coverBytes to set
     */
    public void setCoverBytes(final byte[] coverBytes) {
        this.coverBytes = coverBytes;
    }

    /**
     * @return the coverBytes
     */
    public byte[] getCover() {
        return coverBytes;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {

        final int prime = 21;
        // Hashes exactly the fields that equals compares. The arithmetic runs in long and is
        // truncated to its low 32 bits on return.
        long result = bookmarkId;

        result = prime * result + comicId;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((currentPage == null) ? 0 : currentPage.hashCode());

        return (int) result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {

        boolean result = true;

        if (this == obj) {
            result = true;
        } else if (obj == null) {
            result = false;
        } else if (obj instanceof Bookmark) {
            final Bookmark other = (Bookmark) obj;
            // The field order matches hashCode, so equal bookmarks always hash alike.
            if (other.bookmarkId != this.bookmarkId) {
                result = false;
            } else if (other.comicId != this.comicId) {
                result = false;
            } else if (!CoreHelper.compare(other.name, this.name)) {
                result = false;
            } else if (!CoreHelper.compare(other.currentPage, this.currentPage)) {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public String toString() {
        return "Bookmark [bookmarkId=" + bookmarkId + ", libraryId=" + libraryId + ", collectionId=" + collectionId +
                        ", comicId=" + comicId + ", name=" + name + ", currentPage=" + currentPage +
                        ", creationDate=" + creationDate + "]";
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(final Bookmark another) {

        int result = 0;

        // A missing or unnamed other bookmark makes this one sort first, which pushes null names
        // to the end.
        if (another == null || another.getName() == null) {
            // Sort nulls last
            result = -1;
        } else if (this.getName() == null) {
            result = 1;
        } else {
            // Compares names case-insensitively, using toLowerCase with the default locale.
            result = this.getName().toLowerCase().compareTo(another.getName().toLowerCase());
        }

        return result;
    }
}

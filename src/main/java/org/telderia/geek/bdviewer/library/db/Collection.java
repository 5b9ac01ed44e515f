package org.telderia.geek.bdviewer.library.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.telderia.geek.bdviewer.core.CoreHelper;

/**
 * <p>This class is an image of a collection into the application database.</p>
 */
public final class Collection implements BaseColumns {

    // Database table
    static final String TABLE_NAME = "collection";

    // Database table's columns info.
    // Columns must be in the same order than the attributes of this class.
    // WARNING : Full table contain also column LIBRARY_ID (index 1)
    // Column "_id" is inherited from BaseColumns interface
    static final String COLUMN_LIBRARY_ID_NAME = "LIBRARY_ID";
    /**
     * Maps one row of the "collection" table. One instance can also stand for a group of several
     * stored collections through its id list.
     */
    static final String COLUMN_LIBRARY_ID_TYPE = "INTEGER";
    static final String COLUMN_NAME_NAME = "NAME";
    static final String COLUMN_NAME_TYPE = "TEXT";
    static final String COLUMN_PATH_NAME = "PATH";
    static final String COLUMN_PATH_TYPE = "TEXT";
    static final String COLUMN_CREATION_DATE_NAME = "CREATION_DATE";
    static final String COLUMN_CREATION_DATE_TYPE = "INTEGER";
    static final String COLUMN_REFRESH_DATE_NAME = "REFRESH_DATE";
    static final String COLUMN_REFRESH_DATE_TYPE = "INTEGER";

    // Column indexes in the table. Column "_id" is inherited from BaseColumns interface
    static final int COLUMN_ID_INDEX = 0;
    /**
     * These indexes are positions in ALL_COLUMNS. Keep the two in step when changing either.
     */
    static final int COLUMN_LIBRARY_ID_INDEX = 1;
    static final int COLUMN_NAME_INDEX = 2;
    static final int COLUMN_PATH_INDEX = 3;
    static final int COLUMN_CREATION_DATE_INDEX = 4;
    static final int COLUMN_REFRESH_DATE_INDEX = 5;

    // All columns
    public static final String[] ALL_COLUMNS = new String[] {_ID, COLUMN_LIBRARY_ID_NAME,
        COLUMN_NAME_NAME, COLUMN_PATH_NAME, COLUMN_CREATION_DATE_NAME, COLUMN_REFRESH_DATE_NAME};

    /**
     * The list is kept by reference and is not final, so setCollectionIds can store the ids
     * assigned after insert.
     */
    private List<Long> collectionIds;
    private final long libraryId;
    private final String name;
    private final String path;
    private final Date creationDate;
    private Date refreshDate;

    /**
     * Create a collection entity with given parameters.
     * @param collectionIds
     * @param libraryId
     * @param name
     * @param path
     * @param creationDate
     * @param refreshDate
     */
    public Collection(final List<Long> collectionIds, final long libraryId, final String name, final String path,
            final long creationDate, final long refreshDate) {
        super();

        this.collectionIds = collectionIds;
        this.libraryId = libraryId;
        this.name = name;
        this.path = path;
        // A value of 0 means "now" for both dates.
        this.creationDate = creationDate == 0 ? new Date() : new Date(creationDate);
        this.refreshDate = refreshDate == 0 ? new Date() : new Date(refreshDate);
    }

    /**
     * Create a collection entity with given parameters.
     * @param collectionId
     * @param libraryId
     * @param name
     * @param path
     * @param creationDate
     * @param refreshDate
     */
    public Collection(final long collectionId, final long libraryId, final String name, final String path,
            final long creationDate, final long refreshDate) {
        // singletonList is immutable, so a single-id collection cannot have ids added to it.
        this(Collections.singletonList(collectionId), libraryId, name, path, creationDate, refreshDate);
    }

    /**
     * Create a collection entity with given parameters.
     * @param libraryId
     * @param name
     * @param path
     * @param creationDate
     * @param refreshDate
     */
    public Collection(final long libraryId, final String name, final String path,
            final long creationDate, final long refreshDate) {
        // The id list becomes [-1] until setCollectionIds replaces it after insert.
        this(-1, libraryId, name, path, creationDate, refreshDate);
    }

    /**
     * @return the collectionIds
     */
    public List<Long> getCollectionIds() {
        return collectionIds;
    }

    /**
     * @return {@code true} if current collection is a grouping of several collections. {@code false} otherwise.
     */
    public boolean isGroupedCollection() {
        // Only a list of more than one id counts as grouped. A null or single-id list does not.
        return collectionIds != null && collectionIds.size() > 1;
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
     * @return the path
     */
    public String getPath() {
        return path;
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
     * Create a Collection with the values obtained from the cursor.
     * @param cursor
     */
    static Collection fromCursor(final Cursor cursor) {

        final long collectionId = cursor.getLong(Collection.COLUMN_ID_INDEX);
        final long libraryId = cursor.getLong(Collection.COLUMN_LIBRARY_ID_INDEX);
        final String name = cursor.getString(Collection.COLUMN_NAME_INDEX);
        // Paths are unformatted on read and formatted on write (see toContentValues). Keep the two
        // helpers inverse.
        final String path = LibraryDBHelper.unformatPath(cursor.getString(Collection.COLUMN_PATH_INDEX));
        final long creationDate = cursor.getLong(Collection.COLUMN_CREATION_DATE_INDEX);
        final long refreshDate = cursor.getLong(Collection.COLUMN_REFRESH_DATE_INDEX);

        // A row always yields a single-id collection. Groupings are built only through the list
        // constructor.
        final Collection result = new Collection(collectionId, libraryId, name, path, creationDate, refreshDate);

        return result;
    }

    /**
     * Fill and return the current Collection attributes as ContentValues object for the Sqlite database.
     * @return
     */
    ContentValues toContentValues() {

        final ContentValues values = new ContentValues();

        // _id is not put, so the database assigns it on insert.
        values.put(Collection.COLUMN_LIBRARY_ID_NAME, libraryId);
        values.put(Collection.COLUMN_NAME_NAME, name);
        values.put(Collection.COLUMN_PATH_NAME, LibraryDBHelper.formatPath(path));
        final long creationDateValue = creationDate.getTime();
        values.put(Collection.COLUMN_CREATION_DATE_NAME, creationDateValue);
        values.put(Collection.COLUMN_REFRESH_DATE_NAME, refreshDate.getTime());

        return values;
    }

    /**
     * Fill and return the current Collection attributes as ContentValues object for the Sqlite database.<br>
     * Does not include libraryId.
     * @return
     */
    ContentValues toUpdateValues() {

        // libraryId and creationDate are never rewritten by an update.
        final ContentValues values = new ContentValues();

        // Only values than can be updated
        values.put(Collection.COLUMN_NAME_NAME, name);
        values.put(Collection.COLUMN_PATH_NAME, LibraryDBHelper.formatPath(path));
        values.put(Collection.COLUMN_REFRESH_DATE_NAME, refreshDate.getTime());

        return values;
    }

    /**
     * Used to update collectionId after insert into database.
     * @param collectionIds the collectionIds to set
     */
    void setCollectionIds(final List<Long> collectionIds) {
        this.collectionIds = collectionIds;
    }

    /**
     * @param refreshDate the refreshDate to set
     */
    public void setRefreshDate(final long refreshDate) {
        // A value of 0 sets the refresh date to the current time.
        this.refreshDate = refreshDate == 0 ? new Date() : new Date(refreshDate);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {

        final int prime = 21;

        // collectionIds must be non-null here, or this throws. The dates are not hashed, matching
        // equals.
        long result = collectionIds.hashCode();
        result = prime * result + libraryId;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((path == null) ? 0 : path.hashCode());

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
        } else if (obj instanceof Collection) {
            final Collection other = (Collection) obj;
            // Compared as lists, so the same ids in a different order are not equal.
            if (! other.collectionIds.equals(this.collectionIds)) {
                result = false;
            } else if (other.libraryId != this.libraryId) {
                result = false;
            } else if (!CoreHelper.compare(other.name, this.name)) {
                result = false;
            } else if (!CoreHelper.compare(other.path, this.path)) {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public String toString() {
        return "Collection [collectionIds=" + collectionIds + ", libraryId=" + libraryId
                        + ", name=" + name + ", path=" + path + ", creationDate=" + creationDate
                        + ", refreshDate=" + refreshDate + "]";
    }
}

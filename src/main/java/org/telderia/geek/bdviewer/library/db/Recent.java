/*
 * Holds one row of the recent table, which links a library, a collection and a comic identifier
 * with a creation date. The column constants feed LibraryOpenHelper's CREATE TABLE and fromCursor,
 * with ALL_COLUMNS in index order. ALL_COLUMNS_STRING gives the same list prefixed by the alias R.
 * for SQL that names the table that way. Entities sort by creation date, oldest first, and
 * equality depends only on the recent and comic identifiers.
 */
package org.telderia.geek.bdviewer.library.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.util.Date;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

public final class Recent implements BaseColumns, Comparable<Recent>
{
    private static final Logger LOG                       = LoggerBuilder.getLogger(Recent.class
                                                                          .getName());

    static final String         TABLE_NAME                = "recent";

    static final int            COLUMN_ID_INDEX           = 0;

    static final String         COLUMN_LIBRARY_ID_NAME    = "LIBRARY_ID";
    static final String         COLUMN_LIBRARY_ID_TYPE    = "INTEGER";
    static final int            COLUMN_LIBRARY_ID_INDEX   = 1;

    static final String         COLUMN_COLLECTION_ID_NAME = "COLLECTION_ID";
    static final String         COLUMN_COLLECTION_ID_TYPE = "INTEGER";
    static final int            COLUMN_COLLECTION_ID_INDEX= 2;

    static final String         COLUMN_COMIC_ID_NAME      = "COMIC_ID";
    static final String         COLUMN_COMIC_ID_TYPE      = "INTEGER";
    static final int            COLUMN_COMIC_ID_INDEX     = 3;

    static final String         COLUMN_CREATION_DATE_NAME = "CREATION_DATE";
    static final String         COLUMN_CREATION_DATE_TYPE = "INTEGER";
    static final int            COLUMN_CREATION_DATE_INDEX= 4;

    /**
     * Projection for queries that need only the row identifier.
     */
    public static final String[] ONLY_ID_COLUMN           = {_ID};

    /**
     * Order must match the *_INDEX constants, because fromCursor reads by position.
     */
    public static final String[] ALL_COLUMNS              = {_ID, COLUMN_LIBRARY_ID_NAME,
        COLUMN_COLLECTION_ID_NAME, COLUMN_COMIC_ID_NAME, COLUMN_CREATION_DATE_NAME};

    /**
     * Static fields initialize in source order, so ALL_COLUMNS must stay declared above this line
     * or computeAllColumns would read a null array. The result is
     * "R._id,R.LIBRARY_ID,R.COLLECTION_ID,R.COMIC_ID,R.CREATION_DATE".
     */
    public static final String   ALL_COLUMNS_STRING       = computeAllColumns("R.");

    /**
     * -1 for an entity built by the three-argument constructor, until setRecentId assigns an
     * identifier.
     */
    private long                 recentId;
    private final long           libraryId;
    private final long           collectionId;
    private final long           comicId;
    private final Date           creationDate;

    /**
     * Initialize this entity.
     * 
     * @param recentId
     *            recent's identifier.
     * @param libraryId
     *            library's identifier.
     * @param collectionId
     *            collection's identifier.
     * @param comicId
     *            comic's identifier.
     * @param creationDate
     *            recent's creation date.
     */
    public Recent(final long recentId, final long libraryId, final long collectionId,
                  final long comicId, final long creationDate)
    {
        this.recentId = recentId;
        this.libraryId = libraryId;
        this.collectionId = collectionId;
        this.comicId = comicId;
        // 0 means not set and becomes the current time, so the short constructor stamps the moment
        // of creation.
        this.creationDate = creationDate == 0 ? new Date() : new Date(creationDate);
    }

    /**
     * Initialize this entity.
     * 
     * @param libraryId
     *            library's identifier.
     * @param collectionId
     *            collection's identifier.
     * @param comicId
     *            comic's identifier.
     */
    public Recent(final long libraryId, final long collectionId, final long comicId)
    {
        this(-1L, libraryId, collectionId, comicId, 0L);
    }

    private static final String computeAllColumns(final String tableAlias)
    {
        // Joins the prefixed names with commas, adding a comma before every name except the first
        // so the list has no trailing separator.
        final StringBuffer buff = new StringBuffer();

        final int size = ALL_COLUMNS.length;
        for (int i = 0; i < size; i++)
        {
            if (i != 0)
            {
                buff.append(",");
            }
            buff.append(tableAlias).append(ALL_COLUMNS[i]);
        }

        return buff.toString();
    }

    /**
     * Get recent's identifier.
     * 
     * @return recent's identifier.
     */
    public long getRecentId()
    {
        return this.recentId;
    }

    /**
     * Get comic's identifier.
     * @return comic's identifier.
     */
    public long getComicId()
    {
        return this.comicId;
    }

    /**
     * Get recent's creation date.
     * 
     * @return recent's creation date.
     */
    public Date getCreationDate()
    {
        return this.creationDate;
    }

    static Recent fromCursor(final Cursor cursor)
    {
        final long recentId = cursor.getLong(COLUMN_ID_INDEX);
        final long libraryId = cursor.getLong(COLUMN_LIBRARY_ID_INDEX);
        final long collectionId = cursor.getLong(COLUMN_COLLECTION_ID_INDEX);
        final long comicId = cursor.getLong(COLUMN_COMIC_ID_INDEX);
        final long creationDate = cursor.getLong(COLUMN_CREATION_DATE_INDEX);

        return new Recent(recentId, libraryId, collectionId, comicId, creationDate);
    }

    ContentValues toContentValues()
    {
        // _id is omitted so the database assigns it on insert.
        final ContentValues recent = new ContentValues();

        recent.put(COLUMN_LIBRARY_ID_NAME, this.libraryId);
        recent.put(COLUMN_COLLECTION_ID_NAME, this.collectionId);
        recent.put(COLUMN_COMIC_ID_NAME, this.comicId);
        recent.put(COLUMN_CREATION_DATE_NAME, this.creationDate.getTime());

        return recent;
    }

    ContentValues toUpdateValues()
    {
        // Only the creation date is written, so an update moves an existing row's timestamp while
        // its library, collection and comic identifiers stay as stored.
        final ContentValues recent = new ContentValues();

        recent.put(COLUMN_CREATION_DATE_NAME, this.creationDate.getTime());

        return recent;
    }

    void setRecentId(final long id)
    {
        this.recentId = id;
    }

    @Override
    public int compareTo(final Recent another)
    {
        int result;
        // A null argument, or an argument with a null date, gives -1 and sorts this entity first;
        // if only this entity's date is null, it sorts after. Example: this entity dated 1000 ms
        // against another dated 2000 ms gives a negative result, so ascending order puts older
        // entries first.
        if ((another == null) || (another.getCreationDate() == null))
        {
            result = -1;
        }
        else
        {
            if (getCreationDate() != null)
            {
                result = getCreationDate().compareTo(another.getCreationDate());
            }
            else
            {
                result = 1;
            }
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        // Uses only recentId and comicId, matching equals. Example: recentId 1 and comicId 2 give
        // 21*0+1 = 1, then 21*1+2 = 23, returned as 21*23 = 483; large identifiers wrap when cast
        // to int.
        final long prime = 21;
        long result = 0;

        result = prime * result + this.recentId;
        result = prime * result + this.comicId;

        return (int)(prime * result);
    }

    @Override
    public boolean equals(final Object obj)
    {
        // Two entities with the same recent and comic identifiers are equal even if their library,
        // collection or creation date differ.
        boolean result = true;
        if (this == obj)
        {
        }
        else if (obj == null)
        {
            result = false;
        }
        else if (!(obj instanceof Recent))
        {
            result = false;
        }
        else
        {
            final Recent other = (Recent)obj;
            if (other.recentId != this.recentId)
            {
                result = false;
            }
            else if (other.comicId != this.comicId)
            {
                result = false;
            }
        }
        return result;
    }

    @Override
    public String toString()
    {
        return "Recent [recentId=" + this.recentId + ", libraryId=" + this.libraryId + ", collectionId=" + this.collectionId
                        + ", comicId=" + this.comicId + ", creationDate=" + this.creationDate +"]";
    }
}

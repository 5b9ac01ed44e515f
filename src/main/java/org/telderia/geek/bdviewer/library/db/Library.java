/*
 * Holds one row of the library table. It defines the column names, SQL types and cursor indices
 * that LibraryOpenHelper uses to build the table, and the entity that fromCursor reads and that
 * toContentValues or toUpdateValues write. ALL_COLUMNS lists the names in index order, so
 * fromCursor reads positions 0 to 8 correctly only from a cursor queried with that projection. The
 * path passes through LibraryDBHelper.formatPath on the way in and unformatPath on the way out. A
 * stored date of 0 is replaced by the current time when an entity is built.
 */
package org.telderia.geek.bdviewer.library.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.util.Date;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.provider.Provider;

public final class Library implements BaseColumns
{
    static final String TABLE_NAME                = "library";

    /**
     * Each *_INDEX constant is the column's position in ALL_COLUMNS, and each *_TYPE is the SQL
     * type used in the CREATE TABLE statement, so changing one requires keeping the other two in
     * step.
     */
    static final int    COLUMN_ID_INDEX           = 0;

    static final String COLUMN_PROVIDER_TYPE_NAME = "PROVIDER";
    static final String COLUMN_PROVIDER_TYPE_TYPE = "TEXT";
    static final int    COLUMN_PROVIDER_TYPE_INDEX= 1;

    static final String COLUMN_PROVIDER_EXTRA_NAME= "PROVIDER_EXTRA";
    static final String COLUMN_PROVIDER_EXTRA_TYPE= "TEXT";
    static final int    COLUMN_PROVIDER_EXTRA_INDEX= 2;

    static final String COLUMN_NAME_NAME          = "NAME";
    static final String COLUMN_NAME_TYPE          = "TEXT";
    static final int    COLUMN_NAME_INDEX         = 3;

    static final String COLUMN_PATH_NAME          = "PATH";
    static final String COLUMN_PATH_TYPE          = "TEXT";
    static final int    COLUMN_PATH_INDEX         = 4;

    static final String COLUMN_PRETTY_PATH_NAME   = "PRETTY_PATH";
    static final String COLUMN_PRETTY_PATH_TYPE   = "TEXT";
    static final int    COLUMN_PRETTY_PATH_INDEX  = 5;

    static final String COLUMN_ACTIVE_NAME        = "ACTIVE";
    static final String COLUMN_ACTIVE_TYPE        = "INTEGER";
    static final int    COLUMN_ACTIVE_INDEX       = 6;

    static final String COLUMN_CREATION_DATE_NAME = "CREATION_DATE";
    static final String COLUMN_CREATION_DATE_TYPE = "INTEGER";
    static final int    COLUMN_CREATION_DATE_INDEX= 7;

    static final String COLUMN_REFRESH_DATE_NAME  = "REFRESH_DATE";
    static final String COLUMN_REFRESH_DATE_TYPE  = "INTEGER";
    static final int    COLUMN_REFRESH_DATE_INDEX = 8;

    /**
     * Order must match the *_INDEX constants, from _ID at 0 to REFRESH_DATE at 8, because
     * fromCursor reads by position.
     */
    public static final String[] ALL_COLUMNS      = {_ID, COLUMN_PROVIDER_TYPE_NAME,
        COLUMN_PROVIDER_EXTRA_NAME, COLUMN_NAME_NAME, COLUMN_PATH_NAME, COLUMN_PRETTY_PATH_NAME,
        COLUMN_ACTIVE_NAME, COLUMN_CREATION_DATE_NAME, COLUMN_REFRESH_DATE_NAME};

    /**
     * -1 for an entity built by the short constructor, until setLibraryId assigns the database
     * identifier.
     */
    private long                  id;
    private final Provider.Type   providerType;
    private final String          providerExtra;
    private final String          name;
    private final String          path;
    private final String          prettyPath;
    private boolean               active;
    private final Date            creationDate;
    private Date                  refreshDate;

    public Library(final long id, final Provider.Type providerType, final String providerExtra, final String name, final String path,
                   final String prettyPath, final boolean active, final long creationDate, final long refreshDate)
    {
        this.id = id;
        this.providerType = providerType;
        this.providerExtra = providerExtra;
        this.name = name;
        this.path = path;
        this.prettyPath = prettyPath;
        this.active = active;
        // A creation date of 0 means not set and becomes the current time, so a new entity is
        // stamped at construction.
        this.creationDate = creationDate == 0 ? new Date() : new Date(creationDate);
        setRefreshDate(refreshDate);
    }

    public Library(final Provider.Type providerType, final String providerExtra, final String name, final String path,
                   final String prettyPath, final boolean active)
    {
        // Uses -1 as the identifier and 0 for both dates, so both dates become the current time.
        this(-1L, providerType, providerExtra, name, path, prettyPath, active, 0L, 0L);
    }

    public long getId()
    {
        return this.id;
    }

    public Provider.Type getProviderType()
    {
        return this.providerType;
    }

    public String getProviderExtra()
    {
        return this.providerExtra;
    }

    public String getName()
    {
        return this.name;
    }

    public String getPath()
    {
        return this.path;
    }

    public String getPrettyPath()
    {
        return this.prettyPath;
    }

    public void setActive(final boolean active)
    {
        this.active = active;
    }

    public boolean isActive()
    {
        return this.active;
    }

    public Date getCreationDate()
    {
        return this.creationDate;
    }

    public Date getRefreshDate()
    {
        return this.refreshDate;
    }

    public String getDescriptionInfo()
    {
        // A null provider type is shown as DEFAULT. For example, a DEFAULT library with pretty
        // path /comics gives "DEFAULT : /comics".
        final String type = this.providerType != null ? this.providerType.name() : Provider.Type.DEFAULT.name();
        return type + " : " + this.prettyPath;
    }

    static Library fromCursor(final Cursor cursor)
    {
        final long id = cursor.getLong(COLUMN_ID_INDEX);
        final String providerTypeName = cursor.getString(COLUMN_PROVIDER_TYPE_INDEX);
        Provider.Type providerType;
        // valueOf throws for a null or unknown stored name; such rows are read as DEFAULT instead
        // of failing the whole read.
        try
        {
            providerType = Provider.Type.valueOf(providerTypeName);
        }
        catch (final Exception e)
        {
            providerType = Provider.Type.DEFAULT;
        }
        final String providerExtra = cursor.getString(COLUMN_PROVIDER_EXTRA_INDEX);
        final String name = cursor.getString(COLUMN_NAME_INDEX);
        final String path = LibraryDBHelper.unformatPath(cursor.getString(COLUMN_PATH_INDEX));
        final String prettyPath = cursor.getString(COLUMN_PRETTY_PATH_INDEX);
        // Any positive stored value counts as active; 0 or a negative value is inactive.
        final boolean active = cursor.getInt(COLUMN_ACTIVE_INDEX) > 0;
        final long creationDate = cursor.getLong(COLUMN_CREATION_DATE_INDEX);
        final long refreshDate = cursor.getLong(COLUMN_REFRESH_DATE_INDEX);
        return new Library(id, providerType, providerExtra, name, path, prettyPath, active, creationDate, refreshDate);
    }

    ContentValues toContentValues()
    {
        // _ID is left out so the database assigns it on insert. providerType must be non-null here
        // because name() is called on it.
        final ContentValues library = new ContentValues();
        library.put(COLUMN_PROVIDER_TYPE_NAME, this.providerType.name());
        library.put(COLUMN_PROVIDER_EXTRA_NAME, this.providerExtra);
        library.put(COLUMN_NAME_NAME, this.name);
        library.put(COLUMN_PATH_NAME, LibraryDBHelper.formatPath(this.path));
        library.put(COLUMN_PRETTY_PATH_NAME, this.prettyPath);
        // The boolean is stored in the INTEGER column and read back by fromCursor's
        // greater-than-zero test.
        library.put(COLUMN_ACTIVE_NAME, this.active);
        library.put(COLUMN_CREATION_DATE_NAME, this.creationDate.getTime());
        final long time = this.refreshDate.getTime();
        library.put(COLUMN_REFRESH_DATE_NAME, time);
        return library;
    }

    ContentValues toUpdateValues()
    {
        // Only provider extra, name, active flag and refresh date are written, so an update leaves
        // the provider type, path, pretty path and creation date as stored.
        final ContentValues library = new ContentValues();
        library.put(COLUMN_PROVIDER_EXTRA_NAME, this.providerExtra);
        library.put(COLUMN_NAME_NAME, this.name);
        library.put(COLUMN_ACTIVE_NAME, this.active);
        final long time = this.refreshDate.getTime();
        library.put(COLUMN_REFRESH_DATE_NAME, time);
        return library;
    }

    void setLibraryId(final long id)
    {
        this.id = id;
    }

    public void setRefreshDate(final long refreshDate)
    {
        // Passing 0 stamps the current time; any other value is taken as epoch milliseconds.
        this.refreshDate = refreshDate == 0 ? new Date() : new Date(refreshDate);
    }

    @Override
    public int hashCode()
    {
        // Accumulates in a long and truncates to int at the end. It uses the same fields as
        // equals, and both dates are left out of each.
        final long prime = 21;
        long result = 0;

        result = prime * result + this.id;
        result = prime * result + (this.active ? 1 : 0);
        result = prime * result + (this.providerType == null ? 0 : this.providerType.hashCode());
        result = prime * result + (this.prettyPath == null ? 0 : this.prettyPath.hashCode());
        result = prime * result + (this.providerExtra == null ? 0 : this.providerExtra.hashCode());
        result = prime * result + (this.name == null ? 0 : this.name.hashCode());
        result = prime * result + (this.path == null ? 0 : this.path.hashCode());

        return (int)result;
    }

    @Override
    public boolean equals(final Object obj)
    {
        // Stays true for the same instance. Otherwise every listed field must match: string fields
        // are compared through CoreHelper.compare and the provider type by identity, which is
        // enough for enum constants.
        boolean result = true;
        if (this == obj)
        {
        }
        else if (obj == null)
        {
            result = false;
        }
        else if (!(obj instanceof Library))
        {
            result = false;
        }
        else
        {
            final Library other = (Library)obj;
            if (other.id != this.id)
            {
                result = false;
            }
            else if (other.active != this.active)
            {
                result = false;
            }
            else if (other.providerType != this.providerType)
            {
                result = false;
            }
            else if (!CoreHelper.compare(other.prettyPath, this.prettyPath))
            {
                result = false;
            }
            else if (!CoreHelper.compare(other.providerExtra, this.providerExtra))
            {
                result = false;
            }
            else if (!CoreHelper.compare(other.name, this.name))
            {
                result = false;
            }
            else if (!CoreHelper.compare(other.path, this.path))
            {
                result = false;
            }
        }
        return result;
    }

    @Override
    public String toString()
    {
        return "Library [id=" + this.id + ", providerType=" + this.providerType + ", providerExtra="
                        + this.providerExtra + ", name=" + this.name + ", path=" + this.path + ", prettyPath="
                        + this.prettyPath + ", active=" + this.active + ", creationDate=" + this.creationDate
                        + ", refreshDate=" + this.refreshDate + "]";
    }
}

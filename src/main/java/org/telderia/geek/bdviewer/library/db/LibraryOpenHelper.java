/*
 * Creates and migrates the SQLite schema holding libraries, collections, comics, bookmarks and
 * recent entries, at schema version 5. For a new database, onCreate builds all five tables. For an
 * existing one, onUpgrade applies each later step in turn, starting from the stored version.
 * getWritableDatabase first defers to SQLiteOpenHelper. If that throws an SQLiteException, it
 * opens the file itself under a path derived from the files directory and repeats the create,
 * upgrade or downgrade steps and the version bookkeeping; if that also fails, it returns the
 * parent's read-only database.
 */
package org.telderia.geek.bdviewer.library.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.provider.BaseColumns;

import java.io.File;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

/**
 * This class can be used to operate the underlying SQLiteDatabase.
 * 
 */
public final class LibraryOpenHelper extends SQLiteOpenHelper
{
    private static final Logger LOG                      = LoggerBuilder.getLogger(LibraryOpenHelper.class.getName());

    // Schema name.
    private static final String DATABASE_NAME            = "CCV_Library.db";

    // Schema version.
    private static final int    DATABASE_VERSION         = 5;

    // Tables creation.
    private static final String LIBRARY_TABLE_NAME       = Library.TABLE_NAME;
    /**
     * Built from Library's constants so the column order matches Library's cursor indices. It
     * starts "CREATE TABLE library (_id INTEGER PRIMARY KEY AUTOINCREMENT, PROVIDER TEXT,
     * PROVIDER_EXTRA TEXT, ...", with PATH and PRETTY_PATH declared NOT NULL.
     */
    private static final String LIBRARY_TABLE_CREATE     = "CREATE TABLE "
                                                        + LIBRARY_TABLE_NAME
                                                        + " ("
                                                        + Library._ID
                                                        + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                        + Library.COLUMN_PROVIDER_TYPE_NAME
                                                        + " "
                                                        + Library.COLUMN_PROVIDER_TYPE_TYPE
                                                        + ", "
                                                        + Library.COLUMN_PROVIDER_EXTRA_NAME
                                                        + " "
                                                        + Library.COLUMN_PROVIDER_EXTRA_TYPE
                                                        + ", "
                                                        + Library.COLUMN_NAME_NAME
                                                        + " "
                                                        + Library.COLUMN_NAME_TYPE
                                                        + ", "
                                                        + Library.COLUMN_PATH_NAME
                                                        + " "
                                                        + Library.COLUMN_PATH_TYPE
                                                        + " NOT NULL, "
                                                        + Library.COLUMN_PRETTY_PATH_NAME
                                                        + " "
                                                        + Library.COLUMN_PRETTY_PATH_TYPE
                                                        + " NOT NULL, "
                                                        + Library.COLUMN_ACTIVE_NAME
                                                        + " "
                                                        + Library.COLUMN_ACTIVE_TYPE
                                                        + ", "
                                                        + Library.COLUMN_CREATION_DATE_NAME
                                                        + " "
                                                        + Library.COLUMN_CREATION_DATE_TYPE
                                                        + ", "
                                                        + Library.COLUMN_REFRESH_DATE_NAME
                                                        + " "
                                                        + Library.COLUMN_REFRESH_DATE_TYPE + ");";

    private static final String COLLECTION_TABLE_NAME    = "collection";
    /**
     * Unlike the library and recent tables, this table and the two below use literal column names,
     * so they do not follow changes to any entity's constants.
     */
    private static final String COLLECTION_TABLE_CREATE  = "CREATE TABLE "
                                                        + COLLECTION_TABLE_NAME
                                                        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                        + "LIBRARY_ID INTEGER, NAME TEXT, PATH TEXT NOT NULL, "
                                                        + "CREATION_DATE INTEGER, REFRESH_DATE INTEGER);";

    private static final String COMIC_TABLE_NAME         = "comic";
    /**
     * Already includes the columns added by the version 2 and 3 upgrades, so a fresh database has
     * CURRENT_PAGE_INDEX, LAST_READ_DATE and ALREADY_READ from the start.
     */
    private static final String COMIC_TABLE_CREATE       = "CREATE TABLE " + COMIC_TABLE_NAME
                                                        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                        + "LIBRARY_ID INTEGER, COLLECTION_ID INTEGER, "
                                                        + "NAME TEXT, PATH TEXT NOT NULL, "
                                                        + "FIRST_PAGE TEXT, PAGE_COUNT INTEGER, "
                                                        + "CURRENT_PAGE TEXT, CREATION_DATE INTEGER, "
                                                        + "REFRESH_DATE INTEGER, COVER BLOB, "
                                                        + "LAST_READ_DATE INTEGER, CURRENT_PAGE_INDEX INTEGER, "
                                                        + "ALREADY_READ INTEGER);";

    private static final String BOOKMARK_TABLE_NAME      = "bookmark";
    /**
     * onUpgrade runs this same statement for databases older than version 4.
     */
    private static final String BOOKMARK_TABLE_CREATE    = "CREATE TABLE " + BOOKMARK_TABLE_NAME
                                                        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                        + "LIBRARY_ID INTEGER, COLLECTION_ID INTEGER, "
                                                        + "COMIC_ID INTEGER, NAME TEXT, "
                                                        + "CURRENT_PAGE TEXT, CREATION_DATE INTEGER, "
                                                        + "COVER BLOB);";

    private static final String RECENT_TABLE_NAME        = Recent.TABLE_NAME;
    /**
     * Built from Recent's constants with _id first, giving the column order of Recent.ALL_COLUMNS;
     * onUpgrade also runs it for databases older than version 5.
     */
    private static final String RECENT_TABLE_CREATE      = "CREATE TABLE " + RECENT_TABLE_NAME
                                                        + " (" + BaseColumns._ID
                                                        + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                        + Recent.COLUMN_LIBRARY_ID_NAME + " "
                                                        + Recent.COLUMN_LIBRARY_ID_TYPE + ", "
                                                        + Recent.COLUMN_COLLECTION_ID_NAME + " "
                                                        + Recent.COLUMN_COLLECTION_ID_TYPE + ", "
                                                        + Recent.COLUMN_COMIC_ID_NAME + " "
                                                        + Recent.COLUMN_COMIC_ID_TYPE + ", "
                                                        + Recent.COLUMN_CREATION_DATE_NAME + " "
                                                        + Recent.COLUMN_CREATION_DATE_TYPE + ");";

    /**
     * Kept for the fallback in getWritableDatabase, which needs the files directory.
     */
    private final Context       context;

    /**
     * This class gives access to the underlying database.
     * 
     * @param context
     *            android's context.
     */
    public LibraryOpenHelper(final Context context)
    {
        // SQLiteOpenHelper compares DATABASE_VERSION with the stored version to choose between
        // onCreate, onUpgrade and onDowngrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(final SQLiteDatabase db)
    {
        // Runs only on a database with no stored version and builds the full current schema, so no
        // upgrade step is needed afterwards.
        db.execSQL(LIBRARY_TABLE_CREATE);
        db.execSQL(COLLECTION_TABLE_CREATE);
        db.execSQL(COMIC_TABLE_CREATE);
        db.execSQL(BOOKMARK_TABLE_CREATE);
        db.execSQL(RECENT_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
    {
        // The checks are independent ifs, not else-ifs, so every step above the stored version
        // runs in order. For example, oldVersion 2 runs the steps for 3, 4 and 5.
        if (oldVersion < 2)
        {
            db.execSQL("ALTER TABLE " + COMIC_TABLE_NAME + " ADD COLUMN "
                            + "CURRENT_PAGE_INDEX INTEGER");
            db.execSQL("ALTER TABLE " + COMIC_TABLE_NAME + " ADD COLUMN "
                            + "LAST_READ_DATE INTEGER");
        }
        if (oldVersion < 3)
        {
            db.execSQL("ALTER TABLE " + COMIC_TABLE_NAME + " ADD COLUMN "
                            + "ALREADY_READ INTEGER");
            // Marks as read every comic whose saved page index has reached its page count, using
            // the CURRENT_PAGE_INDEX column that the version 2 step adds. Rows where either value
            // is NULL fail the comparison and keep ALREADY_READ as NULL.
            db.execSQL("UPDATE " + COMIC_TABLE_NAME + " SET "
                            + "ALREADY_READ = 1" + " WHERE "
                            + "CURRENT_PAGE_INDEX >= "
                            + "PAGE_COUNT");
        }
        if (oldVersion < 4)
        {
            db.execSQL(BOOKMARK_TABLE_CREATE);
        }
        if (oldVersion < 5)
        {
            db.execSQL(RECENT_TABLE_CREATE);
        }
    }

    @Override
    public SQLiteDatabase getWritableDatabase()
    {
        SQLiteDatabase result;

        try
        {
            result = super.getWritableDatabase();
        }
        catch (final SQLiteException e)
        {
            // This fallback repeats what SQLiteOpenHelper does on open, but on a file path it
            // builds itself.
            SQLiteDatabase tmpDb = null;
            try
            {
                LOG.warn("Unable to find database. Will use alternate method.", e);
                // Serializes the manual open so that two threads reaching the fallback at once do
                // not create or migrate the file together.
                synchronized (this)
                {
                    // Replaces "files" with "databases" in the absolute files directory. For
                    // example, a files directory of /data/data/app/files gives
                    // /data/data/app/databases.
                    final String dbPath = this.context.getFilesDir().getAbsolutePath()
                                    .replace("files", "databases");

                    // Creates the directory if it is absent, so that openDatabase can create the
                    // file there.
                    new File(dbPath).mkdirs();

                    tmpDb = SQLiteDatabase.openDatabase(dbPath + File.separator + DATABASE_NAME,
                                    null, SQLiteDatabase.CREATE_IF_NECESSARY);

                    // onConfigure exists only from API level 16, so older platforms skip it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        this.onConfigure(tmpDb);
                    }

                    final int version = tmpDb.getVersion();

                    if (version != DATABASE_VERSION)
                    {
                        // Running the schema step and setVersion in one transaction means a
                        // failing step rolls back both, and the stored version keeps its old
                        // value.
                        tmpDb.beginTransaction();
                        try
                        {
                            // Version 0 means the file was just created or never initialized, so
                            // the full schema is built instead of being upgraded.
                            if (version == 0)
                            {
                                onCreate(tmpDb);
                            }
                            else
                            {
                                if (version > DATABASE_VERSION)
                                {
                                    // onDowngrade exists only from API level 11. Below that, a
                                    // newer database is left as it is, yet its version is still
                                    // set to DATABASE_VERSION below.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                    {
                                        onDowngrade(tmpDb, version, DATABASE_VERSION);
                                    }
                                }
                                else
                                {
                                    onUpgrade(tmpDb, version, DATABASE_VERSION);
                                }
                            }
                            tmpDb.setVersion(DATABASE_VERSION);
                            tmpDb.setTransactionSuccessful();
                        }
                        finally
                        {
                            tmpDb.endTransaction();
                        }
                    }
                    // onOpen runs on every fallback open, whether or not the version changed, just
                    // as SQLiteOpenHelper does on a normal open.
                    onOpen(tmpDb);
                }

                result = tmpDb;
            }
            catch (final SQLiteException e2)
            {
                // Reached when the manual open or migration throws. The parent's
                // getReadableDatabase can itself throw if the file cannot be opened at all.
                LOG.error("Unable to open database in write mode. Fallback to read-only mode.", e2);
                result = super.getReadableDatabase();
            }
        }

        return result;
    }
}

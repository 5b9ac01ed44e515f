package org.telderia.geek.bdviewer.library.db;

import android.content.Context;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.telderia.geek.bdviewer.core.xml.XmlImporter;
import org.telderia.geek.bdviewer.core.xml.XmlImporterListener;
import org.telderia.geek.bdviewer.gui.option.CoverGeneration;
import org.telderia.geek.bdviewer.provider.Provider;
import org.xmlpull.v1.XmlPullParser;

/**
 * The class importing the database from an xml format.
 * 
 */
public final class DatabaseXmlImporter extends XmlImporter {
    /** The database helper instance. */
    private final LibraryDBHelper helper = LibraryDBHelper.getInstance();

    /** The input file. */
    private final File source;

    /** The application context. */
    private final Context context;

    /** The last refresh date (all object modified before this date wont be refreshed). */
    private final long lastRefreshDate;

    /** The list of listener. */
    private final List<DatabaseXmlImporterListener> listeners = Collections.synchronizedList(new ArrayList<DatabaseXmlImporterListener>());

    /**
     * Constructor.
     * 
     * @param context
     *            the application Context
     * @param source
     *            the xml file to import.
     * @param lastRefreshDate
     *            the last refresh date (all object modified before this date wont be refreshed).
     */
    public DatabaseXmlImporter(final Context context, final File source, final long lastRefreshDate) {
        // lastRefreshDate is compared with the dates in the dump. Comics and bookmarks whose dates
        // are all at or before it count as already stored. Example: with 1000, a comic created at
        // 500 and refreshed at 900 is skipped, while one refreshed at 1200 is reimported.
        this.context = context;
        this.source = source;
        this.lastRefreshDate = lastRefreshDate;
    }

    /**
     * Add an {@link DatabaseXmlImporterListener}.
     * 
     * @param listener
     *            the listener to add.
     */
    public void addListener(final DatabaseXmlImporterListener listener) {
        listeners.add(listener);
    }

    /**
     * Remove an {@link DatabaseXmlImporterListener}.
     * 
     * @param listener
     *            the listener to remove.
     */
    public void removeListener(final XmlImporterListener listener) {
        listeners.remove(listener);
    }

    /**
     * Fires a {@link DatabaseXmlImporterListener#onImportFinished(File)} event.
     * 
     * @param output
     *            the database file.
     */
    private void fireImportFinished(final File output) {
        final List<DatabaseXmlImporterListener> listeners = new ArrayList<DatabaseXmlImporterListener>(this.listeners);
        // Iterates over a snapshot so listeners may change the list from a callback without a
        // ConcurrentModificationException. The other fire methods do the same.
        for (XmlImporterListener listener : listeners) {
            listener.onImportFinished(output);
        }
    }

    /**
     * Fires a {@link DatabaseXmlImporterListener#onImportFailed(Throwable)} event.
     * 
     * @param e
     *            an exception.
     */
    private void fireImportFailed(final Throwable e) {
        final List<DatabaseXmlImporterListener> listeners = new ArrayList<DatabaseXmlImporterListener>(this.listeners);
        for (XmlImporterListener listener : listeners) {
            listener.onImportFailed(e);
        }
    }

    /**
     * Fires a {@link DatabaseXmlImporterListener#onBookmarkImported(Bookmark)} event.
     * 
     * @param bookmark
     *            the imported bookmark.
     */
    private void fireBookmarkImported(final Bookmark bookmark) {
        final List<DatabaseXmlImporterListener> listeners = new ArrayList<DatabaseXmlImporterListener>(this.listeners);
        for (DatabaseXmlImporterListener listener : listeners) {
            listener.onBookmarkImported(bookmark);
        }
    }

    /**
     * Fires a {@link DatabaseXmlImporterListener#onComicImported(Comic)} event.
     * 
     * @param comic
     *            the imported comic.
     */
    private void fireComicImported(final Comic comic) {
        final List<DatabaseXmlImporterListener> listeners = new ArrayList<DatabaseXmlImporterListener>(this.listeners);
        for (DatabaseXmlImporterListener listener : listeners) {
            listener.onComicImported(comic);
        }
    }

    /**
     * Fires a {@link DatabaseXmlImporterListener#onCollectionImported(Collection)} event.
     * 
     * @param collection
     *            the imported collection.
     */
    private void fireCollectionImported(final Collection collection) {
        final List<DatabaseXmlImporterListener> listeners = new ArrayList<DatabaseXmlImporterListener>(this.listeners);
        for (DatabaseXmlImporterListener listener : listeners) {
            listener.onCollectionImported(collection);
        }
    }

    /**
     * Fires a {@link DatabaseXmlImporterListener#onLibraryImported(Library)} event.
     * 
     * @param library
     *            the imported library.
     */
    private void fireLibraryImported(final Library library) {
        final List<DatabaseXmlImporterListener> listeners = new ArrayList<DatabaseXmlImporterListener>(this.listeners);
        for (DatabaseXmlImporterListener listener : listeners) {
            listener.onLibraryImported(library);
        }
    }

    /**
     * Fires a {@link DatabaseXmlImporterListener#onUpdateTotalComicCount(int)} event.
     * 
     * @param total
     *            the total comic to import.
     */
    private void fireUpdateTotalComicCount(final int total) {
        final List<DatabaseXmlImporterListener> listeners = new ArrayList<DatabaseXmlImporterListener>(this.listeners);
        for (DatabaseXmlImporterListener listener : listeners) {
            listener.onUpdateTotalComicCount(total);
        }
    }

    /**
     * Import the database from the xml file.
     */
    @Override
    public void importData() {
        try {
            // A missing file is reported through fireImportFailed instead of being thrown. Any
            // Throwable raised below, including a malformed dump or a listener error, takes the
            // same path.
            if (source.exists()) {
                XmlPullParser parser = Xml.newPullParser();
                // Namespace processing is off so getName() returns the plain tag names compared in
                // the loop.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

                ZipInputStream zipInputStream = new ZipInputStream(
                        new BufferedInputStream(new FileInputStream(source)));
                // Positions the stream at the first zip entry, which is the "dump" entry written
                // by the exporter. Any further entries are never read.
                zipInputStream.getNextEntry();
                // A null encoding lets the parser detect the encoding from the document itself.
                parser.setInput(zipInputStream, null);
                // nextTag skips the prolog and whitespace. require throws unless the root element
                // is libraries, which fails the import.
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, "libraries");
                int total = extractInt(parser, "comicCount");
                fireUpdateTotalComicCount(total);
                Library currentLibrary = null;
                Collection currentCollection = null;
                // These flags come from the insert result of the parent. When one is true, its
                // children are imported regardless of their dates.
                boolean currentCollectionIsNew = false;
                Comic currentComic = null;
                boolean currentComicIsNew = false;
                int librarycount = 0;
                int collectioncount = 0;
                int comicCount = 0;
                // The dump is walked as a flat stream of start tags and end tags are ignored, so
                // each child attaches to the most recent parent seen before it, following the
                // exporter's nesting order. A collection before any library, or a comic before any
                // collection, throws on the null parent and fails the import.
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = parser.getName();
                    if ("library".equals(name)) {
                        currentLibrary = readLibrary(parser);
                        librarycount++;
                    } else if ("collection".equals(name)) {
                        UpdateState<Collection> state = readCollection(currentLibrary, parser);
                        currentCollection = state.getData();
                        currentCollectionIsNew = state.isNew();
                        collectioncount++;
                    } else if ("comic".equals(name)) {
                        UpdateState<Comic> state = readComic(currentLibrary, currentCollection,
                                currentCollectionIsNew, parser);
                        currentComic = state.getData();
                        currentComicIsNew = state.isNew();
                        comicCount++;
                    } else if ("bookmark".equals(name)) {
                        readBookmark(currentLibrary, currentCollection, currentComic, currentComicIsNew, parser);
                        comicCount++;
                    }
                }
                fireImportFinished(source);
            } else {
                fireImportFailed(new Throwable("Unable to import database because dump file does not exist: " + source.getPath()));
            }
        } catch (Throwable e) {
            fireImportFailed(e);
        }
    }

    /**
     * Skips the bookmark when there is no current comic, or when it was created at or before
     * lastRefreshDate and its comic was not newly created. A skipped bookmark still fires with
     * null so listeners can count it.
     */
    private void readBookmark(final Library library, final Collection collection, final Comic comic,
            final boolean currentComicIsNew, final XmlPullParser parser) {
        long creationDate = extractLong(parser, "creation_date");
        if (comic == null || (lastRefreshDate >= creationDate && !currentComicIsNew)) {
            // Consider the bookmark is already up to date.
            fireBookmarkImported(null);
        } else {
            // Bookmark can be refreshed.
            String name = extractString(parser, "name");
            String currentPage = extractString(parser, "current_page");
            byte[] cover = extractBytes(parser, "cover");
            long comicId = comic.getComicId();
            // The bookmark is tied to the first id of the current collection.
            Bookmark bookmark = new Bookmark(library.getId(), collection.getCollectionIds().get(0), comicId, name, currentPage, cover);
            helper.insertBookmark(comicId, bookmark);
            fireBookmarkImported(bookmark);
        }
    }

    /**
     * Libraries are always inserted, with no date check. An unknown provider name makes valueOf
     * throw IllegalArgumentException and fails the whole import.
     */
    private Library readLibrary(final XmlPullParser parser) throws Exception {
        String name = extractString(parser, "name");
        String path = extractString(parser, "path");
        String provider = extractString(parser, "provider");
        Provider.Type providerType = Provider.Type.valueOf(provider);
        String providerExtra = unformatBase64(extractString(parser, "provider_extra"));
        String prettyPath = extractString(parser, "pretty_path");
        boolean active = extractBoolean(parser, "active");
        Library library = new Library(providerType, providerExtra, name, path, prettyPath, active);
        helper.insertLibrary(library);
        fireLibraryImported(library);
        return library;
    }

    private UpdateState<Collection> readCollection(final Library library, final XmlPullParser parser) throws Exception {
        String name = extractString(parser, "name");
        String path = extractString(parser, "path");
        long creationDate = extractLong(parser, "creation_date");
        long refreshDate = extractLong(parser, "refresh_date");
        Collection collection = new Collection(library.getId(), name, path, creationDate, refreshDate);
        // insertCollection reports whether the collection was newly created. That flag makes all
        // of its comics import regardless of their dates.
        boolean isNew = helper.insertCollection(collection);
        fireCollectionImported(collection);
        return new UpdateState<Collection>(collection, isNew);
    }

    private UpdateState<Comic> readComic(final Library library, final Collection collection,
            final boolean currentCollectionIsNew, final XmlPullParser parser) throws Exception {
        long creationDate = extractLong(parser, "creation_date");
        long refreshDate = extractLong(parser, "refresh_date");

        Comic comic = null;
        boolean isNew = false;
        // The comic is skipped only when both of its dates are at or before lastRefreshDate and
        // its collection already existed.
        if (lastRefreshDate >= refreshDate && lastRefreshDate >= creationDate && !currentCollectionIsNew) {
            // Consider the comic is already up to date, keep the stored one for its newer bookmarks.
            comic = helper.findComic(extractString(parser, "path"), collection.getCollectionIds().get(0));
            // Null still counts as one comic for progress listeners.
            fireComicImported(null);
        } else {
            String name = extractString(parser, "name");
            String path = extractString(parser, "path");
            String firstPage = extractString(parser, "first_page");
            int pageCount = extractInt(parser, "page_count");
            String currentPage = extractString(parser, "current_page");
            int currentPageIndex = extractInt(parser, "current_page_index");
            boolean alreadyRead = extractBoolean(parser, "already_read");
            byte[] cover = extractBytes(parser, "cover");
            comic = new Comic(collection.getCollectionIds().get(0), collection.getLibraryId(), name, path, firstPage, pageCount,
                    creationDate, refreshDate);
            // A non-empty cover from the dump is stored on the comic. A missing or empty cover
            // passes CoverGeneration.NO instead.
            if (cover != null && cover.length > 0) {
                comic.setCoverBytes(cover);
                isNew = helper.insertComic(comic, null, context, null, null, null);
            } else {
                isNew = helper.insertComic(comic, null, context, null, CoverGeneration.NO, null);
            }
            // The Comic constructor does not take reading progress, so it is applied after the
            // insert, keyed by path.
            helper.updateComicStat(context, path, currentPage, currentPageIndex, alreadyRead, pageCount);
            fireComicImported(comic);
        }
        return new UpdateState<Comic>(comic, isNew);
    }

    /**
     * The update state.
     * 
     * @param <T>
     *            the underlying datastructure.
     */
    public class UpdateState<T> {
        /**
         * Pairs a record with whether the helper newly created it.
         */
        private final T data;
        private final boolean isNew;

        /**
         * Constructor.
         * 
         * @param data
         *            the data.
         * @param isNew
         *            is this data has been newly created.
         */
        public UpdateState(final T data, final boolean isNew) {
            this.data = data;
            this.isNew = isNew;
        }

        /**
         * {@code True} if the data has been newly created.
         * 
         * @return {@code true} if the data has been newly created.
         */
        public boolean isNew() {
            return isNew;
        }

        /**
         * Read the data object.
         * 
         * @return the data object.
         */
        public T getData() {
            return data;
        }
    }

    /**
     * The {@link DatabaseXmlImporter} listener interface.
     * 
     */
    public interface DatabaseXmlImporterListener extends XmlImporterListener {

        /**
         * Event fired upon bookmark completion.
         * 
         * @param bookmark
         *            the imported bookmark.
         */
        void onBookmarkImported(final Bookmark bookmark);

        /**
         * Event fired upon comic completion.
         * 
         * @param comic
         *            the imported comic.
         */
        void onComicImported(final Comic comic);

        /**
         * Event fired upon collection completion.
         * 
         * @param collection
         *            the imported collection.
         */
        void onCollectionImported(final Collection collection);

        /**
         * Event fired upon library completion.
         * 
         * @param library
         *            the imported library.
         */
        void onLibraryImported(final Library library);

        /**
         * Event fired when the number of total comic to import is known. Used for progression.
         * 
         * @param total
         *            the total comic to import.
         */
        public void onUpdateTotalComicCount(final int total);
    }
}

/*
 * Writes the selected part of the library database as one XML document inside a single zip entry
 * named "dump", and reports progress to registered listeners. exportData first picks a comic total
 * and a list of libraries from the export mode, then writes the root element. It then descends
 * through the exportXml overloads: each library writes its collections, each collection its
 * comics, each comic its bookmarks, so every child element follows its parent in the stream. Each
 * overload fires its event only after its element is fully written. Any Throwable during the
 * export becomes a failure event instead of an exception.
 */
package org.telderia.geek.bdviewer.library.db;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.telderia.geek.bdviewer.core.xml.XmlExporter;
import org.telderia.geek.bdviewer.core.xml.XmlExporterListener;
import org.telderia.geek.bdviewer.gui.option.LibraryExportMode;

/**
 * The class exporting the database to an xml format.
 * 
 */
public final class DatabaseXmlExporter extends XmlExporter {

    /** The database helper instance. */
    private final LibraryDBHelper helper = LibraryDBHelper.getInstance();

    /** The library export mode. */
    private final LibraryExportMode exportMode;

    /** The output file. */
    private final File output;

    /** The list of listener. */
    private final List<DatabaseXmlExporterListener> listeners = Collections.synchronizedList(new ArrayList<DatabaseXmlExporterListener>());

    /**
     * Constructor.
     * 
     * @param exportMode
     *            the library export mode.
     * @param output
     *            the output file.
     */
    public DatabaseXmlExporter(final LibraryExportMode exportMode, final File output) {
        this.exportMode = exportMode;
        this.output = output;
    }

    /**
     * Add an {@link DatabaseXmlExporterListener}.
     * 
     * @param listener
     *            the listener to add.
     */
    public void addListener(final DatabaseXmlExporterListener listener) {
        // The list is synchronized, so listeners can be registered from another thread while an
        // export runs; dispatch works on copies, as the fire methods show.
        listeners.add(listener);
    }

    /**
     * Remove an {@link DatabaseXmlExporterListener}.
     * 
     * @param listener
     *            the listener to remove.
     */
    public void removeListener(final XmlExporterListener listener) {
        listeners.remove(listener);
    }

    /**
     * Fires a {@link DatabaseXmlExporterListener#onExportFinished(File)} event.
     * 
     * @param output
     *            the database file.
     */
    private void fireExportFinished(final File output) {
        // Iterates over a snapshot so a listener that adds or removes listeners inside its
        // callback does not disturb this loop; every fire method below repeats this copy step.
        final List<DatabaseXmlExporterListener> listeners = new ArrayList<DatabaseXmlExporterListener>(this.listeners);
        for (XmlExporterListener listener : listeners) {
            listener.onExportFinished(output);
        }
    }

    /**
     * Fires a {@link DatabaseXmlExporterListener#onExportFailed(Throwable)} event.
     * 
     * @param e
     *            an exception.
     */
    private void fireExportFailed(final Throwable e) {
        final List<DatabaseXmlExporterListener> listeners = new ArrayList<DatabaseXmlExporterListener>(this.listeners);
        for (XmlExporterListener listener : listeners) {
            listener.onExportFailed(e);
        }
    }

    /**
     * Fires a {@link DatabaseXmlExporterListener#onBookmarkExported(Bookmark)} event.
     * 
     * @param bookmark
     *            the exported bookmark.
     */
    private void fireBookmarkExported(final Bookmark bookmark) {
        final List<DatabaseXmlExporterListener> listeners = new ArrayList<DatabaseXmlExporterListener>(this.listeners);
        for (DatabaseXmlExporterListener listener : listeners) {
            listener.onBookmarkExported(bookmark);
        }
    }

    /**
     * Fires a {@link DatabaseXmlExporterListener#onComicExported(Comic)} event.
     * 
     * @param comic
     *            the exported comic.
     */
    private void fireComicExported(final Comic comic) {
        final List<DatabaseXmlExporterListener> listeners = new ArrayList<DatabaseXmlExporterListener>(this.listeners);
        for (DatabaseXmlExporterListener listener : listeners) {
            listener.onComicExported(comic);
        }
    }

    /**
     * Fires a {@link DatabaseXmlExporterListener#onCollectionExported(Collection)} event.
     * 
     * @param collection
     *            the exported collection.
     */
    private void fireCollectionExported(final Collection collection) {
        final List<DatabaseXmlExporterListener> listeners = new ArrayList<DatabaseXmlExporterListener>(this.listeners);
        for (DatabaseXmlExporterListener listener : listeners) {
            listener.onCollectionExported(collection);
        }
    }

    /**
     * Fires a {@link DatabaseXmlExporterListener#onLibraryExported(Library)} event.
     * 
     * @param library
     *            the exported library.
     */
    private void fireLibraryExported(final Library library) {
        final List<DatabaseXmlExporterListener> listeners = new ArrayList<DatabaseXmlExporterListener>(this.listeners);
        for (DatabaseXmlExporterListener listener : listeners) {
            listener.onLibraryExported(library);
        }
    }

    /**
     * Fires a {@link DatabaseXmlExporterListener#onUpdateTotalComicCount(int)} event.
     * 
     * @param total
     *            the total comic to export.
     */
    private void fireUpdateTotalComicCount(final int total) {
        // Sent once, before any element is written, so a progress display can set its maximum
        // before the first comic event arrives.
        final List<DatabaseXmlExporterListener> listeners = new ArrayList<DatabaseXmlExporterListener>(this.listeners);
        for (DatabaseXmlExporterListener listener : listeners) {
            listener.onUpdateTotalComicCount(total);
        }
    }

    /**
     * Export the database to XML and store it in a zip file.
     */
    @Override
    public void exportData() {
        // The streams are layered file, buffer, zip; closing the zip stream at the end flushes the
        // buffer and closes the file.
        try {
            FileOutputStream fos = new FileOutputStream(output);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            ZipOutputStream writer = new ZipOutputStream(bos);

            // First, we need to read the number of comic for the progress bar.
            int total = 0;
            // The two modes of each pair differ only in cover handling, so they share one count
            // query; true is passed for the modes whose name contains ACTIVE. Example:
            // LOCAL_ACTIVE_WITHOUT_COVER calls getLocalComicCount(true).
            switch (exportMode) {
            case ALL_WITH_COVER:
            case ALL_WITHOUT_COVER:
                total = helper.getComicCount(false);
                break;
            case ACTIVE_WITH_COVER:
            case ACTIVE_WITHOUT_COVER:
                total = helper.getComicCount(true);
                break;
            case LOCAL_WITH_COVER:
            case LOCAL_WITHOUT_COVER:
                total = helper.getLocalComicCount(false);
                break;
            case LOCAL_ACTIVE_WITH_COVER:
            case LOCAL_ACTIVE_WITHOUT_COVER:
                total = helper.getLocalComicCount(true);
                break;
            case NETWORK_WITH_COVER:
            case NETWORK_WITHOUT_COVER:
                total = helper.getNetworkComicCount(false);
                break;
            case NETWORK_ACTIVE_WITH_COVER:
            case NETWORK_ACTIVE_WITHOUT_COVER:
                total = helper.getNetworkComicCount(true);
                break;
            }
            fireUpdateTotalComicCount(total);

            // Then, export the data
            writer.putNextEntry(new ZipEntry("dump"));
            // The root carries the total as comicCount; the importer reads that attribute right
            // after requiring the libraries tag, to size its own progress.
            StringBuilder builder = new StringBuilder("	<libraries ");
            appendXml(builder, "comicCount", total);
            builder.append(">\n");
            writer.write(builder.toString().getBytes());
            List<Library> libraries = null;
            // Mirrors the counting switch above, so the libraries walked are chosen with the same
            // flags that produced the total.
            switch (exportMode) {
            case ALL_WITH_COVER:
            case ALL_WITHOUT_COVER:
                libraries = helper.listOfLibrary();
                break;
            case ACTIVE_WITH_COVER:
            case ACTIVE_WITHOUT_COVER:
                libraries = helper.listOfLibrary(true);
                break;
            case LOCAL_WITH_COVER:
            case LOCAL_WITHOUT_COVER:
                libraries = helper.listOfLocalLibrary(false);
                break;
            case LOCAL_ACTIVE_WITH_COVER:
            case LOCAL_ACTIVE_WITHOUT_COVER:
                libraries = helper.listOfLocalLibrary(true);
                break;
            case NETWORK_WITH_COVER:
            case NETWORK_WITHOUT_COVER:
                libraries = helper.listOfNetworkLibrary(false);
                break;
            case NETWORK_ACTIVE_WITH_COVER:
            case NETWORK_ACTIVE_WITHOUT_COVER:
                libraries = helper.listOfNetworkLibrary(true);
                break;
            }
            // Each library call writes its whole subtree before returning, which keeps the order
            // the importer depends on: it attaches each collection, comic and bookmark to the most
            // recent parent element it has read.
            for (Library library : libraries) {
                exportXml(writer, library, exportMode);
            }
            writer.write("</libraries>\n".getBytes());
            // Closing finishes the dump entry and the archive; the finished event is fired only
            // after this succeeds.
            writer.close();

            fireExportFinished(output);
        } catch (Throwable e) {
            // Any failure, whether from opening the file, a database query, writing, or a listener
            // callback, reaches listeners as onExportFailed; nothing is rethrown to the caller.
            fireExportFailed(e);
        }
    }

    /**
     * Writes one library element with its attributes, then all its collections, then the closing
     * tag, and fires the library event last. IOException from the zip stream propagates up to
     * exportData, which turns it into a failure event.
     */
    private void exportXml(final ZipOutputStream writer, final Library library,
            final LibraryExportMode exportMode) throws IOException {
        StringBuilder builder = new StringBuilder("	<library ");
        appendXml(builder, "name", library.getName());
        appendXml(builder, "path", library.getPath());
        // The importer rebuilds this value with Provider.Type.valueOf, so the written text must be
        // an enum constant name.
        appendXml(builder, "provider", library.getProviderType());
        // Encoded here and decoded with unformatBase64 by the importer, so the two helpers must
        // stay paired.
        appendXml(builder, "provider_extra", formatBase64(library.getProviderExtra()));
        appendXml(builder, "pretty_path", library.getPrettyPath());
        appendXml(builder, "active", library.isActive());
        appendXml(builder, "creation_date", library.getCreationDate());
        appendXml(builder, "refresh_date", library.getRefreshDate());
        builder.append(">\n");
        writer.write(builder.toString().getBytes());
        // Collections are listed for every chosen library regardless of mode; the mode only
        // narrowed which libraries were chosen and whether covers are read.
        final List<Collection> collections = helper.listOfCollection(library);
        for (Collection collection : collections) {
            exportXml(writer, collection, exportMode);
        }
        writer.write("	</library>\n".getBytes());

        fireLibraryExported(library);
    }

    /**
     * Same pattern one level down: attributes, nested comics, closing tag, then the event.
     */
    private void exportXml(final ZipOutputStream writer, final Collection collection,
            final LibraryExportMode exportMode) throws IOException {
        StringBuilder builder = new StringBuilder("		<collection ");
        appendXml(builder, "name", collection.getName());
        appendXml(builder, "path", collection.getPath());
        appendXml(builder, "creation_date", collection.getCreationDate());
        appendXml(builder, "refresh_date", collection.getRefreshDate());
        builder.append(">\n");
        writer.write(builder.toString().getBytes());
        List<Comic> comics = helper.listOfComic(collection);
        for (Comic comic : comics) {
            exportXml(writer, comic, exportMode);
        }
        writer.write("		</collection>\n".getBytes());

        fireCollectionExported(collection);
    }

    /**
     * Writes a comic with its reading state and, in cover modes, its cover, then its bookmarks;
     * this comic event is what advances progress in the export task.
     */
    private void exportXml(final ZipOutputStream writer, final Comic comic,
            final LibraryExportMode exportMode) throws IOException {
        StringBuilder builder = new StringBuilder("			<comic ");
        appendXml(builder, "name", comic.getName());
        appendXml(builder, "path", comic.getPath());
        appendXml(builder, "first_page", comic.getFirstPage());
        appendXml(builder, "page_count", comic.getPageCount());
        appendXml(builder, "current_page", comic.getCurrentPage());
        appendXml(builder, "creation_date", comic.getCreationDate());
        appendXml(builder, "refresh_date", comic.getRefreshDate());
        // The importer compares creation_date and refresh_date with its last refresh date to
        // decide whether a comic is inserted again, so these two fields control what a later
        // import changes.
        appendXml(builder, "last_read_date", comic.getLastReadDate());
        appendXml(builder, "current_page_index", comic.getCurrentPageIndex());
        appendXml(builder, "already_read", comic.isAlreadyRead());
        // Stays null for any mode not listed in the switch, including every WITHOUT_COVER mode;
        // the importer stores a cover only when it finds a non-empty one.
        byte[] coverData = null;
        switch (exportMode) {
        case ALL_WITH_COVER:
        case ACTIVE_WITH_COVER:
        case LOCAL_WITH_COVER:
        case LOCAL_ACTIVE_WITH_COVER:
        case NETWORK_WITH_COVER:
        case NETWORK_ACTIVE_WITH_COVER:
            // Looked up by comic id with a separate query for each comic.
            coverData = helper.findComicCoverData(comic.getComicId());
            break;
        }
        appendXml(builder, "cover", coverData);
        builder.append(">\n");
        writer.write(builder.toString().getBytes());
        // Bookmarks are written inside the comic element; on import they attach to the comic read
        // just before them.
        List<Bookmark> bookmarks = helper.listOfBookmark(comic.getComicId());
        for (Bookmark bookmark : bookmarks) {
            exportXml(writer, bookmark, exportMode);
        }
        writer.write("			</comic>\n".getBytes());

        fireComicExported(comic);
    }

    /**
     * Bookmarks are empty elements closed with />, carrying name, page, creation date and
     * optionally a cover. The importer skips one whose creation_date is not after its last refresh
     * date unless its comic was newly inserted.
     */
    private void exportXml(final ZipOutputStream writer, final Bookmark bookmark,
            final LibraryExportMode exportMode) throws IOException {
        StringBuilder builder = new StringBuilder("			<bookmark ");
        appendXml(builder, "name", bookmark.getName());
        appendXml(builder, "current_page", bookmark.getCurrentPage());
        appendXml(builder, "creation_date", bookmark.getCreationDate());
        byte[] coverData = null;
        switch (exportMode) {
        case ALL_WITH_COVER:
        case ACTIVE_WITH_COVER:
        case LOCAL_WITH_COVER:
        case LOCAL_ACTIVE_WITH_COVER:
        case NETWORK_WITH_COVER:
        case NETWORK_ACTIVE_WITH_COVER:
            // Bookmark covers follow the same mode rule as comic covers, looked up by bookmark id.
            coverData = helper.findBookmarkCoverData(bookmark.getBookmarkId());
            break;
        }
        appendXml(builder, "cover", coverData);
        builder.append("/>\n");
        writer.write(builder.toString().getBytes());

        fireBookmarkExported(bookmark);
    }

    /**
     * The {@link DatabaseXmlExporter} listener interface.
     * 
     */
    public interface DatabaseXmlExporterListener extends XmlExporterListener {

        /**
         * Event fired upon bookmark completion.
         * 
         * @param bookmark
         *            the exported bookmark.
         */
        void onBookmarkExported(final Bookmark bookmark);

        /**
         * Event fired upon comic completion.
         * 
         * @param comic
         *            the exported comic.
         */
        void onComicExported(final Comic comic);

        /**
         * Event fired upon collection completion.
         * 
         * @param collection
         *            the exported collection.
         */
        void onCollectionExported(final Collection collection);

        /**
         * Event fired upon library completion.
         * 
         * @param library
         *            the exported library.
         */
        void onLibraryExported(final Library library);

        /**
         * Event fired when the number of total comic to export is known. Used for progression.
         * 
         * @param total
         *            the total comic to export.
         */
        public void onUpdateTotalComicCount(final int total);
    }
}

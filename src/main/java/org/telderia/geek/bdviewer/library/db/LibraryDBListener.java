package org.telderia.geek.bdviewer.library.db;

/**
 * Callbacks carry only identifiers, so a DELETE can still be reported after the row is gone.
 */
public interface LibraryDBListener
{
    /**
     * Kind of change reported for a library, collection or comic.
     */
    public enum EventType
    {
        INSERT,
        UPDATE,
        DELETE;
    }

    /**
     * The library with the given id was added, updated or deleted.
     * 
     * @param eventType
     *            type of the event, can be insert, update or delete.
     * @param libraryId
     *            library's identifier.
     */
    void libraryChanged(final EventType eventType, final long libraryId);

    /**
     * The collection with the given id was added, updated or deleted.
     * 
     * @param eventType
     *            type of the event, can be insert, update or delete.
     * @param libraryId
     *            library's identifier.
     * @param collectionId
     *            collection's identifier.
     */
    void collectionChanged(final EventType eventType, final long libraryId, final long collectionId);

    /**
     * The comic with the given id was added, updated or deleted.
     * 
     * @param eventType
     *            type of the event, can be insert, update or delete.
     * @param libraryId
     *            library's identifier.
     * @param collectionId
     *            collection's identifier.
     * @param comicId
     *            comic's identifier.
     */
    void comicChanged(final EventType eventType, final long libraryId, final long collectionId, final long comicId);
}

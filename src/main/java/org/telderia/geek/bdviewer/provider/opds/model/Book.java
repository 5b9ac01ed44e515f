package org.telderia.geek.bdviewer.provider.opds.model;

import java.util.List;

/**
 * Represents a single eBook available for download. It may include cover thumbnail and
 * multiple download links (sometimes in different formats).
 */
public final class Book extends Entry {

    /**
     * Thumbnail, author and both link lists start null and are filled in after construction, so
     * readers must check them for null.
     */
    public Link thumbnail;
    public Author author;

    /**
     * The book may be downloaded in different formats, each usually represented by it's own Link.
     */
    public List<BookDownloadLink> downloads;
    public List<StreamDownloadLink> streams;

    public Book(Feed parent, String id, String title, Content content) {
        super(parent, id, title, content);
    }
}

package org.telderia.geek.bdviewer.provider.opds.model;

/**
 * Represents the author of a eBook
 */
public final class Author {
    public final String name;
    public final String uri;

    /**
     * Name and URI are stored as given and cannot change after construction.
     */
    public Author(String name, String uri) {
        this.name = name;
        this.uri = uri;
    }
}

package org.telderia.geek.bdviewer.provider.opds.model;

/**
 * Content of an entry together with its type.
 */
public final class Content {
    public final String type;
    public final String content;

    /**
     * Type and text are stored as given and are fixed after construction.
     */
    public Content(String type, String content) {
        this.type = type;
        this.content = content;
    }
}

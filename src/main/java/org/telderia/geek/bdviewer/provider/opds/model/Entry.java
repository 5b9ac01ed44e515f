package org.telderia.geek.bdviewer.provider.opds.model;

/**
 * An entry in OPDS is a basic building block. It could be either a navigation feed or a
 * book.
 */
public abstract class Entry {
    public final Feed parent;
    public final String id;
    public String title;
    public final Content content;

    /**
     * Only the title can change after construction. Parent, id and content stay fixed.
     */
    public Entry(Feed parent, String id, String title, Content content) {
        this.parent = parent;
        this.id = id;
        this.title = title;
        this.content = content;
    }
}

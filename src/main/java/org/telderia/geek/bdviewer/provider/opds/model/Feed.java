package org.telderia.geek.bdviewer.provider.opds.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The feed object is a representation of all the possible navigation from a catalog root.
 * It can contain both navigation links and/or book links. In addition, if the feed paginates
 * its results, it includes links to the next and previous pages of results.
 *
 * Supports OPDS standard extensions with {@code facets} and {@code link}.
 * {@code link} is the related link for current <code>Feed</code>.
 */
public final class Feed extends Entry {

    public Feed prev;
    public Feed next;

    public Link link;
    public String login;
    public String password;

    public long loadedAt;

    /**
     * Facet extension to OPDS standard
     */
    public final List<Feed> facets = new ArrayList<Feed>();

    /**
     * These lists are created empty and never replaced, so they are never null. prev, next and
     * link stay null unless set.
     */
    public final List<Feed> children = new ArrayList<Feed>();
    public final List<Book> books = new ArrayList<Book>();

    public Feed(Feed parent, String id, String title, Content content) {
        super(parent, id, title, content);
    }

    /**
     * A root feed has no parent and no content. The URI doubles as its id, and link points to the
     * catalog without credentials.
     */
    public Feed(final String title, final String uri) {
        this(null, uri, title, (Content) null);
        link = new Link(uri);
        login = null;
        password = null;
    }

    public Feed(final String title, final String uri, final String login, final String password) {
        this(null, uri, title, (Content) null);
        link = new Link(uri);
        this.login = login;
        this.password = password;
    }
}

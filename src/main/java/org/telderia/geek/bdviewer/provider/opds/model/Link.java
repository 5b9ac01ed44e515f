package org.telderia.geek.bdviewer.provider.opds.model;

/**
 * A link represents some sort of hypertext linking scheme that is able to describe many of
 * the various ways feeds and books link to each other ina  unified way. The various kinds
 * provide additional semantic to how the link should be used.
 */
public class Link {
    public final LinkKind kind;
    /**
     * Only uri is mutable, so a link can be retargeted while kind, rel and type stay fixed.
     */
    public String uri;
    public final String rel;
    public final String type;

    public Link(LinkKind kind, String uri, String rel, String type) {
        this.kind = kind;
        this.uri = uri;
        this.rel = rel;
        this.type = type;
    }

    // Creates a link to an OPDS catalog feed
    public Link(String uri) {
        // type holds only the OPDS catalog profile, not a full media type.
        this.kind = LinkKind.FEED;
        this.uri = uri;
        this.rel = null;
        this.type = "profile=opds-catalog"; //$NON-NLS-1$
    }

    // --- Methods from base class

    @Override
    public String toString() {
        return uri;
    }
}

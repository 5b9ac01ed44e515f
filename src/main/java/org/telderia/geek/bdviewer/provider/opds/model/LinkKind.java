package org.telderia.geek.bdviewer.provider.opds.model;

/**
 * Kind of an OPDS link, found from its relation and its type. The first kind that accepts a link wins.
 */
public enum LinkKind {
	/** Next page of a paginated feed. */
	NEXT_FEED,
	/** Facet of a feed (another sort or filter of it). */
	FACET_FEED,
	/** Book acquisition. */
	BOOK_DOWNLOAD,
	/** Book thumbnail. */
	BOOK_THUMBNAIL,
	/** Book pages streaming (OPDS-PSE). */
	BOOK_STREAM,
	/** Navigation or acquisition feed. */
	FEED,
	/** Anything else. */
	UNKNOWN;

	private static final String REL_NEXT = "next"; //$NON-NLS-1$
	private static final String REL_FACET = "http://opds-spec.org/facet"; //$NON-NLS-1$
	private static final String REL_FACET_FEEDBOOKS = "http://www.feedbooks.com/opds/facet"; //$NON-NLS-1$
	private static final String REL_ACQUISITION = "http://opds-spec.org/acquisition"; //$NON-NLS-1$
	private static final String REL_ACQUISITION_OPEN = "http://opds-spec.org/acquisition/open-access"; //$NON-NLS-1$
	private static final String REL_THUMBNAIL = "http://opds-spec.org/thumbnail"; //$NON-NLS-1$
	private static final String REL_IMAGE_THUMBNAIL = "http://opds-spec.org/image/thumbnail"; //$NON-NLS-1$
	private static final String REL_STREAM = "http://vaemendis.net/opds-pse/stream"; //$NON-NLS-1$

	public boolean accept(final String rel, final String type) {
		switch (this) {
		case NEXT_FEED:
			return REL_NEXT.equals(rel) && isFeedType(type);
		case FACET_FEED:
			return REL_FACET.equals(rel) || REL_FACET_FEEDBOOKS.equals(rel);
		case BOOK_DOWNLOAD:
			return REL_ACQUISITION.equals(rel) || REL_ACQUISITION_OPEN.equals(rel);
		case BOOK_THUMBNAIL:
			return REL_THUMBNAIL.equals(rel) || REL_IMAGE_THUMBNAIL.equals(rel);
		case BOOK_STREAM:
			return REL_STREAM.equals(rel);
		case FEED:
			// An Atom entry document is not a feed
			return isFeedType(type) && !type.contains("type=entry"); //$NON-NLS-1$
		default:
			return true;
		}
	}

	private static boolean isFeedType(final String type) {
		return type != null && (type.contains("profile=opds-catalog") || type.contains("application/atom+xml")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static LinkKind valueOf(final String rel, final String type) {
		for (final LinkKind kind : values()) {
			if (kind.accept(rel, type)) {
				return kind;
			}
		}
		return UNKNOWN;
	}
}

package org.telderia.geek.bdviewer.provider.opds.model;

import org.telderia.geek.bdviewer.provider.opds.OPDSBookType;

/**
 * Link to download a book in one format.
 */
public final class BookDownloadLink extends Link {

	/** Book format, <code>null</code> when not supported. */
	public final OPDSBookType bookType;

	public BookDownloadLink(LinkKind kind, String uri, String rel, String type) {
		super(kind, uri, rel, type);
		OPDSBookType linkType = OPDSBookType.getByMimeType(type);
		if (linkType == null) {
			linkType = OPDSBookType.getByExtension(uri);
		}
		this.bookType = linkType;
	}
}

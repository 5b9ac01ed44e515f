package org.telderia.geek.bdviewer.provider.opds;

import org.telderia.geek.bdviewer.provider.opds.model.Feed;

/**
 * Client of a plain OPDS catalog (no page streaming).
 */
public class OPDSClient extends AbstractOPDSClient {

	public OPDSClient(final String userAgent) {
		super(userAgent);
	}

	@Override
	protected OPDSContentHandler createContentHandler(final Feed feed) {
		return new OPDSContentHandler(feed, this.builder, false);
	}
}

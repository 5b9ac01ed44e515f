package org.telderia.geek.bdviewer.provider.ubooquity;

import org.telderia.geek.bdviewer.provider.opds.AbstractOPDSClient;
import org.telderia.geek.bdviewer.provider.opds.OPDSContentHandler;
import org.telderia.geek.bdviewer.provider.opds.model.Feed;

/**
 * OPDS client for a Ubooquity server. It differs from the base client only in the content handler
 * it creates.
 */
public final class UbooquityClient
    extends AbstractOPDSClient {

  /**
   * Constructor of the class.
   * 
   * @param userAgent the user agent to send
   */
  public UbooquityClient(String userAgent) {
    super(userAgent);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected OPDSContentHandler createContentHandler(Feed feed) {
    // The trailing true is the only Ubooquity-specific setting handed to the shared OPDS content
    // handler.
    return new OPDSContentHandler(feed, this.builder, true);
  }

}

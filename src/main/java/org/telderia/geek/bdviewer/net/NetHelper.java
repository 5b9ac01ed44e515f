package org.telderia.geek.bdviewer.net;

import java.net.URI;
import java.net.URISyntaxException;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

/**
 * Various helper for Web access.
 */
public final class NetHelper {

    private static final Logger LOG = LoggerBuilder.getLogger(NetHelper.class.getName());

    /**
     * Builds a URL from the scheme, user info, host and port of the prefix and the given path.
     * 
     * @return The valid formatted URL, or the prefix if it cannot be formatted
     */
    public static final String convertToValidFormatUrl(final String prefix, final String path) {
        // If either URI fails to parse or build, the prefix is returned unchanged.
        String newUrl = prefix;

        try {
            URI existingURI = new URI(prefix);
            // The prefix's own path, query and fragment are dropped. This constructor quotes
            // illegal path characters, e.g. "/a b.cbz" becomes "/a%20b.cbz".
            URI newURI = new URI(existingURI.getScheme(), existingURI.getUserInfo(), existingURI.getHost(), existingURI.getPort(), path, null, null);
            newUrl = newURI.toString();
        } catch (URISyntaxException use) {
            LOG.error("Unable to format URL using prefix:" +prefix+" and path:"+path, use);
        }

        return newUrl;
    }
}

/*
 * Fetches OPDS resources over HTTP: parsing a feed into its Feed object, reading a content type,
 * or copying a body into a stream while reporting progress to the entry. Each public call builds
 * its own HTTP client from BaseHttpClient, sends the request through the private get helper, and
 * shuts that client's connection manager down in a finally block, so calls share no connection
 * state. get turns a 401 answer into an AuthorizationRequiredException and any other non-200
 * status into HttpRequestFailed, and the public methods wrap every other failure in an
 * OPDSException.
 */
package org.telderia.geek.bdviewer.provider.opds;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpStatus;
import ch.boye.httpclientandroidlib.StatusLine;
import ch.boye.httpclientandroidlib.impl.client.AbstractHttpClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;

import org.telderia.geek.bdviewer.provider.opds.exception.AuthorizationRequiredException;
import org.telderia.geek.bdviewer.provider.opds.exception.HttpRequestFailed;
import org.telderia.geek.bdviewer.provider.opds.exception.OPDSException;
import org.telderia.geek.bdviewer.provider.opds.http.BaseHttpClient;
import org.telderia.geek.bdviewer.provider.opds.model.Feed;

/**
 * OPDS catalog client: loads feeds and downloads their books, pages and thumbnails.
 */
public abstract class AbstractOPDSClient extends BaseHttpClient {

	/**
	 * Size of each read chunk during a download: 10 * 1024 = 10240 bytes.
	 */
	private static final int BUFFER_SIZE = 10 * 1024;

	/** Builder of the entries read from the feeds. */
	protected OPDSEntryBuilder builder = new OPDSEntryBuilder();

	public AbstractOPDSClient(final String userAgent) {
		super(userAgent);
	}

	/**
	 * @return the handler that reads the given feed
	 */
	protected abstract OPDSContentHandler createContentHandler(Feed feed);

	/**
	 * Loads and parses the feed found at its link.
	 * 
	 * @return the loaded feed
	 */
	public Feed loadFeed(final Feed feed) throws OPDSException {
		final AbstractHttpClient client = createHttpClient();
		try {
			// The entity is the body of a 200 response; get has already turned every other status
			// into an exception.
			final InputStream is = get(client, feed.link.uri).getContent();
			try {
				createContentHandler(feed).parse(is);
			} finally {
				is.close();
			}
			// Set only after the parse returns, so a feed whose parse fails keeps its previous
			// load time.
			feed.loadedAt = System.currentTimeMillis();
			return feed;
		} catch (final OPDSException e) {
			throw e;
		} catch (final Exception e) {
			throw new OPDSException(e);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * @return the content type sent for this address (can be null)
	 */
	public String getContentType(final String uri) throws OPDSException {
		final AbstractHttpClient client = createHttpClient();
		try {
			final Header type = get(client, uri).getContentType();
			// A response without a Content-Type header gives null, not an empty string.
			return type != null ? type.getValue() : null;
		} catch (final OPDSException e) {
			throw e;
		} catch (final Exception e) {
			throw new OPDSException(e);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Copies the content found at this address into the stream, notifying the progress to the entry.
	 */
	public void download(final String uri, final OutputStream os, final OPDSEntry entry) throws OPDSException {
		final AbstractHttpClient client = createHttpClient();
		try {
			final HttpEntity entity = get(client, uri);
			// getContentLength is -1 when the server gives no length, and the max then falls back
			// to the entry's own size. For example, a length of -1 and an entry size of 0 give a
			// size of 0.
			final int size = (int) Math.max(entity.getContentLength(), entry.getSize());
			entry.notifyDownloadProgress(0, size);
			final InputStream is = entity.getContent();
			try {
				int len = 0;
				int total = 0;
				final byte[] buffer = new byte[BUFFER_SIZE];
				// Stops at end of stream, where read returns -1. Progress is reported with the
				// running total before each chunk is written.
				while ((len = is.read(buffer)) > 0) {
					total += len;
					entry.notifyDownloadProgress(total, size);
					os.write(buffer, 0, len);
				}
			} finally {
				is.close();
			}
		} catch (final OPDSException e) {
			throw e;
		} catch (final Exception e) {
			throw new OPDSException(e);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	private HttpEntity get(final AbstractHttpClient client, final String uri) throws Exception {
		final URI target = new URI(uri.replace(" ", "%20")); //$NON-NLS-1$ //$NON-NLS-2$
		// The target goes to connect inside an AtomicReference. The host reported on a 401 is
		// still read from the original target.
		final HttpResponse response = connect(client, new AtomicReference<URI>(target));
		final StatusLine status = response.getStatusLine();
		if (status.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
			final Header auth = response.getFirstHeader("WWW-Authenticate"); //$NON-NLS-1$
			// The challenge value of the first WWW-Authenticate header is passed on, or null when
			// the server sent none.
			throw new AuthorizationRequiredException(target.getHost(), auth != null ? auth.getValue() : null);
		}
		// Any status other than 200 is a failure here, including other 2xx codes.
		if (status.getStatusCode() != HttpStatus.SC_OK) {
			throw new HttpRequestFailed(status);
		}
		return response.getEntity();
	}
}

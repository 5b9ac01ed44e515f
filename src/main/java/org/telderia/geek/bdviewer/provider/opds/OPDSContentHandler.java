/*
 * Parses an Atom/OPDS feed with SAX and fills the given Feed in place: its title, its next page,
 * its facets, and one book, child feed or facet for each entry. startElement clears the per-entry
 * state and turns each link into a Link through startLink. characters gathers text, and endElement
 * files that text into the current author, entry or feed; at the end of an entry, endEntry decides
 * what the entry becomes. Relative hrefs are resolved against the feed's own link. All parse state
 * lives in fields, so an instance should parse one document at a time.
 */
package org.telderia.geek.bdviewer.provider.opds;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.telderia.geek.bdviewer.provider.opds.model.Author;
import org.telderia.geek.bdviewer.provider.opds.model.Book;
import org.telderia.geek.bdviewer.provider.opds.model.BookDownloadLink;
import org.telderia.geek.bdviewer.provider.opds.model.Content;
import org.telderia.geek.bdviewer.provider.opds.model.Feed;
import org.telderia.geek.bdviewer.provider.opds.model.Link;
import org.telderia.geek.bdviewer.provider.opds.model.LinkKind;
import org.telderia.geek.bdviewer.provider.opds.model.StreamDownloadLink;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an Atom/OPDS feed into its {@link Feed}: sub feeds, facets, next page and books.
 */
public class OPDSContentHandler extends DefaultHandler {

	/** OPDS page streaming extension namespace. */
	private static final String PSE_NS = "http://vaemendis.net/opds-pse/ns"; //$NON-NLS-1$

	private final Feed feed;
	private final OPDSEntryBuilder builder;
	private final boolean supportStream;

	/**
	 * Text of the element being read. Inside content or summary it is not cleared by nested tags,
	 * so the whole body's text is kept.
	 */
	private final StringBuilder text = new StringBuilder();

	/**
	 * Links and titles outside an entry belong to the feed itself; inside an entry, they belong to
	 * that entry.
	 */
	private boolean inEntry;
	private boolean inAuthor;
	private boolean inContent;
	private String id;
	private String title;
	private String contentType;
	private Content content;
	private String authorName;
	private String authorUri;
	private Author author;
	/**
	 * Used only when the builder does not turn the entry into a book.
	 */
	private Link feedLink;
	private Link facetLink;
	private Link thumbnail;
	/**
	 * A new list is made for each entry and handed to the builder, so one entry's links never leak
	 * into the next.
	 */
	private List<BookDownloadLink> downloads;
	private List<StreamDownloadLink> streams;

	/**
	 * @param feed
	 *            the feed to fill, its link gives the base of relative links
	 * @param builder
	 *            builder of the feeds and books
	 * @param supportStream
	 *            <code>true</code> to read the page streaming links
	 */
	public OPDSContentHandler(final Feed feed, final OPDSEntryBuilder builder, final boolean supportStream) {
		this.feed = feed;
		this.builder = builder;
		this.supportStream = supportStream;
	}

	/**
	 * Parses the feed document.
	 */
	public void parse(final InputStream is) throws IOException, SAXException {
		final SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			factory.newSAXParser().parse(new InputSource(is), this);
		} catch (final ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	/**
	 * SAX asks the handler passed to parse for each external entity; returning an empty source
	 * makes each one read as empty text.
	 */
	@Override
	public InputSource resolveEntity(final String publicId, final String systemId) {
		// External entities and DTDs are not loaded
		return new InputSource(new StringReader("")); //$NON-NLS-1$
	}

	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {
		// Nested XHTML tags inside content or summary must not drop the text gathered so far.
		if (!inContent) {
			text.setLength(0);
		}
		if ("entry".equals(localName)) { //$NON-NLS-1$
			inEntry = true;
			id = null;
			title = null;
			content = null;
			author = null;
			feedLink = null;
			facetLink = null;
			thumbnail = null;
			downloads = new ArrayList<BookDownloadLink>();
			streams = new ArrayList<StreamDownloadLink>();
		} else if ("author".equals(localName)) { //$NON-NLS-1$
			inAuthor = true;
			authorName = null;
			authorUri = null;
		} else if ("content".equals(localName) || "summary".equals(localName)) { //$NON-NLS-1$ //$NON-NLS-2$
			contentType = attributes.getValue("type"); //$NON-NLS-1$
			inContent = true;
		} else if ("link".equals(localName)) { //$NON-NLS-1$
			startLink(attributes);
		}
	}

	private void startLink(final Attributes attributes) {
		String href = attributes.getValue("href"); //$NON-NLS-1$
		final String rel = attributes.getValue("rel"); //$NON-NLS-1$
		final String type = attributes.getValue("type"); //$NON-NLS-1$
		if (href == null) {
			return;
		}
		// The first kind that matches wins. For example, rel "next" with an Atom type gives
		// NEXT_FEED, while any other Atom link falls through to FEED.
		final LinkKind kind = LinkKind.valueOf(rel, type);
		if (!inEntry) {
			if (kind == LinkKind.NEXT_FEED) {
				// The next page keeps this feed's parent, title and content, and is chained both
				// ways through prev and next.
				final Feed next = builder.newFeed(feed.parent, resolve(href), feed.title, feed.content, new Link(kind, resolve(href), rel, type));
				next.prev = feed;
				feed.next = next;
			} else if (kind == LinkKind.FACET_FEED) {
				final String facetTitle = attributes.getValue("title"); //$NON-NLS-1$
				feed.facets.add(builder.newFeed(feed, resolve(href), facetTitle, null, new Link(kind, resolve(href), rel, type)));
			}
			return;
		}
		switch (kind) {
		case NEXT_FEED:
		case FEED:
			feedLink = new Link(kind, resolve(href), rel, type);
			break;
		case FACET_FEED:
			facetLink = new Link(kind, resolve(href), rel, type);
			break;
		case BOOK_DOWNLOAD:
			downloads.add(new BookDownloadLink(kind, resolve(href), rel, type));
			break;
		case BOOK_THUMBNAIL:
			thumbnail = new Link(kind, resolve(href), rel, type);
			break;
		case BOOK_STREAM:
			if (supportStream) {
				int count = 0;
				try {
					// A missing pse:count attribute makes getValue return null, and parseInt then
					// throws, so count stays 0 and no stream is added below.
					count = Integer.parseInt(attributes.getValue(PSE_NS, "count")); //$NON-NLS-1$
				} catch (final NumberFormatException e) {
					// No page count: nothing to stream
				}
				// {pageNumber} and {maxWidth} become internal markers, the type and count are kept in the query
				href = href.replace(StreamDownloadLink.PAGE_PARAM_UBOOQUITY, StreamDownloadLink.PAGE_PARAM_INTERNAL)
						.replace(StreamDownloadLink.WIDTH_PARAM_UBOOQUITY, StreamDownloadLink.WIDTH_PARAM_INTERNAL);
				// The parameters join with "&" when the href already has a query and start one
				// with "?" otherwise. For example, type image/jpeg and count 12 append the
				// internal type parameter set to image/jpeg and the internal count parameter set
				// to 12.
				href = href + (href.indexOf('?') >= 0 ? "&" : "?") + StreamDownloadLink.TYPE_PARAM_INTERNAL + "=" + type //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ "&" + StreamDownloadLink.COUNT_PARAM_INTERNAL + "=" + count; //$NON-NLS-1$ //$NON-NLS-2$
				if (count > 0) {
					streams.add(new StreamDownloadLink(kind, resolve(href), rel, type, count));
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void characters(final char[] ch, final int start, final int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(final String uri, final String localName, final String qName) {
		if (inContent) {
			// End tags nested in content are skipped without clearing text, so their text stays
			// part of the body.
			if (!"content".equals(localName) && !"summary".equals(localName)) { //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
			inContent = false;
		}
		final String value = text.toString().trim();
		if ("author".equals(localName)) { //$NON-NLS-1$
			inAuthor = false;
			// An Author is built even when name or uri was absent; those values are then null.
			author = new Author(authorName, authorUri);
		} else if (inAuthor) {
			if ("name".equals(localName)) { //$NON-NLS-1$
				authorName = value;
			} else if ("uri".equals(localName)) { //$NON-NLS-1$
				authorUri = value;
			}
		} else if ("title".equals(localName)) { //$NON-NLS-1$
			if (inEntry) {
				title = value;
			} else {
				feed.title = value;
			}
		} else if (inEntry && "id".equals(localName)) { //$NON-NLS-1$
			id = value;
		} else if (inEntry && ("content".equals(localName) || "summary".equals(localName) && content == null)) { //$NON-NLS-1$ //$NON-NLS-2$
			content = new Content(contentType, value);
		} else if ("entry".equals(localName)) { //$NON-NLS-1$
			inEntry = false;
			endEntry();
		}
		text.setLength(0);
	}

	private void endEntry() {
		// The entry becomes a book when the builder finds a readable download or stream; otherwise
		// it becomes a child feed, then a facet; an entry with none of these is dropped.
		final Book book = builder.newBook(feed, id, title, content, author, thumbnail, downloads, streams);
		if (book != null) {
			feed.books.add(book);
		} else if (feedLink != null) {
			feed.children.add(builder.newFeed(feed, id, title, content, feedLink));
		} else if (facetLink != null) {
			feed.facets.add(builder.newFeed(feed, id, title, content, facetLink));
		}
	}

	/**
	 * Resolves a link against the link of the feed.
	 */
	private String resolve(final String href) {
		String ret = href;
		final String base = feed.link != null ? feed.link.uri : null;
		// Hrefs containing "://" are already absolute. Without a feed link, hrefs are returned
		// unchanged.
		if (base != null && href.indexOf("://") < 0) { //$NON-NLS-1$
			try {
				ret = URI.create(base.replace(" ", "%20")).resolve(href.replace(" ", "%20")).toString(); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (final IllegalArgumentException e) {
				// Not a valid URI: resolve against the server root or the folder of the base
				final int root = base.indexOf('/', base.indexOf("://") + 3); //$NON-NLS-1$
				if (href.startsWith("/")) { //$NON-NLS-1$
					ret = (root >= 0 ? base.substring(0, root) : base) + href;
				} else {
					ret = base.substring(0, base.lastIndexOf('/') + 1) + href;
				}
			}
		}
		return ret;
	}
}

package org.telderia.geek.bdviewer.provider.opds;

import java.util.ArrayList;
import java.util.List;

import org.telderia.geek.bdviewer.provider.opds.model.Author;
import org.telderia.geek.bdviewer.provider.opds.model.Book;
import org.telderia.geek.bdviewer.provider.opds.model.BookDownloadLink;
import org.telderia.geek.bdviewer.provider.opds.model.Content;
import org.telderia.geek.bdviewer.provider.opds.model.Feed;
import org.telderia.geek.bdviewer.provider.opds.model.Link;
import org.telderia.geek.bdviewer.provider.opds.model.StreamDownloadLink;

/**
 * Builds the feeds and books read by {@link OPDSContentHandler}.
 */
public class OPDSEntryBuilder {

	/**
	 * @return a feed reached through the link
	 */
	public Feed newFeed(final Feed parent, final String id, final String title, final Content content, final Link link) {
		final Feed feed = new Feed(parent, id, title, content);
		feed.link = link;
		return feed;
	}

	/**
	 * Builds a book with its supported downloads (those of a known book type) and streams.
	 * 
	 * @return the book, or <code>null</code> when it has nothing that can be read
	 */
	public Book newBook(final Feed parent, final String id, final String title, final Content content, final Author author,
			final Link thumbnail, final List<BookDownloadLink> downloads, final List<StreamDownloadLink> streams) {
		final List<BookDownloadLink> supported = new ArrayList<BookDownloadLink>();
		for (final BookDownloadLink link : downloads) {
			if (link.bookType != null) {
				supported.add(link);
			}
		}
		Book book = null;
		if (!supported.isEmpty() || !streams.isEmpty()) {
			book = new Book(parent, id, title, content);
			book.author = author;
			book.thumbnail = thumbnail;
			book.downloads = supported;
			book.streams = streams;
		}
		return book;
	}
}

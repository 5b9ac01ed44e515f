/*
 * Represents one item of an OPDS catalogue. An item is a navigable feed (folder), a downloadable
 * book, or a book in stream mode. A constructor fixes each variant, and every field except the
 * listener list is final. The path, id and pretty path all derive from the URL. A stream entry
 * that is a file uses StreamDownloadLink's scaled path instead. Every download, local path, raw
 * data and cleanup request is forwarded to the owning provider with this entry as argument.
 * Download progress reported back through notifyDownloadProgress is fanned out to the registered
 * listeners.
 */
package org.telderia.geek.bdviewer.provider.opds;

import android.app.ProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.opds.model.Book;
import org.telderia.geek.bdviewer.provider.opds.model.BookDownloadLink;
import org.telderia.geek.bdviewer.provider.opds.model.Feed;
import org.telderia.geek.bdviewer.provider.opds.model.StreamDownloadLink;

/**
 * {@link ProviderEntry} for OPDS content.
 * 
 */
public final class OPDSEntry implements ProviderEntry {
	/**
	 * Path separator.
	 */
	public static final String SEPARATOR = File.separator;

	private final AbstractOPDSProvider provider;

	private final String url;
	private final String thumbnailUrl;
	private final String title;
	private final Feed parent;
	private final boolean folder;
	private final long size;
	private final long thumbNailSize;
	private final boolean isStream;

	/**
	 * Synchronized because listeners may be added or removed from other threads while a download
	 * reports progress.
	 */
	private final List<DownloadListener> downloadListeners = Collections
			.synchronizedList(new ArrayList<DownloadListener>());

	/**
	 * Constructor
	 * 
	 * @param aOpdsProvider
	 *            OPDS provider
	 * @param aUrl
	 *            URL for entry
	 * @param aThumbUrl
	 *            Thumbnail URL (can be null)
	 * @param aTitle
	 *            entry title
	 * @param aFeed
	 *            parent feed
	 * @param aIsFolder
	 *            if the entry is a folder or a book
	 * @param aSize
	 *            book size
	 * @param aThumbNailSize
	 *            thumbnail size
	 * @param aStream
	 *            if the entry is a stream
	 */
	public OPDSEntry(final AbstractOPDSProvider aOpdsProvider,
			final String aUrl, final String aThumbUrl, final String aTitle,
			final Feed aFeed, final boolean aIsFolder, final long aSize,
			final long aThumbNailSize, final boolean aStream) {
		url = aUrl;
		thumbnailUrl = aThumbUrl;
		title = aTitle;
		folder = aIsFolder;
		parent = aFeed;
		provider = aOpdsProvider;
		size = aSize;
		thumbNailSize = aThumbNailSize;
		isStream = aStream;
	}

	/**
	 * Constructor for {@link #isFolder() folder}.
	 * 
	 * @param aOpdsProvider
	 *            OPDS provider
	 * @param aFeed
	 *            feed
	 */
	public OPDSEntry(final AbstractOPDSProvider aOpdsProvider, final Feed aFeed) {
		// A feed without a link gives a folder whose URL, and therefore path, is null. Size and
		// thumbnail size are 0, and there is no thumbnail URL.
		this(aOpdsProvider, aFeed.link != null ? aFeed.link.uri : null, null,
				aFeed.title, aFeed.parent, true, 0, 0, false);
	}

	/**
	 * Constructor for book.
	 * 
	 * @param aOpdsProvider
	 *            OPDS provider
	 * @param aBook
	 *            book
	 * @param aDownLink
	 *            book depending of the format
	 * @param aSize
	 *            book size
	 * @param aThumbNailSize
	 *            thumbnail size
	 */
	public OPDSEntry(final AbstractOPDSProvider aOpdsProvider,
			final Book aBook, final BookDownloadLink aDownLink,
			final long aSize, final long aThumbNailSize) {

		// The title passes through the download link type's addExtension, so the displayed name
		// carries the format's file extension. The entry is a file whose size comes from the
		// caller.
		this(aOpdsProvider,
				aDownLink.uri,
				aBook.thumbnail != null ? aBook.thumbnail.uri : null,
				aDownLink.bookType.addExtension(aBook.title),
				aBook.parent,
				false,
				aSize,
				aThumbNailSize,
				false);
	}

	/**
	 * Constructor for book in {@link #isStream() stream mode}.
	 * 
	 * @param aOpdsProvider
	 *            OPDS provider
	 * @param aBook
	 *            book
	 * @param aDownLink
	 *            book depending of the format
	 * @param aThumbNailSize
	 *            thumbnail size
	 */
	public OPDSEntry(final AbstractOPDSProvider aOpdsProvider,
			final Book aBook, final StreamDownloadLink aDownLink,
			final long aThumbNailSize) {

		// A stream book is built with the folder flag set and size 0. Its title is kept as given,
		// with no extension added.
		this(aOpdsProvider,
				aDownLink.uri,
				aBook.thumbnail != null ? aBook.thumbnail.uri : null,
				aBook.title,
				aBook.parent,
				true,
				0,
				aThumbNailSize,
				true);
	}

	@Override
	public boolean isStream() {
		return isStream;
	}

	@Override
	public int compareTo(final ProviderEntry aOther) {
		// Ordering is by path, ignoring case. A null path on this entry, as for a feed without
		// link, raises a NullPointerException.
		return this.getPath().compareToIgnoreCase(aOther.getPath());
	}

	@Override
	public String getPath() {
		String lPath;

		// Only an entry that is a stream and not a folder maps its URL through getScaledPath.
		// Every other entry exposes the raw URL.
		if (isStream() && isFile()) {
			lPath = StreamDownloadLink.getScaledPath(url);
		} else {
			lPath = url;
		}

		return lPath;
	}

	/**
	 * @return thumbnail path (can return null)
	 */
	public String getThumbnailPath() {
		String lPath;

		// An explicit thumbnail URL takes precedence. Without one, a stream file derives its
		// thumbnail from its path, and all other entries return null.
		if (thumbnailUrl != null) {
			lPath = thumbnailUrl;
		} else if (isStream() && isFile()) {
			final String path = getPath();
			lPath = StreamDownloadLink.getThumbnailPath(path);
		} else {
			lPath = null;
		}

		return lPath;
	}

	@Override
	public String getPrettyPath() {
		return getPath();
	}

	@Override
	public String getId() {
		return getPath();
	}

	@Override
	public String getName() {
		return title;
	}

	@Override
	public String getParent() {
		String lParent = null;

		// The parent feed's link URI is preferred. Without it, a path matching the stream pattern
		// falls back to its stream path, and any other path is its own parent.
		if (parent != null && parent.link != null) {
			lParent = parent.link.uri;
		}

		if (lParent == null) {
			final String path = getPath();

			if (StreamDownloadLink.match(path)) {
				lParent = StreamDownloadLink.getStreamPath(path);
			} else {
				lParent = path;
			}
		}

		return lParent;
	}

	@Override
	public void close() {
	}

	@Override
	public boolean isFolder() {
		return folder;
	}

	@Override
	public boolean isFile() {
		return !folder;
	}

	@Override
	public void download(final String aFolder,
			final ProgressDialog aProgressDialog) {

		// Delegates to the provider's folder-targeted download, passing the dialog for progress
		// display.
		provider.downloadFile(aFolder, this, false, aProgressDialog, null, true);
	}

	@Override
	public String getLocalPath() {
		// The cast selects the LibraryProgressItem overload, so the no-argument call downloads
		// with no progress display.
		return getLocalPath((LibraryProgressItem) null);
	}

	@Override
	public String getLocalPath(final ProgressDialog aProgressBar) {
		return provider.downloadFile(this, false, aProgressBar, null);
	}

	@Override
	public String getLocalPath(final LibraryProgressItem aProgressBar) {
		return provider.downloadFile(this, false, null, aProgressBar);
	}

	@Override
	public String getLocalPathForThumbnail() {
		return getLocalPathForThumbnail(null);
	}

	@Override
	public String getLocalPathForThumbnail(final LibraryProgressItem aProgressBar) {
		// The true flag here, versus false in the book variants, is what routes these requests to
		// the thumbnail rather than the book.
		return provider.downloadFile(this, true, null, aProgressBar, false);
	}

	@Override
	public String getLocalPathForCover() {
		// Covers reuse the thumbnail download, so cover and thumbnail resolve to the same local
		// file.
		return getLocalPathForThumbnail();
	}

	@Override
	public String getLocalPathForCover(final LibraryProgressItem aProgressBar) {
		return getLocalPathForThumbnail(aProgressBar);
	}

	@Override
	public long getSize() {
		return size;
	}

	/**
	 * @return thumbnail size
	 */
	public long getThumbnailSize() {
		return thumbNailSize;
	}

	@Override
	public void cleanLocalData() {
		provider.cleanLocalData(this);
	}

	@Override
	public boolean isLocal() {
		// OPDS entries always report themselves as remote, even after their content has been
		// downloaded.
		return false;
	}

	@Override
	public void addDownloadListener(final DownloadListener aDownloadListener) {
		downloadListeners.add(aDownloadListener);
	}

	@Override
	public void removeDownloadListener(
			final DownloadListener aDownloadListener) {

		downloadListeners.remove(aDownloadListener);
	}

	@Override
	public void notifyDownloadProgress(final int aCurrentSize,
			final int aMaxSize) {
		// Iterates over a snapshot, so a listener that removes itself during updateProgress does
		// not disturb the loop.
		final List<DownloadListener> listenerCopy = new ArrayList<DownloadListener>(
				downloadListeners);

		for (final DownloadListener downloadListener : listenerCopy) {
			downloadListener.updateProgress(aCurrentSize, aMaxSize);
		}
	}

	@Override
	public String getCacheModule() {
		// Entries are cached per parent and keyed by name, so two entries with the same title
		// under the same parent share a cache id.
		return getParent();
	}

	@Override
	public String getCacheId() {
		return getName();
	}

	@Override
	public byte[] getLocalData(final LibraryProgressItem aProgressItem) {
		return provider.downloadData(this, false, aProgressItem);
	}

	@Override
	public byte[] getLocalDataForThumbnail(final LibraryProgressItem aProgressItem) {
		// Same as getLocalData but for the thumbnail. It uses the four-argument overload with a
		// trailing false, as in getLocalPathForThumbnail.
		return provider.downloadData(this, true, aProgressItem, false);
	}

}

/*
 * Holds one bookmark's identifiers, display title, path, page to load and provider details, all
 * fixed at construction. The cover image is not stored in the item; getCover looks it up on each
 * call through the database helper, keyed by the bookmark id. The item alone carries that id, and
 * the other lookups use comicId.
 */
package org.telderia.geek.bdviewer.library.gui;

import android.graphics.Bitmap;

import java.util.Date;

import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.provider.Provider;

/**
 * Only the creation date is not final, and the constructor leaves it unset.
 */
public final class BookmarkItem
{
	private final long bookmarkId;
	private final String title;
	private final String path;
	private final String pageToLoad;
	private final Provider.Type providerType;
	private final String providerExtra;
	private Date creationDate;
	private final long comicId;

	public BookmarkItem(final long bookmarkId, final long comicId, final String title, final String path, final String pageToLoad, final Provider.Type providerType,
			final String providerExtra)
	{
		super();
		this.bookmarkId = bookmarkId;
		this.comicId = comicId;
		this.title = title;
		this.path = path;
		this.pageToLoad = pageToLoad;
		this.providerType = providerType;
		this.providerExtra = providerExtra;
	}

	public String getTitle()
	{
		return this.title;
	}

	public String getPath()
	{
		return this.path;
	}

	public String getPageToLoad()
	{
		return this.pageToLoad;
	}

	public long getComicId()
	{
		return this.comicId;
	}

	public Provider.Type getProviderType()
	{
		return this.providerType;
	}

	public String getProviderExtra()
	{
		return this.providerExtra;
	}

	/**
	 * Returns null without a lookup when no helper is given, so callers can ask for a cover before
	 * a database helper exists.
	 */
	public Bitmap getCover(final LibraryDBHelper helper)
	{
		return helper != null ? helper.findBookmarkCover(this.bookmarkId) : null;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public long getBookmarkId()
	{
		return bookmarkId;
	}

}

/*
 * Adds a read flag to a collection-comic link; the flag takes no part in equals or hashCode.
 */
package org.telderia.geek.bdviewer.library.gui;

public class CollectionComicRead extends CollectionComic
{
	private final boolean read;

	public CollectionComicRead(final long collectionId, final long comicId, final boolean read)
	{
		super(collectionId, comicId);
		this.read = read;
	}

	public boolean isRead()
	{
		return read;
	}
}

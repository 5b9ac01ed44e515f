/*
 * Links one comic to one collection by their two ids, and two links are equal only when both ids
 * match and the runtime classes are the same. It is Serializable, so links can be passed in
 * serialized form.
 */
package org.telderia.geek.bdviewer.library.gui;

import java.io.Serializable;

public class CollectionComic implements Serializable
{
	private final long comicId;
	private final long collectionId;

	public CollectionComic(final long collectionId, final long comicId)
	{
		super();
		this.collectionId = collectionId;
		this.comicId = comicId;
	}

	public long getComicId()
	{
		return comicId;
	}

	public long getCollectionId()
	{
		return collectionId;
	}

	@Override
	public boolean equals(final Object o)
	{
		if (this == o) return true;
		// Comparing getClass means a CollectionComicRead never equals a plain CollectionComic with
		// the same ids.
		if (o == null || getClass() != o.getClass()) return false;

		final CollectionComic that = (CollectionComic) o;

		if (comicId != that.comicId) return false;
		if (collectionId != that.collectionId) return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		// Each long is folded to an int by XORing its high and low halves, then combined with
		// factor 31; e.g. comicId 1, collectionId 2 gives 31*1+2 = 33.
		int result = (int) (comicId ^ (comicId >>> 32));
		result = 31 * result + (int) (collectionId ^ (collectionId >>> 32));
		return result;
	}
}

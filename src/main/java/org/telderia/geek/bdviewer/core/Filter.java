package org.telderia.geek.bdviewer.core;

/**
 * Filter of items.
 *
 * @param <T> Type of the filtered items
 */
public interface Filter<T> {

	/**
	 * @param toCheck Item to check
	 * @return <code>true</code> if the item should be kept
	 */
	boolean keep(T toCheck);
}

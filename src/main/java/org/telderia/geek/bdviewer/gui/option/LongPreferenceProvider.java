/*
 * Maps enum options to long values both ways, listing possible values and a default.
 */
package org.telderia.geek.bdviewer.gui.option;

public interface LongPreferenceProvider<T extends Enum<T>>
{

	long[] getPossibles();

	long getDefault();

	T getEnum(long value);

	long getLong(T t);
}

/*
 * Maps enum options to float values both ways; shown implementations return their default option
 * for unmatched floats.
 */
package org.telderia.geek.bdviewer.gui.option;

public interface FloatPreferenceProvider<T extends Enum<T>>
{

	float[] getPossibles();

	float getDefault();

	T getEnum(float value);

	float getFloat(T t);
}

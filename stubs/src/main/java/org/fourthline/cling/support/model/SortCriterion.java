/*
 * Stands in for Cling 2's org.fourthline.cling.support.model.SortCriterion: a property to sort a Browse result by.
 */
package org.fourthline.cling.support.model;

public class SortCriterion {

	private final boolean ascending;
	private final String propertyName;

	public SortCriterion(boolean ascending, String propertyName) {
		this.ascending = ascending;
		this.propertyName = propertyName;
	}

	public boolean isAscending() {
		return ascending;
	}

	public String getPropertyName() {
		return propertyName;
	}
}

/*
 * Stands in for Cling 2's org.fourthline.cling.support.model.BrowseFlag: what a Browse returns.
 */
package org.fourthline.cling.support.model;

public enum BrowseFlag {
	DIRECT_CHILDREN
}

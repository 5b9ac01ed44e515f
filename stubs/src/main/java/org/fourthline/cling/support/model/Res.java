/*
 * Stands in for Cling 2's org.fourthline.cling.support.model.Res: a resource of an item, its URL and size.
 */
package org.fourthline.cling.support.model;

public class Res {

	private final Long size;
	private final String value;

	public Res(Long size, String value) {
		this.size = size;
		this.value = value;
	}

	public Long getSize() {
		return size;
	}

	public String getValue() {
		return value;
	}
}

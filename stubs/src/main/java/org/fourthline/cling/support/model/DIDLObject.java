/*
 * Stands in for Cling 2's org.fourthline.cling.support.model.DIDLObject: an object of a ContentDirectory.
 */
package org.fourthline.cling.support.model;

import java.util.Arrays;
import java.util.List;

public abstract class DIDLObject {

	private final String id;
	private final String title;
	private final List<Res> resources;

	protected DIDLObject(String id, String title, Res... resources) {
		this.id = id;
		this.title = title;
		this.resources = Arrays.asList(resources);
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public Res getFirstResource() {
		return resources.isEmpty() ? null : resources.get(0);
	}
}

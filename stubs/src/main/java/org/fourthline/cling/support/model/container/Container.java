/*
 * Stands in for Cling 2's org.fourthline.cling.support.model.container.Container: a folder of a ContentDirectory.
 */
package org.fourthline.cling.support.model.container;

import org.fourthline.cling.support.model.DIDLObject;

public class Container extends DIDLObject {

	public Container(String id, String title) {
		super(id, title);
	}
}

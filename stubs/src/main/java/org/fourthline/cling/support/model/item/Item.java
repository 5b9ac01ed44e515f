/*
 * Stands in for Cling 2's org.fourthline.cling.support.model.item.Item: a file of a ContentDirectory.
 */
package org.fourthline.cling.support.model.item;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;

public class Item extends DIDLObject {

	public Item(String id, String title, Res... resources) {
		super(id, title, resources);
	}
}

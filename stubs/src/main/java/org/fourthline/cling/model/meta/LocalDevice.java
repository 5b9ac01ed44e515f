/*
 * Stands in for Cling 2's org.fourthline.cling.model.meta.LocalDevice: a device served by this application.
 */
package org.fourthline.cling.model.meta;

public class LocalDevice extends Device {

	public LocalDevice(DeviceDetails details, String displayString, Service... services) {
		super(details, displayString, services);
	}
}

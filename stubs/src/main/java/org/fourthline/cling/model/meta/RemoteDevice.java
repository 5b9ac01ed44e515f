/*
 * Stands in for Cling 2's org.fourthline.cling.model.meta.RemoteDevice: a device found on the network.
 */
package org.fourthline.cling.model.meta;

public class RemoteDevice extends Device {

	public RemoteDevice(DeviceDetails details, String displayString, Service... services) {
		super(details, displayString, services);
	}
}

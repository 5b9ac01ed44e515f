/*
 * Stands in for Cling 2's org.fourthline.cling.model.meta.Device (used raw by the project): a UPnP device
 * with its details and services.
 */
package org.fourthline.cling.model.meta;

public abstract class Device {

	private final DeviceDetails details;
	private final String displayString;
	private final Service[] services;

	protected Device(DeviceDetails details, String displayString, Service... services) {
		this.details = details;
		this.displayString = displayString;
		this.services = services;
	}

	public DeviceDetails getDetails() {
		return details;
	}

	public String getDisplayString() {
		return displayString;
	}

	public Service[] getServices() {
		return services;
	}

	public boolean isFullyHydrated() {
		return true;
	}
}

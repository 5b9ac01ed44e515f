/*
 * Wraps a UPnP device as a list item titled by its friendly name, with equality taken from the
 * device so that separately built models for one device match.
 */
package org.telderia.geek.bdviewer.provider.dlna.driver;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;

/**
 * Model to contain device data.
 */
public final class DeviceModel extends CustomListItem {

	private final Device device;

	public DeviceModel(int icon, Device device) {
		super(icon);
		this.device = device;
	}

	public Device getDevice() {
		return device;
	}

	/**
	 * Returns the first service whose type name is exactly "ContentDirectory", of any version, or
	 * null if there is none.
	 */
	public Service getContentDirectory() {
		Service service = null;

		for (Service currentService : device.getServices()) {
			if (currentService.getServiceType().getType().equals("ContentDirectory")) {
				service = currentService;
				break;
			}
		}

		return service;
	}

	@Override
	public String getTitle() {
		return toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if ((o == null) || (getClass() != o.getClass())) {
			return false;
		}

		DeviceModel that = (DeviceModel) o;

		return device.equals(that.device);
	}

	@Override
	public int hashCode() {
		return device.hashCode();
	}

	@Override
	public String toString() {
		// Falls back to the display string when the details or the friendly name are missing.
		if (getDevice().getDetails() != null && getDevice().getDetails().getFriendlyName() != null) {
			return getDevice().getDetails().getFriendlyName();
		}
		return getDevice().getDisplayString();
	}
}

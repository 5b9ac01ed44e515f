package org.telderia.geek.bdviewer.provider.dlna.driver;

/**
 * Provides callbacks used to update the display of devices.
 */
interface DeviceCallbacks {
	/**
	 * Called to refresh all devices
	 */
	public void onDisplayDevices();

	/**
	 * Called when a device is added (also at startup)
	 * 
	 * @param model
	 *            New device
	 */
	public void onDeviceAdded(final DeviceModel model);

	/**
	 * Called when a device is removed
	 * 
	 * @param model
	 *            Removed device
	 */
	public void onDeviceRemoved(final DeviceModel model);
}

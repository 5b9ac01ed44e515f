/*
 * Stands in for Cling 2's org.fourthline.cling.registry.Registry: the devices known so far, and the listeners
 * told when a device is added or removed.
 */
package org.fourthline.cling.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;

public class Registry {

	private final List<DefaultRegistryListener> listeners = new CopyOnWriteArrayList<DefaultRegistryListener>();
	private final List<Device> devices = new ArrayList<Device>();

	public void addListener(DefaultRegistryListener listener) {
		listeners.add(listener);
	}

	public void removeListener(DefaultRegistryListener listener) {
		listeners.remove(listener);
	}

	public synchronized Collection<Device> getDevices() {
		return new ArrayList<Device>(devices);
	}

	public void addDevice(RemoteDevice device) {
		synchronized (this) {
			if (devices.contains(device)) {
				return;
			}
			devices.add(device);
		}
		// Listeners are called here on the thread that adds the device, whereas Cling hands each
		// notification to its registry listener executor.
		for (DefaultRegistryListener listener : listeners) {
			listener.remoteDeviceAdded(this, device);
		}
	}

	public void removeAllRemoteDevices() {
		List<RemoteDevice> removed = new ArrayList<RemoteDevice>();
		synchronized (this) {
			for (Device device : devices) {
				if (device instanceof RemoteDevice) {
					removed.add((RemoteDevice) device);
				}
			}
			devices.removeAll(removed);
		}
		for (RemoteDevice device : removed) {
			for (DefaultRegistryListener listener : listeners) {
				listener.remoteDeviceRemoved(this, device);
			}
		}
	}
}

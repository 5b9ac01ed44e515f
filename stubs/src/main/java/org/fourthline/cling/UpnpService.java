/*
 * Stands in for Cling 2's org.fourthline.cling.UpnpService: a registry of known devices and a control point
 * whose network is the stand-in media server (see ControlPoint).
 */
package org.fourthline.cling;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

public class UpnpService {

	private final Registry registry = new Registry();
	private final ControlPoint controlPoint = new ControlPoint(registry);

	public Registry getRegistry() {
		return registry;
	}

	public ControlPoint getControlPoint() {
		return controlPoint;
	}

	public void shutdown() {
		controlPoint.shutdown();
	}
}

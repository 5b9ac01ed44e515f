/*
 * Stands in for Cling 2's org.fourthline.cling.android.AndroidUpnpService: the binder of the UPnP service.
 */
package org.fourthline.cling.android;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

public interface AndroidUpnpService {

	Registry getRegistry();

	ControlPoint getControlPoint();
}

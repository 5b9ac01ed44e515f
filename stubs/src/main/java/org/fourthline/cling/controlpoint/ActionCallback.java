/*
 * Stands in for Cling 2's org.fourthline.cling.controlpoint.ActionCallback: an action run by the control point,
 * which reports its failure.
 */
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;

public abstract class ActionCallback implements Runnable {

	protected final ActionInvocation actionInvocation;

	protected ActionCallback(ActionInvocation actionInvocation) {
		this.actionInvocation = actionInvocation;
	}

	public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);
}

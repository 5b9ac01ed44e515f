/*
 * Stands in for Cling 2's org.fourthline.cling.model.action.ActionInvocation: the call of an action on a service.
 */
package org.fourthline.cling.model.action;

public class ActionInvocation {
}

/*
 * Stands in for Cling 2's org.fourthline.cling.model.message.UpnpResponse: the status of a failed action.
 */
package org.fourthline.cling.model.message;

public class UpnpResponse {
}

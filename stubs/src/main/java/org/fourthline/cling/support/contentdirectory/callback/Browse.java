/*
 * Stands in for Cling 2's org.fourthline.cling.support.contentdirectory.callback.Browse: the Browse action of a
 * ContentDirectory service, answered here by the stand-in FolderContentDirectoryService.
 */
package org.fourthline.cling.support.contentdirectory.callback;

import java.io.IOException;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.contentdirectory.FolderContentDirectoryService;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.SortCriterion;

public abstract class Browse extends ActionCallback {

	/** Default maximum number of results, as Cling's. */
	private static final long DEFAULT_MAX_RESULTS = 999;

	public enum Status {
		NO_CONTENT, LOADING, OK
	}

	private final Service service;
	private final String objectId;
	private final long firstResult;
	private final long maxResults;
	private final SortCriterion[] orderBy;

	/**
	 * The flag and filter are dropped, so a metadata browse lists children just as a
	 * direct-children browse does; Cling sends both in the Browse request.
	 */
	public Browse(Service service, String objectId, BrowseFlag flag, String filter, long firstResult, Long maxResults,
			SortCriterion... orderBy) {
		super(new ActionInvocation());
		this.service = service;
		this.objectId = objectId;
		this.firstResult = firstResult;
		this.maxResults = maxResults != null ? maxResults : DEFAULT_MAX_RESULTS;
		this.orderBy = orderBy;
	}

	@Override
	public void run() {
		updateStatus(Status.LOADING);
		if (!(service instanceof FolderContentDirectoryService)) {
			failure(actionInvocation, new UpnpResponse(), "Browse is not supported by " + service);
			return;
		}
		try {
			DIDLContent didl = ((FolderContentDirectoryService) service).browse(objectId, firstResult, maxResults, orderBy);
			received(actionInvocation, didl);
			updateStatus(didl.getContainers().isEmpty() && didl.getItems().isEmpty() ? Status.NO_CONTENT : Status.OK);
		} catch (IOException e) {
			failure(actionInvocation, new UpnpResponse(), e.toString());
		}
	}

	public abstract void received(ActionInvocation actionInvocation, DIDLContent didl);

	public abstract void updateStatus(Status status);
}

/*
 * Stands in for com.googlecode.sardine.DavResource of the sardine fork: one response of a PROPFIND multistatus.
 */
package com.googlecode.sardine;

import java.net.URI;

public class DavResource {

	private final URI href;
	private final boolean directory;
	private final Long contentLength;

	public DavResource(URI href, boolean directory, Long contentLength) {
		this.href = href;
		this.directory = directory;
		this.contentLength = contentLength;
	}

	public URI getHref() {
		return href;
	}

	public boolean isDirectory() {
		return directory;
	}

	/**
	 * @return the getcontentlength property, -1 when the server sends none.
	 */
	public Long getContentLength() {
		return contentLength;
	}
}

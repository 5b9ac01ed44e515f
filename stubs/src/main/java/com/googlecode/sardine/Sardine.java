/*
 * Stands in for the com.googlecode.sardine fork (on ch.boye.httpclientandroidlib) that the app calls:
 * only the members its callers use.
 */
package com.googlecode.sardine;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface Sardine {

	/**
	 * Lists a WebDAV collection (PROPFIND, depth 1): the collection itself and its members.
	 */
	List<DavResource> list(String url) throws IOException;

	/**
	 * Reads a resource (GET); the caller closes the stream.
	 */
	InputStream get(String url) throws IOException;
}

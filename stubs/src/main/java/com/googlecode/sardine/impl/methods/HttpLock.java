/*
 * Stands in for com.googlecode.sardine.impl.methods.HttpLock of the sardine fork (relocated to ch.boye.httpclientandroidlib).
 */
package com.googlecode.sardine.impl.methods;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpLock extends HttpEntityEnclosingRequestBase {

	public static final String METHOD_NAME = "LOCK";

	public HttpLock(URI uri) {
		setURI(uri);
		setHeader("Content-Type", "text/xml; charset=utf-8");
	}

	@Override
	public String getMethod() {
		return METHOD_NAME;
	}
}

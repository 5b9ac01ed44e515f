/*
 * Stands in for com.googlecode.sardine.impl.methods.HttpPropFind of the sardine fork (relocated to ch.boye.httpclientandroidlib).
 */
package com.googlecode.sardine.impl.methods;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpPropFind extends HttpEntityEnclosingRequestBase {

	public static final String METHOD_NAME = "PROPFIND";

	public HttpPropFind(URI uri) {
		setURI(uri);
		setHeader("Depth", "1");
		setHeader("Content-Type", "text/xml; charset=utf-8");
	}

	@Override
	public String getMethod() {
		return METHOD_NAME;
	}
}

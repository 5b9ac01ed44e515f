/*
 * Stands in for com.googlecode.sardine.impl.SardineImpl of the sardine fork: PROPFIND and GET over HttpClient 4.3.
 * Written against org.apache.http; the shade plugin relocates it with the client to ch.boye.httpclientandroidlib.
 */
package com.googlecode.sardine.impl;

import com.googlecode.sardine.DavResource;
import com.googlecode.sardine.Sardine;
import com.googlecode.sardine.impl.methods.HttpPropFind;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProxySelector;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.AuthPolicy;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressWarnings("deprecation")
public class SardineImpl implements Sardine {

	private static final String DAV = "DAV:";
	private static final String ALLPROP = "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:propfind xmlns:D=\"DAV:\"><D:allprop/></D:propfind>";

	private final AbstractHttpClient client;

	public SardineImpl(int defaultPort, int defaultSslPort, String username, String password) {
		client = createDefaultClient(defaultPort, defaultSslPort, null);
		if (username != null) {
			client.getCredentialsProvider().setCredentials(
					new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM, AuthPolicy.NTLM),
					new NTCredentials(username, password, "", ""));
			client.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
		}
	}

	protected SSLSocketFactory createDefaultSecureSocketFactory() {
		return SSLSocketFactory.getSocketFactory();
	}

	/**
	 * @param proxySelector the proxy selector, or null for the system default.
	 */
	protected AbstractHttpClient createDefaultClient(int defaultPort, int defaultSslPort, ProxySelector proxySelector) {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", defaultPort, PlainSocketFactory.getSocketFactory()));
		registry.register(new Scheme("https", defaultSslPort, createDefaultSecureSocketFactory()));
		DefaultHttpClient result = new DefaultHttpClient(new PoolingClientConnectionManager(registry));
		result.setRoutePlanner(new ProxySelectorRoutePlanner(registry, proxySelector));
		// Like GET, PROPFIND follows the server's redirects (e.g. a collection without its trailing slash).
		result.setRedirectStrategy(new DefaultRedirectStrategy() {
			@Override
			protected boolean isRedirectable(String method) {
				return super.isRedirectable(method) || HttpPropFind.METHOD_NAME.equalsIgnoreCase(method);
			}

			@Override
			public HttpUriRequest getRedirect(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
				if (HttpPropFind.METHOD_NAME.equalsIgnoreCase(request.getRequestLine().getMethod())) {
					return new HttpPropFind(getLocationURI(request, response, context));
				}
				return super.getRedirect(request, response, context);
			}
		});
		return result;
	}

	@Override
	public List<DavResource> list(String url) throws IOException {
		HttpPropFind propFind = new HttpPropFind(URI.create(url));
		propFind.setEntity(new StringEntity(ALLPROP, "UTF-8"));
		List<DavResource> resources = new ArrayList<DavResource>();
		try (InputStream in = execute(propFind).getEntity().getContent()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			NodeList responses = factory.newDocumentBuilder().parse(in).getElementsByTagNameNS(DAV, "response");
			for (int i = 0; i < responses.getLength(); i++) {
				Element response = (Element) responses.item(i);
				boolean directory = response.getElementsByTagNameNS(DAV, "collection").getLength() > 0;
				String length = getText(response, "getcontentlength");
				resources.add(new DavResource(URI.create(getText(response, "href")), directory, length.isEmpty() ? -1L : Long.valueOf(length)));
			}
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("Invalid PROPFIND answer from " + url, e);
		}
		return resources;
	}

	@Override
	public InputStream get(String url) throws IOException {
		return execute(new HttpGet(url)).getEntity().getContent();
	}

	private HttpResponse execute(HttpUriRequest request) throws IOException {
		HttpResponse response = client.execute(request);
		StatusLine status = response.getStatusLine();
		if (status.getStatusCode() / 100 != 2) {
			EntityUtils.consume(response.getEntity());
			throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
		}
		return response;
	}

	private static String getText(Element parent, String name) {
		NodeList nodes = parent.getElementsByTagNameNS(DAV, name);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
	}
}

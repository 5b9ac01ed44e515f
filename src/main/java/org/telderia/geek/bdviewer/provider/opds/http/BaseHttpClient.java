/*
 * Builds configured HttpClient instances and plain GET requests for OPDS catalogs. Each call to
 * getHttpClient or createHttpClient makes a new DefaultHttpClient with 30-second timeouts, the
 * http, opds and https schemes, an NTLM, Digest, Basic auth preference and a redirect strategy
 * that follows only some status codes and methods. The login and password from setAuthorization
 * are read when a client is built, so they must be set before that client is created. connect
 * builds a GET through createRequest, which adds Host and User-Agent headers, and executes it on
 * the given client.
 */
package org.telderia.geek.bdviewer.provider.opds.http;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpRequest;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpStatus;
import ch.boye.httpclientandroidlib.ProtocolException;
import ch.boye.httpclientandroidlib.auth.AuthScope;
import ch.boye.httpclientandroidlib.auth.NTCredentials;
import ch.boye.httpclientandroidlib.auth.UsernamePasswordCredentials;
import ch.boye.httpclientandroidlib.auth.params.AuthPNames;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpHead;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.client.params.AuthPolicy;
import ch.boye.httpclientandroidlib.conn.scheme.PlainSocketFactory;
import ch.boye.httpclientandroidlib.conn.scheme.Scheme;
import ch.boye.httpclientandroidlib.conn.scheme.SchemeRegistry;
import ch.boye.httpclientandroidlib.conn.ssl.SSLSocketFactory;
import ch.boye.httpclientandroidlib.impl.client.AbstractHttpClient;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.client.DefaultRedirectStrategy;
import ch.boye.httpclientandroidlib.params.CoreConnectionPNames;
import ch.boye.httpclientandroidlib.params.HttpParams;
import ch.boye.httpclientandroidlib.protocol.HttpContext;

import com.googlecode.sardine.impl.methods.HttpLock;
import com.googlecode.sardine.impl.methods.HttpPropFind;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

import org.telderia.geek.bdviewer.provider.opds.exception.OPDSException;
import org.telderia.geek.bdviewer.provider.opds.utils.LengthUtils;

public class BaseHttpClient {
  private static final Logger LOG = LoggerBuilder.getLogger(BaseHttpClient.class.getName()); //$NON-NLS-1$

  /**
   * Null until setAuthorization is called; a non-null login is what turns on credential
   * registration in createHttpClient.
   */
  private String login = null;
  private String password = null;

  private final String userAgent;

  public BaseHttpClient(String userAgent) {
    this.userAgent = userAgent;
  }

  /**
   * Creates the <code>HttpClient</code> instance.
   * @return the <code>HttpClient</code> instance.
   */
  protected AbstractHttpClient createHttpClient() {
    // Use httpclient library
    AbstractHttpClient client = new DefaultHttpClient();

    // Using timeouts
    HttpParams clientParams = client.getParams();
    // Both values are milliseconds: 30000 gives a 30-second read timeout and a 30-second connect
    // timeout.
    clientParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
    clientParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);

    // Allow HTTP and HTTPS connections
    SchemeRegistry schemeRegistry = client.getConnectionManager().getSchemeRegistry();
    schemeRegistry.register(new Scheme("http",  80,  PlainSocketFactory.getSocketFactory()));
    // The opds scheme is handled like http, over plain sockets with default port 80, so opds URIs
    // can be fetched directly.
    schemeRegistry.register(new Scheme("opds",  80,  PlainSocketFactory.getSocketFactory()));
    schemeRegistry.register(new Scheme("https", 443, createDefaultSecureSocketFactory()));

    // Use the following authorizations
    List<String> authtypes = new ArrayList<String>();
    // The order of this list sets which scheme the client prefers when a server offers several:
    // NTLM first, then Digest, then Basic.
    authtypes.add(AuthPolicy.NTLM);
    authtypes.add(AuthPolicy.DIGEST);
    authtypes.add(AuthPolicy.BASIC);
    client.getParams().setParameter(AuthPNames.TARGET_AUTH_PREF, authtypes);

    // Tell the client to not redirect all unsupported status code
    client.setRedirectStrategy(new DefaultRedirectStrategy() {
      @Override
      public boolean isRedirected(
          final HttpRequest request,
          final HttpResponse response,
          final HttpContext context) throws ProtocolException {
        boolean redirect = false;

        int responseCode = response.getStatusLine().getStatusCode();
        String method = request.getRequestLine().getMethod();
        Header locationHeader = response.getFirstHeader("location");
        // 302 is followed for GET, HEAD, LOCK and PROPFIND only when a Location header is present;
        // 301 and 307 are followed for those same methods without that check; 303 is followed for
        // any method; every other code returns false.
        switch (responseCode) {
        case HttpStatus.SC_MOVED_TEMPORARILY:
          redirect = ((method.equalsIgnoreCase(HttpGet.METHOD_NAME) ||
              method.equalsIgnoreCase(HttpHead.METHOD_NAME) ||
              method.equalsIgnoreCase(HttpLock.METHOD_NAME) ||
              method.equalsIgnoreCase(HttpPropFind.METHOD_NAME)) &&
              (locationHeader != null));
          break;
        case HttpStatus.SC_MOVED_PERMANENTLY:
        case HttpStatus.SC_TEMPORARY_REDIRECT:
          redirect = method.equalsIgnoreCase(HttpGet.METHOD_NAME) ||
              method.equalsIgnoreCase(HttpHead.METHOD_NAME) ||
              method.equalsIgnoreCase(HttpLock.METHOD_NAME) ||
              method.equalsIgnoreCase(HttpPropFind.METHOD_NAME);
          break;
        case HttpStatus.SC_SEE_OTHER:
          redirect = true;
          break;
        default:
          break;
        }

        return redirect;
      }

      @Override
      public HttpUriRequest getRedirect(HttpRequest request, HttpResponse response, HttpContext context)
          throws ProtocolException {

        String method = request.getRequestLine().getMethod();
        HttpUriRequest redirect = null;

        // PROPFIND and LOCK are rebuilt with the same method on the new location, so the redirect
        // keeps their verb; every other method goes to the default strategy.
        if (method.equalsIgnoreCase(HttpPropFind.METHOD_NAME)) {
          redirect = new HttpPropFind(getLocationURI(request, response, context));
        }
        else if (method.equalsIgnoreCase(HttpLock.METHOD_NAME)) {
          redirect = new HttpLock(getLocationURI(request, response, context));
        }
        else {
          redirect = super.getRedirect(request, response, context);
        }

        return redirect;
      }
    });

    // Only login is tested, and password is passed as given. The same pair is registered for any
    // host, port and realm, once per scheme, with an empty workstation and domain for NTLM.
    if (login != null) {
        // Declare authorization methods
        client.getCredentialsProvider().setCredentials(
            new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM, AuthPolicy.NTLM), 
            new NTCredentials(login, password, "", ""));
        
        client.getCredentialsProvider().setCredentials(
            new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM, AuthPolicy.BASIC), 
            new UsernamePasswordCredentials(login, password));
        
        client.getCredentialsProvider().setCredentials(
            new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM, AuthPolicy.DIGEST), 
            new UsernamePasswordCredentials(login, password));
    }

    return client;
  }

  public HttpClient getHttpClient() {
    return createHttpClient();
  }

  /**
   * Called by the garbage collector; it only forwards to close.
   */
  @Override
  protected void finalize() {
    close();
  }

  /**
   * Nothing to release; a new client is created for each call.
   */
  public void close() {
  }

  /**
   * Affects only clients created after this call, because credentials are set on each new client
   * inside createHttpClient.
   */
  public void setAuthorization(final String username, final String password) {
    this.login = username;
    this.password = password;
  }

  protected HttpGet createRequest(URI uri, Header... headers) {
    HttpGet req = new HttpGet(uri);

    // Host is set from the URI's host alone, without its port; caller headers added below replace
    // this header and User-Agent when the names match, since setHeader overwrites.
    String host = uri.getHost();
    req.setHeader("Host", host);
    req.setHeader("User-Agent", userAgent);

    if (LengthUtils.isNotEmpty(headers)) {
      for(Header h : headers) {
        req.setHeader(h);
      }
    }

    return req;
  }

  protected HttpResponse connect(AbstractHttpClient httpClient, AtomicReference<URI> uriRef, Header... headers) throws IOException, URISyntaxException, OPDSException {
    // Reads the URI held in the reference at call time; the caller owns the returned response and
    // its entity.
    URI uri = uriRef.get();
    HttpGet req = createRequest(uri, headers);

    // Execute the request
    return httpClient.execute(req);
  }


  /**
   * Creates the default secure socket factory, using the library's default
   * certificate and host name verification.
   * @return the secure socket factory
   */
  protected static SSLSocketFactory createDefaultSecureSocketFactory() {
     return SSLSocketFactory.getSocketFactory();
  }
}

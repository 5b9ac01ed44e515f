/*
 * Drives the app's OPDS and Ubooquity browsers end to end under Robolectric, against an in-process
 * JDK HTTP server bound to loopback on a port the OS picks. Setup builds a two-page CBZ and then
 * starts the server. Each test goes from the home screen's "open other" list, through the
 * connection dialog, into the browser, and then hands the browser's result back to the viewer. The
 * handler records every request URI in a shared list, so tests can check which URLs the client
 * fetched, or that it fetched none. The server is stopped after each test, which frees its port.
 */
package org.telderia.geek.bdviewer.provider.opds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestApp;
import org.telderia.geek.bdviewer.gui.ChallengerImageView;
import org.telderia.geek.bdviewer.provider.ProviderEntryDialog;
import org.telderia.geek.bdviewer.provider.RemoteJob;
import org.telderia.geek.bdviewer.provider.ubooquity.UbooquityDialog;
import org.telderia.geek.bdviewer.provider.ubooquity.UbooquityProvider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

/** The OPDS catalog and Ubooquity page streaming, against a catalog served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.ManagedDialogs.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpdsJobTest {
	/**
	 * Root element shared by both feeds. It sets Atom as the default namespace and binds the pse
	 * prefix, which the stream link's pse:count attribute in ACQUISITION needs.
	 */
	private static final String ATOM = "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:pse=\"http://vaemendis.net/opds-pse/ns\">";
	/**
	 * Navigation feed with one entry. Its subsection link points at /opds/comics, and the handler
	 * answers that path with ACQUISITION.
	 */
	private static final String NAVIGATION = ATOM + "<title>Shelf</title><entry><title>Comics</title><id>comics</id>"
			+ "<link rel=\"subsection\" href=\"/opds/comics\" type=\"application/atom+xml;profile=opds-catalog;kind=acquisition\"/></entry></feed>";
	/**
	 * Acquisition feed with two books. The first has a CBZ download and a page-stream link that
	 * declares 3 pages, with {pageNumber} and {maxWidth} placeholders. The second has only an EPUB
	 * download, which no handler path serves. The &amp; escape keeps the href valid XML, so the
	 * client reads it as a plain &.
	 */
	private static final String ACQUISITION = ATOM + "<title>Comics</title>"
			+ "<entry><title>Tintin</title><id>1</id><link rel=\"http://opds-spec.org/acquisition\" href=\"/files/tintin.cbz\" type=\"application/x-cbz\"/>"
			+ "<link rel=\"http://vaemendis.net/opds-pse/stream\" type=\"image/png\" pse:count=\"3\" href=\"/stream/1?page={pageNumber}&amp;width={maxWidth}\"/></entry>"
			+ "<entry><title>Alice</title><id>2</id><link rel=\"http://opds-spec.org/acquisition\" href=\"/files/alice.epub\" type=\"application/epub+zip\"/></entry></feed>";

	/** Items of the home screen's "open other" list. */
	private static final int OPDS = 6;
	private static final int UBOOQUITY = 7;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	private String base;
	/**
	 * Request URIs in arrival order. The handler adds to the list from the server's threads and
	 * the test thread reads it, so both sides synchronize on the list itself.
	 */
	private final List<String> requests = new ArrayList<String>();
	/**
	 * Bytes of the generated two-page CBZ. The handler serves them at /files/tintin.cbz, and the
	 * first test compares them with the downloaded copy.
	 */
	private byte[] cbz;

	@Before
	public void serveCatalog() throws Exception {
		// The archive is built before the server starts, so the handler never sees cbz as null.
		cbz = Files.readAllBytes(TestApp.cbz(new File(folder.getRoot(), "tintin.cbz"), 2).toPath());
		// Port 0 lets the OS choose a free port, and the loopback address keeps the server local.
		// A backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::serve);
		server.start();
		// The port is read after start, once it is bound. base has no trailing slash, so tests
		// append paths such as /opds.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// A delay of 0 stops the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	/**
	 * Routes on the path alone, and reads the query only for page streaming. Any path not matched
	 * gets a 404 with no body.
	 */
	private void serve(final HttpExchange exchange) throws IOException {
		final String path = exchange.getRequestURI().getPath();
		final String query = exchange.getRequestURI().getQuery();
		// The URI is recorded before routing, so 401 and 404 requests are counted too.
		synchronized (requests) {
			requests.add(exchange.getRequestURI().toString());
		}
		final String auth = exchange.getRequestHeaders().getFirst("Authorization");
		byte[] body = null;
		String type = "application/atom+xml;profile=opds-catalog";
		// /opds is open, but /private returns the same navigation feed only for the expected Basic
		// header: "Basic " followed by the base64 of user:password. Because && binds tighter than
		// ||, the header check applies to /private only.
		if (path.equals("/opds") || path.equals("/private") && ("Basic " + Base64.getEncoder().encodeToString("reader:secret".getBytes())).equals(auth)) {
			body = NAVIGATION.getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/private")) {
			// The WWW-Authenticate header turns the 401 into a Basic challenge the client can
			// answer. Length -1 sends no body, and body stays null, so nothing is written below.
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"shelf\"");
			exchange.sendResponseHeaders(401, -1);
		} else if (path.equals("/opds/comics")) {
			body = ACQUISITION.getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/files/tintin.cbz")) {
			body = cbz;
			type = "application/x-cbz";
		} else if (path.equals("/stream/1") && query != null && query.startsWith("page=")) {
			// The page number is the text between "page=" (5 characters) and the first &, and it
			// picks the colour. For page=1&width=480, substring(5, 6) gives 1, which selects
			// COLORS[1]. The query must carry another parameter after the page, as the link
			// template does.
			body = TestApp.png(60, 80, TestApp.COLORS[Integer.parseInt(query.substring(5, query.indexOf('&')))]);
			type = "image/png";
		} else {
			exchange.sendResponseHeaders(404, -1);
		}
		if (body != null) {
			exchange.getResponseHeaders().set("Content-Type", type);
			// The exact length is sent as a fixed content length before the body is written.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		// Also ends the 401 and 404 exchanges, which wrote no body.
		exchange.close();
	}

	/** "Open other" on the home screen, the catalog's item, its address and login typed, connect: gives the request and the browser. */
	private static <T extends ProviderEntryDialog> T connect(final ChallengerViewer viewer, final int protocol, final Class<T> type,
			final String url, final String login, final IntentForResult[] started) throws Exception {
		final Dialog dialog = RemoteJob.openOther(viewer, protocol);
		RemoteJob.type(dialog, R.id.opds_url, url, R.id.opds_login, login, R.id.opds_password, "secret");
		// The started request is handed back through the array, so the caller can later deliver
		// the browser's result to that same request.
		started[0] = RemoteJob.connect(viewer, dialog, R.id.opds_connect);
		return RemoteJob.browse(type, started[0].intent);
	}

	/** The reader shows the book's page of that colour. */
	private static void awaitPage(final ChallengerViewer viewer, final int count, final int color) throws Exception {
		// Waits until the viewer shows an image view and checks its page count. It then polls the
		// drawn centre pixel until it has the expected colour, since the page may still be
		// loading.
		TestApp.shown(viewer, () -> viewer.getCurrentView() instanceof ChallengerImageView);
		assertEquals(count, ((ChallengerImageView) viewer.getCurrentView()).getPageCount());
		final View view = viewer.getCurrentView().getView();
		TestApp.waitFor(() -> TestApp.draw(view).getPixel(view.getWidth() / 2, view.getHeight() / 2) == color);
	}

	@Test
	public void browsesTheCatalogDownloadsABookAndOpensIt() throws Exception {
		final SharedPreferences preferences = TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();
		final IntentForResult[] started = new IntentForResult[1];
		final OPDSDialog browser = connect(viewer, OPDS, OPDSDialog.class, base + "/opds", "", started);
		// Before anything is picked, the browser lists the root feed's single entry.
		TestApp.waitFor(() -> RemoteJob.listed(browser).equals("Comics|"));
		final Intent result = RemoteJob.pick(browser, "Comics", "Tintin.cbz");
		// Books are named after their title and format; no page streaming in plain OPDS
		assertEquals("/|../|Tintin.cbz|Alice.epub|", RemoteJob.listed(browser));
		// Delivers the pick to the viewer as the result of the request that connect started.
		shadowOf(viewer).receiveResult(started[0].intent, Activity.RESULT_OK, result);

		assertEquals("OPDS", preferences.getString(ChallengerViewer.PROPERTY_PROVIDER, null));
		// The provider path is stored as the URL-encoded catalog address.
		assertEquals(Uri.encode(base + "/opds"), preferences.getString(OPDSProvider.OPDS_PROPERTY_PATH, null));
		final File cache = new File(preferences.getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, null));
		// The test polls the cache until the file appears, and only then compares its bytes with
		// the served archive.
		TestApp.waitFor(() -> RemoteJob.cached(cache, "Tintin.cbz") != null);
		assertArrayEquals(cbz, Files.readAllBytes(RemoteJob.cached(cache, "Tintin.cbz").toPath()));
		// The page count is 2, as the fixture CBZ was built with 2 pages, and the first page is
		// drawn in COLORS[0].
		awaitPage(viewer, 2, TestApp.COLORS[0]);
	}

	@Test
	public void ubooquityStreamsTheBookPageByPage() throws Exception {
		final SharedPreferences preferences = TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();
		final IntentForResult[] started = new IntentForResult[1];
		// The same catalog, opened through the Ubooquity item. Its browser follows the pse stream
		// link instead of the download link.
		final UbooquityDialog browser = connect(viewer, UBOOQUITY, UbooquityDialog.class, base + "/opds", "", started);
		// The streamed book is a folder of its pages
		final Intent result = RemoteJob.pick(browser, "Comics", "Tintin", "002.png");
		// The three page names follow from pse:count="3" and are numbered from 001.
		assertEquals("/|../|001.png|002.png|003.png|", RemoteJob.listed(browser));
		shadowOf(viewer).receiveResult(started[0].intent, Activity.RESULT_OK, result);

		assertEquals("UBOOQUITY", preferences.getString(ChallengerViewer.PROPERTY_PROVIDER, null));
		assertEquals(Uri.encode(base + "/opds"), preferences.getString(UbooquityProvider.UBOOQUITY_PROPERTY_PATH, null));
		// The reader opens at 002.png. The handler draws query page=1 in COLORS[1], and the
		// fetched check below confirms that 002.png was requested as page=1.
		awaitPage(viewer, 3, TestApp.COLORS[1]);
		// The chosen page is fetched alone, at the screen's width; the book itself never is
		assertTrue(fetched("/stream/1?page=1&width="));
		assertFalse(fetched("/files/"));
	}

	private boolean fetched(final String prefix) {
		synchronized (requests) {
			// Matches a prefix of the full recorded URI, query included.
			return requests.stream().anyMatch(r -> r.startsWith(prefix));
		}
	}

	@Test
	public void loginOfTheDialogAnswersTheServersChallenge() throws Exception {
		TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();
		final IntentForResult[] started = new IntentForResult[1];
		// Without the login the 401 is reported and nothing is listed
		final OPDSDialog browser = connect(viewer, OPDS, OPDSDialog.class, base + "/private", "", started);
		// The failure comes as a toast, so the test waits for any toast and then checks its text.
		TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Unable to get OPDS feed"));
		assertEquals("", RemoteJob.listed(browser));
		// The address may be typed without its scheme
		final OPDSDialog authorized = connect(viewer, OPDS, OPDSDialog.class, base.substring("http://".length()) + "/private", "reader", started);
		TestApp.waitFor(() -> RemoteJob.listed(authorized).equals("Comics|"));
	}

	@Test
	public void emptyAddressIsReportedNotBrowsed() throws Exception {
		TestApp.preferences();
		final ChallengerViewer viewer = TestApp.start(new Intent(Intent.ACTION_MAIN)).get();
		final OPDSDialog browser = connect(viewer, OPDS, OPDSDialog.class, "", "", new IntentForResult[1]);
		TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Unable to get OPDS feed"));
		assertEquals("", RemoteJob.listed(browser));
		// No request reached the server, so the empty address was refused before any HTTP call.
		assertTrue(requests.isEmpty());
	}
}

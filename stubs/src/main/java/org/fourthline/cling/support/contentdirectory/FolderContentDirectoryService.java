/*
 * Stand-in only (no Cling counterpart): the ContentDirectory service of the stand-in media server, answering
 * Browse from a local folder: the folder named by the system property challenger.upnp.root.
 * Folders are containers, files are items whose resource is an http URL on 127.0.0.1, served by a JDK
 * HttpServer started with the service, with the file's real size. The title of an item is the file name
 * without its extension (the extension is in the URL), as media servers do.
 * Object ids: "0" is the folder itself, "0/<relative path>" a file or folder under it.
 */
package org.fourthline.cling.support.contentdirectory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.SortCriterion;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;

public class FolderContentDirectoryService extends Service {

	/** System property naming the folder served. */
	public static final String ROOT_PROPERTY = "challenger.upnp.root";
	private static final String ROOT_ID = "0";

	private final File root;
	private final HttpServer server;

	public FolderContentDirectoryService(File root) throws IOException {
		super(new ServiceType("schemas-upnp-org", "ContentDirectory", 1));
		this.root = root.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Answers Browse with the direct children of the given object.
	 */
	public DIDLContent browse(String objectId, long firstResult, long maxResults, SortCriterion... orderBy)
			throws IOException {
		File folder = resolve(objectId);
		File[] files = folder != null ? folder.listFiles() : null;
		if (files == null) {
			throw new FileNotFoundException("No such container: " + objectId);
		}
		List<DIDLObject> children = new ArrayList<DIDLObject>();
		for (File file : files) {
			String id = objectId + "/" + file.getName();
			if (file.isDirectory()) {
				children.add(new Container(id, file.getName()));
			} else {
				String name = file.getName();
				String title = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
				children.add(new Item(id, title, new Res(file.length(), getUrl(id))));
			}
		}
		Comparator<DIDLObject> order = Comparator.comparing(DIDLObject::getTitle, String.CASE_INSENSITIVE_ORDER);
		for (SortCriterion criterion : orderBy) {
			if ("dc:title".equals(criterion.getPropertyName()) && !criterion.isAscending()) {
				order = order.reversed();
			}
		}
		children.sort(order);
		DIDLContent didl = new DIDLContent();
		int from = (int) Math.min(firstResult, children.size());
		int to = (int) Math.min(from + maxResults, children.size());
		for (DIDLObject child : children.subList(from, to)) {
			if (child instanceof Container) {
				didl.addContainer((Container) child);
			} else {
				didl.addItem((Item) child);
			}
		}
		return didl;
	}

	/**
	 * @return the file or folder of an object id, null when it is not under the root folder.
	 */
	private File resolve(String objectId) throws IOException {
		if (!objectId.equals(ROOT_ID) && !objectId.startsWith(ROOT_ID + "/")) {
			return null;
		}
		File file = new File(root, objectId.substring(ROOT_ID.length())).getCanonicalFile();
		return file.toPath().startsWith(root.toPath()) ? file : null;
	}

	private String getUrl(String objectId) throws IOException {
		try {
			return new URI("http", null, server.getAddress().getAddress().getHostAddress(), server.getAddress().getPort(),
					"/" + objectId, null, null).toASCIIString();
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			File file = resolve(exchange.getRequestURI().getPath().substring(1));
			if (file == null || !file.isFile() || !"GET".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			exchange.sendResponseHeaders(200, file.length());
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(file.toPath(), out);
			}
		} finally {
			exchange.close();
		}
	}
}

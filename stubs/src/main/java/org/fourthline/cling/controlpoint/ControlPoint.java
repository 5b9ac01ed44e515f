/*
 * Stands in for Cling 2's org.fourthline.cling.controlpoint.ControlPoint. Its network holds one media server,
 * found by search(): a ContentDirectory over the local folder named by the system property
 * challenger.upnp.root (see FolderContentDirectoryService). Searches and actions run on their own threads.
 */
package org.fourthline.cling.controlpoint;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.support.contentdirectory.FolderContentDirectoryService;

public class ControlPoint {

	private final Registry registry;
	private FolderContentDirectoryService contentDirectory;
	private RemoteDevice mediaServer;

	public ControlPoint(Registry registry) {
		this.registry = registry;
	}

	public void search() {
		start(new Runnable() {
			@Override
			public void run() {
				RemoteDevice device = findMediaServer();
				if (device != null) {
					registry.addDevice(device);
				}
			}
		});
	}

	/**
	 * Here execute returns nothing and starts a new daemon thread for each callback, unlike Cling,
	 * which hands the callback to its executor and returns a Future.
	 */
	public void execute(ActionCallback callback) {
		start(callback);
	}

	public synchronized void shutdown() {
		if (contentDirectory != null) {
			contentDirectory.stop();
			contentDirectory = null;
			mediaServer = null;
		}
	}

	private synchronized RemoteDevice findMediaServer() {
		String root = System.getProperty(FolderContentDirectoryService.ROOT_PROPERTY);
		if (mediaServer == null && root != null && new File(root).isDirectory()) {
			try {
				contentDirectory = new FolderContentDirectoryService(new File(root));
				mediaServer = new RemoteDevice(new DeviceDetails("Media server (" + new File(root).getName() + ")"),
						"Cling stand-in MediaServer 1", contentDirectory);
			} catch (IOException e) {
				Logger.getLogger(ControlPoint.class.getName()).log(Level.WARNING, "Unable to start the media server", e);
			}
		}
		return mediaServer;
	}

	private static void start(Runnable task) {
		Thread thread = new Thread(task, "cling-stand-in");
		thread.setDaemon(true);
		thread.start();
	}
}

/*
 * Stands in for the old Dropbox Android SDK's com.dropbox.client2.DropboxAPI (metadata and getFile, with
 * DropboxAPI.Entry). The Dropbox v1 service is gone: the stand-in does its work on
 * the local folder named by the system property challenger.dropbox.root, which plays the user's Dropbox
 * (the Dropbox path "/" is that folder). Calls need a linked session, as the service did.
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DropboxAPI<SESS_T extends Session> {

	/** System property naming the folder that plays the user's Dropbox. */
	public static final String ROOT_PROPERTY = "challenger.dropbox.root";
	private static final int BUFFER_SIZE = 8192;

	protected final SESS_T session;

	public DropboxAPI(SESS_T session) {
		if (session == null) {
			throw new IllegalArgumentException("Session must not be null.");
		}
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	/**
	 * @return the entry of a file or folder; with list, a folder's entry holds its children in contents.
	 */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		String entryPath = normalize(path);
		File file = getLocalFile(entryPath);
		Entry entry = new Entry(file, entryPath);
		if (list && entry.isDir) {
			File[] children = file.listFiles();
			if (children == null) {
				throw new DropboxException("Unable to list " + entryPath);
			}
			entry.contents = new ArrayList<Entry>();
			for (File child : children) {
				entry.contents.add(new Entry(child, (entryPath.equals("/") ? "" : entryPath) + "/" + child.getName()));
			}
		}
		return entry;
	}

	/**
	 * Writes the content of a file to the given stream, telling the listener of the progress.
	 */
	public void getFile(String path, String rev, OutputStream os, ProgressListener listener)
			throws DropboxException {
		String entryPath = normalize(path);
		File file = getLocalFile(entryPath);
		if (!file.isFile()) {
			throw new DropboxException("Not a file: " + entryPath);
		}
		long total = file.length();
		long done = 0;
		long lastProgress = System.currentTimeMillis();
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			while ((read = in.read(buffer)) > 0) {
				os.write(buffer, 0, read);
				done += read;
				if (listener != null && System.currentTimeMillis() - lastProgress >= listener.progressInterval()) {
					listener.onProgress(done, total);
					lastProgress = System.currentTimeMillis();
				}
			}
		} catch (IOException e) {
			throw new DropboxException(e);
		}
		if (listener != null) {
			listener.onProgress(done, total);
		}
	}

	private static String normalize(String path) {
		String result = path.startsWith("/") ? path : "/" + path;
		while (result.length() > 1 && result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	private File getLocalFile(String path) throws DropboxException {
		if (!session.isLinked()) {
			throw new DropboxException("Session is not linked");
		}
		String root = System.getProperty(ROOT_PROPERTY);
		if (root == null) {
			throw new DropboxException("No Dropbox folder: set " + ROOT_PROPERTY);
		}
		try {
			File rootFile = new File(root).getCanonicalFile();
			File file = new File(rootFile, path).getCanonicalFile();
			if (!file.toPath().startsWith(rootFile.toPath()) || !file.exists()) {
				throw new DropboxException("404 Not Found: " + path);
			}
			return file;
		} catch (IOException e) {
			throw new DropboxException(e);
		}
	}

	/**
	 * A file or folder of the Dropbox.
	 */
	public static class Entry {
		public long bytes;
		public String path;
		public boolean isDir;
		public List<Entry> contents;

		Entry(File file, String path) {
			this.path = path;
			this.isDir = file.isDirectory();
			this.bytes = isDir ? 0 : file.length();
		}

		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}

		public String parentPath() {
			if (path.equals("/")) {
				return "";
			}
			return path.substring(0, path.lastIndexOf('/') + 1);
		}
	}
}

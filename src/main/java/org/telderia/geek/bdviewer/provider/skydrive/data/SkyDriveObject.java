package org.telderia.geek.bdviewer.provider.skydrive.data;

import org.json.JSONObject;

/**
 * A file or a folder of SkyDrive, as described by the JSON object of the
 * Live service.
 *
 */
public class SkyDriveObject {

	private final JSONObject object;

	public SkyDriveObject(JSONObject object) {
		this.object = object;
	}

	public String getId() {
		return getString("id");
	}

	public String getName() {
		return getString("name");
	}

	public String getParentId() {
		return getString("parent_id");
	}

	public boolean isFolder() {
		String type = getString("type");
		return "folder".equals(type) || "album".equals(type);
	}

	public boolean isFile() {
		return !isFolder();
	}

	public long getSize() {
		return object.optLong("size");
	}

	/**
	 * URL of the content of the file.
	 */
	public String getSource() {
		return getString("source");
	}

	private String getString(String name) {
		return object.isNull(name) ? null : object.optString(name);
	}
}

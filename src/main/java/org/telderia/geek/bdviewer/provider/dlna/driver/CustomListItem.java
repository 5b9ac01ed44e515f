package org.telderia.geek.bdviewer.provider.dlna.driver;

/**
 * Item displayed in the list of the UPnP activity.
 */
public abstract class CustomListItem {

	private final int iconResId;

	public CustomListItem(int iconResId) {
		this.iconResId = iconResId;
	}

	public int getIcon() {
		return iconResId;
	}

	public abstract String getTitle();
}

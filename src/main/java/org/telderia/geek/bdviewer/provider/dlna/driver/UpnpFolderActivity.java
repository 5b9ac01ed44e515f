package org.telderia.geek.bdviewer.provider.dlna.driver;

/**
 * UpnP entry point to choose a folder
 */
public final class UpnpFolderActivity extends AbstractUpnpActivity {

	@Override
	public boolean isFileSupported() {
		// False makes navigateTo open DlnaFolderDialog to choose a folder instead.
		return false;
	}
}

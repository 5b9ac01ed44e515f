package org.telderia.geek.bdviewer.provider.dlna.driver;

/**
 * UpnP entry point to choose files
 */
public final class UpnpFileActivity extends AbstractUpnpActivity {

	@Override
	public boolean isFileSupported() {
		// True makes navigateTo open DlnaDialog to choose a single file.
		return true;
	}
}

package org.telderia.geek.bdviewer.provider.file;

import org.telderia.geek.bdviewer.provider.ProviderEntryDialog;

/**
 * A dialog allowing to browse local folders.
 * 
 * 
 */
public class FileDialog extends ProviderEntryDialog {

	public FileDialog() {
		// Every file dialog browses through the single shared FileProvider.
		super(FileProvider.getInstance());
	}
}

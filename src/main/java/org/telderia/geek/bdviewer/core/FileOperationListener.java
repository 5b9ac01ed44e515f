package org.telderia.geek.bdviewer.core;

import org.telderia.geek.bdviewer.provider.Provider;

/**
 * Listener of the file operations.
 *
 */
public interface FileOperationListener {

	/**
	 * A file has been opened.
	 *
	 * @param provider Provider of the file
	 * @param folder Folder of the file
	 * @param currentFile Current file
	 * @param archiveName Name of the archive, if any
	 */
	void onFileOpened(final Provider provider, final String folder, final String currentFile, final String archiveName);
}

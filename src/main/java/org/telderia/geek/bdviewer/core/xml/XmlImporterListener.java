package org.telderia.geek.bdviewer.core.xml;

import java.io.File;

/**
 * Listener of an {@link XmlImporter}; called on the importing thread.
 *
 */
public interface XmlImporterListener {

	/**
	 * @param source The read file
	 */
	void onImportFinished(final File source);

	/**
	 * @param t Cause of the failure
	 */
	void onImportFailed(final Throwable t);
}

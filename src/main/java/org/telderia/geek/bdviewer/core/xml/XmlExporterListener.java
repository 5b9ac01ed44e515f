package org.telderia.geek.bdviewer.core.xml;

import java.io.File;

/**
 * Listener of an {@link XmlExporter}; called on the exporting thread.
 *
 */
public interface XmlExporterListener {

	/**
	 * @param output The written file
	 */
	void onExportFinished(final File output);

	/**
	 * @param t Cause of the failure
	 */
	void onExportFailed(final Throwable t);
}

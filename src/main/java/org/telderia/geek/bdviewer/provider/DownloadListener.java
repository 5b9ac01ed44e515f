package org.telderia.geek.bdviewer.provider;

/**
 * Receives byte counts as int, so each count is limited to Integer.MAX_VALUE.
 */
public interface DownloadListener {

	/**
	 * Notifies the listener about current download progress.
	 * 
	 * @param byteDownloaded
	 *            Bytes downloaded.
	 * @param byteToDownload
	 *            Bytes to download.
	 */
	void updateProgress(int byteDownloaded, int byteToDownload);
}

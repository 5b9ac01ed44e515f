package org.telderia.geek.bdviewer.gui;

/**
 * Receives page boundary events while reading, including events for the neighbouring issues
 * identified by folder id and relative path.
 */
public interface PageListener {

	/**
	 * Called when the first page of next issue is reached.
	 * @param folderId
	 * @param relativePath
	 */
	public void onPrepareFirstPage(long folderId, String relativePath);
	
	/**
	 * Called when the first page of current issue is reached.
	 * @param folderId
	 * @param relativePath
	 */
	public void onFirstPage(long folderId, String relativePath);
	
	/**
	 * Called when the last page of the previous issue is reached.
	 * @param folderId
	 * @param relativePath
	 */
	public void onPrepareLastPage(long folderId, String relativePath);
	
	/**
	 * Called when the last page of current issue is reached.
	 * @param folderId
	 * @param relativePath
	 */
	public void onLastPage(long folderId, String relativePath);

	/**
	 * Is default page displayed.
	 */
	public boolean isDefaultPageDisplayed();
	
	/**
	 * On default page
	 * @param defaultPageFlag
	 */
	public void onDefaultPage(boolean defaultPageFlag);
	
}

/*
 * Runnable task that writes one comic's reading progress (page index, read flag and page count)
 * through LibraryDBHelper.updateComicStat when it runs. Every value is captured in the
 * constructor, so the task records the state at the moment it was created, not the state at the
 * moment it runs. Its key, returned by getKey to the BalkableTask base, combines folder path and
 * file name, so it is the same for every task about one comic file.
 */
package org.telderia.geek.bdviewer.gui;

import android.content.Context;

import org.telderia.geek.bdviewer.core.thread.BalkableTask;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;

class UpdateComicStatsTask extends BalkableTask {

	/**
	 * These fields are passed unchanged to updateComicStat in run.
	 */
	private final String currentFolderPath;
	private final String currentFile;
	private final int currentIndex;
	private final int pageCount;
	private final LibraryDBHelper dbHelper;
	private final Context context;
	private boolean read;

	/**
	 * 
	 * @param dbHelper
	 * @param context
	 * @param currentFolderPath
	 * @param currentFile
	 * @param currentIndex
	 * @param read
	 * @param pageCount
	 */
	public UpdateComicStatsTask(LibraryDBHelper dbHelper,
			Context context,
			String currentFolderPath,
			String currentFile,
			int currentIndex,
			boolean read,
			int pageCount){
		super();
		
		this.currentFolderPath = currentFolderPath;
		this.currentFile = currentFile;
		this.currentIndex = currentIndex;
		this.pageCount = pageCount;
		this.dbHelper = dbHelper;
		this.context = context;
		this.read = read;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
			// Any exception from updateComicStat propagates out of run to whatever thread executes
			// the task.
			dbHelper.updateComicStat(context, 
					currentFolderPath, 
					currentFile, 
					currentIndex, 
					read,
					pageCount);
	}

	/*
	 * (non-Javadoc)
	 * @see org.telderia.geek.bdviewer.core.thread.BalkableTask#getKey()
	 */
	@Override
	public String getKey() {
		// For example, folder "/comics" and file "a.cbz" give "/comics#a.cbz". Null parts appear
		// as the text "null", and index, read flag and page count do not affect the key.
		return currentFolderPath + "#" + currentFile;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "UpdateComicStatsTask [currentFolderPath=" + currentFolderPath
				+ ", currentFile=" + currentFile + ", currentIndex="
				+ currentIndex + ", pageCount=" + pageCount + ", dbHelper="
				+ dbHelper + ", context=" + context + ", read=" + read + "]";
	}
	
}

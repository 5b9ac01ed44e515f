package org.telderia.geek.bdviewer.provider.rar;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

/**
 * 
 * Utilitary class for handling rar
 *
 */
public final class ArchiveManager {

	/** Logger */
	private static final Logger LOG = LoggerBuilder.getLogger(ArchiveManager.class.getName());
	
	/** The wrapped file */
	private final File archiveFile;
	
	/** Current archive */
	private Archive currentArchive;
	
	/** List of headers */
	private List<FileHeader> currentAllHeaderList;
	
	/** List of headers for getTargetEntry(int) */
	private List<FileHeader> currentSortedHeaderList;

	/**
	 * Create a wrapper on the given archive file.
	 * @param archiveFile File to wrap
	 */
	public ArchiveManager(final File archiveFile) {
		this.archiveFile = archiveFile;
	}

	/**
	 * Get the wrapped archive file.
	 * @return The archive file
	 */
	public File getArchiveFile() {
		return archiveFile;
	}
	
	/**
	 * Get the wrapped archive, opening it if not already opened.
	 * @return The archive (null if not available)
	 */
	public synchronized Archive getArchive() {
		// A failed open leaves the field null, so every later call tries to open the file again.
		// Errors are logged, not thrown.
		if (currentArchive == null) {
			try {
				currentArchive = new Archive(archiveFile);
			} catch (Throwable e) {
				LOG.error("Unable to open rar file : " + archiveFile.getPath(), e);
			}
		}
		return currentArchive;
	}
	
	/**
	 * Close the archive if possible.
	 */
	public synchronized void clear() {
		if (currentArchive != null) {
			try {
				currentArchive.close();
			} catch (Throwable e) {
				LOG.error("Unable to close rar file : " + archiveFile.getPath(), e);
			}
			// Both header lists belong to the closed archive, so they are dropped with it and
			// rebuilt on the next read.
			currentArchive = null;
			currentSortedHeaderList = null;
			currentAllHeaderList = null;
		}
	}
	
	/**
	 * Get all archive entries.
	 * @return The entries. Never null.
	 */
	public synchronized List<FileHeader> getAllEntries() {
		if (currentAllHeaderList == null) {
			Archive archive = getArchive();
			// get elements
			List<FileHeader> allHeaderList = archive.getFileHeaders();
			// keep a full list
			currentAllHeaderList = new ArrayList<FileHeader>(allHeaderList);
			// sort it to prepare getTargetEntry(int desiredIndex). Two lists as a compromise between consumed memory and speed
			Collections.sort(allHeaderList, RarProviderEntry.COMPARATOR);
			// The sorted list backs getTargetEntry, so entry indexes follow the comparator order,
			// not archive order.
			currentSortedHeaderList = allHeaderList;
		}
		return currentAllHeaderList;
	}
	
	/**
	 * Get the file header for the entry at the given index.
	 * @param desiredIndex Index of the entry (starts at 1)
	 * @return The header (never null normally)
	 */
	public synchronized FileHeader getTargetEntry(int desiredIndex) {
		if (currentSortedHeaderList == null) {
			// one list for header required for sorting, so populate it now
			getAllEntries();
		}
		// One-based: index 1 reads element 0. An out-of-range index throws
		// IndexOutOfBoundsException.
		return currentSortedHeaderList.get(desiredIndex - 1);
	}
	
	
	/**
	 * Get the index for the given element in the all header list
	 * @param header Header byref of the element searched
	 * @return The index. -1 if not found
	 */
	public synchronized int getSolidindex(FileHeader header) {
		if (currentSortedHeaderList == null) {
			// one list for header required for sorting, so populate it now
			getAllEntries();
		}
		// Both lists are set and cleared together, so checking the sorted one is enough to know
		// the full one exists.
		return currentAllHeaderList.indexOf(header);
	}
	
}

package org.telderia.geek.bdviewer.provider.rar;

import android.app.ProgressDialog;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.FileHelper;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

/**
 * 
 * Abstraction for one Rar element.
 *
 */
public final class RarProviderEntry implements ProviderEntry {

	/** Logger instance */
	private static final Logger LOG = LoggerBuilder.getLogger(RarProviderEntry.class.getName());

	/** RAR file separator 1 */
	public static final String FILE_SEPARATOR_1 = "/";

	/** RAR file separator 2 */
	public static final String FILE_SEPARATOR_2 = "\\";

	/** Max retry on extract before clearing handles*/
	private static final int MAX_EXTRACT_RETRY = 5;

	/** Max retry on extract before dying */
	private static final int MAX_EXTRACT_RETRY_CLEAR = 10;
	
	/** folder for rar files extraction */
	private static final String RAR_FOLDER = "Rar";

	/** Comparator for rar entries */
	public static final Comparator<FileHeader> COMPARATOR = new RarProvider.RarEntryComparator();

	/** Slash or backslash, depending of the platform */
	public static final String SEPARATOR = File.separator;

	/** Output stream where bytes can be written to ignore them */
	private static final NullOut nullOut = new NullOut();

	/** Index of the next entry to extract (useful for Solid archive) */
	private static final AtomicInteger nextEntryIndex = new AtomicInteger();

	/** Archive manager the next entry index belongs to */
	private static ArchiveManager nextEntryManager;

	/** The rar manager */
	private ArchiveManager rarManager;
	
	/**
	 * Cache path
	 */
	private String cacheRoot;

	/**
	 * Index of the target entry
	 */
	private final int desiredIndex;

	/**
	 * Create an entry description.
	 * @param rarManager Parent file
	 * @param cacheRoot Cache path
	 * @param desiredIndex Index of the entry
	 */
	public RarProviderEntry(ArchiveManager rarManager, final String cacheRoot, final int desiredIndex) {
		// desiredIndex is one-based and counts positions in the manager's sorted header list, not
		// archive order.
		this.rarManager = rarManager;
		this.cacheRoot = cacheRoot;
		this.desiredIndex = desiredIndex;
	}

	@Override
	public void download(String downloadFolder, ProgressDialog dialog) {
		// does nothing
	}

	@Override
	public String getLocalPath() {
		// The cast selects the LibraryProgressItem overload; a bare null would be ambiguous with
		// the ProgressDialog one.
		return getLocalPath((LibraryProgressItem)null);
	}

	@Override
	public String getLocalPath(ProgressDialog dialog) {
		// The dialog is ignored, so extraction reports no progress.
		return getLocalPath();
	}

	@Override
	public String getLocalPath(LibraryProgressItem progress) {
		String localPath = null;
		String path = getPath();
		try {
			// Cache layout is cacheRoot/Rar/<archive file name>/<flattened entry name>, so
			// archives with the same file name share one folder.
			File rarFile = new File(cacheRoot + SEPARATOR + RAR_FOLDER);
			if (!rarFile.exists()) {rarFile.mkdirs();} 
			String parent = getParent();
			File rarParentFile = new File(rarFile, parent);
			if (!rarParentFile.exists()) {rarParentFile.mkdirs();} 
			String name = getInternalName();
			File responseFile = new File(rarParentFile, name);
			// Extraction is skipped when an earlier run already left the file.
			if (!FileHelper.exists(responseFile)) {
				extract(rarManager, responseFile, path, desiredIndex);
			}
			// Checked again because extract logs its failures instead of throwing. Null is
			// returned when no file exists.
			if(FileHelper.exists(responseFile)) {
				// extraction successful or previously done, return the path
				localPath = responseFile.getAbsolutePath();
			}
		} catch (Throwable e) {
			LOG.error("Unable to unrar file: " + path, e);
		}
		return localPath;
	}

	@Override
	public String getLocalPathForThumbnail() {
		return getLocalPathForThumbnail(null);
	}

	@Override
	public String getLocalPathForThumbnail(LibraryProgressItem progress) {
		return getLocalPath();
	}

	@Override
	public String getLocalPathForCover() {
		return getLocalPathForThumbnail();
	}

	@Override
	public String getLocalPathForCover(LibraryProgressItem progress) {
		return getLocalPathForThumbnail(progress);
	}

	/**
	 * Return the file name of an entry, without its path.
	 * 
	 * @return The name
	 */
	private static final String getName(FileHeader entry) {
		String name = RarProvider.getEntryName(entry);
        // keep only filename without path
        if (name != null) {
        	int index = name.lastIndexOf(RarProviderEntry.FILE_SEPARATOR_1);
        	if (index >= 0) {
        		name = name.substring(index + RarProviderEntry.FILE_SEPARATOR_1.length());
        	}
        	index = name.lastIndexOf(RarProviderEntry.FILE_SEPARATOR_2);
        	if (index >= 0) {
        		name = name.substring(index + RarProviderEntry.FILE_SEPARATOR_2.length());
        	}
        }
        // File.getName also drops anything up to the last platform separator.
        File file = new File(name);
        return file.getName();
	}

	@Override
	public String getName() {
		FileHeader entry = rarManager.getTargetEntry(desiredIndex);
		return getName(entry);
	}

	public String getInternalName() {
		FileHeader entry = rarManager.getTargetEntry(desiredIndex);
		return RarProvider.getEntryName(entry);
	}

	@Override
	public String getParent() {
		File parent = rarManager.getArchiveFile();
		return parent.getName();		
	}

	@Override
	public String getPath() {
		FileHeader entry = rarManager.getTargetEntry(desiredIndex);
		return RarProvider.getEntryName(entry);
	}

	@Override
	public boolean isFile() {
		return !isFolder();
	}

	@Override
	public boolean isFolder() {
		FileHeader entry = rarManager.getTargetEntry(desiredIndex);
		return entry.isDirectory();
	}

	@Override
	public int compareTo(ProviderEntry another) {
		FileHeader entry = rarManager.getTargetEntry(desiredIndex);
		// The other entry must be a RarProviderEntry, or the cast throws ClassCastException.
		RarProviderEntry other = (RarProviderEntry) another;
		FileHeader otherEntry = other.rarManager.getTargetEntry(other.desiredIndex);
		return COMPARATOR.compare(entry, otherEntry);
	}

	/**
	 * Extract the file to be stored in the cache.
	 * The method can be called on same file at same time by several threads, so we need to be thread safe.
	 * @param rarManager The archive manager
	 * @param responseFile The final file
	 * @param path The compressed entry we need to extract
	 * @param desiredIndex Index of the entry to extract
	 */
	private static final void extract(ArchiveManager rarManager, File responseFile, String path, int desiredIndex) {
		FileOutputStream outputStream = null;
		// Locks the manager itself, the same monitor its synchronized methods use, so header reads
		// and reopening cannot interleave with this extraction.
		synchronized (rarManager) {
			try {
				// another thread may have extracted it already
				if (!FileHelper.exists(responseFile)) {
					// create a temporary file
					File tempFile = FileHelper.getTempFileForDownload(responseFile);
					// Bytes go to a temporary file that is renamed only after a complete write, so
					// a failed extraction never leaves a partial file at the final path.
					outputStream = new FileOutputStream(tempFile);
					// does the real decompression, we catch the throwable
					extract(rarManager, outputStream, desiredIndex, 0);
					// rename file
					outputStream.close();
					tempFile.renameTo(responseFile);
				}
			} catch (Throwable e) {
				LOG.error("Unable to unrar file: " + path, e);
			} finally {
				if (outputStream != null) {
					try {
						// A second close after the explicit one above has no effect on a
						// FileOutputStream.
						outputStream.close();
					} catch (IOException e) {
						LOG.error("Unable to close unrar file: " + path, e);
					}
				}
			}
		}
	}

	/**
	 * Extract the entry from the archive and writes it to the given output stream.<br/>
	 * Method retries when running out of memory
	 * (Caller of this message is responsible for synchronization)
	 * @param rarManager Source archive manager
	 * @param out Output file
	 * @param desiredIndex Index of the entry to extract
	 * @param step How many step for OOM in progress
	 * @throws RarException If anything failed
	 */
	private static final void extract(ArchiveManager rarManager, OutputStream out, int desiredIndex, int step) throws RarException {
		try {
			Archive rarArchive = rarManager.getArchive();
			FileHeader headerObject = rarManager.getTargetEntry(desiredIndex);
			// Solid archives decode only in sequence. Entries before the target go to nullOut
			// first, starting where the last extraction on this manager stopped. For example,
			// after archive position 3 the next index is 4, so asking for position 6 decodes 4 and
			// 5, then 6.
			if (rarArchive.getMainHeader().isSolid()) {
				List<FileHeader> headers = rarManager.getAllEntries();
				// skip entries for SOLID archive
				int solidIndex = rarManager.getSolidindex(headerObject);
				// fast extraction of previous element if possible
				extractToNull(rarArchive, headers, getNextEntryIndex(rarManager), solidIndex);
				// uncompress the element we're interested in
				rarArchive.extractFile(headerObject, out);
				// remember where the solid stream stops
				setNextEntryIndex(rarManager, solidIndex + 1);
			} else {
				rarArchive.extractFile(headerObject, out);
			}
		} catch (OutOfMemoryError e) {
			// After an OOM the decoder position is unknown, so the next solid extraction restarts
			// from 0.
			setNextEntryIndex(rarManager, 0);
			if (out instanceof FileOutputStream) {
				// Truncating also moves the channel position back to 0, so a retry overwrites the
				// partial output instead of appending to it. If truncation fails, the original
				// error is rethrown.
				try {
					((FileOutputStream) out).getChannel().truncate(0);
				} catch (IOException ioe) {
					throw e;
				}
			}
			// Steps 0 to 4 retry after a GC, steps 5 to 9 also close the archive, and step 10
			// gives up, so at most eleven attempts are made.
			if (step < MAX_EXTRACT_RETRY) {
				CoreHelper.forceMemoryGc();
				// reentrant call
				extract(rarManager, out, desiredIndex, step + 1);
			} else if (step < MAX_EXTRACT_RETRY_CLEAR) {
				// archive will be closed during this clear
				CoreHelper.forceMemoryGc();
				// The next getArchive call reopens the file and rebuilds both header lists.
				rarManager.clear();
				// reentrant call
				extract(rarManager, out, desiredIndex, step + 1);
			} else {
				// if this error occurs we're dead
				LOG.error("OOM error while extracting image from RAR file, will not retry anymore");
				throw e;
			}
		}
	}

	/**
	 * Extract the entry from the archive and return its content in a byte array.<br/>
	 * Method retries when running out of memory
	 * (Synchronized on the archive manager)
	 * @param rarManager Source archive manager
	 * @param desiredIndex Index of the entry to extract
	 * @param step How many step for OOM in progress
	 * @return Content of the entry
	 * @throws RarException If anything failed
	 */
	private static final byte[] extract(ArchiveManager rarManager, int desiredIndex, int step) throws RarException {
		ByteArrayOutputStream stream = null;
		byte[] data;
		// Same lock as the file variant. The recursive retries re-enter it because Java monitors
		// are reentrant.
		synchronized (rarManager) {
			try {
				Archive rarArchive = rarManager.getArchive();
				FileHeader headerObject = rarManager.getTargetEntry(desiredIndex);
				// Each attempt starts with a new buffer, so a retry never keeps bytes from the
				// failed one.
				stream = new ByteArrayOutputStream(Provider.JPG_BUFFER_SIZE);
				if (rarArchive.getMainHeader().isSolid()) {
					List<FileHeader> headers = rarManager.getAllEntries();
					// skip entries for SOLID archive
					int solidIndex = rarManager.getSolidindex(headerObject);
					// fast extraction of previous element if possible
					extractToNull(rarArchive, headers, getNextEntryIndex(rarManager), solidIndex);
					// uncompress the element we're interested in
					rarArchive.extractFile(headerObject, stream);
					// remember where the solid stream stops
					setNextEntryIndex(rarManager, solidIndex + 1);
				} else {
					rarArchive.extractFile(headerObject, stream);
				}
				data = stream.toByteArray();
			} catch (OutOfMemoryError e) {
				setNextEntryIndex(rarManager, 0);
				// There is no output to truncate here; the partial buffer is dropped and closed in
				// finally.
				if (step < MAX_EXTRACT_RETRY) {
					CoreHelper.forceMemoryGc();
					// reentrant call
					data = extract(rarManager, desiredIndex, step + 1);
				} else if (step < MAX_EXTRACT_RETRY_CLEAR) {
					// archive will be closed during this clear
					CoreHelper.forceMemoryGc();
					rarManager.clear();
					// reentrant call
					data = extract(rarManager, desiredIndex, step + 1);
				} else {
					// if this error occurs we're dead
					LOG.error("OOM error while extracting image from RAR file, will not retry anymore");
					throw e;
				}
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						LOG.error("Unable to close stream", e);
					}
				}
			}
		}
		return data;
	}

	/**
	 * Extract all elements from current position until the desired entry.
	 * (Caller of this message is responsible for synchronization)
	 * @param rarArchive Rar archive
	 * @param headers List of headers
	 * @param currentIndex Current element to extract 
	 * @param desiredIndex Element to be extracted
	 * @throws RarException If anything failed
	 */
	private static final void extractToNull(Archive rarArchive, List<FileHeader> headers, int currentIndex, int desiredIndex) throws RarException {
		// in solid archive we cannot skip elements like ZIP, we need to read and ignore them
		int nextIndex = currentIndex > desiredIndex ? 0 : currentIndex;
		while (nextIndex < desiredIndex) {
			// Skipped entries are fully decoded and discarded, which is the cost of reaching a
			// late entry in a solid archive.
			rarArchive.extractFile(headers.get(nextIndex), nullOut);
			nextIndex++;
		}
	}

	@Override
	public String getPrettyPath() {
		return getPath();
	}

	@Override
	public long getSize() {
		return 0;
	}

	@Override
	public void cleanLocalData() {
		// remove the data from extracted folder
		try {
			
			File bddFile = new File(cacheRoot + SEPARATOR + RAR_FOLDER);
			if(!bddFile.exists()) {bddFile.mkdirs();}	
			String parent = getParent();
			File responseFile = new File(bddFile, parent);
			if(!responseFile.exists()) {responseFile.mkdirs();}
			String name = getName();
			responseFile = new File(responseFile, name);
			// The temporary file is deleted too, in case an extraction stopped before its rename.
			File tempFile = FileHelper.getTempFileForDownload(responseFile);			
			if(responseFile.exists()) {responseFile.delete();}
			if(tempFile.exists()) {tempFile.delete();}
		} catch (Throwable e) {
			LOG.error("Unable to delete local file for entry : " + getName(), e);
		}
	}

	@Override
	public boolean isLocal() {
		return true;
	}

	/**
	 * OutputStream ignoring all written bytes.
	 *
	 */
	private static final class NullOut extends OutputStream {

		/**
		 * Hook called when the extracting thread is interrupted.
		 */
		private void throwError() throws RuntimeException {
		}

		@Override
		public void write(final int b) {
			// Written bytes are discarded; only the interrupt flag is checked.
			if (Thread.currentThread().isInterrupted()) {
				throwError();
			}
		}

		@Override
		public void write(final byte[] b, final int off, final int len) {
			if (Thread.currentThread().isInterrupted()) {
				throwError();
			}
		}

		@Override
		public void write(final byte[] b) {
			if (Thread.currentThread().isInterrupted()) {
				throwError();
			}
		}

	}

	/* Nothing to do */
	@Override
	public void addDownloadListener(DownloadListener listener) {
	}

	/* Nothing to do */
	@Override
	public void removeDownloadListener(DownloadListener listener) {
	}

	/* Nothing to do */
	@Override
	public void notifyDownloadProgress(final int progressPercent, final int total) {
	}

	@Override
	public String getId() {
		return getName();
	}

	@Override
	public String getCacheModule() {
		return getParent();
	}

	@Override
	public String getCacheId() {
		return getName();
	}

	@Override
	public void close() {
		// Closes the archive shared by all entries of the listing and resets the remembered solid
		// position, so the next extraction starts from the first entry.
		rarManager.clear();
		setNextEntryIndex(rarManager, 0);
	}

	/**
	 * Index of the next entry to extract for the given archive manager.
	 * @param rarManager The archive manager
	 * @return The index, 0 if unknown for this manager
	 */
	private static synchronized int getNextEntryIndex(ArchiveManager rarManager) {
		// One position is shared by all managers. Asking with a different manager returns 0, so
		// its extraction starts from the first entry.
		return nextEntryManager == rarManager ? nextEntryIndex.get() : 0;
	}

	/**
	 * Remember the index of the next entry to extract for the given archive manager.
	 * @param rarManager The archive manager
	 * @param index The index
	 */
	private static synchronized void setNextEntryIndex(ArchiveManager rarManager, int index) {
		// Setting the index also claims the position for this manager, so a later call with
		// another manager starts from 0.
		nextEntryManager = rarManager;
		nextEntryIndex.set(index);
	}

	@Override
	public boolean isStream() {
		return false;
	}

	@Override
	public byte[] getLocalData(LibraryProgressItem progress) {
		byte[] data;
		try {
			// Null is returned on any failure, including an OOM after the last retry.
			data = extract(rarManager, desiredIndex, 0);
		} catch (Throwable e) {
			data = null;
			LOG.error("Unable to unrar file: " + getPath(), e);
		}
		return data;
	}

	@Override
	public byte[] getLocalDataForThumbnail(LibraryProgressItem progress) {
		// Thumbnails receive the full entry content.
		return getLocalData(progress);
	}

}

/*
 * Exposes one entry of a 7z archive as a ProviderEntry that reports itself as local and is
 * extracted on demand through the native extractor. getLocalPath builds a cache folder from the
 * cache root, a "7z" subfolder and the archive name. It reuses a cached file if one exists;
 * otherwise it extracts into a temp file and renames that into place. getLocalData runs the same
 * extraction into memory instead. Both go through extractEntryToStream, which locks on the archive
 * path, has the native side write the entry into the folder, copies entry-size bytes to the
 * caller's stream and deletes the extracted copy. The download and listener methods do nothing.
 */
package org.telderia.geek.bdviewer.provider.sevenz;

import SevenZip.Archive.SevenZipEntry;

import android.app.ProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.FileHelper;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

public final class SevenZipProviderEntry  implements ProviderEntry {
	/**
	 * 10240 bytes, used for the copy buffer and as the initial capacity of the in-memory stream in
	 * getLocalData.
	 */
	private static final int BUFFER_SIZE = 1024 * 10;

	private static final Logger LOG = LoggerBuilder.getLogger(SevenZipProviderEntry.class.getName());
	
	public static final String SEPARATOR = File.separator;
	
	private static final String SEVEN_ZIP_FOLDER = "7z"; //$NON-NLS-1$
	
	/**
	 * Native extractor; its extract call returns a status code that extractEntryToStream checks.
	 */
	private final Andro7za jni;
	
	/**
	 * Used as the per-archive cache subfolder name through getParent.
	 */
	private String sevenZipFileName;
	private SevenZipEntry entry;
	/**
	 * Path of the archive on disk; the same String object is also the lock in
	 * extractEntryToStream.
	 */
	private String filepath;
	private String cacheRoot;

	public SevenZipProviderEntry(final Andro7za jni, final String sevenZipFileName, final String filepath, final SevenZipEntry entry, final String cacheRoot) {
		this.jni = jni;
		this.sevenZipFileName = sevenZipFileName;
		this.filepath = filepath;
		this.entry = entry;
		this.cacheRoot = cacheRoot;
	}

	@Override
	public void download(String downloadPath, ProgressDialog dialog) {
	}

	@Override
	public String getLocalPath() {
		// The cast picks the LibraryProgressItem overload, since a bare null would match both
		// one-argument overloads.
		return getLocalPath((LibraryProgressItem) null);
	}

	@Override
	public String getLocalPath(ProgressDialog dialog) {
		// The progress dialog is ignored, so this ends in the LibraryProgressItem overload with
		// null.
		return getLocalPath();
	}

	@Override
	public String getLocalPath(LibraryProgressItem dialog) {
		// Stays null if any step fails, so callers get null instead of an exception.
		String localPath = null;
		
		FileOutputStream out = null;
		try {
			
			// Cache layout is <cacheRoot>/7z/<archive name>/<entry name>.
			final File cacheDir = new File(cacheRoot + SEPARATOR + SEVEN_ZIP_FOLDER);
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			
			final String zipFolder = getParent();
			final File sevenZipFolder = new File(cacheDir, zipFolder);
			if (!sevenZipFolder.exists()) {
				sevenZipFolder.mkdirs();
			}
			
			final String name = getInternalName();
			// Throws if the entry name resolves outside the archive folder, which is handled by
			// the catch below.
			final File file = getFileInFolder(sevenZipFolder, name);
			// A cached copy is returned without extracting again.
			if (FileHelper.exists(file)) {
				localPath = file.getAbsolutePath();
			} else {
				// Writing to a temp file and renaming it afterwards means the cached name is only
				// created once the copy has finished.
				final File tempFile = FileHelper.getTempFileForDownload(file);

				out = new FileOutputStream(tempFile);
				extractEntryToStream(out, sevenZipFolder);
				
				// Closed before the rename so all bytes are on disk; nulling it keeps the finally
				// block from closing it twice.
				out.close();
				out = null;

				tempFile.renameTo(file);

				localPath = file.getAbsolutePath();
			}
		} catch (final Throwable e) {
			// Catches Throwable, including OutOfMemoryError, then logs, asks for a memory
			// collection and returns null.
			LOG.error("Unable to un7z file: " + getPath(), e); //$NON-NLS-1$
			CoreHelper.forceMemoryGc();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					LOG.error("Unable to close file", e); //$NON-NLS-1$
				}
			}
		}
		return localPath;
	}

	/**
	 * Expects sevenZipFolder to exist. The native call writes the entry to sevenZipFolder/<entry
	 * name>, and exactly entry.getSize() bytes of it are copied to out.
	 */
	private void extractEntryToStream(final OutputStream out, final File sevenZipFolder) throws Exception, IOException {
		FileInputStream in = null;
		// The size stored in the archive, not end of file, decides how many bytes are copied.
		final long size = entry.getSize();
		final byte[] buf = new byte[BUFFER_SIZE];
		
		// Extraction is serialized per archive path
		synchronized (filepath) {
							
			try {
				
				final File sevenZipFile = new File(filepath);
				// Uses the raw entry name, which is where the native extractor writes, and checks
				// it against the folder as well.
				final File extractedFile = getFileInFolder(sevenZipFolder, entry.getName());
				// Codes 2 and 8 raise exceptions; any other value, including 0, is treated as
				// success.
				final int result = jni.extract(sevenZipFile, sevenZipFolder, entry.getName());
				
				switch (result) {
					
					case 2:
						throw new RuntimeException("Unable to extract 7z file, code=2");

					case 8:
						throw new RuntimeException("Unable to extract 7z file because OutOfMemory, code=8");

					default:
						
						in = new FileInputStream(extractedFile);
						
						// Copies the extracted file by blocks of at most BUFFER_SIZE bytes
						int len;
						for (long i = 0; i < size; i += len) {
							// Reads at most min(rest, BUFFER_SIZE) bytes. For a size of 25000, the
							// reads are 10240, 10240 and then 4520, and i ends at 25000.
							final int rest = (int)(size - i);
							
							if (rest < BUFFER_SIZE) {
								len = in.read(buf, 0, rest);
							} else {
								len = in.read(buf);
							}
							
							// Writes only the len bytes that were actually read.
							out.write(buf, 0, len);
						}			
						
						in.close();
						in = null;				
								
						// The extracted copy is removed, so the data is kept only in the caller's
						// stream.
						extractedFile.delete();
	
						break;
						
				}
				
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						LOG.error("Unable to close 7z file", e); //$NON-NLS-1$
					}
				}
			}
		}
	}

	/**
	 * Canonical paths resolve "..", so folder /c/7z/a with name "../b" gives /c/7z/b, which fails
	 * the prefix check and throws. Appending the separator keeps a sibling such as /c/7z/ab from
	 * matching /c/7z/a.
	 */
	private static File getFileInFolder(final File folder, final String name) throws IOException {
		final File file = new File(folder, name);
		final String folderPath = folder.getCanonicalPath();
		final String filePath = file.getCanonicalPath();
		final String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
		if (!filePath.startsWith(prefix)) {
			throw new IOException("Entry is outside of the cache folder: " + name); //$NON-NLS-1$
		}
		return file;
	}

	@Override
	public String getLocalPathForThumbnail() {
		return getLocalPathForThumbnail(null);
	}

	@Override
	public String getLocalPathForThumbnail(LibraryProgressItem dialog) {
		// Thumbnails and covers extract the whole entry through getLocalPath; the progress item is
		// ignored.
		return getLocalPath();
	}

	@Override
	public String getLocalPathForCover() {
		return getLocalPathForThumbnail();
	}

	@Override
	public String getLocalPathForCover(LibraryProgressItem dialog) {
		return getLocalPathForThumbnail(dialog);
	}

	@Override
	public String getName() {
		// Name, internal name, path, id and cache id all derive from
		// SevenZipProvider.getEntryName.
		return SevenZipProvider.getEntryName(entry);
	}
	
	/**
	 * Name of the cached copy of the entry.
	 */
	public String getInternalName() {
		return SevenZipProvider.getEntryName(entry);
	}

	@Override
	public String getParent() {
		return sevenZipFileName;
	}

	@Override
	public String getPath() {
		return SevenZipProvider.getEntryName(entry);
	}

	@Override
	public boolean isFile() {
		return !entry.isDirectory();
	}

	@Override
	public boolean isFolder() {
		return entry.isDirectory();
	}

	@Override
	public int compareTo(ProviderEntry another) {
		// Orders entries by path, ignoring case.
		return getPath().compareToIgnoreCase(another.getPath());
	}

	@Override
	public String getPrettyPath() {
		return getPath();
	}

	@Override
	public long getSize() {
		return entry.getSize();
	}

	@Override
	public void cleanLocalData() {
		// Removes the cached copy that getLocalPath creates, along with any leftover temp file; it
		// may create the cache folders first. Failures are only logged.
		try {
			final File cacheDir = new File(cacheRoot + SEPARATOR + SEVEN_ZIP_FOLDER);
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			final String zipFolder = getParent();
			final File sevenZipFolder = new File(cacheDir, zipFolder);
			if (!sevenZipFolder.exists()) {
				sevenZipFolder.mkdirs();
			}
			final String name = getName();
			final File file = getFileInFolder(sevenZipFolder, name);
			final File tempFile = FileHelper.getTempFileForDownload(file);
			if (file.exists()) {
				file.delete();
			}
			if (tempFile.exists()) {
				tempFile.delete();
			}
		} catch (final Throwable e) {
			LOG.error("Unable to delete local file for entry : " + getName(), e); //$NON-NLS-1$
		}
	}

	@Override
	public boolean isLocal() {
		return true;
	}

	@Override
	public void addDownloadListener(DownloadListener listener) {
	}

	@Override
	public void removeDownloadListener(DownloadListener listener) {
	}

	@Override
	public void notifyDownloadProgress(int current, int total) {
	}

	@Override
	public String getId() {
		return getName();
	}
	
	/**
	 * Last component of the raw entry name, so "dir/page1.jpg" gives "page1.jpg".
	 */
	public String getOldId() {
		final File f = new File(entry.getName());
		return f.getName();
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
		// Do nothing
	}

	@Override
	public boolean isStream() {
		return false;
	}

	@Override
	public byte[] getLocalData(LibraryProgressItem dialog) {
		// Never reads or writes the cache file: each call extracts afresh into memory and returns
		// null on failure.
		byte[] result = null;
		ByteArrayOutputStream out = null;
		try {
			
			final File cacheDir = new File(cacheRoot + SEPARATOR + SEVEN_ZIP_FOLDER);
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			
			final String zipFolder = getParent();
			final File sevenZipFolder = new File(cacheDir, zipFolder);
			if (!sevenZipFolder.exists()) {
				sevenZipFolder.mkdirs();
			}
			
			out = new ByteArrayOutputStream(BUFFER_SIZE);
			extractEntryToStream(out, sevenZipFolder);
			result = out.toByteArray();
			out.close();
			out = null;
				
		} catch (final Throwable e) {
			LOG.error("Unable to un7z file: " + getPath(), e); //$NON-NLS-1$
			CoreHelper.forceMemoryGc();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					LOG.error("Unable to close file", e); //$NON-NLS-1$
				}
			}
		}
		return result;
	}

	@Override
	public byte[] getLocalDataForThumbnail(LibraryProgressItem dialog) {
		// Thumbnail data is the full entry data.
		return getLocalData(dialog);
	}
	
}

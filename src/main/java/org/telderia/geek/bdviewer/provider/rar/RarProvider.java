package org.telderia.geek.bdviewer.provider.rar;

import android.app.Activity;
import android.content.Context;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.telderia.geek.bdviewer.core.WindowsExplorerFilenameComparator;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.provider.ArchiveProvider;
import org.telderia.geek.bdviewer.provider.CompressedFileManager;
import org.telderia.geek.bdviewer.provider.OnlyImageProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;

/**
 * Wraps rar files
 * 
 */
public final class RarProvider implements ArchiveProvider {

	/** Logger */
	private static final Logger LOG = LoggerBuilder.getLogger(RarProvider.class.getName());

	/** Array of supported extensions */
	private static final String[] SUPPORTED_EXTENSION = new String[]{".cbr", ".rar"};

	/** Filter to select only supported image files */
	private static final ProviderEntryFilter IMAGE_FILTER = new OnlyImageProviderEntryFilter(false);


	@Override
	public ProviderEntry[] getFiles(ProviderEntry entry, String cachePath) {
		// Null means the archive could not be used: no local path, missing file, unopenable or
		// encrypted archive, or any error. An archive without images gives an empty array.
		ProviderEntry[] result = null;
		String localPath = entry.getLocalPath();
		if (localPath != null) {
			File localFile = new File(localPath);
			if (localFile.exists()) {
				// All entries share this manager, so the archive is opened once for the whole
				// listing and any entry's close() shuts it for all.
				ArchiveManager rarManager = new ArchiveManager(localFile);
				try {
					Archive rarFile = rarManager.getArchive();
					// does we support this archive
					if (rarFile == null || rarFile.isEncrypted()) {
						// we do not support it
					} else {
						// we do
						// get all elements
						List<FileHeader> fileHeaders = rarManager.getAllEntries();
						// will be returned in this collection
						List<ProviderEntry> validEntries = new ArrayList<ProviderEntry>();
						// on all elements
						int index = 0;
						// The counter also advances for null headers and starts at 1, matching the
						// one-based index of getTargetEntry.
						for (FileHeader entryListItem : fileHeaders) {
							// increments index
							index++;
							// ignores missing headers
							if (entryListItem != null) {
								// create wrapper
								RarProviderEntry rarEntry = new RarProviderEntry(rarManager, cachePath, index);
								// only keep supported images
								if(IMAGE_FILTER.accept(rarEntry)) {
									validEntries.add(rarEntry);
								}
							}
						}
						// return the result
						result = validEntries.toArray(new ProviderEntry[0]);
					}
				} catch (Throwable e) {
					LOG.error("Unable to open rar file : " + localFile.getPath(), e);
				}
			}
		}
		return result;
	}

	/**
	 * Get the entry name (unicode if during creation of the entry it had an
	 * unicode name), with path separators replaced
	 * @param entry Entry description
	 * @return The entry's name
	 */
	static String getEntryName(FileHeader entry) {
		String entryName;
		if (entry.isFileHeader() && entry.isUnicode()) {
			entryName = entry.getFileNameW();
		} else {
			entryName = entry.getFileNameString();
		}
		// Produces a single flat file name, for example a/b\c.jpg gives a-C_V-b-C_V-c.jpg. The
		// second pattern is the regex for one backslash.
		return entryName.replaceAll("/", "-C_V-").replaceAll("\\\\", "-C_V-");
	}

	/**
	 * Comparator of rar entry
	 *
	 */
	static class RarEntryComparator implements Comparator<FileHeader> {

		@Override
		public int compare(FileHeader lhs, FileHeader rhs) {
			int i;
			// Nulls sort after every header. Other headers are compared on their flattened names.
			if (rhs == null) {
				i = -1;
			} else if (lhs == null) {
				i = 1;
			} else {
				String lhsName = RarProvider.getEntryName(lhs);
				String rhsName = RarProvider.getEntryName(rhs);
				i = WindowsExplorerFilenameComparator.INSTANCE.compare(lhsName, rhsName);
			}
			return i;
		}

	}

	@Override
	public boolean isSupportedFile(String entryName) {
		boolean supported = false;
		if (entryName != null) {
			// Matching ignores case, so "Book.CBR" is accepted.
			String entryNameMinus = entryName.toLowerCase();
			for (String supportedExtension : SUPPORTED_EXTENSION) {
				if (entryNameMinus.endsWith(supportedExtension)) {
					supported = true;
					break;
				}
			}
		}
		return supported;
	}

	/**
	 * Reads indexes 0 to 4 without a length check, so callers must pass at least five bytes. The
	 * second alternative ignores the first byte.
	 */
	@Override
	public boolean isSupportedFile(final byte[] datas) {
		// checks the magic number
		return (datas[0] == 0x52 && datas[1] == 0x61 && datas[2] == 0x72 && datas[3] == 0x21 && datas[4] == 0x1A) || 
				(datas[1] == 0x45 && datas[2] == 0x7E && datas[3] == 0x5E);
	}

	@Override
	public ProviderEntry getFile(ProviderEntry entry, String cachePath, String path) {
		return CompressedFileManager.getFile(this, entry, cachePath, path);
	}

	@Override
	public void preLoad(Activity activity) {
		// Nothing to do
	}

	@Override
	public boolean isFormatWithFixedHeader() {
		return true;
	}

	@Override
	public String getNameWithoutExtension(String entryName) {
		String nameWithoutExtension = entryName;
		if (entryName != null) {
			String entryNameMinus = entryName.toLowerCase();
			for (String supportedExtension : SUPPORTED_EXTENSION) {
				if (entryNameMinus.endsWith(supportedExtension)) {
					// The index is found in the lower-cased name but applied to the original, so
					// "Book.CBR" gives "Book". A null name is returned unchanged.
					int limit = entryNameMinus.lastIndexOf(supportedExtension);
					if (limit != -1) {
						nameWithoutExtension = entryName.substring(0, limit);
					}
					break;
				}
			}
		}
		return nameWithoutExtension;
	}
	
	@Override
	public void clean(Context context) {
		// nothing to do
	}

}

/*
 * Lists the images inside a 7z or cb7 archive. getFiles obtains a local copy of the archive from
 * its source entry and opens it with the Java 7z handler. It sorts the entries by name in Windows
 * Explorer order and wraps each one as a provider entry that shares the cache path and one native
 * extractor; entries the image filter rejects are dropped. File name checks use the .cb7 and .7z
 * extensions, and byte checks use the two-byte '7' 'z' signature. Lookup of a single path is
 * delegated to the shared compressed-file helper.
 */
package org.telderia.geek.bdviewer.provider.sevenz;

import SevenZip.Archive.IInArchive;
import SevenZip.Archive.SevenZip.Handler;
import SevenZip.Archive.SevenZipEntry;
import SevenZip.MyRandomAccessFile;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import org.telderia.geek.bdviewer.core.WindowsExplorerFilenameComparator;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.provider.ArchiveProvider;
import org.telderia.geek.bdviewer.provider.CompressedFileManager;
import org.telderia.geek.bdviewer.provider.OnlyImageProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;

public final class SevenZipProvider implements ArchiveProvider {

	private static final Logger LOG = LoggerBuilder.getLogger(SevenZipProvider.class.getName());
	
	private static final String[] SUPPORTED_EXTENSION = { ".cb7", ".7z" };
	private static final Comparator<SevenZipEntry> COMPARATOR = new SevenZipEntryComparator();
	private static final ProviderEntryFilter IMAGE_FILTER = new OnlyImageProviderEntryFilter(false);
	/**
	 * One native extractor serves the whole provider and is handed to every entry; its extract
	 * method is synchronized, so extractions through it run one at a time.
	 */
	private static final Andro7za jni = new Andro7za();

	@Override
	public ProviderEntry[] getFiles(final ProviderEntry source, final String cachePath) {
		// Stays null when the source has no local path, the file is missing, opening fails or
		// anything is thrown; an archive without images yields an empty array instead.
		ProviderEntry[] result = null;
		String localPath = source.getLocalPath();
		if (localPath != null) {
			File local7zFile = new File(localPath);
			if (local7zFile.exists()) {
				IInArchive inputArchive = new Handler();
				MyRandomAccessFile file = null;
				try {
					file = new MyRandomAccessFile(localPath, "r");
					int ret = inputArchive.Open(file);
					// The handler reports success with 0; any other code leaves the result null.
					if (ret == 0) {
						Enumeration<? extends SevenZipEntry> localResult = getEntries(inputArchive);
						if (localResult != null) {
							List<? extends SevenZipEntry> list = Collections.list(localResult);
							Collections.sort(list,COMPARATOR);
							List<ProviderEntry> validEntries = new ArrayList<ProviderEntry>();
							for (SevenZipEntry entry:list) {
								if (entry != null) {
									SevenZipProviderEntry current = new SevenZipProviderEntry(jni, local7zFile.getName(),localPath, entry, cachePath);
									if (IMAGE_FILTER.accept(current)) {
										validEntries.add(current);
									}
								}
							}
							result = validEntries.toArray(new ProviderEntry[0]);
						}
					}
				} catch (Throwable exception) {
					LOG.error("Unable to open 7z file : "+local7zFile.getPath(),exception);
				} finally {
					if (file != null) {
						try {
							file.close();
						} catch (IOException closeException) {
							LOG.error("Unable to close file: "+localPath, closeException);
						}
					}
				}
			}
		}
		return result;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Enumeration<? extends SevenZipEntry> getEntries(IInArchive inputArchive) throws IOException {
		Enumeration result = null;
		List<SevenZipEntry> list = new ArrayList<SevenZipEntry>();
		for (int i = 0; i < inputArchive.size(); i++) {
			SevenZipEntry current = inputArchive.getEntry(i);
			list.add(current);
		}
		result = Collections.enumeration(list);

		return result;
	}

	@Override
	public boolean isSupportedFile(String source) {
		boolean result = false;
		if (source != null) {
			String minus = source.toLowerCase();
			for (String current : SUPPORTED_EXTENSION) {
				if (minus.endsWith(current)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	static String getEntryName(SevenZipEntry entry) {
		// Flattens the archive path into one name by replacing both kinds of slash; for example,
		// comics/ch1\p01.jpg becomes comics-C_V-ch1-C_V-p01.jpg.
		return entry.getName().replaceAll("/", "-C_V-").replaceAll("\\\\", "-C_V-");
	}

	@Override
	public ProviderEntry getFile(ProviderEntry parent, String cachePath, String path) {
		return CompressedFileManager.getFile(this, parent, cachePath, path);
	}

	@Override
	public String getNameWithoutExtension(String filename) {
		String result = filename;
		if (filename != null) {
			String minus = filename.toLowerCase();
			for (String current : SUPPORTED_EXTENSION) {
				if (minus.endsWith(current)) {
					// endsWith has just matched, so lastIndexOf finds the extension at the end,
					// and cutting the original string there keeps its case; for example, Comic.CB7
					// becomes Comic.
					int dot = minus.lastIndexOf(current);
					if (dot != -1) {
						result = filename.substring(0, dot);
					}
					break;
				}
			}
		}
		return result;
	}

	/*
	 * 7z archives start with the bytes '7' 'z'.
	 */
	@Override
	public boolean isSupportedFile(byte[] header) {
		boolean result = false;
		// The array must hold at least two bytes, because a shorter header throws on the index
		// access.
		if (header[0] == 0x37 && header[1] == 0x7A) {
			result = true;
		}
		return result;
	}

	@Override
	public boolean isFormatWithFixedHeader() {
		return true;
	}

	private static final class SevenZipEntryComparator implements Comparator<SevenZipEntry> {

		@Override
		public int compare(SevenZipEntry lhs, SevenZipEntry rhs) {
			// A null on the right puts the left entry first, and a null on the left puts it last,
			// so null entries move toward the end before getFiles skips them.
			int result = -1;
			if (rhs == null) {
				result = -1;
			} else if (lhs != null) {
				String lhsPath = lhs.getName();
				String rhsPath = rhs.getName();
				result = WindowsExplorerFilenameComparator.INSTANCE.compare(lhsPath, rhsPath);
			} else {
				result = 1;
			}
			return result;
		}
	};

	@Override
	public void clean(Context context) {
		// Nothing to do
	}

	public void preLoad(Activity context) {
		// nothing to do
	}
}

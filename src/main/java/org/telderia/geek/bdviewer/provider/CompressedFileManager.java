/*
 * Chooses an archive provider for a comic file and lists what is inside it. A provider is first
 * picked by file name from a fixed, ordered list, and the first match wins. getFiles then reads
 * the first five bytes of the local copy, so that a provider with a fixed header can be swapped
 * for the one whose header really matches. getFile builds on that listing to find one inner entry
 * by path, while preLoad and clean pass lifecycle calls on to each provider in the list.
 */
package org.telderia.geek.bdviewer.provider;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.provider.pdf.PdfProvider;
import org.telderia.geek.bdviewer.provider.rar.RarProvider;
import org.telderia.geek.bdviewer.provider.sevenz.SevenZipProvider;
import org.telderia.geek.bdviewer.provider.tar.TarProvider;
import org.telderia.geek.bdviewer.provider.zip.ZipProvider;

public final class CompressedFileManager {

	private final static Logger LOG = LoggerBuilder
			.getLogger(CompressedFileManager.class.getName());

	/**
	 * Number of bytes read from the head of the file before header checks; a file shorter than
	 * this is never listed.
	 */
	private static final int MINIMUM_BYTE_DATA_TO_IDENTIFY_FILE = 5;

	/**
	 * Order matters: both name and header lookups stop at the first provider that accepts.
	 */
	private final static ArchiveProvider[] ARCHIVE_PROVIDERS = new ArchiveProvider[] {
			new ZipProvider(), new RarProvider(), new PdfProvider(),
			new SevenZipProvider() , new TarProvider()};

	public final static boolean isSupported(String entry) {
		boolean isSupported = false;
		if (entry != null) {
			for (ArchiveProvider archiveProvider : ARCHIVE_PROVIDERS) {
				if (archiveProvider.isSupportedFile(entry)) {
					isSupported = true;
					break;
				}
			}
		}
		return isSupported;
	}

	public final static boolean isSupported(ProviderEntry entry) {
		boolean isSupported = false;
		if (entry != null) {
			String name = entry.getName();
			isSupported = isSupported(name);
		}
		return isSupported;
	}

	/**
	 * Requires a non-null entry, unlike isSupported; returns null when no provider accepts the
	 * name.
	 */
	public static final ArchiveProvider getArchiveProvider(ProviderEntry entry) {
		ArchiveProvider archiveProvider = null;
		String entryName = entry.getName();
		for (ArchiveProvider p : ARCHIVE_PROVIDERS) {
			if (p.isSupportedFile(entryName)) {
				archiveProvider = p;
				break;
			}
		}
		return archiveProvider;
	}

	/**
	 * Only providers that report a fixed header are tried here; returns null if none accepts the
	 * bytes.
	 */
	public static final ArchiveProvider getArchiveProvider(byte[] data) {

		ArchiveProvider archiveProvider = null;

		for (ArchiveProvider p : ARCHIVE_PROVIDERS) {
			if (p.isFormatWithFixedHeader() && p.isSupportedFile(data)) {
				archiveProvider = p;
				break;
			}
		}
		return archiveProvider;
	}

	public final static ProviderEntry[] getFiles(ProviderEntry entry,
			String cachePath) {
		ProviderEntry[] entries = null;

		if (entry != null) {

			ArchiveProvider ap = getArchiveProvider(entry);

			if (ap != null) {
				// Check the header of the file, since its name may not match
				// its real format
				String path = entry.getLocalPath();
				if (path != null) {
					File downloadedFile = new File(path);
					if (downloadedFile.exists() && downloadedFile.isFile()) {

						FileInputStream fis = null;

						try {
							fis = new FileInputStream(downloadedFile);
							byte[] data = new byte[MINIMUM_BYTE_DATA_TO_IDENTIFY_FILE];

							// A single read may return fewer than five bytes, or -1 for an empty
							// file; either case leaves entries null.
							int bytesRead = fis.read(data);

							if (bytesRead >= MINIMUM_BYTE_DATA_TO_IDENTIFY_FILE) {
								// If the provider chosen by name has a fixed header and the bytes
								// do not match it, another fixed-header provider that matches is
								// used instead, or nothing is listed. Otherwise the provider
								// chosen by name lists the file. Example: a file whose name
								// selects one fixed-header provider but whose header matches
								// another is listed by that other provider.
								if (ap.isFormatWithFixedHeader()
										&& !ap.isSupportedFile(data)) {
									ArchiveProvider archiveProvider = getArchiveProvider(data);
									if (archiveProvider != null) {
										entries = archiveProvider.getFiles(
												entry, cachePath);
									}
								} else {
									entries = ap.getFiles(entry, cachePath);
								}
							}

						} catch (IOException e) {
							LOG.error("Unable to check file format of file:"
									+ path, e);

						} finally {
							if (fis != null) {
								try {
									fis.close();
								} catch (IOException e) {
									LOG.error("Unable to close file:" + path, e);
								}
							}
						}
					}
				}
			}
		}
		return entries;
	}

	public static final ProviderEntry getFile(ArchiveProvider ap,
			ProviderEntry file, String cachePath, String filePath) {

		ProviderEntry foundEntry = null;

		if (ap != null && file != null && cachePath != null
				&& filePath != null) {

			// Matches on the full inner path from getPath, not on the bare name, and returns the
			// first exact match or null.
			ProviderEntry[] files = ap.getFiles(file, cachePath);

			if (files != null) {
				for (ProviderEntry currentEntry : files) {
					if (currentEntry != null) {
						String name = currentEntry.getPath();
						if (filePath.equals(name)) {
							foundEntry = currentEntry;
							break;
						}
					}
				}
			}
		}

		return foundEntry;
	}

	public final static void preLoad(Activity activity) {
		for (ArchiveProvider provider : ARCHIVE_PROVIDERS) {
			if (provider != null) {
				// Each provider gets its own try, so a failure is logged and the remaining
				// providers are still preloaded.
				try {
					provider.preLoad(activity);
				} catch (Exception e) {
					LOG.error("Error while preloading provider: " + provider, e);
				}
			}
		}
	}

	public final static void clean(Context context) {
		for (ArchiveProvider provider : ARCHIVE_PROVIDERS) {
			if (provider != null) {
				try {
					provider.clean(context);
				} catch (Exception e) {
					LOG.error("Error while cleaning provider: " + provider, e);
				}
			}
		}
	}
}

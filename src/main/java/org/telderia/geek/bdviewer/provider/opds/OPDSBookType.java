package org.telderia.geek.bdviewer.provider.opds;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Book types to support.
 * 
 */
public enum OPDSBookType {
	CBZ(".cbz", "application/x-cbz", "application/vnd.comicbook+zip", "application/comicbook+zip"),
	CBR(".cbr", "application/x-cbr", "application/vnd.comicbook-rar", "application/comicbook-rar"),
	CB7(".cb7", "application/x-cb7", "application/x-7z-compressed-comic"),
	CBT(".cbt", "application/x-cbt"),
	ZIP(".zip", "application/zip", "application/x-zip-compressed"),
	RAR(".rar", "application/x-rar-compressed", "application/x-rar", "application/vnd.rar"),
	SEVENZ(".7z", "application/x-7z-compressed"),
	TAR(".tar", "application/x-tar"),
	PDF(".pdf", "application/pdf"),
	EPUB(".epub", "application/epub+zip");

	private static final String ZIP_SUFFIX = "+zip"; //$NON-NLS-1$

	private final String extension;
	private final Set<String> mimeTypes;

	private OPDSBookType(final String aExtension, final String... aMimeTypes) {
		extension = aExtension;
		mimeTypes = new LinkedHashSet<String>(Arrays.asList(aMimeTypes));
	}

	/**
	 * Return the book type of this mime type (its parameters are ignored).
	 * 
	 * @param aMimeType
	 *            type to identify (can be null)
	 * @return the book type, or <code>null</code>
	 */
	public static final OPDSBookType getByMimeType(final String aMimeType) {
		OPDSBookType lFound = null;

		if (aMimeType != null) {
			String lMimeType = aMimeType;
			final int lParams = lMimeType.indexOf(';');
			if (lParams >= 0) {
				lMimeType = lMimeType.substring(0, lParams);
			}
			lMimeType = lMimeType.trim().toLowerCase();
			for (final OPDSBookType bookType : values()) {
				if (bookType.mimeTypes.contains(lMimeType)
						|| isZippedContent(lMimeType)
								&& bookType.mimeTypes.contains(lMimeType.substring(0, lMimeType.length() - ZIP_SUFFIX.length()))) {
					lFound = bookType;
					break;
				}
			}
		}

		return lFound;
	}

	/**
	 * Return the book type of this path, from its extension (the query is ignored).
	 * 
	 * @param aPath
	 *            path
	 * @return the book type, or <code>null</code>
	 */
	public static final OPDSBookType getByExtension(final String aPath) {
		OPDSBookType lFound = null;

		if (aPath != null) {
			String lPath = aPath.toLowerCase();
			final int lQuery = lPath.indexOf('?');
			if (lQuery >= 0) {
				lPath = lPath.substring(0, lQuery);
			}
			for (final OPDSBookType bookType : values()) {
				if (lPath.endsWith(bookType.extension)) {
					lFound = bookType;
					break;
				}
			}
		}

		return lFound;
	}

	/**
	 * @param aMimeType
	 *            Mime-type to test (can be null)
	 * @return <code>true</code> if this mime type indicates a zip content.
	 */
	public static final boolean isZippedContent(final String aMimeType) {
		return aMimeType != null && aMimeType.endsWith(ZIP_SUFFIX);
	}

	/**
	 * Appends this type's extension unless the title already ends with it.
	 */
	public String addExtension(final String aTitle) {
		String lTitle = aTitle;

		if (aTitle != null && !aTitle.toLowerCase().endsWith(extension)) {
			lTitle = aTitle + extension;
		}

		return lTitle;
	}
}

package org.telderia.geek.bdviewer.provider.opds;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stream type to support.
 * 
 */
public enum OPDSStreamType {
	/**
	 * Every type is declared with zip support off, so isZipSupported() returns false for all of
	 * them.
	 */
	PNG(".png", false, "image/png"),
	GIF(".gif", false, "image/gif"),
	BMP(".bmp", false, "image/bmp"),
	WEBP(".webp", false, "image/webp"),
	/**
	 * "image/jpg" and "image/jpeg" are separate constants. Each maps only to its own type.
	 */
	JPG(".jpg", false, "image/jpg"),
	JPEG(".jpeg", false, "image/jpeg");

	private final String extension;
	private final Set<String> mimeTypes;
	private final boolean supportZip;

	private OPDSStreamType(final String aExtension,
			final boolean aSupportZip,
			final String... aMimeTypes) {

		extension = aExtension;
		supportZip = aSupportZip;
		// The set keeps declaration order and collapses duplicate mime types.
		mimeTypes = new LinkedHashSet<String>(Arrays.asList(aMimeTypes));
	}

	/**
	 * @return <code>true</code> if this stream supports zipped contents
	 */
	public boolean isZipSupported() {
		return supportZip;
	}

	/**
	 * Return the stream supporting this mime type.
	 * 
	 * @param aMimeType
	 *            type to identify
	 * @return the stream type
	 */
	public static final OPDSStreamType getByMimeType(final String aMimeType) {
		OPDSStreamType lFound = null;

		for (final OPDSStreamType streamType : values()) {
			// && binds tighter than ||. A type matches on its exact mime type, or on a "+zip" type
			// whose base matches, so "image/png+zip" is cut to "image/png" and finds PNG. A null
			// mime type that matches nothing exactly throws NullPointerException in
			// isZippedContent.
			if (streamType.mimeTypes.contains(aMimeType)
					|| isZippedContent(aMimeType)
							&& streamType.mimeTypes.contains(aMimeType
									.substring(
											0,
											aMimeType.length()
													- "+zip"
													.length()))) {

				lFound = streamType;
				break;
			}
		}

		// Returns null when no type matches.
		return lFound;
	}

	/**
	 * Return the stream supporting this path.
	 * 
	 * @param aPath
	 *            path
	 * @return the stream type
	 */
	public static final OPDSStreamType getByExtension(final String aPath) {
		OPDSStreamType lFound = null;

		if (aPath != null) {
			for (final OPDSStreamType streamType : values()) {
				// The path is lowercased and the extensions are lowercase, so "Page.PNG" finds
				// PNG. The first declared match wins, and a null path returns null.
				if (aPath.toLowerCase().endsWith(streamType.extension)) {
					lFound = streamType;
					break;
				}
			}
		}

		return lFound;
	}

	/**
	 * @param aMimeType
	 *            Mime-type to test
	 * @return <code>true</code> if this mime type indicates a zip content.
	 */
	public static final boolean isZippedContent(final String aMimeType) {
		return aMimeType.endsWith("+zip");
	}

	/**
	 * Appends this type's extension unless the title already ends with it.
	 */
	public String addExtension(final String aTitle) {
		String lTitle = aTitle;

		// "Scan.PNG" is kept as it is for PNG, while "Scan" becomes "Scan.png". A null title is
		// returned as null.
		if (aTitle != null && !aTitle.toLowerCase().endsWith(extension)) {
			lTitle = aTitle + extension;
		}

		return lTitle;
	}
}

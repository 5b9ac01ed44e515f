/*
 * Decides which provider entries a browser should show. Folders pass or fail as a whole, by the
 * flag given at construction. Files pass only when their lower-cased name ends with one of the
 * image, PDF, EPUB or archive extensions held in the constants. The instance accept lower-cases
 * the name and hands it to the static accept, which other code can also call directly on a name it
 * has already lower-cased.
 */
package org.telderia.geek.bdviewer.provider;

import android.os.Build;

/**
 * Provider entry filter to accept image or
 * possible archive file.
 *
 */
public final class ValidFileProviderEntryFilter implements ProviderEntryFilter {

	private final static String BMP =".bmp"; //$NON-NLS-1$
	private final static String GIF =".gif"; //$NON-NLS-1$
	private final static String JPEG =".jpeg"; //$NON-NLS-1$
	private final static String JPG =".jpg"; //$NON-NLS-1$
	private final static String PDF =".pdf"; //$NON-NLS-1$
	private final static String PNG =".png"; //$NON-NLS-1$
	private final static String WEBP =".webp"; //$NON-NLS-1$

	private final static String CBR = ".cbr"; //$NON-NLS-1$
	private final static String RAR = ".rar"; //$NON-NLS-1$

	private final static String EPUB = ".epub"; //$NON-NLS-1$

	private final static String CBZ = ".cbz"; //$NON-NLS-1$
	private final static String ZIP = ".zip"; //$NON-NLS-1$

	private final static String CBT = ".cbt"; //$NON-NLS-1$
	private final static String TAR = ".tar"; //$NON-NLS-1$

	private final static String CB7 = ".cb7"; //$NON-NLS-1$
	private final static String SEVENZ = ".7z"; //$NON-NLS-1$

	/**
	 * Set once by the constructor, and the only answer accept gives for a folder, whatever the
	 * folder's name.
	 */
	private boolean acceptFolder = false;

	/**
	 * Constructor.
	 * @param acceptFolder true if folder should be accepted.
	 */
	public ValidFileProviderEntryFilter(boolean acceptFolder) {
		this.acceptFolder = acceptFolder;
	}

	@Override
	public boolean accept(ProviderEntry file) {
		boolean accepted = false;
		if (file.isFolder()) {
			accepted = this.acceptFolder;
		}
		else {
			// Lower-casing here lets "Tome.CBZ" match ".cbz", because the static check compares
			// only against the lower-case constants.
			String filename = file.getName().toLowerCase();
			accepted = accept(filename);
		}

		return accepted;
	}

	/*
	 * Checks a lower-cased file name against the supported extensions
	 * (WebP only from API 11 on).
	 */
	public static final boolean accept(String filename) {
		boolean accepted = false;
		// The two branches differ only in WEBP: below API 11 a ".webp" name is rejected, while
		// every other extension is accepted on any version. Matching is a plain suffix test, so
		// "book.tar.gz" and "notes.txt" fail, and a name that is exactly ".zip" passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { //V11
			accepted = filename.endsWith(JPG) ||
					filename.endsWith(JPEG) ||
					filename.endsWith(PNG) ||
					filename.endsWith(GIF) ||
					filename.endsWith(PDF) ||
					filename.endsWith(CBR) ||
					filename.endsWith(RAR) ||
					filename.endsWith(EPUB) ||
					filename.endsWith(CBZ) ||
					filename.endsWith(ZIP) ||
					filename.endsWith(BMP) ||
					filename.endsWith(WEBP) ||
					filename.endsWith(CBT) ||
					filename.endsWith(TAR) ||
					filename.endsWith(CB7) ||
					filename.endsWith(SEVENZ);

		}
		else {
			accepted = filename.endsWith(JPG) ||
					filename.endsWith(JPEG) ||
					filename.endsWith(PNG) ||
					filename.endsWith(GIF) ||
					filename.endsWith(PDF) ||
					filename.endsWith(CBR) ||
					filename.endsWith(RAR) ||
					filename.endsWith(EPUB) ||
					filename.endsWith(CBZ) ||
					filename.endsWith(ZIP) ||
					filename.endsWith(BMP) ||
					filename.endsWith(CBT) ||
					filename.endsWith(TAR) ||
					filename.endsWith(CB7) ||
					filename.endsWith(SEVENZ);
		}
		return accepted;
	}

	@Override
	public boolean isFolderAccepted() {
		return false;
	}
}

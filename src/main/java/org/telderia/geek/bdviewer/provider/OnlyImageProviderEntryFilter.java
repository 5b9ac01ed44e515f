/*
 * Filters provider entries down to image files, plus folders when asked, by matching lower-cased
 * file name extensions.
 */
package org.telderia.geek.bdviewer.provider;

import android.os.Build;

/**
 * Filter that only accept image or folder
 * 
 */
public final class OnlyImageProviderEntryFilter implements ProviderEntryFilter {

	private boolean acceptFolder = false;

	/**
	 * Constructor
	 * 
	 * @param acceptFolder
	 *            True if filter should accept folder.
	 */
	public OnlyImageProviderEntryFilter(boolean acceptFolder) {
		this.acceptFolder = acceptFolder;
	}

	@Override
	public boolean accept(ProviderEntry entry) {
		// Files are judged by name only; folders pass only when acceptFolder is set.
		return (acceptFolder && entry.isFolder())
				|| (entry.isFile() && isImageFile(entry.getName()));
	}

	/**
	 * Returns false whatever acceptFolder holds; folder acceptance is handled only in accept.
	 */
	@Override
	public boolean isFolderAccepted() {
		return false;
	}

	public final static boolean isImageFile(String entryName) {
		boolean res = false;
		if (entryName != null) {
			String name = entryName.toLowerCase();
			// The .webp suffix is accepted only on Honeycomb or later, so the same name can be an
			// image on one device and not on another.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (name.endsWith(".jpg") || name.endsWith(".jpeg")
						|| name.endsWith(".png") || name.endsWith(".gif")
						|| name.endsWith(".bmp") || name.endsWith(".webp")) {
					res = true;
				}
			} else {
				if (name.endsWith(".jpg") || name.endsWith(".jpeg")
						|| name.endsWith(".png") || name.endsWith(".gif")
						|| name.endsWith(".bmp")) {
					res = true;
				}
			}
		}
		return res;
	}

	/**
	 * Expects the extension with its leading dot, and it must not be null; .bmp and .webp are
	 * matched as suffixes, the others exactly.
	 */
	public final static boolean isImageFileExtension(String ext) {
		boolean res = false;
		String extension = ext.toLowerCase();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (extension.equals(".jpg") || extension.equals(".jpeg")
					|| extension.equals(".png") || extension.equals(".gif")
					|| extension.endsWith(".bmp") || extension.endsWith(".webp")) {
				res = true;
			}
		} else {
			if (extension.equals(".jpg") || extension.equals(".jpeg")
					|| extension.equals(".png") || extension.equals(".gif")
					|| extension.endsWith(".bmp")) {
				res = true;
			}
		}
		return res;
	}
}

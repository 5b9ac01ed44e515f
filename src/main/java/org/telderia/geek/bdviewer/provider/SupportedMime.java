package org.telderia.geek.bdviewer.provider;

import java.util.Locale;

/**
 * Mime types the application can open, with the extension of the matching file.
 *
 */
public enum SupportedMime {

	JPG(".jpg", "image/jpeg", "image/jpg"),

	PNG(".png", "image/png"),

	GIF(".gif", "image/gif"),

	BMP(".bmp", "image/bmp", "image/x-ms-bmp"),

	WEBP(".webp", "image/webp"),

	PDF(".pdf", "application/pdf"),

	EPUB(".epub", "application/epub+zip"),

	CBZ(".cbz", "application/x-cbz", "application/vnd.comicbook+zip"),

	ZIP(".zip", "application/zip", "application/x-zip-compressed"),

	CBR(".cbr", "application/x-cbr", "application/vnd.comicbook-rar"),

	RAR(".rar", "application/x-rar-compressed", "application/rar", "application/vnd.rar", "application/x-rar"),

	CB7(".cb7", "application/x-cb7"),

	SEVENZ(".7z", "application/x-7z-compressed"),

	CBT(".cbt", "application/x-cbt"),

	TAR(".tar", "application/x-tar");

	private final String extension;

	private final String[] mimeTypes;

	private SupportedMime(final String extension, final String... mimeTypes) {
		this.extension = extension;
		this.mimeTypes = mimeTypes;
	}

	/**
	 * @return Extension of the files of this type, with the dot (".cbz").
	 */
	public String getExtension() {
		return extension;
	}

	/**
	 * @param mimeType Mime type (may be <code>null</code>)
	 * @return The supported mime, or <code>null</code> if the type is not supported.
	 */
	public static SupportedMime getSupportedMime(final String mimeType) {
		if (mimeType != null) {
			final String type = mimeType.trim().toLowerCase(Locale.US);
			for (SupportedMime supportedMime : values()) {
				for (String supportedType : supportedMime.mimeTypes) {
					if (supportedType.equals(type)) {
						return supportedMime;
					}
				}
			}
		}
		return null;
	}
}

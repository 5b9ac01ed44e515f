package org.telderia.geek.bdviewer.core.xml;

import android.util.Base64;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.xmlpull.v1.XmlPullParser;

/**
 * Base of the XML dump readers: reads the attributes of the current element.
 *
 */
public abstract class XmlImporter {

	/**
	 * Read the dump.
	 */
	public abstract void importData();

	/** @return The attribute value, <code>null</code> if missing. */
	protected String extractString(final XmlPullParser parser, final String name) {
		return parser.getAttributeValue(null, name);
	}

	/** @return The attribute value, 0 if missing. */
	protected int extractInt(final XmlPullParser parser, final String name) {
		final String value = extractString(parser, name);
		return value != null && value.length() > 0 ? Integer.parseInt(value) : 0;
	}

	/** @return The attribute value, 0 if missing. */
	protected long extractLong(final XmlPullParser parser, final String name) {
		final String value = extractString(parser, name);
		return value != null && value.length() > 0 ? Long.parseLong(value) : 0;
	}

	/** @return The attribute value, <code>false</code> if missing. */
	protected boolean extractBoolean(final XmlPullParser parser, final String name) {
		return Boolean.parseBoolean(extractString(parser, name));
	}

	/** @return The Base 64 attribute value decoded, <code>null</code> if missing. */
	protected byte[] extractBytes(final XmlPullParser parser, final String name) {
		final String value = extractString(parser, name);
		return value != null ? Base64.decode(value, Base64.NO_WRAP) : null;
	}

	/**
	 * @param value Base 64 text
	 * @return The decoded text, <code>null</code> if the value is <code>null</code>.
	 */
	protected String unformatBase64(final String value) {
		return value != null ? CoreHelper.decodeBase64(value) : null;
	}
}

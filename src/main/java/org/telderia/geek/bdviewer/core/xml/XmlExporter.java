package org.telderia.geek.bdviewer.core.xml;

import android.util.Base64;

import java.util.Date;

import org.telderia.geek.bdviewer.core.CoreHelper;

/**
 * Base of the XML dump writers: one element per record, the values as attributes.
 *
 */
public abstract class XmlExporter {

	/**
	 * Write the dump.
	 */
	public abstract void exportData();

	/**
	 * Append <code>name="value" </code> to the builder, nothing if the value is <code>null</code>.
	 */
	protected void appendXml(final StringBuilder builder, final String name, final String value) {
		if (value != null) {
			builder.append(name).append("=\"");
			escape(builder, value);
			builder.append("\" ");
		}
	}

	protected void appendXml(final StringBuilder builder, final String name, final int value) {
		appendXml(builder, name, String.valueOf(value));
	}

	protected void appendXml(final StringBuilder builder, final String name, final boolean value) {
		appendXml(builder, name, String.valueOf(value));
	}

	/** The date is written as milliseconds. */
	protected void appendXml(final StringBuilder builder, final String name, final Date value) {
		if (value != null) {
			appendXml(builder, name, String.valueOf(value.getTime()));
		}
	}

	/** The data are written in Base 64. */
	protected void appendXml(final StringBuilder builder, final String name, final byte[] value) {
		if (value != null) {
			appendXml(builder, name, Base64.encodeToString(value, Base64.NO_WRAP));
		}
	}

	protected void appendXml(final StringBuilder builder, final String name, final Enum<?> value) {
		if (value != null) {
			appendXml(builder, name, value.name());
		}
	}

	/**
	 * @param value Text
	 * @return The text in Base 64, <code>null</code> if the text is <code>null</code>.
	 */
	protected String formatBase64(final String value) {
		return value != null ? CoreHelper.encodeBase64(value) : null;
	}

	private static void escape(final StringBuilder builder, final String value) {
		final int length = value.length();
		for (int i = 0; i < length; i++) {
			final char c = value.charAt(i);
			switch (c) {
			case '&':
				builder.append("&amp;");
				break;
			case '<':
				builder.append("&lt;");
				break;
			case '>':
				builder.append("&gt;");
				break;
			case '"':
				builder.append("&quot;");
				break;
			case '\'':
				builder.append("&apos;");
				break;
			case '\n':
				builder.append("&#10;");
				break;
			case '\r':
				builder.append("&#13;");
				break;
			case '\t':
				builder.append("&#9;");
				break;
			default:
				builder.append(c);
				break;
			}
		}
	}
}

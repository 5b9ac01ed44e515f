/*
 * Loads an options dump produced by the exporter, a zip whose first entry holds XML, back into
 * shared preferences. importData checks that the file exists, reads the options root and its
 * optionCount, and announces that total. It then passes each option start tag to readOption, which
 * stores the option and notifies listeners. A missing file or a parse error ends in a failure
 * callback, while a bad type or value within one option is logged and that option skipped.
 */
package org.telderia.geek.bdviewer.gui.option.xml;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.xml.XmlImporter;
import org.telderia.geek.bdviewer.core.xml.XmlImporterListener;
import org.xmlpull.v1.XmlPullParser;

public final class OptionXmlImporter extends XmlImporter {

	/**
	 * The total is announced from the file header before any option, then onOptionImported fires
	 * only for options actually stored.
	 */
	public interface OptionXmlImporterListener extends XmlImporterListener {

		void onOptionImported(final Option option);

		void onUpdateTotalOptionCount(int optionCount);

	}

	private static final Logger LOG = LoggerBuilder.getLogger(OptionXmlImporter.class.getName());

	private final List<OptionXmlImporterListener> listeners = Collections
			.synchronizedList(new ArrayList<OptionXmlImporterListener>());
	private final Context context;
	private final File source;

	public OptionXmlImporter(final Context context, final File source) {
		this.context = context;
		this.source = source;
	}

	public void addListener(final OptionXmlImporterListener listener) {
		listeners.add(listener);
	}

	public void removeListener(final XmlImporterListener listener) {
		listeners.remove(listener);
	}

	private void fireImportFinished(final File output) {
		// Listeners are called on a snapshot so they may unregister from inside a callback.
		final List<XmlImporterListener> copy = new ArrayList<XmlImporterListener>(listeners);
		for (XmlImporterListener listener : copy) {
			listener.onImportFinished(output);
		}
	}

	private void fireImportFailed(final Throwable t) {
		final List<XmlImporterListener> copy = new ArrayList<XmlImporterListener>(listeners);
		for (XmlImporterListener listener : copy) {
			listener.onImportFailed(t);
		}
	}

	private void fireOptionImported(final Option option) {
		final List<OptionXmlImporterListener> copy = new ArrayList<OptionXmlImporterListener>(listeners);
		for (OptionXmlImporterListener listener : copy) {
			listener.onOptionImported(option);
		}
	}

	private void fireUpdateTotalOptionCount(final int optionCount) {
		final List<OptionXmlImporterListener> copy = new ArrayList<OptionXmlImporterListener>(listeners);
		for (OptionXmlImporterListener listener : copy) {
			listener.onUpdateTotalOptionCount(optionCount);
		}
	}

	@Override
	public void importData() {
		try {
			if (source.exists()) {
				final XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

				final ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(source)));

				// Positions the stream at the first entry whatever its name; the parser then reads
				// only that entry's bytes.
				zipInputStream.getNextEntry();

				parser.setInput(zipInputStream, null);

				parser.nextTag();
				// Throws, and so reports an import failure, unless the first tag is the options
				// root.
				parser.require(XmlPullParser.START_TAG, null, "options");

				final int total = extractInt(parser, "optionCount");

				fireUpdateTotalOptionCount(total);

				int optionCount = 0;

				// Option elements are picked up at any depth; other tags and text are passed over.
				while (parser.next() != XmlPullParser.END_DOCUMENT) {
					final int eventType = parser.getEventType();

					if (eventType == XmlPullParser.START_TAG) {
						final String name = parser.getName();
						if ("option".equals(name)) {
							readOption(parser);
							optionCount++;
						}
					}
				}

				fireImportFinished(source);
			} else {
				fireImportFailed(new Throwable(
						"Unable to import options because dump file does not exist: " + source.getPath()));
			}
		} catch (Throwable t) {
			fireImportFailed(t);
		}
	}

	/**
	 * Only names starting with "CCV" are imported; the marker is swapped back for the property
	 * prefix, so "CCVzoom" of type FLOAT and value "1.5" ends up as float 1.5 under the prefix
	 * followed by "zoom".
	 */
	private void readOption(final XmlPullParser parser) throws Exception {
		String name = extractString(parser, "name");
		if (name != null && name.startsWith("CCV")) {
			name = name.replace("CCV", ChallengerViewer.CHALLENGER_VIEWER_PROPERTY_PREFIX);
			final String type = extractString(parser, "type");
			final String value = extractString(parser, "value");

			// A bad type name or unparsable number throws here, is logged, and skips just this
			// option, leaving those already stored in place.
			try {
				final Option option = new Option(name, Option.Type.valueOf(type), value);
				insertOptionInPreference(option);

				fireOptionImported(option);

			} catch (Throwable t) {
				LOG.error("Unable to import Option:" + name + "[" + type + "]=" + value, t);
			}
		}
	}

	/**
	 * Each option gets its own editor and commit, so options are saved one by one as they are
	 * read.
	 */
	private void insertOptionInPreference(final Option option) {
		final SharedPreferences preference = Preference.getPreference(context);
		final SharedPreferences.Editor edit = preference.edit();
		final String name = option.getName();
		final String value = option.getValue();

		switch (option.getType()) {
		case STRING:
			edit.putString(name, value);
			break;
		case BOOLEAN:
			// parseBoolean never throws: only "true", in any case, gives true; anything else,
			// including null, gives false.
			edit.putBoolean(name, Boolean.parseBoolean(value));
			break;
		case FLOAT:
			edit.putFloat(name, Float.parseFloat(value));
			break;
		case INT:
			edit.putInt(name, Integer.parseInt(value));
			break;
		case LONG:
			edit.putLong(name, Long.parseLong(value));
			break;
		}

		edit.commit();
	}

}

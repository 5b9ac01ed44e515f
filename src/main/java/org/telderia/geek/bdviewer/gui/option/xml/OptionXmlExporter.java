/*
 * Exports every shared preference whose key carries the viewer's property prefix into a zip file
 * holding one XML entry. exportData gathers the matching entries as Option objects, announces
 * their count and writes an options element carrying it. It then writes one option element for
 * each entry, closes the zip and announces success; any throwable on the way is reported as
 * failure instead. Keys leave with the prefix swapped for "CCV", which the importer swaps back.
 */
package org.telderia.geek.bdviewer.gui.option.xml;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.xml.XmlExporter;
import org.telderia.geek.bdviewer.core.xml.XmlExporterListener;

public final class OptionXmlExporter extends XmlExporter {

	/**
	 * Adds per-option callbacks: the total arrives before any option is written, then one
	 * onOptionExported per option written.
	 */
	public interface OptionXmlExporterListener extends XmlExporterListener {

		void onOptionExported(final Option option);

		void onUpdateTotalOptionCount(int optionCount);

	}

	/**
	 * Synchronized so listeners can be added or removed from other threads.
	 */
	private final List<OptionXmlExporterListener> listeners = Collections
			.synchronizedList(new ArrayList<OptionXmlExporterListener>());
	private final Context context;
	private final File output;

	public OptionXmlExporter(final Context context, final File output) {
		this.context = context;
		this.output = output;
	}

	public void addListener(final OptionXmlExporterListener listener) {
		listeners.add(listener);
	}

	public void removeListener(final OptionXmlExporterListener listener) {
		listeners.remove(listener);
	}

	private void fireExportFinished(final File output) {
		// Iterating a snapshot lets a listener add or remove listeners inside its callback without
		// a ConcurrentModificationException.
		final List<XmlExporterListener> copy = new ArrayList<XmlExporterListener>(listeners);
		for (XmlExporterListener listener : copy) {
			listener.onExportFinished(output);
		}
	}

	private void fireExportFailed(final Throwable t) {
		final List<XmlExporterListener> copy = new ArrayList<XmlExporterListener>(listeners);
		for (XmlExporterListener listener : copy) {
			listener.onExportFailed(t);
		}
	}

	private void fireOptionExported(final Option option) {
		final List<OptionXmlExporterListener> copy = new ArrayList<OptionXmlExporterListener>(listeners);
		for (OptionXmlExporterListener listener : copy) {
			listener.onOptionExported(option);
		}
	}

	private void fireUpdateTotalOptionCount(final int optionCount) {
		final List<OptionXmlExporterListener> copy = new ArrayList<OptionXmlExporterListener>(listeners);
		for (OptionXmlExporterListener listener : copy) {
			listener.onUpdateTotalOptionCount(optionCount);
		}
	}

	@Override
	public void exportData() {
		try {
			final FileOutputStream fos = new FileOutputStream(output);
			final BufferedOutputStream bos = new BufferedOutputStream(fos);
			final ZipOutputStream writer = new ZipOutputStream(bos);

			final List<Option> options = getOptions();
			final int total = options.size();

			fireUpdateTotalOptionCount(total);

			// The whole dump is a single entry named "dump"; the importer reads only the first
			// entry of the archive.
			writer.putNextEntry(new ZipEntry("dump"));

			final StringBuilder builder = new StringBuilder();
			builder.append("\t<options ");
			appendXml(builder, "optionCount", total);
			builder.append(">\n");

			writer.write(builder.toString().getBytes());

			for (Option option : options) {
				exportXml(writer, option);
			}

			writer.write("</options>\n".getBytes());

			// Closing finishes the entry and flushes the buffered and file streams, so success is
			// announced only for a complete file.
			writer.close();

			fireExportFinished(output);

		} catch (Throwable t) {
			fireExportFailed(t);
		}
	}

	/**
	 * Builds an Option per prefixed key from the value's text and type; a Float 1.5 under the
	 * prefix plus "zoom" becomes name "CCVzoom", type FLOAT, value "1.5".
	 */
	private List<Option> getOptions() {
		final List<Option> options = new ArrayList<Option>();
		final SharedPreferences preference = Preference.getPreference(context);
		final Map<String, ?> values = preference.getAll();
		final Set<String> optionKeys = values.keySet();

		for (String optionKey : optionKeys) {
			if (optionKey != null && optionKey.startsWith(ChallengerViewer.CHALLENGER_VIEWER_PROPERTY_PREFIX)) {

				final Object optionValue = values.get(optionKey);
				// String.replace swaps every occurrence of the prefix, not only the leading one.
				optionKey = optionKey.replace(ChallengerViewer.CHALLENGER_VIEWER_PROPERTY_PREFIX, "CCV");
				// Null values and types outside these five, such as string sets, are skipped, so
				// the total counts only options that get written.
				if (optionValue != null) {
					if (optionValue instanceof String) {
						options.add(new Option(optionKey, Option.Type.STRING, optionValue.toString()));
					} else if (optionValue instanceof Boolean) {
						options.add(new Option(optionKey, Option.Type.BOOLEAN, optionValue.toString()));
					} else if (optionValue instanceof Float) {
						options.add(new Option(optionKey, Option.Type.FLOAT, optionValue.toString()));
					} else if (optionValue instanceof Integer) {
						options.add(new Option(optionKey, Option.Type.INT, optionValue.toString()));
					} else if (optionValue instanceof Long) {
						options.add(new Option(optionKey, Option.Type.LONG, optionValue.toString()));
					}
				}
			}
		}

		return options;
	}

	/**
	 * Writes one self-closing option element per line, then notifies listeners, so progress counts
	 * options already handed to the zip stream.
	 */
	private void exportXml(final ZipOutputStream writer, final Option option) throws IOException {
		final StringBuilder builder = new StringBuilder();

		builder.append("\t\t\t");
		builder.append("<option ");
		appendXml(builder, "name", option.getName());
		appendXml(builder, "type", option.getType().name());
		appendXml(builder, "value", option.getValue());
		builder.append("/>\n");

		writer.write(builder.toString().getBytes());

		fireOptionExported(option);
	}
}

/*
 * Lists how long the comic info overlay stays up, each with a localized label. It converts between
 * those long values and constants so a long-valued preference can store them, via get, timeouts
 * and getProvider.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum ComicsInfoTimeout {
    /**
     * INFINITE uses -1, which no finite entry shares, so get(-1) returns INFINITE; the others grow
     * by 1000 per label step, e.g. FIVE is 5000.
     */
    INFINITE(-1, R.string.option_page_number_timeout_infinite), ONE(1000, R.string.option_page_number_timeout_1), TWO(2000, R.string.option_page_number_timeout_2), THREE(
            3000, R.string.option_page_number_timeout_3), FIVE(5000, R.string.option_page_number_timeout_5), TEN(10000, R.string.option_page_number_timeout_10);

    public static final ComicsInfoTimeout DEFAULT = INFINITE;

    private long                          timeout;
    private String                        text;

    private ComicsInfoTimeout(long timeout, int textId) {
	this.timeout = timeout;
	this.text = ChallengerViewer.getContext().getString(textId);
    }

    public long getTimeout() {
	return timeout;
    }

    @Override
    public String toString() {
	return text;
    }

    /**
     * Exact match on the stored value; returns null when none matches, e.g. 4000.
     */
    public final static ComicsInfoTimeout get(long timeout) {
	ComicsInfoTimeout result = null;
	for (ComicsInfoTimeout value : values()) {
	    if (value.timeout == timeout) {
		result = value;
		break;
	    }
	}
	return result;
    }

    /**
     * The array follows declaration order, so index 0 is always INFINITE's -1.
     */
    public final static long[] timeouts() {
	ComicsInfoTimeout[] values = values();
	long[] timeouts = new long[values.length];
	int i = 0;
	for (ComicsInfoTimeout value : values()) {
	    timeouts[i++] = value.getTimeout();
	}
	return timeouts;
    }

    /**
     * Backs a long preference: the default stored value is -1, and getEnum yields null for unknown
     * values. getLong throws NullPointerException if given null.
     */
    public final static LongPreferenceProvider<ComicsInfoTimeout> getProvider() {
	return new LongPreferenceProvider<ComicsInfoTimeout>() {
	    @Override
	    public long[] getPossibles() {
		return timeouts();
	    }

	    @Override
	    public long getDefault() {
		return DEFAULT.getTimeout();
	    }

	    @Override
	    public ComicsInfoTimeout getEnum(long value) {
		return ComicsInfoTimeout.get(value);
	    }

	    @Override
	    public long getLong(ComicsInfoTimeout value) {
		return value.getTimeout();
	    }
	};
    }
}

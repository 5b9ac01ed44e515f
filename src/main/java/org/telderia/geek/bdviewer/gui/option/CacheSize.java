/*
 * Lists the cache sizes a user can pick, each held in bytes with a localized label. get and sizes
 * both work in declaration order, and getProvider wraps them so a long-valued preference can store
 * a byte count and map it back to a constant.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum CacheSize {
    SIZE_10M(10, R.string.option_cache_size_10), SIZE_20M(20, R.string.option_cache_size_20), SIZE_50M(50, R.string.option_cache_size_50), SIZE_100M(
            100, R.string.option_cache_size_100), SIZE_150M(150, R.string.option_cache_size_150), SIZE_200M(200, R.string.option_cache_size_200), SIZE_500M(
            500, R.string.option_cache_size_500), SIZE_1024M(1024, R.string.option_cache_size_1024);

    public static final CacheSize DEFAULT = SIZE_200M;

    private static final long MEGA_OCTETS = 1024L * 1024L;

    private final long size;
    private final String text;
    
    /**
     * Multiplies the megabyte count by MEGA_OCTETS, so SIZE_200M holds 200 × 1048576 = 209715200
     * bytes. The label is read from the application context when the enum is first loaded, so that
     * context must already exist.
     */
    private CacheSize(long sizeMega, int textId) {
	this.size = MEGA_OCTETS * sizeMega;
	text = ChallengerViewer.getContext().getString(textId);
    }

    /**
     * Getter on cache size
     * 
     * @return the cache size in bytes
     */
    public long getSize() {
	return size;
    }

    @Override
    public String toString() {
	return text;
    }

    /**
     * Exact match on the byte count; returns null when nothing matches, e.g. get(200), since sizes
     * are in bytes.
     */
    public final static CacheSize get(long size) {
	CacheSize result = null;
	for (CacheSize value : values()) {
	    if (value.size == size) {
		result = value;
		break;
	    }
	}
	return result;
    }

    public final static long[] sizes() {
	CacheSize[] values = values();
	long[] sizes = new long[values.length];
	int i = 0;
	for (CacheSize value : values()) {
	    sizes[i++] = value.getSize();
	}
	return sizes;
    }

    public final static LongPreferenceProvider<CacheSize> getProvider() {
	return new LongPreferenceProvider<CacheSize>() {
	    @Override
	    public long[] getPossibles() {
		return sizes();
	    }

	    @Override
	    public long getDefault() {
		return DEFAULT.getSize();
	    }

	    @Override
	    public CacheSize getEnum(long value) {
		return CacheSize.get(value);
	    }

	    @Override
	    public long getLong(CacheSize value) {
		return value.getSize();
	    }
	};
    }
}

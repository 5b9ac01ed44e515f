/*
 * Keeps a small pool of released mutable bitmaps so the decoder can write into one of them instead
 * of allocating a new one. recycleBitmap puts bitmaps into the pool and trims it.
 * getBitmapFromReusableSet takes the first pooled bitmap large enough for a decode and drops dead
 * entries as it goes. Both lock the same list, so decoder threads and callers releasing bitmaps
 * can use the pool at the same time.
 */
package org.telderia.geek.bdviewer.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Pool of released bitmaps that the decoder may reuse (<code>inBitmap</code>).
 */
public final class ImageCache {

	/**
	 * Upper bound on pooled bitmaps. When the pool grows past it, the oldest entries are recycled.
	 */
	private static final int MAX_REUSABLE_BITMAPS = 6;

	private static final ImageCache INSTANCE = new ImageCache();

	private final LinkedList<SoftReference<Bitmap>> reusableBitmaps = new LinkedList<SoftReference<Bitmap>>();

	private ImageCache() {
	}

	public static ImageCache getInstance() {
		return INSTANCE;
	}

	/**
	 * Releases a bitmap: kept for reuse when it is mutable, recycled otherwise.
	 */
	public void recycleBitmap(final Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}
		// Reuse only happens from KitKat on, which is the API level that brings
		// getAllocationByteCount. Older devices, and immutable bitmaps, which the decoder cannot
		// write into, are recycled at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && bitmap.isMutable()) {
			synchronized (reusableBitmaps) {
				reusableBitmaps.addFirst(new SoftReference<Bitmap>(bitmap));
				// The newest entries sit at the head, so eviction takes from the tail. A soft
				// reference the garbage collector has already cleared has nothing left to recycle.
				while (reusableBitmaps.size() > MAX_REUSABLE_BITMAPS) {
					final Bitmap old = reusableBitmaps.removeLast().get();
					if (old != null) {
						old.recycle();
					}
				}
			}
		} else {
			bitmap.recycle();
		}
	}

	/**
	 * @return a released bitmap big enough to decode into with the given options, or null
	 */
	public Bitmap getBitmapFromReusableSet(final BitmapFactory.Options options) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return null;
		}
		final int sampleSize = Math.max(1, options.inSampleSize);
		// Estimates the decoded size at 4 bytes per pixel after subsampling. For example, a
		// 1000x1500 image with inSampleSize 2 needs 500*750*4 = 1,500,000 bytes. The long cast
		// comes before the multiplications so large pages don't overflow int, and an inSampleSize
		// of 0 is treated as 1.
		final long needed = (long) (options.outWidth / sampleSize) * (options.outHeight / sampleSize) * 4;
		synchronized (reusableBitmaps) {
			final Iterator<SoftReference<Bitmap>> iterator = reusableBitmaps.iterator();
			while (iterator.hasNext()) {
				final Bitmap bitmap = iterator.next().get();
				if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()) {
					iterator.remove();
				} else if (bitmap.getAllocationByteCount() >= needed) {
					iterator.remove();
					return bitmap;
				}
			}
		}
		return null;
	}
}

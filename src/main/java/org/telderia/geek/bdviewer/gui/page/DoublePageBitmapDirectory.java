/*
 * Presents a list of provider entries as double-page spreads: one page shows a single cover entry
 * and the other pages pair consecutive entries. reset stores the entries and reading orientation
 * and sizes the per-page stat arrays. sort orders the entries by file name, in reverse for MANGA,
 * and the page arithmetic pairs entries in that order. The public getBitmap maps a page to its
 * first entry, chooses single or double from the orientation and file count, and loads each half
 * through the private getBitmap. That method tries the bitmap cache first, then a thumbnail
 * generator or a decoder, and stores cacheable results back in the cache.
 */
package org.telderia.geek.bdviewer.gui.page;

import android.graphics.Bitmap;

import java.util.Arrays;

import org.telderia.geek.bdviewer.core.BitmapDecoderHelper;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.ReverseFilenameComparator;
import org.telderia.geek.bdviewer.core.WindowsExplorerFilenameComparator;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.stats.BitmapSizeStat;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.gui.drawable.DoublePagePreLoadedBitmap;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.drawable.MiniBitmap;
import org.telderia.geek.bdviewer.gui.drawable.PreLoadedBitmap;
import org.telderia.geek.bdviewer.gui.drawable.SinglePageInDoublePageModePreLoadedBitmap;
import org.telderia.geek.bdviewer.gui.option.BitmapPerPage;
import org.telderia.geek.bdviewer.gui.option.BorderCropping;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.ReadingOrientation;
import org.telderia.geek.bdviewer.gui.option.RotateDoublePages;
import org.telderia.geek.bdviewer.gui.option.ScaleFilter;
import org.telderia.geek.bdviewer.gui.option.ThumbNailType;
import org.telderia.geek.bdviewer.gui.option.UpscaleSmallImage;
import org.telderia.geek.bdviewer.gui.thumbnail.ThumbNailGenerator;
import org.telderia.geek.bdviewer.gui.thumbnail.ThumbNailGeneratorFactory;
import org.telderia.geek.bdviewer.provider.BitmapCacheManager;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

public final class DoublePageBitmapDirectory implements BitmapDirectory {

	private static final Logger LOG = LoggerBuilder.getLogger(DoublePageBitmapDirectory.class.getName());
	
	private ProviderEntry[] entries;
	private ReadingOrientation readingOrientation;
	/**
	 * Shared stat whose computed size seeds each new full-size page stat in getStat.
	 */
	private BitmapSizeStat rootStat;
	/**
	 * Per-page stats, indexed by page index and created lazily by getStat. Both arrays are sized
	 * to the entry count, which is never below the page count n/2+1 for n >= 1.
	 */
	private BitmapSizeStat[] thumbnailStats;
	private BitmapSizeStat[] stats;
	/**
	 * Copied into each stat when getStat creates it, so a change does not reach stats that already
	 * exist.
	 */
	private boolean isBitmapMemoryProtectionActivated;
	
	@Override
	public DrawableItem getBitmap(BitmapCacheManager cacheManager, int index, int screenWidth,
			int screenHeight, boolean thumbnail,
			ThumbNailType thumbNailType, float ratioMax, 
			int orientation, FittingType fittingType,
			BorderCropping borderCropping,
			RotateDoublePages rotateDoublePages,
			ScaleFilter scaleFilter,
			UpscaleSmallImage upscaleSmallImage,
			int accelerationLayer
			) {
		DrawableItem result = null;
		if (isAvailable(index)) {
			final int entryPosition = getIndexForPage(index);
			final ProviderEntry firstEntry = getEntry(entryPosition);
			if (firstEntry != null) {
				// A page shows two entries unless it is a single page. In NORMAL order only page 0
				// is single. In MANGA order the last page is single, and so is page 0 when the
				// file count is even. With 4 files in MANGA order, page 0 is entry 0, page 1 is
				// entries 1 and 2, and page 2 is entry 3.
				if (readingOrientation == ReadingOrientation.NORMAL && index != 0 || readingOrientation == ReadingOrientation.MANGA && (index != getBitmapCount() - 1) && (index != 0 || getFileCount()%2 != 0)) {
					// Null when the first entry is the last file, e.g. page 2 of 4 files in NORMAL
					// order (entry 3), which then falls back to a single page.
					final ProviderEntry secondEntry = getEntry(entryPosition + 1);
					if (secondEntry != null) {
						// Both halves load at half width and share this page index's stat slot.
						// The second half is requested only once the first is available, and if
						// either half is missing the result stays null, so no partial spread is
						// returned.
						final DrawableItem firstBitmap =  getBitmap(cacheManager, index, screenWidth,
								screenHeight, thumbnail, thumbNailType, ratioMax, orientation,
								fittingType, borderCropping, rotateDoublePages, scaleFilter, upscaleSmallImage,
								accelerationLayer,firstEntry,false);
						if (firstBitmap != null && firstBitmap.isAvailable()) {
							final DrawableItem secondBitmap =  getBitmap(cacheManager, index, screenWidth,
									screenHeight, thumbnail, thumbNailType, ratioMax, orientation,
									fittingType, borderCropping, rotateDoublePages, scaleFilter, upscaleSmallImage,
									accelerationLayer,secondEntry,false);
							if (secondBitmap != null && secondBitmap.isAvailable()) {
								result = new DoublePagePreLoadedBitmap(firstBitmap, secondBitmap);
							}
						}
					} else {
						result = getBitmap(cacheManager, index, screenWidth,
								screenHeight, thumbnail, thumbNailType, ratioMax, orientation,
								fittingType, borderCropping, rotateDoublePages, scaleFilter, upscaleSmallImage,
								accelerationLayer,firstEntry,true);
					}
				} else {
					result = getBitmap(cacheManager, index, screenWidth,
							screenHeight, thumbnail, thumbNailType, ratioMax, orientation,
							fittingType, borderCropping, rotateDoublePages, scaleFilter, upscaleSmallImage,
							accelerationLayer,firstEntry,true);
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Loads one entry for a page index. When single is false the width is halved so each half of a
	 * spread fits half the screen (1080 becomes 540). When single is true the full width is kept
	 * and the result is wrapped as a single page in double mode.
	 */
	private DrawableItem getBitmap(BitmapCacheManager cacheManager, int index, int screenWidth,
			int screenHeight, boolean thumbnail, ThumbNailType thumbNailType,
			float ratioMax, int orientation, FittingType fittingType,
			BorderCropping borderCropping,
			RotateDoublePages rotateDoublePages,
			ScaleFilter scaleFilter,
			UpscaleSmallImage upscaleSmallImage,
			int accelerationLayer, ProviderEntry entry,
			boolean single) {
		DrawableItem result = null;
		// The stat is keyed by page index, not entry, so both halves of a spread use the same one.
		final BitmapSizeStat stat = getStat(index,thumbnail);
		if (!single) {
			screenWidth /= 2;
		}
		
		
		Bitmap bitmap = null;
		final String entryPath = entry.getPath();
		
		// The cache lookup passes the same display options, plus BitmapPerPage.DOUBLE, that
		// putBitmapInCache receives below.
		bitmap = AbstractChallengerImageView.getBitmapFromCache(cacheManager, entry, screenWidth,
				screenHeight, thumbnail,
					thumbNailType, ratioMax, orientation,
					fittingType, borderCropping, rotateDoublePages,BitmapPerPage.DOUBLE,
					scaleFilter, 
					upscaleSmallImage, 
					accelerationLayer,
					stat);
		
		if (bitmap == null) {
			if (thumbnail) {
				final ThumbNailGenerator generator = ThumbNailGeneratorFactory.getGenerator(thumbNailType);
				if (generator != null) {
					// On a thumbnail miss, a cached full-size bitmap that is present and not
					// recycled becomes the thumbnail source. Otherwise the generator reads the
					// entry itself.
					final Bitmap bitmap1 = AbstractChallengerImageView.getBitmapFromCache(cacheManager, entry, screenWidth,
										screenHeight, false,
											thumbNailType, ratioMax, orientation,
											fittingType, borderCropping, rotateDoublePages,BitmapPerPage.DOUBLE,
											scaleFilter, 
											upscaleSmallImage, 
											accelerationLayer,
											stat);
					if (bitmap1 != null && !bitmap1.isRecycled()) {
						result =  generator.getThumbNail(index, bitmap1, screenWidth, screenHeight,
								ratioMax, fittingType, borderCropping, rotateDoublePages, stat);
					} else  {
						// The flag passed is true when the cache is activated or the entry is not
						// local.
						result = generator.getThumbNail(index, entry,
								screenWidth, screenHeight, ratioMax, fittingType, borderCropping, rotateDoublePages,
								cacheManager.isActivated() || !entry.isLocal(), stat);
					}
					// Once a thumbnail is available, clearing the slot makes the next getStat for
					// this page start a fresh stat.
					if (result.isAvailable()) {
						thumbnailStats[index] = null;
					}
				}
			} else {
				// With the cache off and a local entry, the image is decoded from the entry's
				// in-memory data. Otherwise it is decoded from a local path. A null source only
				// logs a warning and leaves the result null.
				if (!cacheManager.isActivated() && entry.isLocal()) {
					final byte[] localData = entry.getLocalData(null);
					if (localData != null) {
						bitmap = BitmapDecoderHelper.decode(localData, screenWidth,
							screenHeight, ratioMax, fittingType, borderCropping, rotateDoublePages, scaleFilter, upscaleSmallImage, stat);
						if (bitmap != null) {
							// A successful decode discards this page's stat, so the next getStat
							// rebuilds it from rootStat.
							if (stats != null && index >= 0 && index < stats.length) {
								stats[index] = null;
							}
							result = createPreLoadedBitmap(bitmap,single);
						}
					}  else {
						LOG.warn("Unable to find local data to bitmap : " + entryPath);
					}
				} else {
					final String path = entry.getLocalPath();
					if (path != null) {
						bitmap = BitmapDecoderHelper.decode(path, screenWidth,
							screenHeight, ratioMax, fittingType, borderCropping, rotateDoublePages, scaleFilter, upscaleSmallImage, stat);
						if (bitmap != null) {
							if (stats != null && index >= 0 && index < stats.length) {
								stats[index] = null;
							}
							result = createPreLoadedBitmap(bitmap,single);
						}
					}  else {
						LOG.warn("Unable to find local path to bitmap : " + entryPath);
					}
				}
			}
			// Only results that report themselves cacheable are stored, together with the display
			// options used for the lookup.
			if (result != null && result.isCacheable()) {
				AbstractChallengerImageView.putBitmapInCache(cacheManager, entry, thumbnail,
						thumbNailType, ratioMax, orientation,
						fittingType, borderCropping, rotateDoublePages,
						scaleFilter, upscaleSmallImage,BitmapPerPage.DOUBLE,
						accelerationLayer, result.getBitmapToCache());
			}
		} else {
			// On a cache hit, a thumbnail is wrapped as a MiniBitmap, and a full bitmap is wrapped
			// the same way as a fresh decode.
			if (thumbnail) {
				result = new MiniBitmap(bitmap);
			} else {
				result = createPreLoadedBitmap(bitmap,single);
			}
		}
		return result;
	}
	
	private PreLoadedBitmap createPreLoadedBitmap(final Bitmap bitmap, boolean single) {
		return single?new SinglePageInDoublePageModePreLoadedBitmap(bitmap):new PreLoadedBitmap(bitmap);
	} 

	public boolean isAvailable(int index) {
		 return index >= 0 && index < getBitmapCount();
	}

	/**
	 * One cover page plus one page per pair of the remaining files. 5 files give 5/2+1 = 3 pages
	 * (0 | 1,2 | 3,4 in NORMAL order), and 4 files also give 3 (0 | 1,2 | 3). A null or empty list
	 * gives 0.
	 */
	public int getBitmapCount() {
		int bitmapCount = 0;
		if (entries != null) {
			switch (entries.length) {
			case 0:
				break;
			default:
				bitmapCount = entries.length / 2 + 1;
				break;
			}
		}
		return bitmapCount;
	}

	public int getFileCount() {
		return entries != null?entries.length:0;
	}

	@Override
	public String getEntryId(int index) {
		// Id of the page's first entry, or null when the page maps outside the entries.
		final int entryPosition = getIndexForPage(index);
		if (entryPosition >=0 && entries != null && entryPosition < entries.length) {
			return entries[entryPosition].getId();
		} else {
			return null;
		}
	}
	
	private ProviderEntry getEntry(int entryPosition) {
		if (entryPosition >=0 && entries != null && entryPosition < entries.length) {
			return entries[entryPosition];
		} else {
			return null;
		}
	}

	@Override
	public void reset(ReadingOrientation readingOrientation, ProviderEntry[] entries) {
		this.readingOrientation = readingOrientation;
		this.entries = entries;
		if (entries != null) {
			stats = new BitmapSizeStat[entries.length];
			thumbnailStats = new BitmapSizeStat[entries.length];
		}
		
	}
	
	@Override
	public void sort() {
		// Only MANGA uses the reverse comparator. Every other orientation uses the Explorer-style
		// name order.
		final boolean invert = readingOrientation == ReadingOrientation.MANGA;
		if (entries != null ) {
			if (invert) {
				Arrays.sort(entries, ReverseFilenameComparator.INSTANCE);
			} else {
				Arrays.sort(entries,WindowsExplorerFilenameComparator.INSTANCE);
			}
		}
		
	}

	@Override
	public int searchEntryPath(String path) {
		int result = -1;
		// Turns the entry position found by the search into the page that shows it. A negative
		// position gives -1.
		final int pos = CoreHelper.searchEntryPath(entries, path);
		if (pos >= 0) {
			result = getPageForIndex(pos);
		}
		return result;
	}

	@Override
	public int getIndexForPage(int index) {
		return getIndexForDoublePage(readingOrientation, index, getFileCount());
	}
	
	public static final int getIndexForDoublePage(ReadingOrientation readingOrientation, int page, int count) {
		// In NORMAL order page p starts at entry 2p-1. In MANGA order count%2 is added: with 5
		// files, page 1 starts at entry 2 and page 0 holds entries 0 and 1, and with 4 files the
		// result matches NORMAL. Page 0 is always entry 0.
		return readingOrientation == ReadingOrientation.NORMAL?getIndexForDoublePage(page):page == 0?0:page * 2 - 1 + count%2;
	}
	
	public static final int getIndexForDoublePage(int page) {
		// Page 0 maps to entry 0, and page p > 0 to entry 2p-1, e.g. page 2 to entry 3.
		return page == 0?0:page * 2 - 1;
	}
	
	public int getPageForIndex(int index) {
		// Inverse of getIndexForDoublePage. With an odd count in MANGA order, pairs start at even
		// entries, so entries 2 and 3 are page 1 and entry 4 is page 2. Otherwise entry 0 is page
		// 0, entries 1 and 2 are page 1, and entries 3 and 4 are page 2.
		if (readingOrientation == ReadingOrientation.MANGA && getFileCount()%2 != 0) {
			return index / 2;
		}
		return index == 0?0:(index - 1)/ 2 + 1;
	}
	
	@Override
	public float getBitmapPerPage(int index) {
		// Mirrors the single-or-double choice in getBitmap. With 4 files in MANGA order, pages 0
		// and 2 give 1 and page 1 gives 2.
		final int entryPosition = getIndexForPage(index);
		final ProviderEntry secondEntry = getEntry(entryPosition + 1);
		float result;
		if (readingOrientation == ReadingOrientation.NORMAL) {
			result = (entryPosition == 0 || secondEntry == null)?1:2;
		} else {
			result = (index == getBitmapCount() -1 || secondEntry == null || index == 0 && getFileCount()%2 == 0)?1:2;
		}
		return result;
	}

	/**
	 * Creates the page's stat on first use. A full-size stat starts with one failure of rootStat's
	 * computed size when that size is positive, and it is linked to rootStat; a thumbnail stat
	 * gets neither. An index outside the arrays, or a call before any non-null reset, returns
	 * null.
	 */
	public BitmapSizeStat getStat(int index, boolean thumbnail) {
		BitmapSizeStat result = null;
		if (thumbnail) {
			if (thumbnailStats != null && index >= 0 && index < thumbnailStats.length) {
				result = thumbnailStats[index];
				if (result == null) {
					result = new BitmapSizeStat();
					result.setActive(isBitmapMemoryProtectionActivated);
					thumbnailStats[index] = result;
				}
			}
			
		} else {
			if (stats != null && index >= 0 && index < stats.length) {
				result = stats[index];
				if (result == null) {
					result = new BitmapSizeStat();
					if (rootStat != null) {
						final long baseSize = rootStat.compute();
						if (baseSize > 0) {
							result.addFail(baseSize);
						}
						result.setRootBitmapSizeStat(rootStat);
					}
					result.setActive(isBitmapMemoryProtectionActivated);
					stats[index] = result;
				}
			}
		}
		return result;
	}
	
	@Override
	public void setBitmapSizeStat(BitmapSizeStat stat) {
		this.rootStat = stat;
	}
	
	@Override
	public void setBitmapMemoryProtection (boolean activateBitmapMemoryProtection) {
		this.isBitmapMemoryProtectionActivated = activateBitmapMemoryProtection;
	}

	@Override
	public String getEntryPath(int index) {
		// Path of the page's first entry, with the same bounds rule as getEntryId.
		final int entryPosition = getIndexForPage(index);
		if (entryPosition >=0 && entries != null && entryPosition < entries.length) {
			return entries[entryPosition].getPath();
		} else {
			return null;
		}
	} 
	
}

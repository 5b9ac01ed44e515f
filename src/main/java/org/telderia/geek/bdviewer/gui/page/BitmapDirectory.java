/*
 * Declares what a page view needs from an ordered list of provider entries: it loads one page as a
 * drawable for a given screen size and display options, counts pages and files, converts between
 * page and entry indices, and returns entry ids and paths. In the double-page implementation,
 * reset supplies the entries and reading orientation that every other method reads.
 */
package org.telderia.geek.bdviewer.gui.page;

import org.telderia.geek.bdviewer.core.stats.BitmapSizeStat;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.option.BorderCropping;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.ReadingOrientation;
import org.telderia.geek.bdviewer.gui.option.RotateDoublePages;
import org.telderia.geek.bdviewer.gui.option.ScaleFilter;
import org.telderia.geek.bdviewer.gui.option.ThumbNailType;
import org.telderia.geek.bdviewer.gui.option.UpscaleSmallImage;
import org.telderia.geek.bdviewer.provider.BitmapCacheManager;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

public interface BitmapDirectory {

	boolean isAvailable(int index);

	DrawableItem getBitmap(BitmapCacheManager cacheManager, int index, int screenWidth,
			int screenHeight, boolean thumbnail, ThumbNailType thumbNailType,
			float ratioMax, final int orientation, FittingType fittingType,
			BorderCropping borderCropping, RotateDoublePages rotateDoublePages,
			ScaleFilter scaleFilter,
			UpscaleSmallImage upscaleSmallImage,
			int accelerationLayer);

	int getBitmapCount();

	String getEntryId(int index);

	void sort();

	int searchEntryPath(String path);

	void reset(ReadingOrientation readingOrientation, ProviderEntry[] entries);

	/**
	 * Returned as a float; the double-page implementation returns 1 or 2.
	 */
	float getBitmapPerPage(int index);
	
	void setBitmapSizeStat(BitmapSizeStat stat);
	
	void setBitmapMemoryProtection(boolean activateBitmapMemoryProtection);

	String getEntryPath(int index);
	
	/**
	 * A page can show more than one entry. getIndexForPage returns the first entry of a page, and
	 * getPageForIndex maps an entry back to its page.
	 */
	int getIndexForPage(int pageIndex);
	
	int getPageForIndex(int fileIndex);

	int getFileCount();
}

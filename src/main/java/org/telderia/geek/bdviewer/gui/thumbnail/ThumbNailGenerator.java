package org.telderia.geek.bdviewer.gui.thumbnail;

import android.graphics.Bitmap;

import org.telderia.geek.bdviewer.core.stats.BitmapSizeStat;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.option.BorderCropping;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.RotateDoublePages;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

/**
 * This interface provides method to generate a drawable from an image.
 */
public interface ThumbNailGenerator
{
	/**
	 * Generate a thumbnail for provided entry. The thumbnail could retrieve data from local cache or not, depending on parameters.
	 * @param index index of the page in book
	 * @param entry entry to use in order to generate a bitmap for the thumbnail.
	 * @param virtualDisplayWidth virtual display width which must match the real size of the thumbnail. This parameter is used to decode bitmap for thumbnail. This is not necessarily the real display value, it might be less because of zoom or thumbnail size configuration.
	 * @param virtualDisplayHeight virtual display height which must match the real size of the thumbnail. This parameter is used to decode bitmap for thumbnail. This is not necessarily the real display value, it might be less because of zoom or thumbnail size configuration.
	 * @param currentScale scale currently applied to the image
	 * @param fittingType fitting type in use
	 * @param borderCropping border cropping type to use
	 * @param rotateDoublePages double page automatic rotation option
	 * @param useFileCache use to determine if the file cache should be retrieved. If true, then the thumbnail data will access to the cached data. If false, then managed access of data will be done.
	 * @param stat statistics
	 * @return the generated thumbnail corresponding to provided entry.
	 */
	public DrawableItem getThumbNail(int index, ProviderEntry entry, int virtualDisplayWidth, int virtualDisplayHeight, float currentScale, FittingType fittingType, BorderCropping borderCropping, RotateDoublePages rotateDoublePages, boolean useFileCache, BitmapSizeStat stat);
	
	/**
	 * Generate a thumbnail for provided page from an already decoded bitmap.
	 * @param index index of the page in book
	 * @param existingBitmap bitmap to use instead of entry
	 * @param virtualDisplayWidth virtual display width which must match the real size of the thumbnail. This parameter is used to decode bitmap for thumbnail. This is not necessarily the real display value, it might be less because of zoom or thumbnail size configuration.
	 * @param virtualDisplayHeight virtual display height which must match the real size of the thumbnail. This parameter is used to decode bitmap for thumbnail. This is not necessarily the real display value, it might be less because of zoom or thumbnail size configuration.
	 * @param currentScale scale currently applied to the image
	 * @param fittingType fitting type in use
	 * @param borderCropping border cropping type to use
	 * @param rotateDoublePages double page automatic rotation option
	 * @param stat statistics
	 * @return the generated thumbnail for current page
	 */
	public DrawableItem getThumbNail(int index, Bitmap existingBitmap, int virtualDisplayWidth, int virtualDisplayHeight, float currentScale, FittingType fittingType, BorderCropping borderCropping, RotateDoublePages rotateDoublePages, BitmapSizeStat stat);
}

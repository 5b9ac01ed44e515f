/*
 * Produces small thumbnails by decoding page images to a tenth of the virtual display size,
 * through a single shared instance. The entry overload reads either a cached local file or raw
 * bytes from the entry, depending on useFileCache, while the other overload shrinks an already
 * decoded bitmap. Both pass a scale of 1.0 and Android's internal scaling filter to
 * BitmapDecoderHelper and wrap the result in a MiniBitmap.
 */
package org.telderia.geek.bdviewer.gui.thumbnail;

import android.graphics.Bitmap;

import org.telderia.geek.bdviewer.core.BitmapDecoderHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.stats.BitmapSizeStat;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.drawable.MiniBitmap;
import org.telderia.geek.bdviewer.gui.option.BorderCropping;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.RotateDoublePages;
import org.telderia.geek.bdviewer.gui.option.ScaleFilter;
import org.telderia.geek.bdviewer.gui.option.UpscaleSmallImage;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

/**
 * This generator creates a reduced-size bitmap to be used as thumbnail.
 */
public final class MiniBitmapThumbNailGenerator
	implements ThumbNailGenerator
{
	/**
	 * This ratio will be used to natively reduce produced thumbnail.
	 */
	public static final float MINI_RATIO = 0.1f;
	
	
	/**
	 * Maximum delta used for mini thumbnails.
	 */
	public static final float MINI_DELTA_MAX = 10.0f;


	/**
	 * Used only to warn when an entry has no local data to decode.
	 */
	private static final Logger LOG = LoggerBuilder.getLogger(MiniBitmapThumbNailGenerator.class.getName());
	

	
	/**
	 * Singleton.
	 */
	private static final MiniBitmapThumbNailGenerator INSTANCE = new MiniBitmapThumbNailGenerator();

	/**
	 * Private so that getInstance is the only way to obtain a generator.
	 */
	private MiniBitmapThumbNailGenerator()
	{
		// Nothing to do.
	}
	
	/**
	 * Retrieves the singleton instance to invoke.
	 * @return singleton instance
	 */
	public static final MiniBitmapThumbNailGenerator getInstance()
	{
		return INSTANCE;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public DrawableItem getThumbNail(int index, ProviderEntry entry, int virtualDisplayWidth, int virtualDisplayHeight, float currentScale, FittingType fittingType, BorderCropping borderCropping, RotateDoublePages rotateDoublePages, boolean useFileCache, BitmapSizeStat stat)
	{
		Bitmap bitmapMini = null;
		
		// Chooses the source: the cached file path when true, otherwise raw bytes held by the
		// entry.
		if (useFileCache)
		{
			String pathToBitmap = entry.getPath();
			String localPath = entry.getLocalPathForThumbnail();
			
			if (localPath != null)
			{
				// The bounds are computed in double after multiplying by MINI_RATIO, so a
				// 1080x1920 virtual display gives 108.0 x 192.0. Upscaling of small images is
				// turned off here.
				bitmapMini = BitmapDecoderHelper.decode(localPath, virtualDisplayWidth * (double) MiniBitmapThumbNailGenerator.MINI_RATIO, virtualDisplayHeight * (double) MiniBitmapThumbNailGenerator.MINI_RATIO, 1.0f, fittingType, borderCropping, rotateDoublePages, ScaleFilter.ANDROID_INTERNAL, UpscaleSmallImage.NO_UPSCALE, stat);
			}
			else
			{
				// Unable to get bitmap ! Warn and return a dummy one
				LOG.warn("Unable to find local path to bitmap : " + pathToBitmap);
				
				// The caller still gets a drawable when the entry has no local file.
				bitmapMini = BitmapDecoderHelper.getDummyBitmap();
			}
		}
		else
		{
			String pathToBitmap = entry.getPath();
			byte[] localRawData = entry.getLocalDataForThumbnail(null);
			
			if (localRawData != null)
			{
				// Same bounds and options as the file branch, but decoded from the in-memory
				// bytes.
				bitmapMini = BitmapDecoderHelper.decode(localRawData, virtualDisplayWidth * (double) MiniBitmapThumbNailGenerator.MINI_RATIO, virtualDisplayHeight * (double) MiniBitmapThumbNailGenerator.MINI_RATIO, 1.0f, fittingType, borderCropping, rotateDoublePages, ScaleFilter.ANDROID_INTERNAL, UpscaleSmallImage.NO_UPSCALE, stat);
			}
			else
			{
				// Unable to get bitmap ! Warn and return a dummy one
				LOG.warn("Unable to find local path to bitmap : " + pathToBitmap);
				
				bitmapMini = BitmapDecoderHelper.getDummyBitmap();
			}
		}
		
		// The result is never null, because both missing-data branches substitute the dummy
		// bitmap.
		return new MiniBitmap(bitmapMini);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DrawableItem getThumbNail(int index, Bitmap existingBitmap, int virtualDisplayWidth, int virtualDisplayHeight, float currentScale, FittingType fittingType, BorderCropping borderCropping, RotateDoublePages rotateDoublePages, BitmapSizeStat stat)
	{
		Bitmap bitmapMini = null;
		
		if (existingBitmap != null)
		{
			// A recycled bitmap no longer holds pixels, so it is skipped and bitmapMini stays
			// null.
			if (!existingBitmap.isRecycled())
			{
				bitmapMini = BitmapDecoderHelper.decode(existingBitmap, virtualDisplayWidth * (double) MiniBitmapThumbNailGenerator.MINI_RATIO, virtualDisplayHeight * (double) MiniBitmapThumbNailGenerator.MINI_RATIO, 1.0f, fittingType, borderCropping, rotateDoublePages, ScaleFilter.ANDROID_INTERNAL, stat);
			}
		}
		
		// Unlike the entry overload, a null or recycled source is wrapped as a null bitmap rather
		// than a dummy one.
		return new MiniBitmap(bitmapMini);
	}
}

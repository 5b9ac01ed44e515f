package org.telderia.geek.bdviewer.gui.thumbnail;

import android.graphics.Bitmap;

import org.telderia.geek.bdviewer.core.stats.BitmapSizeStat;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.drawable.NotAvailableDrawable;
import org.telderia.geek.bdviewer.gui.drawable.PageNumberDrawable;
import org.telderia.geek.bdviewer.gui.option.BorderCropping;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.RotateDoublePages;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

/**
 * This generator will create a drawable which will display the page number. It never loads a bitmap so produced drawable have a very little impact on system's memory.
 */
public final class PageNumberThumbNailGenerator
	implements ThumbNailGenerator
{
	/**
	 * Singleton.
	 */
	private static final PageNumberThumbNailGenerator INSTANCE = new PageNumberThumbNailGenerator();
	
	/**
	 * Shared drawable instance, lazily created and reused for every page.
	 */
	private static DrawableItem drawableInstance = null;

	
	/**
	 * Instance for internal use when the index is not available.
	 */
	private static final DrawableItem NOT_AVAILABLE_DRAWABLE = new NotAvailableDrawable();


	private PageNumberThumbNailGenerator()
	{
		// Nothing to do.
	}
	
	/**
	 * Retrieves the singleton instance to invoke.
	 * @return singleton instance
	 */
	public static final PageNumberThumbNailGenerator getInstance()
	{
		return INSTANCE;
	}
	
	/**
	 * Retrieve the page number drawable instance to be used.
	 * @return drawable to use
	 */
	private static final synchronized DrawableItem getDrawableInstance()
	{
		// Static synchronized locks on the class, so concurrent first calls still create a single
		// PageNumberDrawable that every page then shares.
		if (drawableInstance == null)
		{
			drawableInstance = new PageNumberDrawable();
		}
		
		return drawableInstance;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public DrawableItem getThumbNail(int index, ProviderEntry entry, int virtualDisplayWidth, int virtualDisplayHeight, float currentScale, FittingType fittingType, BorderCropping borderCropping, RotateDoublePages rotateDoublePages, boolean useFileCache, BitmapSizeStat stat)
	{
		// Only the index is used. No entry data is read and no bitmap is decoded, whatever the
		// cache flag.
		return this.getThumbnail(index);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DrawableItem getThumbNail(int index, Bitmap existingBitmap, int virtualDisplayWidth, int virtualDisplayHeight, float currentScale, FittingType fittingType, BorderCropping borderCropping, RotateDoublePages rotateDoublePages, BitmapSizeStat stat)
	{
		return this.getThumbnail(index);
	}

	/**
	 * Private method for thumbnail retrieval.
	 * @param index index of page in book
	 * @return drawable
	 */
	private DrawableItem getThumbnail(int index)
	{
		// Zero counts as a valid page; only negative indexes give the not-available drawable.
		// Every valid index gets the same shared instance, so the returned object does not carry
		// the index itself.
		return index >= 0
			?
			PageNumberThumbNailGenerator.getDrawableInstance()
			:
			PageNumberThumbNailGenerator.NOT_AVAILABLE_DRAWABLE;
	}
}

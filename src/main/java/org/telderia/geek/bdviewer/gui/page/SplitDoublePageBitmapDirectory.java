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
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.drawable.MiniBitmap;
import org.telderia.geek.bdviewer.gui.drawable.PreLoadedBitmap;
import org.telderia.geek.bdviewer.gui.drawable.SplitPagePreLoadedBitmap;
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

/**
 * <p>
 * This class is used to retrieve a bitmap<br/>
 * The bitmap is first looked up in cache<br/>
 * Otherwise, it is decoded from the local path if memory cache is activated or entry is not local,
 * and from the local data elsewhere
 * </p>
 * <p>
 * To get a thumbnail, the full bitmap is resized if it is found in cache<br/>
 * Otherwise, the thumbnail generator builds it from the provider entry
 * </p>
 *
 */
public final class SplitDoublePageBitmapDirectory implements BitmapDirectory 
{
	private static final Logger LOG = LoggerBuilder.getLogger(SplitDoublePageBitmapDirectory.class.getName());

	
	private ReadingOrientation readingOrientation;
	private ProviderEntry[] entries;
	
	private BitmapSizeStat[] stats;
	private BitmapSizeStat[] thumbnailStats;
	
	
	private BitmapSizeStat rootStat;
	private boolean isBitmapMemoryProtectionActivated;

	
	/**
	 * <p>
	 * Construct a bitmap from cache or provider entry
	 * </p>
	 * 
	 * @param bitmapCacheManager : the bitmap cache manager
	 * @param pageIndex : index of the page to get
	 * @param width : width of the bitmap to return
	 * @param height : height of the bitmap to return
	 * @param thumbNail : true to have a thumbnail, false to have full bitmap
	 * @param thumbNailType : the type of thumbnail
	 * @param factor : zoom factor
	 * @param angle : the rotation angle
	 * @param fittingType : the fitting type
	 * @param borderCropping : the border cropping mode
	 * @param rotateDoublePages : the double pages rotation mode
	 * @param scaleFilter : the scale filter type
	 * @param upscale : upscale small image
	 * @param accelerationLayer : the main acceleration layer
	 * @return the constructed bitmap from cache or provider entry
	 */
	@Override
	public final DrawableItem getBitmap(final BitmapCacheManager bitmapCacheManager,
										  final int pageIndex, 
										  final int width,
										  final int height,
										  final boolean thumbNail,
										  final ThumbNailType thumbNailType,
										  final float factor,
										  final int angle,
										  final FittingType fittingType,
										  final BorderCropping borderCropping,
										  final RotateDoublePages rotateDoublePages,
										  final ScaleFilter scaleFilter,
										  final UpscaleSmallImage upscale,
										  final int accelerationLayer)
	{
		DrawableItem bitmap=null;

		if (isAvailable(pageIndex))
		{
			int index=getIndexForPage(pageIndex);
			// Stats are indexed by entry, not by page, so both halves of an entry share one stat.
			// The entry itself is looked up from the page index.
			BitmapSizeStat stat=getStat(index, thumbNail);
			ProviderEntry entry=getEntry(pageIndex);

			if (entry!=null)
			{
				final String path=entry.getPath();
				// The cache key uses the entry and BitmapPerPage.SINGLE, so both halves share one
				// cached whole bitmap. Splitting happens only after this method has the whole
				// bitmap.
				Bitmap bmp=AbstractChallengerImageView.getBitmapFromCache(bitmapCacheManager, 
																		  entry, 
																		  width, 
																		  height, 
																		  thumbNail, 
																		  thumbNailType, 
																		  factor, 
																		  angle, 
																		  fittingType, 
																		  borderCropping, 
																		  rotateDoublePages, 
																		  BitmapPerPage.SINGLE,
																		  scaleFilter,
																		  upscale,
																		  accelerationLayer,
																		  stat);
			
				if (bmp!=null)
				{
					if (thumbNail)
					{
						bitmap=new MiniBitmap(bmp);
					}
					else
					{
						bitmap=new PreLoadedBitmap(bmp);
					}
				}
				else
				{
					if (thumbNail)
					{	
						// First generate bitmap through given thumbnail generator
						ThumbNailGenerator thumbNailGenerator=ThumbNailGeneratorFactory.getGenerator(thumbNailType);
						
						if (thumbNailGenerator!=null)
						{
							// Try to find the full bitmap in cache in order to resize it
							bmp=AbstractChallengerImageView.getBitmapFromCache(bitmapCacheManager, 
											  						 		   entry, 
											  						 		   width, 
											  						 		   height, 
											  						 		   false, 
											  						 		   thumbNailType, 
											  						 		   factor, 
											  						 		   angle, 
											  						 		   fittingType,
																		  	   borderCropping,
																		  	   rotateDoublePages,
																		  	   BitmapPerPage.SINGLE,
																		  	   scaleFilter,
																		  	   upscale,
																		  	   accelerationLayer,
																		  	   stat);
							
							// A recycled cached bitmap cannot be drawn from, so it counts as a
							// miss and the thumbnail is built from the entry instead.
							if (bmp==null || bmp.isRecycled())
							{
								// The generator receives the entry index, not the page index. The
								// last flag follows the same path-or-data choice as the full-size
								// branch below.
								bitmap = thumbNailGenerator.getThumbNail(index, 
														  				 entry, 
								  				 		  				 width, 
								  				 		  				 height, 
								  				 		  				 factor, 
								  				 		  				 fittingType,
																  	   	 borderCropping,
																  	   	 rotateDoublePages,
																  	   	 bitmapCacheManager.isActivated() || !entry.isLocal(), 
																  	   	 stat);
							}
							else
							{
								bitmap = thumbNailGenerator.getThumbNail(index, 
										 								 bmp, 
										 		  				 		 width, 
										 		  				 		 height, 
										 		  				 		 factor, 
										 		  				 		 fittingType,
																	  	 borderCropping,
																	  	 rotateDoublePages,
																	  	 stat);
							}

							if (bitmap.isAvailable())
							{
								// Clearing the slot makes the next thumbnail request for this
								// entry start with a fresh stat.
								thumbnailStats[index]=null;
							}
						}
					}
					else
					{
						if (bitmapCacheManager.isActivated() || !entry.isLocal())
						{
							// Try to retrieve local path
							String localPath=entry.getLocalPath();
							
							if (localPath!=null)
							{
								bmp=BitmapDecoderHelper.decode(localPath,
															   width,
															   height,
															   factor,
															   fittingType,
															   borderCropping,
															   rotateDoublePages,
															   scaleFilter,
															   upscale,
															   stat);

								if (bmp!=null)
								{
									if (stats!=null && index>=0 && index<stats.length)
									{
										// After a successful decode the entry's stat is dropped,
										// so the next request for either half gets a new stat
										// seeded again from the root.
										stats[index]=null;
									}
									
									bitmap=new PreLoadedBitmap(bmp);
								}            
							}
							else
							{
								LOG.warn("Unable to find local path to bitmap : "+path);
							}
						}
						else
						{
							// Try to retrieve local data if provider entry is local
							byte[] localData=entry.getLocalData(null);

							if (localData!=null)
							{
								bmp=BitmapDecoderHelper.decode(localData, 
															   width, 
															   height, 
															   factor, 
															   fittingType,
															   borderCropping,
															   rotateDoublePages,
															   scaleFilter,
															   upscale,
															   stat);

								if (bmp!=null)
								{
									if (stats!=null && index>=0 && index<stats.length)
									{
										stats[index]=null;
									}
									
									bitmap=new PreLoadedBitmap(bmp);
								}         
							}
							else
							{
								LOG.warn("Unable to find local data to bitmap : "+path);
							}
						}
					}
							
					// The whole entry bitmap is what gets cached, before any split, under the same
					// options used for the lookup.
					if (bitmap!=null && bitmap.isCacheable())
					{
						AbstractChallengerImageView.putBitmapInCache(bitmapCacheManager,
																     entry,
																	 thumbNail, 
																	 thumbNailType,
																	 factor,
																	 angle,
																	 fittingType,
																	 borderCropping,
																	 rotateDoublePages, 
																	 scaleFilter,
																	 upscale,
																	 BitmapPerPage.SINGLE,
																	 accelerationLayer,
																	 bitmap.getBitmapToCache());
					}
				}

			}
		}

		// The first and the last pages are shown whole, the others are halves of a double page
		if (pageIndex!=0 && (pageIndex!=getBitmapCount()-1 || (pageIndex%2)==0))
		{
			// With two or more entries, count-1 is 2n-3 and always odd, so only page 0 and that
			// odd last page stay whole. Odd pages, the first of each entry's pair, pass true. With
			// 3 entries: page 0 is entry 0, pages 1 and 2 are halves of entry 1, and page 3 is
			// entry 2 whole.
			bitmap=new SplitPagePreLoadedBitmap(bitmap, (pageIndex%2)!=0);
		}

		return bitmap;
	}


	/**
	 * <p>
	 * Tells if the given index is contained in manager
	 * </p>
	 * 
	 * @param pageIndex : index of the bitmap to look for
	 * @return true if the given index is contained in manager
	 */
	@Override
	public final boolean isAvailable(final int pageIndex)
	{
		return (pageIndex>=0 && pageIndex<getBitmapCount());
	}

	@Override
	public final int getBitmapCount() 
	{
		int count=0;
		
		if (entries!=null)
		{
			switch (entries.length)
			{
				case 0:
					count=0;
					break;
				case 1:
					count=1;
					break;
				default:
					// The first entry gives one page, each middle entry two and the last entry
					// one, so n entries give 1 + 2(n-2) + 1 = 2(n-1) pages. For example, 3 entries
					// give 4 pages, numbered 0 to 3.
					count=(entries.length-1)*2;
					break;
			}
		}
		
		return count;
	}
	
	
	@Override
	public final int getFileCount() 
	{
		// This counts entries, unlike getBitmapCount, which counts pages.
		return (entries!=null?entries.length:0);
	}
	
	
	/**
	 * <p>
	 * Returns the provider entry for the given page index
	 * </p>
	 * 
	 * @param index : index of the page
	 * @return the provider for the given index if it is found, null elsewhere
	 */
	private ProviderEntry getEntry(final int index)
	{
		// Pages after the first one come in pairs for each entry
		int i=(index==0?0:((index-1)/2)+1);
		
		return (i>=0 && entries!=null && i<entries.length?entries[i]:null);
	}

	@Override
	public final String getEntryId(final int pageIndex) 
	{
		String id=null;
		
		int index=getIndexForPage(pageIndex);
		if (index>=0 && entries!=null && index<entries.length)
		{
			// Both halves of an entry return the same id.
			id = entries[index].getId();
		}
		
		return id;
	}


	@Override
	public void reset(final ReadingOrientation readingOrientation,
					  final ProviderEntry[] entries) 
	{
		this.readingOrientation=readingOrientation;
		this.entries=entries;
		
		if (entries!=null)
		{
			this.stats=new BitmapSizeStat[entries.length];
			// The stat arrays are sized by entry count, not page count, because they are indexed
			// by entry. Each non-null reset drops all previous stats.
			this.thumbnailStats=new BitmapSizeStat[entries.length];
		}
	}

	
	@Override
	public void sort()
	{
		boolean reverse=readingOrientation==ReadingOrientation.MANGA;
		
		if (entries!=null)
		{
			if (reverse)
			{
				// Entries are sorted in the array passed to reset, so the caller's array is
				// reordered too. The stat arrays are not reordered.
				Arrays.sort(entries, ReverseFilenameComparator.INSTANCE);
			}
			else
			{
				Arrays.sort(entries, WindowsExplorerFilenameComparator.INSTANCE);
			}
		}
	}
	
	
	@Override
	public int searchEntryPath(final String path)
	{
		int index=CoreHelper.searchEntryPath(entries, path);
		
		// Not found stays -1. A found entry is reported as the page of its first half.
		return (index>=0?getPageForIndex(index):-1);
	}
	
	
	@Override
	public final int getIndexForPage(final int page)
	{
		return getIndexForDoublePage(page);
	}
	
	public static final int getIndexForDoublePage(final int page)
	{
		// Page 0 is entry 0, and later pages pair up: pages 1 and 2 give entry 1, pages 3 and 4
		// give entry 2. This gives the same result as getEntry for every page from 0 up.
		return (page==0?0:((page+1)/2));
	}
	
	
	@Override
	public final int getPageForIndex(final int index)
	{
		// This is the inverse for the first page of a pair: entry i > 0 starts at page 2i-1, so
		// entry 2 starts at page 3.
		return (index==0?0:((2*(index-1)+1)));
	}


	@Override
	public float getBitmapPerPage(final int pageIndex) 
	{
		int index=getIndexForPage(pageIndex);
		ProviderEntry entry=getEntry(pageIndex);
		
		// A half page counts 0.5. Entry 0, the odd last page and a page with no entry count 1, the
		// same pages getBitmap leaves unsplit.
		return (index==0 || entry==null || (pageIndex==getBitmapCount()-1 && (pageIndex%2)!=0)?1f:0.5f);
	}
	

	public BitmapSizeStat getStat(final int index, final boolean thumbNail)
	{
		BitmapSizeStat stat=null;
		
		if (thumbNail)
		{
			if (thumbnailStats!=null && index>=0 && index<thumbnailStats.length)
			{
				stat=thumbnailStats[index];
				
				if (stat==null)
				{
					stat=new BitmapSizeStat();
					// The protection flag is read only when a stat is created. Stats already in
					// the arrays keep the value they were built with.
					stat.setActive(isBitmapMemoryProtectionActivated);
					thumbnailStats[index]=stat;
				}
			}
		}
		else
		{
			if (stats!=null && index>=0 && index<stats.length)
			{
				stat=stats[index];

				if (stat==null)
				{
					stat=new BitmapSizeStat();
					
					// A new full-size stat starts with the root's computed size recorded as a
					// failure when that size is positive, and stays linked to the root. Without a
					// root it starts empty.
					if (rootStat!=null)
					{
						long statSize=rootStat.compute();
						
						if (statSize>0)
						{
							stat.addFail(statSize);
						}
						
						stat.setRootBitmapSizeStat(rootStat);
					}
					
					stat.setActive(isBitmapMemoryProtectionActivated);
					stats[index]=stat;
				}
			}
		}
		
		return stat;
	}
	
	
	@Override
	public void setBitmapSizeStat(final BitmapSizeStat stat) 
	{
		rootStat=stat;
	}
	

	@Override
	public void setBitmapMemoryProtection(final boolean activateBitmapMemoryProtection) 
	{
		this.isBitmapMemoryProtectionActivated=activateBitmapMemoryProtection;
	}
	
	
	@Override
	public String getEntryPath(final int pageIndex) 
	{
		int index=getIndexForPage(pageIndex);
		
		// Both halves of an entry return the same path.
		return (index>=0 && entries!=null && index < entries.length?entries[index].getPath():null);
	}
}

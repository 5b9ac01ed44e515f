/*
 * Keeps a disk cache of decoded bitmaps as JPEG files under a root folder, stored at
 * root/moduleName/filename. add() queues a WriteBitmapTask on a low-priority single-thread
 * executor and records its Future in the static writeTasks map under the same relative path. get()
 * first waits on any pending Future for that path, then decodes the file at a size chosen from the
 * display and the fitting type. Writes add to currentSize under purge_lock, and purge() evicts the
 * files with the oldest modification time until the total is at most 75% of maxSize. get() touches
 * the modification time of each file it reads, so recently read files survive longer.
 */
package org.telderia.geek.bdviewer.provider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.telderia.geek.bdviewer.core.BitmapDecoderHelper;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.ImageCache;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.stats.BitmapSizeStat;
import org.telderia.geek.bdviewer.core.thread.ThreadHelper;
import org.telderia.geek.bdviewer.gui.option.BorderCropping;
import org.telderia.geek.bdviewer.gui.option.FileCache;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.RotateDoublePages;
import org.telderia.geek.bdviewer.gui.option.ScaleFilter;
import org.telderia.geek.bdviewer.gui.option.UpscaleSmallImage;

public final class BitmapCacheManager
{
	private final static Logger LOG = LoggerBuilder.getLogger(BitmapCacheManager.class.toString());

	private static final FileTimeComparator TIME_COMPARATOR = new FileTimeComparator();

	/**
	 * Orders files by ascending lastModified, so after sorting the least recently written or read
	 * file comes first.
	 */
	private static final class FileTimeComparator implements Comparator<File>
	{
		@Override
		public int compare(File lhs, File rhs) {
			return Long.valueOf(lhs.lastModified()).compareTo(Long.valueOf(rhs.lastModified()));
		}
	}

	/**
	 * Pending writes keyed by "module/file", shared by every instance; an entry is removed when
	 * its task succeeds, when it returns false, or when cancelDropped drops it.
	 */
	private static final ConcurrentHashMap<String, Future<Boolean>> writeTasks = new ConcurrentHashMap<String, Future<Boolean>>();

	private static final String BITMAP_WRITER_THREAD_SERVICE_NAME = "Bitmap Writer Thread Service";
	
	/**
	 * Names that purge never deletes, although their length still counts toward the cache size.
	 */
	private static final String[] FILES_TO_IGNORE = { ".nomedia" };
	
	/**
	 * Static monitor that serializes disk rescans, deletions and updates of currentSize across
	 * instances and the writer thread.
	 */
	private static final Object purge_lock = new Object();

	/**
	 * Purge trims below maxSize to leave headroom: with maxSize 100 MB an overflow is cut back to
	 * 75 MB, so the next writes do not each trigger a purge.
	 */
	private static final double PURGE_RATIO = 0.75d;

	private final File root;
	private ExecutorService bitmapWriterService = null;
	private long maxSize;
	/**
	 * Running byte total, set from a full disk scan by purge() and incremented by each write task.
	 */
	private long currentSize;
	private boolean isActive = FileCache.DEFAULT.isActive();

	/**
	 * Measures what is already on disk and trims it right away, so a smaller configured size takes
	 * effect at startup; a purge error is logged and does not stop construction.
	 */
	public BitmapCacheManager(File rootPath, long cacheSize, boolean activated)
	{
		super();
		this.isActive = activated;
		bitmapWriterService = ThreadHelper.createLowPrioritySingleThreadScheduledExecutorService(BITMAP_WRITER_THREAD_SERVICE_NAME);
		root = rootPath;
		maxSize = cacheSize;
		List<File> fullList = list();
		currentSize = getSize(fullList);
		try
		{
			purge();
		}
		catch(Throwable e)
		{
			LOG.error("Error while purging cache.", e);
		}
	}

	/**
	 * Does nothing when the cache is inactive, when the executor is missing or shut down, or when
	 * a write for the same path is still registered.
	 */
	public void add(String moduleName, String filename, Bitmap bitmap)
	{
		if (isActive)
		{
			WriteBitmapTask writeBitmapTask = new WriteBitmapTask(moduleName, filename, bitmap);
			if (bitmapWriterService != null && !bitmapWriterService.isShutdown())
			{
				String fileKey = getFilePath(moduleName, filename);
				if (!writeTasks.containsKey(fileKey))
				{
					Future<Boolean> future = bitmapWriterService.submit(writeBitmapTask);
					// Registering the Future lets a later get() for the same path block until the
					// file is fully written.
					writeTasks.put(fileKey, future);
				}
			}
		}
	}

	/**
	 * The key matches the file's path relative to root, so both the map and the file system use
	 * the same name.
	 */
	private final static String getFilePath(String moduleName, String fileName)
	{
		return moduleName + File.separator + fileName;
	}

	/**
	 * Returns null when the file is missing or empty. The disk read runs even while the cache is
	 * inactive; only the wait for pending writes depends on isActive.
	 */
	public Bitmap get(String moduleName, String filename, int displayW, int displayH, FittingType fittingType, BitmapSizeStat bitmapSizeStat)
	{
		Bitmap bitmap = null;
		BitmapFactory.Options option = null;
		int width = 0, height = 0;
		if (isActive)
		{
			final String fileKey = getFilePath(moduleName, filename);
			Future<Boolean> future = writeTasks.get(fileKey);
			if (future != null)
			{
				try
				{
					// A failed or cancelled write is only logged; the method then reads whatever
					// is on disk.
					future.get();
				}
				catch(Exception e)
				{
					LOG.error("Error while waiting write of bitmap in cache.", e);
				}
			}
		}
		try
		{
			File f = new File(root, moduleName);
			if (f.exists())
			{
				File image = new File(f, filename);
				String absolutePath = image.getAbsolutePath();
				if (image.exists() && image.length() > 0L)
				{
					// A bounds-only decode reads the stored width and height without allocating
					// pixels.
					option = BitmapDecoderHelper.getDecodingOption(0, 0);
					option.inJustDecodeBounds = true;
					BitmapDecoderHelper.decodeFile(absolutePath, option);
					int decodedWidth = option.outWidth;
					int decodedHeight = option.outHeight;
					width = decodedWidth;
					height = decodedHeight;
					BitmapDecoderHelper.clearDecodingOption(option);
					// Touching the file makes purge treat it as recently used.
					image.setLastModified(System.currentTimeMillis());

					// Without a stat the target size stays the stored size. Example: stored
					// 1000x1500 (ratio 0.667) on a 1080x1920 screen (ratio 0.5625) with
					// FIT_TO_SCREEN takes the width branch, so width is capped by computeMaxWidth
					// and height = width / 0.667.
					if (bitmapSizeStat != null)
					{
						double imageRatio = (width / (double) height);
						switch(fittingType)
						{
							case FIT_TO_WIDTH:
								width = bitmapSizeStat.computeMaxWidth(width, height);
								height = (int) (width / imageRatio);
								break;
							case STRETCH_TO_SCREEN:
							case FIT_TO_SCREEN:
								float screenRatio = displayW / (float) displayH;
								if (imageRatio > screenRatio)
								{
									width = bitmapSizeStat.computeMaxWidth(width, height);
									height = (int) (width / imageRatio);
								} else
								{
									height = bitmapSizeStat.computeMaxHeight(width, height);
									width = (int) (height * imageRatio);
								}
								break;
							case FIT_TO_HEIGHT:
								height = bitmapSizeStat.computeMaxHeight(width, height);
								width = (int) (height * imageRatio);
								break;
						}
					}
					// Decodes with fixed settings (no border cropping, no rotation, no upscaling),
					// so cached images are shown as stored.
					bitmap = BitmapDecoderHelper.decode(absolutePath, decodedWidth, decodedHeight, width, height, 1.0f, fittingType, BorderCropping.NO, RotateDoublePages.NO, ScaleFilter.ANDROID_INTERNAL, UpscaleSmallImage.NO_UPSCALE, bitmapSizeStat);
					long size = width * height;
					// Records the target pixel count as a success only when a bitmap was actually
					// produced.
					if (size != 0L && bitmapSizeStat != null && bitmap != null)
					{
						bitmapSizeStat.addSuccess(size);
					}
				}
			}
		} 
		catch(Throwable e)
		{
			LOG.error("Error while loading cached bitmap for module " + moduleName + ", and filename = " + filename, e);
			long size = width * height;
			if (size != 0L && bitmapSizeStat != null)
			{
				bitmapSizeStat.addFail(size);
			}
			if (bitmap != null)
			{
				ImageCache.getInstance().recycleBitmap(bitmap);
				bitmap = null;
			}
			CoreHelper.forceMemoryGc();
		}
		finally
		{
			BitmapDecoderHelper.clearDecodingOption(option);
		}
		return bitmap;
	}

	/**
	 * Collects every regular file under root recursively; directories themselves are not included.
	 */
	private List<File> list()
	{
		List<File> files = new LinkedList<File>();
		addChildsToList(root, files);
		return files;
	}

	/**
	 * Sets maxSize to 0, so purge deletes every file except the ignored names. The limit stays 0
	 * afterwards until setCacheSize is called.
	 */
	public void clean()
	{
		maxSize = 0L;
		purge();
	}

	private void addChildsToList(File file, List<File> files)
	{
		if (file.isDirectory())
		{
			// listFiles returns null on an I/O error; that branch is then skipped instead of
			// failing.
			File[] childs = file.listFiles();
			if (childs != null)
			{
				for(File f : childs)
				{
					addChildsToList(f, files);
				}
			}
		} else
		{
			files.add(file);
		}
	}

	/**
	 * Always rescans the disk instead of trusting currentSize. It deletes only when the total
	 * exceeds maxSize, and then deletes oldest first until the total is at most 75% of maxSize or
	 * no files are left.
	 */
	public void purge()
	{
		synchronized(purge_lock)
		{
			final List<File> fullList = list();
			long tempCurrentSize = getSize(fullList);
			if (tempCurrentSize > maxSize)
			{
				final double maxPurgeSize = maxSize * PURGE_RATIO;
				Collections.sort(fullList, TIME_COMPARATOR);
				Iterator<File> iterator = fullList.iterator();
				while(iterator.hasNext() && tempCurrentSize > maxPurgeSize)
				{
					// Purge oldest files first
					File file = iterator.next();
					String fileName = file.getName();
					boolean ignore = false;
					for(String fileToIgnore : FILES_TO_IGNORE)
					{
						if (fileToIgnore.equals(fileName))
						{
							ignore = true;
							break;
						}
					}
					if (!ignore)
					{
						// The size is reduced by the length read before deletion; the result of
						// delete() is not checked.
						tempCurrentSize -= file.length();
						File parent = file.getParentFile();
						file.delete();
						iterator.remove();
						if (parent != null && parent.isDirectory())
						{
							// Removes a folder left empty, which can be root itself; the write
							// task's mkdirs recreates the folders when needed.
							String[] list = parent.list();
							// Delete the folder only if it is empty
							if (list == null || list.length == 0)
							{
								parent.delete();
							}
						}
					}
				}
			}
			// Resynchronizes the counter with the disk even when nothing was deleted.
			currentSize = tempCurrentSize;
		}
	}

	/**
	 * Sums file lengths; a null list counts as 0 bytes.
	 */
	private long getSize(List<File> files)
	{
		long size = 0L;
		if (files != null)
		{
			for(File f : files)
			{
				size += f.length();
			}
		}
		return size;
	}

	public void setActivated(boolean activate)
	{
		isActive = activate;
	}

	public boolean isActivated()
	{
		return isActive;
	}

	/**
	 * Does not purge by itself; a lower limit applies at the next purge, which a write triggers
	 * once currentSize reaches it.
	 */
	public void setCacheSize(long cacheSize)
	{
		maxSize = cacheSize;
	}

	public long getCacheSize()
	{
		return maxSize;
	}

	public String getRootFolder()
	{
		return root.getAbsolutePath();
	}

	/**
	 * Plain string prefix test on root's absolute path with no path normalization; null gives
	 * false.
	 */
	public boolean isParentOf(String filePath)
	{
		boolean parentOf = false;
		if (filePath != null)
		{
			String absolutePath = root.getAbsolutePath();
			parentOf = filePath.startsWith(absolutePath);
		}
		return parentOf;
	}

	/**
	 * Writes one bitmap as a quality-90 JPEG and returns true only when compression succeeded. It
	 * skips recycled bitmaps and files that already exist, and both skips return false.
	 */
	private final class WriteBitmapTask implements Callable<Boolean>
	{
		private final String moduleName;
		private final String itemName;
		private final Bitmap bitmap;

		@Override
		public Boolean call()
		{
			Boolean status = Boolean.FALSE;
			String fileKey = getFilePath(moduleName, itemName);
			try
			{
				File f = new File(root, moduleName);
				if (!f.exists())
				{
					// Creates the module folder and any missing parents, including root if a purge
					// removed it.
					f.mkdirs();
				}
				if (!bitmap.isRecycled())
				{
					File importedFile = new File(f, itemName);
					if (!importedFile.exists())
					{
						boolean compressed = false;
						FileOutputStream out = null;
						try
						{
							// Write it to cache
							out = new FileOutputStream(importedFile);
							// Always writes the files as 90% jpg images
							compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
							if (compressed)
							{
								status = Boolean.TRUE;
							}
							else
							{
								status = Boolean.FALSE;
							}
							if (compressed)
							{
								// On success the key is dropped here, so later get() calls stop
								// waiting and a later add() for the same path may queue again.
								writeTasks.remove(fileKey);
							}
						}
						catch(Throwable e)
						{
							LOG.error("Unable to write cache for bitmap in " + importedFile.getAbsolutePath(), e);
						}
						finally
						{
							if (out != null)
							{
								try
								{
									out.close();
								}
								catch(IOException e)
								{
									LOG.error("Unable to close cache file : " + importedFile.getAbsolutePath(), e);
								}
							}
						}
						// Counts the file's length on disk even after a failed compress, because a
						// partial file may remain. purge() re-enters purge_lock, which Java's
						// reentrant monitors allow.
						synchronized(purge_lock)
						{
							long length = importedFile.length();
							currentSize += length;
							if(currentSize >= maxSize)
							{
								try
								{
									purge();
								}
								catch(Throwable e)
								{
									LOG.error("Error while purging cache.", e);
								}
							}
						}
					}
				}
			}
			finally
			{
				// Any false outcome (skip, compress failure or exception) unregisters the key, so
				// get() does not wait on it and add() can retry.
				if (!status)
				{
					writeTasks.remove(fileKey);
				}
			}
			return status;
		}

		private WriteBitmapTask(String moduleName, String itemName, Bitmap bitmap)
		{
			super();
			this.moduleName = moduleName;
			this.itemName = itemName;
			this.bitmap = bitmap;
		}
	}

	/**
	 * Installs a new executor before shutting down the old one, so add() keeps working. Queued
	 * writes are dropped and unregistered, and shutdownNow interrupts the write in progress.
	 */
	public void pause()
	{
		ExecutorService tempBitmapWriterService = bitmapWriterService;
		bitmapWriterService = ThreadHelper.createLowPrioritySingleThreadExecutorService(BITMAP_WRITER_THREAD_SERVICE_NAME);
		if (tempBitmapWriterService != null)
		{
			cancelDropped(tempBitmapWriterService.shutdownNow());
		}
	}

	/**
	 * Cancels the queued tasks without interrupting them and removes map entries by equality, so
	 * only an entry whose Future is the queued object itself is removed.
	 */
	private static void cancelDropped(List<Runnable> dropped)
	{
		for(Runnable r : dropped)
		{
			if (r instanceof Future)
			{
				((Future<?>) r).cancel(false);
				writeTasks.values().remove(r);
			}
		}
	}

	/**
	 * Creates an executor only if none is running; right after pause() one already exists, so this
	 * call has no effect then.
	 */
	public void resume()
	{
		ExecutorService tempBitmapWriterService = bitmapWriterService;
		if (tempBitmapWriterService == null || tempBitmapWriterService.isShutdown())
		{
			bitmapWriterService = ThreadHelper.createLowPrioritySingleThreadExecutorService(BITMAP_WRITER_THREAD_SERVICE_NAME);
		}
	}

	/**
	 * Shuts down without replacing the executor, so add() ignores writes until resume() is called.
	 */
	public void stop()
	{
		ExecutorService tempBitmapWriterService = bitmapWriterService;
		if (tempBitmapWriterService != null)
		{
			cancelDropped(tempBitmapWriterService.shutdownNow());
		}
	}
}

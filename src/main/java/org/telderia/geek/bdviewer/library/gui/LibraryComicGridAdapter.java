/*
 * Feeds ComicItem entries to a grid. Each cell is inflated once and reused through a ViewHolder.
 * Its cover is reset, then filled by a BitmapWorkerTask that loads the cover from the database in
 * the background. The cover view's name serves as a tag: a task fetches or sets its bitmap only
 * while the view still shows the title it was started for, so a recycled cell does not take a
 * cover meant for another title. The adapter opens the shared database helper in its constructor,
 * close releases it, and finalize calls close. setRead and removeComic change the backing list in
 * place and leave it to the caller to notify the grid.
 */
package org.telderia.geek.bdviewer.library.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.ImageCache;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;

/**
 * Comic grid view adapter
 */
public final class LibraryComicGridAdapter extends BaseAdapter
{
	private final static Logger LOG = LoggerBuilder.getLogger(LibraryComicGridAdapter.class.getName());

	private final LayoutInflater inflater;
	private final List<ComicItem> items;
	private final int coverWidth;
	private final int coverHeight;
	/**
	 * Shared singleton. close sets it to null, so a second close does nothing.
	 */
	private LibraryDBHelper dbHelper = LibraryDBHelper.getInstance();

	public LibraryComicGridAdapter(Context context, List<ComicItem> items, int coverWidth, int coverHeight)
	{
		super();
		// Opened here because the worker tasks read covers through it.
		this.dbHelper.open();
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.coverWidth = coverWidth;
		this.coverHeight = coverHeight;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ComicItem item = (ComicItem) getItem(position);

		ViewHolder holder;
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.library_comic_grid_row, null);
			holder.cover = (ComicThumbnailView) convertView.findViewById(R.id.comic_cover);
			holder.cover.setViewSize(coverWidth, coverHeight);
			holder.cover.setLayoutParams(new RelativeLayout.LayoutParams(coverWidth, coverHeight));
			holder.cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// Before the cell is reused, a cover bitmap whose drawable is no longer visible is handed
		// back to the image cache.
		BitmapDrawable drawable = (BitmapDrawable) holder.cover.getDrawable();
		if ((drawable != null) && (!drawable.isVisible()))
		{
			Bitmap bitmap = drawable.getBitmap();
			if (bitmap != null)
			{
				ImageCache.getInstance().recycleBitmap(bitmap);
			}
		}

		// Marks the cell as loading until the task's onPostExecute sets it back.
		holder.cover.setInitialized(false);

		holder.cover.setImageBitmap(null);
		holder.cover.setBackgroundResource(0);
		// This name is what every worker task compares against its identifier.
		holder.cover.setName(item.getTitle());
		holder.cover.setRead(item.isAlreadyRead());
		holder.cover.setBookmark(item.isBookmarked());
		// One task runs per getView call. An older task bound to this recycled cell finds a
		// different name and drops its result.
		BitmapWorkerTask bitmapWorkerTask = new BitmapWorkerTask(holder.cover, item.getTitle());
		bitmapWorkerTask.execute(item);

		return convertView;
	}

	public void close()
	{
		if (dbHelper != null)
		{
			try
			{
				dbHelper.close();
			}
			catch (Throwable t)
			{
				LOG.error("Error while closing db.", t);
			}

			dbHelper = null;
		}
	}

	@Override
	public void finalize() throws Throwable
	{
		this.close();

		super.finalize();
	}

	public int getCount()
	{
		// A null list shows as an empty grid.
		return (this.items != null) ? this.items.size() : 0;
	}

	public Object getItem(int position)
	{
		return this.items.get(position);
	}

	public long getItemId(int position)
	{
		// The position doubles as the id, so ids aren't stable after removeComic.
		return position;
	}

	/**
	 * Only the first item with this id changes, and the grid isn't refreshed here.
	 */
	public void setRead(long comicId, boolean alreadyRead)
	{
		if (this.items != null)
		{
			for (ComicItem item : this.items)
			{
				if (item.getComicId() == comicId)
				{
					item.setAlreadyRead(alreadyRead);
					break;
				}
			}
		}
	}

	public void removeComic(long comicId)
	{
		if (this.items != null)
		{
			// Removes through the iterator, so the list is changed during the scan without a
			// ConcurrentModificationException.
			Iterator<ComicItem> it = this.items.iterator();
			while (it.hasNext())
			{
				if (it.next().getComicId() == comicId)
				{
					it.remove();
					break;
				}
			}
		}
	}

	private final class BitmapWorkerTask extends AsyncTask<ComicItem, Void, Bitmap>
	{
		private final WeakReference<ComicThumbnailView> imageViewReference;
		private final String identifier;

		public BitmapWorkerTask(ComicThumbnailView imageView, String identifier)
		{
			// Use a WeakReference to ensure the ImageView can be garbage collected
			imageViewReference = new WeakReference<ComicThumbnailView>(imageView);
			this.identifier = identifier;
		}

		@Override
		protected Bitmap doInBackground(ComicItem... items)
		{
			Bitmap bitmap = null;

			final ComicThumbnailView imageView = imageViewReference.get();
			// Skips the database read when the view is gone or already rebound to another title.
			if ((imageView != null) && (identifier.equals(imageView.getName())))
			{
				bitmap = items[0].getCover(dbHelper);
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			final ComicThumbnailView imageView = imageViewReference.get();
			// Checked again on the UI thread because the cell may have been rebound while the
			// cover loaded.
			if ((imageView != null) && (identifier.equals(imageView.getName())))
			{
				// A null bitmap leaves the cell empty, but the cell is still marked initialized
				// and faded in.
				if (bitmap != null)
				{
					imageView.setImageBitmap(bitmap);
					imageView.setBackgroundResource(0);
				}

				// Init done
				imageView.setInitialized(true);
				imageView.startAnimation(AnimationUtils.loadAnimation(imageView.getContext(), android.R.anim.fade_in));
			}
		}
	}

	private final static class ViewHolder
	{
		private ComicThumbnailView cover;
	}
}

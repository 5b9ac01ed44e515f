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
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.ImageCache;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.db.Collection;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.Library;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;

/**
 * Collection grid view adapter
 */
public final class LibraryCollectionGridAdapter extends BaseAdapter
{
	private final static Logger LOG = LoggerBuilder.getLogger(LibraryCollectionGridAdapter.class.getName());

	private final LayoutInflater inflater;
	private final List<ComicGroup> groups;
	private final int coverWidth;
	private final int coverHeight;
	private LibraryDBHelper dbHelper = LibraryDBHelper.getInstance();

	public LibraryCollectionGridAdapter(Context context, List<ComicGroup> groups, int coverWidth, int coverHeight)
	{
		super();
		// This opens the shared db helper, which must be released with close().
		this.dbHelper.open();
		this.inflater = LayoutInflater.from(context);
		this.groups = groups;
		this.coverWidth = coverWidth;
		this.coverHeight = coverHeight;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ComicGroup group = (ComicGroup) getItem(position);

		ViewHolder holder;
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.library_grid_row, null);
			holder.cover = (CollectionThumbnailView) convertView.findViewById(R.id.comic_cover);
			holder.cover.setViewSize(coverWidth, coverHeight);
			holder.cover.setLayoutParams(new RelativeLayout.LayoutParams(coverWidth, coverHeight));
			holder.cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// The bitmap of a reused row is handed back to the cache when its drawable is no longer
		// visible. The cast expects only BitmapDrawable covers.
		BitmapDrawable drawable = (BitmapDrawable) holder.cover.getDrawable();
		if ((drawable != null) && (!drawable.isVisible()))
		{
			Bitmap bitmap = drawable.getBitmap();
			if (bitmap != null)
			{
				ImageCache.getInstance().recycleBitmap(bitmap);
			}
		}

		// The view is reset before loading. The title set as name is the token the task checks, so
		// a stale task for this view drops its result.
		holder.cover.setInitialized(false);

		holder.cover.setImageBitmap(null);
		holder.cover.setBackgroundResource(0);
		holder.cover.setComicCount(group.getComicCount());
		holder.cover.setReadComicCount(group.getReadComicCount());
		holder.cover.setName(group.getTitle());
		holder.cover.setRead(group.isAlreadyRead());
		BitmapWorkerTask bitmapWorkerTask = new BitmapWorkerTask(holder.cover, group.getTitle());
		bitmapWorkerTask.execute(group);

		return convertView;
	}

	/**
	 * close() may be called more than once: the helper is closed once and then dropped, and errors
	 * are only logged.
	 */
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
		// A null list counts as empty; getItem would throw on it.
		return (this.groups != null) ? this.groups.size() : 0;
	}

	public Object getItem(int position)
	{
		return this.groups.get(position);
	}

	public long getItemId(int position)
	{
		// The id is the position, so ids are not stable across list changes.
		return position;
	}

	private ComicGroup findGroup(long collectionId)
	{
		// This returns the first group whose collection ids include the id; a group may hold
		// several collections. The long is boxed to Long for contains, so matching is by value.
		if (this.groups != null)
		{
			for (ComicGroup group : this.groups)
			{
				List<Long> ids = group.getCollectionIds();
				if ((ids != null) && (ids.contains(collectionId)))
				{
					return group;
				}
			}
		}
		return null;
	}

	public void setRead(long collectionId, boolean alreadyRead)
	{
		ComicGroup group = findGroup(collectionId);
		if (group != null)
		{
			group.setAlreadyRead(alreadyRead);
		}
	}

	/**
	 * The group's read status is cleared even when the comic is not found in it.
	 */
	public void setComicRead(long collectionId, long comicId, boolean alreadyRead)
	{
		ComicGroup group = findGroup(collectionId);
		if (group != null)
		{
			ComicItem comic = group.getComicFromComicId(comicId);
			if (comic != null)
			{
				comic.setAlreadyRead(alreadyRead);
			}
			group.clearReadStatus();
		}
	}

	public void clearReadStatus(long collectionId)
	{
		ComicGroup group = findGroup(collectionId);
		if (group != null)
		{
			group.clearReadStatus();
		}
	}

	/**
	 * The group's read status is cleared after the removal, as group counts may change.
	 */
	public void removeComic(long collectionId, long comicId)
	{
		ComicGroup group = findGroup(collectionId);
		if (group != null)
		{
			group.removeComic(comicId);
			group.clearReadStatus();
		}
	}

	/**
	 * Only the first matching group is removed, whole, even if it holds other collections.
	 */
	public void removeCollection(long collectionId)
	{
		if (this.groups != null)
		{
			Iterator<ComicGroup> it = this.groups.iterator();
			while (it.hasNext())
			{
				List<Long> ids = it.next().getCollectionIds();
				if ((ids != null) && (ids.contains(collectionId)))
				{
					it.remove();
					break;
				}
			}
		}
	}

	/**
	 * Rebuild the comics of the groups holding the given (refreshed) comics.
	 */
	public void updateComicsList(List<Comic> comics, Comparator<ComicItem> comparator, LibraryDBHelper helper)
	{
		// A null group list or null comics does nothing. Comics whose library or collection is no
		// longer found are skipped.
		if ((this.groups == null) || (comics == null))
		{
			return;
		}

		for (ComicGroup group : this.groups)
		{
			List<Long> ids = group.getCollectionIds();
			boolean updated = false;
			for (Comic comic : comics)
			{
				if ((ids == null) || (!ids.contains(comic.getCollectionId())))
				{
					continue;
				}
				Library library = helper.findLibrary(comic.getLibraryId());
				Collection collection = helper.findCollection(comic.getCollectionId());
				if ((library == null) || (collection == null))
				{
					continue;
				}
				// group.clean() runs once, just before the first kept comic, and the group is
				// refilled from the given comics only. So the list must hold every comic of each
				// touched group. Groups with no kept comic stay unchanged.
				if (!updated)
				{
					group.clean();
					updated = true;
				}
				String pageToLoad = comic.getCurrentPage();
				// A comic with no current page opens at its first page.
				if (pageToLoad == null)
				{
					pageToLoad = comic.getFirstPage();
				}
				group.addComic(new ComicItem(comic.getComicId(), comic.getName(), comic.getPath(),
						pageToLoad, comic.getFirstPage(), comic.getCurrentPageIndex(), comic.getPageCount(),
						library.getProviderType(), library.getProviderExtra(), comic.getCreationDate(),
						comic.isAlreadyRead(), helper.hasBookmark(comic.getComicId())));
			}
			if (updated)
			{
				// Only rebuilt groups are sorted.
				group.sort(comparator);
			}
		}
	}

	private final class BitmapWorkerTask extends AsyncTask<ComicGroup, Void, Bitmap>
	{
		private final WeakReference<CollectionThumbnailView> imageViewReference;
		private final String identifier;

		public BitmapWorkerTask(CollectionThumbnailView imageView, String identifier)
		{
			// Use a WeakReference to ensure the ImageView can be garbage collected
			imageViewReference = new WeakReference<CollectionThumbnailView>(imageView);
			this.identifier = identifier;
		}

		@Override
		protected Bitmap doInBackground(ComicGroup... items)
		{
			Bitmap bitmap = null;

			// The name is checked before reading the cover and again before showing it, so a view
			// rebound meanwhile is neither loaded nor updated.
			final CollectionThumbnailView imageView = imageViewReference.get();
			if ((imageView != null) && (identifier.equals(imageView.getName())))
			{
				bitmap = items[0].getCover(dbHelper);
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			final CollectionThumbnailView imageView = imageViewReference.get();
			if ((imageView != null) && (identifier.equals(imageView.getName())))
			{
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
		private CollectionThumbnailView cover;
	}
}

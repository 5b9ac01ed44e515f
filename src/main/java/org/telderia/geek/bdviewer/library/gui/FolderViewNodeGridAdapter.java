/*
 * Feeds a grid of FolderViewNode cells, with the collection nodes first and the comic nodes after
 * them in one run of positions. Each cell reuses a ViewHolder, clears its old cover and starts a
 * BitmapWorkerTask. The task loads the node's cover through the shared database helper off the UI
 * thread and shows it only if the cell still displays the same title. The read-status and removal
 * methods change the backing lists and the nodes' parents in place. The helper is opened in the
 * constructor and released by close, which finalize also calls.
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
 * Comic folder grid view adapter
 */
public final class FolderViewNodeGridAdapter extends BaseAdapter
{
   private final static Logger LOG = LoggerBuilder.getLogger(FolderViewNodeGridAdapter.class.getName());
   
   private final LayoutInflater inflater;
   private final List<FolderViewNode> groups;
   private final List<FolderViewNode> items;
   private final int coverWidth;
   private final int coverHeight;
   /**
    * Shared helper from getInstance, opened by the constructor and used by every cover task; close
    * sets it to null.
    */
   private LibraryDBHelper dbHelper = LibraryDBHelper.getInstance();
   
   public FolderViewNodeGridAdapter(Context context, List<FolderViewNode> groups, List<FolderViewNode> items, int coverWidth, int coverHeight)
   {
      super();
      this.dbHelper.open();
      this.inflater = LayoutInflater.from(context);
      this.groups = groups;
      this.items = items;
      this.coverWidth = coverWidth;
      this.coverHeight = coverHeight;
   }
   
   public View getView(int position, View convertView, ViewGroup parent)
   {
      FolderViewNode node = (FolderViewNode) getItem(position);
      
      ViewHolder holder;
      // A new cell is inflated and sized once; a recycled cell keeps its holder in the view tag,
      // so the sizing is not redone.
      if (convertView == null)
      {
         holder = new ViewHolder();
         convertView = inflater.inflate(R.layout.library_folder_grid_row, null);
         holder.cover = (FolderViewNodeThumbnailView) convertView.findViewById(R.id.comic_cover);
         holder.cover.setViewSize(coverWidth, coverHeight);
         holder.cover.setLayoutParams(new RelativeLayout.LayoutParams(coverWidth, coverHeight));
         holder.cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
         convertView.setTag(holder);
      }
      else
      {
         holder = (ViewHolder) convertView.getTag();
      }

      // Before reuse, a bitmap left in a recycled cell whose drawable is no longer visible is
      // handed to ImageCache for recycling.
      BitmapDrawable drawable = (BitmapDrawable) holder.cover.getDrawable();
      if ((drawable != null) && (!drawable.isVisible()))
      {
         Bitmap bitmap = drawable.getBitmap();
         if (bitmap != null)
         {
            ImageCache.getInstance().recycleBitmap(bitmap);
         }
      }
      
      // The cell is reset to an empty, uninitialized state and given the new title before the task
      // starts, because the task compares that title with its identifier to drop stale results.
      holder.cover.setInitialized(false);
      
      holder.cover.setImageBitmap(null);
      holder.cover.setBackgroundResource(0);
      holder.cover.setName(node.getTitle());
      BitmapWorkerTask bitmapWorkerTask = new BitmapWorkerTask(holder.cover, node.getTitle());
      bitmapWorkerTask.execute(node);
      holder.cover.setComicCount(node.getComicCount());
      holder.cover.setReadComicCount(node.getReadComicCount());
      holder.cover.setRead(node.isAlreadyRead());
      // Comic cells also show the bookmark; collection cells only get the folder type.
      if(node.isComic())
      {
         holder.cover.setFolderType(FolderViewNodeType.COMIC);
         holder.cover.setBookmark(node.isBookmarked());
      }
      else if(node.isCollection())
      {
         holder.cover.setFolderType(FolderViewNodeType.FOLDER);
      }
      
      return convertView;
   }
   
   public void close()
   {
      // Errors from closing are logged, not rethrown, and the field is cleared either way, so a
      // second call does nothing.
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
      // A null list counts as zero; for example, 3 groups and 4 items give 7 positions.
      return ((this.groups != null) ? this.groups.size() : 0) + ((this.items != null) ? this.items.size() : 0);
   }
   
   public Object getItem(int position)
   {
      FolderViewNode resp;
   
      // Positions below the group count map to groups and the rest are shifted past them: with 3
      // groups, position 5 reads items index 2. With no group list, the position indexes items
      // directly.
      if (this.groups != null && position < this.groups.size())
      {
         resp = this.groups.get(position);
      }
      else
      {
         int itemIndex = (this.groups != null) ? position - this.groups.size() : position;
         resp = this.items.get(itemIndex);
      }
      
      return resp;
   }
   
   public long getItemId(int position)
   {
      // The position doubles as the id, so an id changes when the lists change.
      return position;
   }
   
   public void setCollectionAlreadyRead(long actionCollectionId, boolean alreadyRead)
   {
      // Only the first group whose collection ids contain the id is updated: its read flag is set,
      // then clearReadStatus and clearChildReadStatus are called on it.
      if (this.groups != null)
      {
         for (FolderViewNode node : this.groups)
         {
            List<Long> ids = node.getCollectionIds();
            
            if ((ids != null) && (ids.contains(actionCollectionId)))
            {
               node.setAlreadyRead(alreadyRead);
               node.clearReadStatus();
               node.clearChildReadStatus();
               break;
            }
         }
      }
   }
   
   public void setComicAlreadyRead(long actionComicId, boolean alreadyRead)
   {
      // Matches the first comic node by comic id and skips nodes with no item; the parent's
      // clearReadStatus is then called because one of its children changed.
      if (this.items != null)
      {
         for (FolderViewNode node : this.items)
         {
            ComicItem item = node.getComicItem();
            
            if ((item != null) && (item.getComicId() == actionComicId))
            {
               node.setAlreadyRead(alreadyRead);
               FolderViewNode parent = node.getParent();
               if(parent != null)
               {
                  parent.clearReadStatus();
               }
               break;
            }
         }
      }
   }
   
   public void removeCollection(long actionCollectionId)
   {
      if (this.groups != null)
      {
         // An explicit iterator lets the matched node be removed during the loop without a
         // ConcurrentModificationException.
         Iterator<FolderViewNode> it = this.groups.iterator();
         
         while (it.hasNext())
         {
            final FolderViewNode node = it.next();
            List<Long> ids = node.getCollectionIds();
            
            if ((ids != null) && (ids.contains(actionCollectionId)))
            {
               it.remove();
               
               final FolderViewNode parent = node.getParent();
               if (parent != null)
               {
                  // The collection is also removed from the parent node, whose read status is then
                  // cleared; the loop stops after the first match.
                  parent.removeCollection(actionCollectionId);
                  parent.clearReadStatus();
               }               
               break;
            }
         }
      }
   }
   
   public void removeComic(long actionComicId)
   {
      if (this.items != null)
      {
         Iterator<FolderViewNode> it = this.items.iterator();
         
         while (it.hasNext())
         {
            final FolderViewNode node = it.next();
            ComicItem item = node.getComicItem();
            
            if ((item != null) && (item.getComicId() == actionComicId))
            {
               // Same pattern as removeCollection: the first match by comic id is removed here and
               // from its parent.
               it.remove();
               
               final FolderViewNode parent = node.getParent();
               if(parent != null)
               {
                  parent.removeComic(actionComicId);
                  parent.clearReadStatus();
               }
               break;
            }
         }         
      }
   }

   /**
    * Loads one cover off the UI thread and applies it on the UI thread.
    */
   private final class BitmapWorkerTask extends AsyncTask<FolderViewNode, Void, Bitmap>
   {
      private final WeakReference<FolderViewNodeThumbnailView> imageViewReference;
      /**
       * Title of the node the cell showed when the task started, checked against the cell's
       * current name in both phases.
       */
      private final String identifier;

      public BitmapWorkerTask(FolderViewNodeThumbnailView imageView, String identifier)
      {
         // Use a WeakReference to ensure the ImageView can be garbage collected
         imageViewReference = new WeakReference<FolderViewNodeThumbnailView>(imageView);
         this.identifier = identifier;
      }

      @Override
      protected Bitmap doInBackground(FolderViewNode... items)
      {
         Bitmap bitmap = null;

         if (imageViewReference != null)
         {
            final FolderViewNodeThumbnailView imageView = imageViewReference.get();
            // Skips the database read when the cell was collected or has already been rebound to
            // another title.
            if ((imageView != null) && (identifier.equals(imageView.getName())))
            {
               FolderViewNode node = items[0];
               bitmap = node.getCover(dbHelper);
            }
         }

         return bitmap;
      }

      @Override
      protected void onPostExecute(Bitmap bitmap)
      {
         if (imageViewReference != null)
         {
            final FolderViewNodeThumbnailView imageView = imageViewReference.get();
            if ((imageView != null) && (identifier.equals(imageView.getName())))
            {
               // A null cover still marks the cell initialized and fades it in, leaving the
               // cleared image in place.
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
   }

   /**
    * Caches the cover view lookup for a recycled cell.
    */
   private final static class ViewHolder
   {
      private FolderViewNodeThumbnailView cover;
   }
}

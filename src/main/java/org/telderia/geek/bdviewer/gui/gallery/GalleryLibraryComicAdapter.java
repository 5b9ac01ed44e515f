/*
 * Supplies a Gallery with one thumbnail per comic of the collection that holds a given comic.
 * refresh(path, providerType) finds that collection, loads and sorts its comics, and records the
 * comic's id, the collection ids and the library id for callers to read. The no-argument refresh
 * repeats the last lookup and does nothing before the first one, so the count stays zero until a
 * path is given. getView gets each cover through getItem, rescales it and sets the name and read
 * flag. updateCover stores a new cover for the current comic and asks the Gallery to redraw.
 */
package org.telderia.geek.bdviewer.gui.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import java.util.Collections;
import java.util.List;

import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.ImageCache;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.ChallengerImageView;
import org.telderia.geek.bdviewer.library.db.Collection;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;

public final class GalleryLibraryComicAdapter extends BaseAdapter
{

   private static final double DEFAUT_GALLERY_RATIO = 2.0 / 3.0;

   private static final Logger LOG = LoggerBuilder.getLogger(GalleryLibraryComicAdapter.class.getName());

   private final ChallengerImageView parent;

   private int pageCount;

   private LibraryDBHelper helper;

   private final Context context;

   private List<Comic> listOfComics;

   /**
    * Id of the comic from the last refresh; it keeps its previous value when that comic is not
    * found.
    */
   private long currentComicId;

   private List<Long> currentCollectionIds;

   /**
    * Stays -1 until a refresh finds a collection, and returns to -1 when one is not found.
    */
   private long currentLibraryId = -1;

   private LayoutInflater inflater;

   private String currentComicPath;

   private String currentProviderType;

   public GalleryLibraryComicAdapter(Context iContext, LibraryDBHelper iHelper, ChallengerImageView iParent) {
      context = iContext;
      parent = iParent;
      helper = iHelper;

      inflater = (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   }

   public void refresh()
   {
      if (currentComicPath != null && currentProviderType != null)
      {
         refresh(currentComicPath, currentProviderType);
      }
   }

   /**
    * Remembers the path and provider type first, so a later refresh() can repeat this lookup even
    * if it finds nothing.
    */
   public void refresh(String iComicPath, String iProviderType)
   {
      currentComicPath = iComicPath;
      currentProviderType = iProviderType;

      Collection collection = helper.getCollectionFromComicPath(iComicPath, iProviderType);
      if (collection != null)
      {
         List<Long> collectionIds = collection.getCollectionIds();
         long libraryId = collection.getLibraryId();
         // Each pass replaces listOfComics and pageCount, so with several grouped ids only the
         // comics of the last id remain listed. currentComicId comes from whichever id contains
         // the comic.
         for (Long collectionId : collectionIds)
         {
            listOfComics = helper.listOfComic(collectionId);
            try
            {
               // Natural order means Comic's own compareTo, unlike the collection adapter, which
               // sorts by read date.
               Collections.sort(listOfComics); // => natural order!
            }
            catch (Exception _e)
            {
               // Manage this case to avoid crash
               LOG.error("Error while sorting comics.", _e);

               // Original List is protected to be updated during the sort operation, create a new reference ....
               listOfComics = helper.listOfComic(collectionId);
            }

            // Find comic id
            Comic comic = helper.findComic(iComicPath, collectionId);
            if (comic != null)
            {
               currentComicId = comic.getComicId();
            }

            pageCount = listOfComics.size();
         }

         currentCollectionIds = collectionIds;
         currentLibraryId = libraryId;
      }
      else
      {
         // With no matching collection, the count drops to zero; the old list is kept but
         // unreachable, because every accessor checks getCount first.
         pageCount = 0;
         currentCollectionIds = null;
         currentLibraryId = -1;
      }
   }

   public List<Long> getCurrentCollectionIds()
   {
      return currentCollectionIds;
   }

   public long getCurrentLibraryId()
   {
      return currentLibraryId;
   }

   public long getCurrentComicId()
   {
      return currentComicId;
   }

   public int getCount()
   {
      return pageCount;
   }

   /**
    * Loads the cover from the database on each call; it is null when out of range or when the
    * comic has no cover.
    */
   public Object getItem(int position)
   {
      Object result = null;

      int iCount = getCount();
      if (iCount > 0 && position >= 0 && position < iCount)
      {
         Comic comic = listOfComics.get(position);
         long comicId = comic.getComicId();

         result = helper.findComicCover(comicId);
      }

      return result;
   }

   /**
    * Returns the comic id at that position, or -1 when out of range.
    */
   public long getItemId(int position)
   {
      long result = -1;

      int iCount = getCount();
      if (iCount > 0 && position >= 0 && position < iCount)
      {
         Comic comic = listOfComics.get(position);

         result = comic.getComicId();
      }

      return result;
   }

   public String getItemName(int position)
   {
      String result = null;

      int iCount = getCount();
      if (iCount > 0 && position >= 0 && position < iCount)
      {
         Comic comic = listOfComics.get(position);

         result = comic.getName();
      }

      return result;
   }

   /**
    * False when out of range, whereas the collection adapter's isAlreadyRead returns true in that
    * case.
    */
   public boolean isRead(int position)
   {
      boolean result = false;

      int iCount = getCount();
      if (iCount > 0 && position >= 0 && position < iCount)
      {
         Comic comic = listOfComics.get(position);

         result = comic.isAlreadyRead();
      }

      return result;
   }

   public View getView(int position, View convertView, ViewGroup parentView)
   {
      ViewHolder holder;

      // A ViewHolder keeps references to children views to avoid unneccessary calls
      // to findViewById() on each row.
      if (convertView == null)
      {
         convertView = inflater.inflate(R.layout.goto_comic_thumbnail, null);

         // Creates a ViewHolder and store a reference to the child view
         holder = new ViewHolder();
         holder.image = (GalleryLibraryComicView) convertView.findViewById(R.id.goto_comic_thumbnail);
         holder.image.setBorder(parent.getBorder());
         holder.image.setPaint(parent.getPaint());

         // Same slot size as the collection gallery: a third of 95% of the screen height, with
         // width at 2/3 of the height.
         int galleryHeight = parent.getScreenHeight() * 95 / 100 / 3;
         convertView.setLayoutParams(new Gallery.LayoutParams((int) (galleryHeight * DEFAUT_GALLERY_RATIO),
                                                              galleryHeight));

         // Set default view size
         holder.image.setViewSize((int) (galleryHeight * DEFAUT_GALLERY_RATIO), galleryHeight);

         convertView.setTag(holder);
      }
      else
      {
         // Get the ViewHolder back to get fast access to the image view.
         holder = (ViewHolder) convertView.getTag();
      }

      // Recycle previous bitmap if needed cause new bitmap will be loaded!
      BitmapDrawable bD = (BitmapDrawable) holder.image.getDrawable();
      // Only the bitmap of a drawable that is not visible is returned to the cache before a new
      // one is bound.
      if (bD != null && !bD.isVisible())
      {
         Bitmap previewBitmap = bD.getBitmap();
         if (previewBitmap != null)
         {
            ImageCache.getInstance().recycleBitmap(previewBitmap);
         }
      }

      // Bind the data efficiently with the holder.
      Bitmap mini = (Bitmap) getItem(position);
      if (mini != null)
      {
         // Calculate the real size of the gallery!
         int screenHeight = parent.getScreenHeight();
         int galleryHeight = screenHeight * 95 / 100 / 3; // => gallery height is fixed by the format
         int miniWidth = mini.getWidth();
         int miniHeight = mini.getHeight();
         // Ratio is floored at 0.5 so very narrow covers still get half the height as width.
         double miniBitmapRatio = Math.max(0.5, ((double) miniWidth / (double) miniHeight));
         // Ratio is 2/3 by default
         int galleryWidth = (int) (galleryHeight * miniBitmapRatio);
         convertView.setLayoutParams(new Gallery.LayoutParams(galleryWidth, galleryHeight));

         /** Rescaling bitmap if needed! **/
         int bitmapHeight = (int) (screenHeight * 0.1f);
         // The stored bitmap is 10% of the screen height tall; the view's matrix stretches it to
         // the slot size.
         int bitmapWidth = (int) (bitmapHeight * miniBitmapRatio);
         try
         {
            Bitmap rescaleMini = Bitmap.createScaledBitmap(mini, bitmapWidth, bitmapHeight, true);
            ImageCache.getInstance().recycleBitmap(mini);
            mini = rescaleMini;
         }
         catch (Throwable _e1)
         {
            LOG.error("Error while creating gallery item view.", _e1);

            if (mini != null)
            {
               ImageCache.getInstance().recycleBitmap(mini);
            }

            // A null bitmap makes the view draw its empty placeholder.
            mini = null; // force to return a new bitmap because it seems to be a memory problem!
         }

         // Set default view size
         holder.image.setViewSize(galleryWidth, galleryHeight);
      }

      // Set bitmap and caption!!!
      holder.image.setBitmapItem(mini);
      String name = getItemName(position);
      holder.image.setName(name);
      // Read state drives the view's read flag, which can grey the cover out.
      boolean comicRead = isRead(position);
      holder.image.setRead(comicRead);

      return convertView;
   }

   /**
    * Index of the first comic with that id, or -1; only the first pageCount entries are searched.
    */
   public int getPosition(long comicId)
   {
      int result = -1;
      for (int i = 0; i < pageCount; i++)
      {
         Comic comic = listOfComics.get(i);

         long inId = comic.getComicId();
         if (inId == comicId)
         {
            result = i;
            break;
         }
      }

      return result;
   }

   /**
    * Always targets the comic found by the last refresh, not a position; notifyDataSetChanged
    * makes the Gallery call getView again, which reloads the cover from the database.
    */
   public void updateCover(Bitmap iBitmap)
   {
      helper.updateComicCover(context, currentComicId, iBitmap, true);
      notifyDataSetChanged();
   }

   /**
    * Empties the list in place and zeroes the count; the stored path, ids and library id are kept,
    * so refresh() can reload them.
    */
   public void clear()
   {
      if (listOfComics != null)
      {
         listOfComics.clear();
      }
      pageCount = 0;
   }

   private static final class ViewHolder
   {

      private GalleryLibraryComicView image;
   }
}

/*
 * Supplies a Gallery widget with one thumbnail per grouped collection from the library database.
 * refresh reads the grouping preference, groups the collections and sorts them by name, then
 * caches their number. The constructor calls refresh once, and it has to be called again after the
 * library changes. getView builds or reuses a thumbnail view, gets the first available cover
 * through getItem, rescales it, and sets the caption and read state from getItemName and
 * isAlreadyRead. listOfCollection and pageCount are the shared state that the position-based
 * methods check against; clear empties both.
 */
package org.telderia.geek.bdviewer.gui.gallery;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.ImageCache;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.ChallengerImageView;
import org.telderia.geek.bdviewer.gui.option.LibraryCollectionGrouping;
import org.telderia.geek.bdviewer.library.db.Collection;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.db.LibraryProviderHelper;

public final class GalleryLibraryCollectionAdapter extends BaseAdapter
{

   /**
    * Width-to-height ratio used for a thumbnail slot until a cover's own ratio is known, e.g. a
    * 380-pixel-high slot is 253 wide.
    */
   private static final double DEFAUT_GALLERY_RATIO = 2.0 / 3.0;

   private static final Logger LOG = LoggerBuilder.getLogger(GalleryLibraryCollectionAdapter.class.getName());

   /**
    * Orders grouped collections by name, using plain String.compareTo, so upper case sorts before
    * lower case.
    */
   private static final Comparator<Collection> COLLECTION_COMPARATOR = new CollectionComparator();

   /**
    * Orders comics by last-read date, most recent first; a comic with no date is placed after the
    * other one.
    */
   private static final Comparator<Comic> COMIC_COMPARATOR = new ComicComparator();

   /**
    * Source of the border, paint and screen height applied to each thumbnail view.
    */
   private final ChallengerImageView parent;

   /**
    * Number of positions the Gallery sees; only refresh and clear change it, keeping it equal to
    * the list size.
    */
   private int pageCount;

   private LibraryDBHelper helper;

   private Context context;

   private List<Collection> listOfCollection;

   private LayoutInflater inflater;

   public GalleryLibraryCollectionAdapter(Context iContext, LibraryDBHelper iHelper, ChallengerImageView iParent) {
      parent = iParent;
      helper = iHelper;
      context = iContext;
      inflater = (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      refresh();
   }

   /**
    * Re-reads the database and the grouping preference and rebuilds the list, so the Gallery needs
    * notifying afterwards to show the new content.
    */
   public void refresh()
   {
      SharedPreferences prefs = Preference.getPreference(context);
      String libraryCollectionGroupingString = prefs.getString(ChallengerViewer.PROPERTY_LIBRARY_COLLECTION_GROUPING,
                                                              LibraryCollectionGrouping.DEFAULT.name());

      LibraryCollectionGrouping libraryCollectionGrouping;
      // An unknown stored value makes valueOf throw; the catch falls back to DEFAULT so a stale
      // preference cannot break the gallery.
      try
      {
         libraryCollectionGrouping = LibraryCollectionGrouping.valueOf(libraryCollectionGroupingString);
      }
      catch (Exception _e)
      {
         libraryCollectionGrouping = LibraryCollectionGrouping.DEFAULT;
      }

      List<Collection> iCollections = helper.listOfCollection(true);

      // Merges collections according to the grouping, so one resulting Collection may stand for
      // several collection ids (see getCollectionIds).
      listOfCollection = LibraryProviderHelper.groupingCollectionFromMultiLibrary(libraryCollectionGrouping,
                                                                                  iCollections);

      // A name that is null makes the comparator throw; the catch then regroups into a fresh list
      // and keeps it unsorted, in grouping order.
      try
      {
         Collections.sort(listOfCollection, COLLECTION_COMPARATOR);
      }
      catch (Exception _e)
      {
         // Manage this case to avoid crash
         LOG.error("Error while sorting collections.", _e);

         // Original List is protected to be updated during the sort operation, create a new reference ....
         listOfCollection = LibraryProviderHelper.groupingCollectionFromMultiLibrary(libraryCollectionGrouping,
                                                                                     iCollections);
      }

      // Cached here so getCount does not depend on later changes to the list.
      pageCount = listOfCollection.size();
   }

   public int getCount()
   {
      return pageCount;
   }

   /**
    * Returns a cover Bitmap, not the Collection: the first non-null cover found by walking each
    * grouped collection id in order, then each of its comics in order. Returns null when the
    * position is out of range or no comic has a cover.
    */
   public Object getItem(int position)
   {
      Object result = null;

      int iCount = getCount();
      if (iCount > 0 && position >= 0 && position < iCount)
      {
         Collection collection = listOfCollection.get(position);

         List<Long> collectionIds = collection.getCollectionIds();
         Bitmap cover = null;
         // The label lets the inner break leave both loops as soon as one cover is found.
         loop: for (Long collectionId : collectionIds)
         {
            List<Long> listOfComicId = helper.listOfComicId(collectionId);
            for (long comicId : listOfComicId)
            {
               cover = helper.findComicCover(comicId);
               if (cover != null)
               {
                  break loop;
               }
            }
         }

         result = cover;
      }

      return result;
   }

   /**
    * Returns a comic id rather than a collection id: the most recently read comic of the first
    * grouped collection id. Returns -1 when the position is out of range or that collection has no
    * comics. Only the first id is consulted, so the grouped list must hold at least one id.
    */
   public long getItemId(int position)
   {
      long result = -1;

      int iCount = getCount();
      if (iCount > 0 && position >= 0 && position < iCount)
      {
         Collection collection = listOfCollection.get(position);

         List<Long> collectionIds = collection.getCollectionIds();
         Long firstCollectionId = collectionIds.get(0);
         List<Comic> listOfComic = helper.listOfComic(firstCollectionId);
         if (!listOfComic.isEmpty())
         {
            try
            {
               Collections.sort(listOfComic, COMIC_COMPARATOR);
            }
            catch (Exception _e)
            {
               // Manage this case to avoid crash
               LOG.error("Error while sorting comics.", _e);

               // Original List is protected to be updated during the sort operation, create a new reference ....
               listOfComic = helper.listOfComic(firstCollectionId);
            }

            // After the sort, index 0 holds the comic with the latest read date; if the sort
            // failed, it is the first comic in database order.
            result = listOfComic.get(0).getComicId();
         }
      }

      return result;
   }

   /**
    * Caption for a position, with one trailing path separator removed, e.g. "Series/" becomes
    * "Series". Returns null when out of range.
    */
   public String getItemName(int position)
   {
      String result = null;

      int iCount = getCount();
      if (iCount > 0 && position >= 0 && position < iCount)
      {
         Collection collection = listOfCollection.get(position);

         result = collection.getName();
         if (result != null && result.endsWith(File.separator))
         {
            result = result.substring(0, result.length() - 1);
         }
      }

      return result;
   }

   /**
    * True unless some comic in any of the grouped collection ids is unread; it is also true when
    * the position is out of range or no comics exist. Scanning stops at the first unread comic.
    */
   public boolean isAlreadyRead(int position)
   {
      boolean result = true;

      int iCount = getCount();
      if (iCount > 0 && position >= 0 && position < iCount)
      {
         Collection collection = listOfCollection.get(position);

         List<Long> collectionIds = collection.getCollectionIds();
         for (Long collectionId : collectionIds)
         {
            List<Comic> listOfComic = helper.listOfComic(collectionId);
            if (!listOfComic.isEmpty())
            {
               for (Comic comic : listOfComic)
               {
                  if (!comic.isAlreadyRead())
                  {
                     result = false;
                     break;
                  }
               }

               if (!result)
               {
                  break;
               }
            }
         }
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
         convertView = inflater.inflate(R.layout.goto_collection_thumbnail, null);

         // Creates a ViewHolder and store a reference to the child view
         holder = new ViewHolder();
         holder.image = (GalleryLibraryCollectionView) convertView.findViewById(R.id.goto_collection_thumbnail);
         holder.image.setBorder(parent.getBorder());
         holder.image.setPaint(parent.getPaint());

         // Slot height is a third of 95% of the screen height, using integer division: with a
         // screen height of 1200, 1140 / 3 = 380 high and 380 * 2/3 = 253 wide.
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
      // Only the bitmap of a drawable that is not visible is handed back to the cache.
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
         // Ratio is floored at 0.5 so very tall covers keep a usable width, e.g. a 400x1000 cover
         // gives 0.4, which is raised to 0.5.
         double miniBitmapRatio = Math.max(0.5, ((double) miniWidth / (double) miniHeight));
         // Ratio is 2/3 by default
         int galleryWidth = (int) (galleryHeight * miniBitmapRatio);
         convertView.setLayoutParams(new Gallery.LayoutParams(galleryWidth, galleryHeight));

         /** Rescaling bitmap if needed! **/
         int bitmapHeight = (int) (screenHeight * 0.1f);
         // The stored bitmap is 10% of the screen height, e.g. 120x80 for a 1200-pixel screen and
         // a 2/3 ratio; the view's matrix stretches it to fill the slot.
         int bitmapWidth = (int) (bitmapHeight * miniBitmapRatio);
         try
         {
            // The full-size cover is recycled once the small copy exists, so only the copy stays
            // in memory.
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

            // A null bitmap makes the view paint its light-gray placeholder instead of a cover.
            mini = null; // force to return a new bitmap because it seems to be a memory problem!
         }

         // Set default view size
         holder.image.setViewSize(galleryWidth, galleryHeight);
      }

      // Set bitmap and caption!!!
      holder.image.setBitmapItem(mini);
      // Caption and read state are looked up again on every bind, so each call to getView queries
      // the database.
      String name = getItemName(position);
      holder.image.setName(name);
      boolean alreadyRead = isAlreadyRead(position);
      holder.image.setAlreadyRead(alreadyRead);

      return convertView;
   }

   /**
    * Position of the first grouped collection that includes the id, or -1 if none does. Each Long
    * is unboxed, so ids are compared by value.
    */
   public int getPosition(long collectionId)
   {
      int result = -1;
      for (int i = 0; i < pageCount; i++)
      {
         Collection collection = listOfCollection.get(i);

         List<Long> collectionIds = collection.getCollectionIds();
         for (Long inId : collectionIds)
         {
            if (inId == collectionId)
            {
               return i;
            }
         }
      }

      return result;
   }

   /**
    * Empties the list in place and zeroes the count; the position-based methods return their
    * defaults until refresh runs again.
    */
   public void clear()
   {
      if (listOfCollection != null)
      {
         listOfCollection.clear();
      }
      pageCount = 0;
   }

   private static final class ViewHolder
   {

      private GalleryLibraryCollectionView image;
   }

   private static final class CollectionComparator implements Comparator<Collection>
   {

      public int compare(Collection left, Collection right)
      {
         return left.getName().compareTo(right.getName());
      }
   }

   private static final class ComicComparator implements Comparator<Comic>
   {

      /**
       * Sorts by descending date; when the left date is null the result is 1, even if the right
       * date is also null.
       */
      public int compare(Comic left, Comic right)
      {
         int result;

         if (left.getLastReadDate() == null)
         {
            result = 1;
         }
         else if (right.getLastReadDate() == null)
         {
            result = -1;
         }
         else
         {
            result = right.getLastReadDate().compareTo(left.getLastReadDate());
         }

         return result;
      }
   }
}

/*
 * Refreshes one library's database rows from its provider on a background thread, and starts or
 * stops a group of such threads when the library screen is left or shown again. startAutoRefresh
 * reads the auto-refresh option, picks the libraries to refresh and registers each new thread in a
 * shared static list, so stopAutoRefresh can interrupt them all. Every run holds one class-wide
 * lock, so refreshes happen one at a time. The interrupt flag is checked between steps, and a run
 * that ends interrupted calls its onCancel runnable. A refresh stamps the library with its start
 * time, inserts collections and comics, and calls cleanLibrary only after a full pass.
 */
package org.telderia.geek.bdviewer.library.db;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.thread.CustomThread;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.gui.option.CoverGeneration;
import org.telderia.geek.bdviewer.gui.option.LibraryAutoRefresh;
import org.telderia.geek.bdviewer.library.LibraryCacheHelper;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderFactory;

public final class RefreshLibraryBackgroundThread extends CustomThread {

   /**
    * Shared by every instance; run() holds it for the whole refresh, so at most one refresh is in
    * progress and other threads wait for it.
    */
   private static final Object LOCK = new Object();

   /** Name of the cover sub-folder inside the cache folder. */
   private static final String COVER_FOLDER = "cover";

   /** Library id. */
   private final long selectedLibraryId;
   /** DB Helper. */
   private LibraryDBHelper dbHelper = null;
   /** Application Context. */
   private Context context = null;
   /** Delay between two comic update. */
   private final long delayBetweenComicUpdate;

   /** On Cancel handler. */
   private final Runnable onCancel;

   /**
    * Constructor.
    * @param selectedLibraryId Selected library id.
    * @param dbHelper the database helper.
    * @param context Context of the activity.
    * @param delayBetweenComicUpdate Delay between two comic update.
    * @param onCancel The runnable to run on cancel.
    */
   public RefreshLibraryBackgroundThread(final long selectedLibraryId, final LibraryDBHelper dbHelper,
                                         final Context context, final long delayBetweenComicUpdate, final Runnable onCancel) {
      super("Refresh Library Background Thread");

      this.selectedLibraryId = selectedLibraryId;
      this.dbHelper = dbHelper;
      this.context = context;
      this.delayBetweenComicUpdate = delayBetweenComicUpdate;
      this.onCancel = onCancel;
   }

   /**
    * Constructor.
    * @param selectedLibraryId Selected library id.
    * @param dbHelper the database helper.
    * @param context Context of the activity.
    * @param onCancel The runnable to run on cancel.
    */
   public RefreshLibraryBackgroundThread(final long selectedLibraryId, final LibraryDBHelper dbHelper, final Context context,
                                         final Runnable onCancel) {
      // A delay of 0 means comics are inserted back to back, because the sleep in updateLibrary is
      // skipped unless the delay is above 0.
      this(selectedLibraryId, dbHelper, context, 0L, onCancel);
   }

   /** Auto refresh threads started when the library was left. */
   private static final List<RefreshLibraryBackgroundThread> AUTO_REFRESH_THREADS = new ArrayList<RefreshLibraryBackgroundThread>();

   /**
    * Stop the auto refresh threads, before the library is shown again.
    */
   public static void stopAutoRefresh() {
      // The list is also its own monitor; startAutoRefresh adds under the same monitor, so no
      // thread is added while this loop iterates.
      synchronized (AUTO_REFRESH_THREADS) {
         for (final RefreshLibraryBackgroundThread thread : AUTO_REFRESH_THREADS) {
            // interrupt only sets the flag. A thread still waiting for LOCK skips its refresh once
            // it gets the lock, a sleeping one wakes at once, and a busy one stops at its next
            // isInterrupted check; in each case run() then calls onCancel.
            thread.interrupt();
         }
         // Clearing only drops the references; the interrupted threads still finish their run on
         // their own.
         AUTO_REFRESH_THREADS.clear();
      }
   }

   /**
    * Start the background refresh of the libraries chosen by the library auto refresh option, when the library is left.
    * @param context Context of the activity.
    * @param currentCollectionId Collection of the current comic, -1 if none.
    */
   public static void startAutoRefresh(final Context context, final long currentCollectionId) {
      final SharedPreferences pref = Preference.getPreference(context);
      LibraryAutoRefresh autoRefresh;
      // An unknown stored name makes valueOf throw, which falls back to DEFAULT instead of
      // aborting the auto refresh.
      try {
         autoRefresh = LibraryAutoRefresh.valueOf(pref.getString(ChallengerViewer.PROPERTY_LIBRARY_AUTOREFRESH,
                                                                 LibraryAutoRefresh.DEFAULT.name()));
      } catch (final Exception e) {
         autoRefresh = LibraryAutoRefresh.DEFAULT;
      }
      if (autoRefresh == LibraryAutoRefresh.NEVER) {
         return;
      }

      final LibraryDBHelper dbHelper = LibraryDBHelper.getInstance();
      // -1 means no current comic; currentCollection then stays null, so ONLY_CURRENT_COLLECTION
      // matches no library and nothing starts.
      final Collection currentCollection = currentCollectionId != -1 ? dbHelper.findCollection(currentCollectionId) : null;
      for (final Library library : dbHelper.listOfLibrary(true)) {
         final boolean refresh;
         // Example: with ONLY_LOCAL, a library whose provider reports isLocal() true is refreshed
         // and the others are skipped; any mode other than the two named refreshes every listed
         // library.
         switch (autoRefresh) {
         case ONLY_CURRENT_COLLECTION:
            refresh = currentCollection != null && currentCollection.getLibraryId() == library.getId();
            break;
         case ONLY_LOCAL:
            refresh = ProviderFactory.getProvider(library.getProviderType()).isLocal();
            break;
         default:
            refresh = true;
            break;
         }
         if (refresh) {
            final RefreshLibraryBackgroundThread thread = new RefreshLibraryBackgroundThread(library.getId(), dbHelper,
                  context.getApplicationContext(), new Runnable() {
                     @Override
                     public void run() {
                        // A partly refreshed library must be reloaded from the database
                        LibraryCacheHelper.clear();
                     }
                  });
            // Registered before start, so stopAutoRefresh can reach the thread even while it is
            // still waiting for LOCK.
            synchronized (AUTO_REFRESH_THREADS) {
               AUTO_REFRESH_THREADS.add(thread);
            }
            // All threads started here compete for LOCK, so libraries are refreshed one after
            // another, in an order the loop does not fix.
            thread.start();
         }
      }
   }

   @Override
   public void run() {
      synchronized (RefreshLibraryBackgroundThread.LOCK) {
         // An interrupt that arrived while waiting for LOCK skips the refresh entirely.
         if (!Thread.currentThread().isInterrupted()) {
            // Refresh library
            this.updateLibrary();
         }

         // Checked again after the refresh because the loops in updateLibrary break on the flag
         // and leave a partial result; onCancel then runs while LOCK is still held.
         if (Thread.currentThread().isInterrupted()) {
            // On Cancel
            this.onCancel.run();
         }
      }
   }

   /**
    * Update Library.
    */
   private void updateLibrary() {
      // Rows are stamped with start + 1 while cleanLibrary receives start itself. Example: a start
      // of 1000 stamps the library and comics with 1001 and calls cleanLibrary(id, 1000).
      final long refreshStartDate = System.currentTimeMillis();

      final SharedPreferences pref = Preference.getPreference(this.context);
      // Covers go into the "cover" sub-folder of the cache folder chosen from the preferences.
      final File coverCacheFolder = AbstractChallengerImageView.getCacheFolder(this.context, pref);
      final File coverFolder = new File(coverCacheFolder, RefreshLibraryBackgroundThread.COVER_FOLDER);
      CoverGeneration coverGenerationMode;

      try {
         final String coverGenerationModeProperty = pref.getString(ChallengerViewer.PROPERTY_LIBRARY_COVER_GENERATION_MODE,
                                                                   CoverGeneration.DEFAULT.name());
         // An unknown stored mode falls back to DEFAULT rather than stopping the refresh.
         coverGenerationMode = CoverGeneration.valueOf(coverGenerationModeProperty);
      } catch (final Exception e) {
         coverGenerationMode = CoverGeneration.DEFAULT;
      }

      final Library library = this.dbHelper.findLibrary(this.selectedLibraryId);

      // Update start date library
      library.setRefreshDate(refreshStartDate + 1l);
      // Stored before any collection is read, so the new refresh date is saved even if the pass is
      // interrupted later.
      this.dbHelper.insertLibrary(library);

      final Provider.Type type = library.getProviderType();
      final Provider provider = ProviderFactory.getProvider(type);
      // The provider is set up with this library's extra data and the preferences, then its folder
      // cache is cleared before getCollections lists the library.
      provider.init(this.context, library.getProviderExtra(), pref);
      provider.clearFolderCache();

      // Refresh library
      final List<Collection> collectionList = LibraryProviderHelper.getCollections(library, null, this.context);

      final int collectionCount = collectionList.size();
      // With no collections nothing is inserted and cleanLibrary is not called at all.
      if (collectionCount > 0) {
         for (final Collection collection : collectionList) {
            if (Thread.currentThread().isInterrupted()) {
               break;
            }

            this.dbHelper.insertCollection(collection);

            // Checked again after insertCollection so a cancel is seen before the getComics call
            // for this collection.
            if (Thread.currentThread().isInterrupted()) {
               break;
            }

            final List<Comic> comicList = LibraryProviderHelper.getComics(library,
                                                                          collection,
                                                                          null,
                                                                          this.context,
                                                                          refreshStartDate + 1l,
                                                                          coverFolder,
                                                                          coverGenerationMode,
                                                                          null);

            for (final Comic comic : comicList) {
               // This break only leaves the comic loop; the check at the top of the collection
               // loop then ends the outer loop too.
               if (Thread.currentThread().isInterrupted()) {
                  break;
               }

               this.dbHelper.insertComic(comic, provider, this.context, coverFolder, coverGenerationMode, null);

               if (this.delayBetweenComicUpdate > 0l) {
                  try {
                     Thread.sleep(this.delayBetweenComicUpdate);
                  } catch (final InterruptedException e) {
                     // Catching InterruptedException clears the flag; setting it again lets the
                     // checks in both loops, before cleanLibrary and in run() see the cancel.
                     Thread.currentThread().interrupt();
                  }
               }
            }
         }

         // cleanLibrary runs only after an uninterrupted pass, so a cancelled refresh never calls
         // it.
         if (!Thread.currentThread().isInterrupted()) {
            this.dbHelper.cleanLibrary(this.selectedLibraryId, refreshStartDate);
         }
      }
   }
}

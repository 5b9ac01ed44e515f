/*
 * Drives an eight-slot widget of recent comic covers, and a tap on any cover opens the matching
 * comic in ChallengerViewer. Each update opens LibraryDBHelper, loads eight Recent entries and
 * hands each list position to setCover, which fills one image view. setCover looks up the cover,
 * the Comic and its Library, and attaches an intent carrying the comic path and the provider type
 * name. The one filled RemoteViews goes to all widget ids before the helper is closed.
 */
package org.telderia.geek.bdviewer.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import java.util.List;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.Library;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.db.Recent;
import org.telderia.geek.bdviewer.provider.Provider;

public class RecentFiles2Lines extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		ChallengerViewer.setContext(context);
		
		LibraryDBHelper dbHelper = new LibraryDBHelper(context);
		dbHelper.open();
		// The limit 8 matches the eight cover ids filled below; a list that is null or shorter
		// leaves the extra slots cleared.
		List<Recent> recentList = dbHelper.listOfRecent(8); 
		
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_recent_band_2_row);
		this.setCover(context, views, dbHelper, R.id.comic_cover1, 0, recentList);
		this.setCover(context, views, dbHelper, R.id.comic_cover2, 1, recentList);
		this.setCover(context, views, dbHelper, R.id.comic_cover3, 2, recentList);
		this.setCover(context, views, dbHelper, R.id.comic_cover4, 3, recentList);
		this.setCover(context, views, dbHelper, R.id.comic_cover5, 4, recentList);
		this.setCover(context, views, dbHelper, R.id.comic_cover6, 5, recentList);
		this.setCover(context, views, dbHelper, R.id.comic_cover7, 6, recentList);
		this.setCover(context, views, dbHelper, R.id.comic_cover8, 7, recentList);

		// Every id receives the same RemoteViews, so all placed copies of this widget show
		// identical covers.
		appWidgetManager.updateAppWidget(appWidgetIds, views);
		dbHelper.close();
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	private void setCover(Context context, RemoteViews views, LibraryDBHelper dbHelper, int imageViewId, int pos, List<Recent> recentList) {
		if (recentList != null && pos >= 0 && pos < recentList.size()) {
			Recent recent = recentList.get(pos);
			if (recent != null) {
				long comicId = recent.getComicId();
				Bitmap coverBmp =dbHelper.findComicCover(comicId);
				if (coverBmp != null) {
					views.setImageViewBitmap(imageViewId, coverBmp);
				} else {
					// With no bitmap the slot is blanked, yet the comic and library lookups below
					// still run and can make it clickable.
					views.setImageViewResource(imageViewId, 0);
				}
				
				Comic comic = dbHelper.findComic(comicId);
				if (comic != null) {
					Library library = dbHelper.findLibrary(comic.getLibraryId());
					if (library != null) {
						Provider.Type shortcutProvider = library.getProviderType();
						Intent viewerIntent = new Intent(context, ChallengerViewer.class);
						viewerIntent.putExtra(ChallengerViewer.SHORTCUT_PATH_PARAMETER_NAME, comic.getPath());
						viewerIntent.putExtra(ChallengerViewer.SHORTCUT_PROVIDER_PARAMETER_NAME, shortcutProvider.name());
						// pos (0 to 7) serves as the request code, so slots do not overwrite each
						// other's PendingIntent even though all of them target ChallengerViewer.
						PendingIntent pendingViewer = PendingIntent.getActivity(context, pos,  viewerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						views.setOnClickPendingIntent(imageViewId, pendingViewer);
					}
				}
			} else {
				views.setImageViewResource(imageViewId, 0);
			}
		} else {
			views.setImageViewResource(imageViewId, 0);
		}
	}
	
}

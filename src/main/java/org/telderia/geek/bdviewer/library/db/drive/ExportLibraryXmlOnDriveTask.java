/*
 * First stage of the library export to Drive: builds a Drive service from the stored account, or
 * from the only account on the device, dumps the database into a temporary file with
 * DatabaseXmlExporter and, if a file came out, starts ExportLibraryFileOnDriveTask with it. The
 * task registers itself as the exporter's listener, so the total comic count sets the dialog
 * maximum, each exported comic moves the progress by one, and a failure callback sets a flag that
 * stops the upload. The service field is set in doInBackground and read in onPostExecute to build
 * the upload task.
 */
package org.telderia.geek.bdviewer.library.db.drive;

import android.accounts.Account;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.util.Collections;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.access.DriveHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.ActivityProgressDialog;
import org.telderia.geek.bdviewer.gui.option.LibraryExportMode;
import org.telderia.geek.bdviewer.library.db.Bookmark;
import org.telderia.geek.bdviewer.library.db.Collection;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.DatabaseXmlExporter;
import org.telderia.geek.bdviewer.library.db.Library;

public final class ExportLibraryXmlOnDriveTask extends AsyncTask<Void, Integer, File>
      implements DatabaseXmlExporter.DatabaseXmlExporterListener {

   private static final Logger LOG = LoggerBuilder.getLogger(ExportLibraryXmlOnDriveTask.class.getName());

   /** Fragment to use. */
   private final Fragment fragment;
   /** View to use. */
   private final View view;
   /** The progress dialog. */
   private ProgressDialog dialog;
   /** Number of comics exported so far. */
   private int current = 0;

   /** The exporter. */
   private DatabaseXmlExporter exporter;
   /** Whether the export reported a failure. */
   private boolean exportFailed = false;

   /** Drive Service. */
   private Drive service;

   /**
    * Constructor.
    * @param fragment The fragment.
    * @param view View to use.
    */
   public ExportLibraryXmlOnDriveTask(final Fragment fragment, final View view) {
      super();
      this.fragment = fragment;
      this.view = view;
   }

   @Override
   protected void onPreExecute() {
      // No maximum is set here; onUpdateTotalComicCount sets it from the exporter's total.
      this.dialog = new ActivityProgressDialog(this.fragment.getActivity());
      this.dialog.setTitle("Export database");
      this.dialog.setIndeterminate(false);
      this.dialog.setCancelable(false);
      this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      this.dialog.show();
   }

   @Override
   protected void onPostExecute(final File result) {
      // A null result means an exception or a failure reported by the exporter; in both cases no
      // upload starts.
      if (result != null) {
         // The Drive service built in doInBackground is passed on, and the dump file's path
         // becomes the upload task's parameter.
         final ExportLibraryFileOnDriveTask task = new ExportLibraryFileOnDriveTask(this.fragment, this.view, this.service);
         task.execute(result.getAbsolutePath());
      }
   }

   @Override
   protected void onProgressUpdate(final Integer... values) {
      // Progress counts exported comics, on the same scale as the maximum set from the total.
      this.dialog.setProgress(values[0]);
   }

   @Override
   protected File doInBackground(final Void... params) {
      final SharedPreferences pref = Preference.getPreference(this.fragment.getActivity());
      // Null when no account has been chosen in the options.
      String accountName = pref.getString(ChallengerViewer.PROPERTY_DRIVE_ACCOUNT_NAME, null);
      final GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this.fragment.getActivity(),
                                                                                     Collections.singleton(DriveScopes.DRIVE));
      if (accountName == null) {
         // Try to find default account
         final Account[] accounts = credential.getAllAccounts();
         // An account is picked automatically only when the device has exactly one; with none or
         // several, accountName stays null and the user is told to choose one.
         if ((accounts != null) && (accounts.length == 1)) {
            accountName = accounts[0].name;
         } else {
            CoreHelper
                  .showErrorToast(
                                  this.view,
                                  "There are multiple google account, please choose one using Option => \"Drive Account for Drive synchronization\".");
         }
      }
      credential.setSelectedAccountName(accountName);

      this.service = DriveHelper.getDriveService(credential);

      File result = null;
      try {
         final String exportModeProperty = pref.getString(ChallengerViewer.PROPERTY_LIBRARY_EXPORT_MODE,
                                                          LibraryExportMode.DEFAULT.name());
         LibraryExportMode exportMode;
         try {
            // An unknown stored mode falls back to DEFAULT instead of failing the export.
            exportMode = LibraryExportMode.valueOf(exportModeProperty);
         } catch (final Exception e) {
            exportMode = LibraryExportMode.DEFAULT;
         }

         // A null suffix gives a ".tmp" name in the default temporary directory; the upload task
         // deletes this file when it is done.
         result = File.createTempFile("CCV_drive_sync_dump", null);

         this.exporter = new DatabaseXmlExporter(exportMode, result);
         // Registering this task as listener lets the callbacks below drive the dialog and set
         // exportFailed.
         this.exporter.addListener(this);
         this.exporter.exportData();
      } catch (final Exception e) {
         LOG.error("Unable to dump Drive database.", e);
         // Clearing the result makes onPostExecute skip the upload.
         result = null;

         // Show toast
         CoreHelper.showErrorToast(this.view, "Unable to dump Drive database.", e);
         CoreHelper.dismissDialog(this.dialog);
      }

      // A failure reported through onExportFailed also yields null, even when no exception reached
      // this method.
      return this.exportFailed ? null : result;
   }

   @Override
   public void onExportFinished(final File dumpFile) {
      // The dialog is closed once the dump is complete; the upload task then shows its own dialog.
      CoreHelper.dismissDialog(this.dialog);
   }

   @Override
   public void onExportFailed(final Throwable e) {
      // Read by doInBackground before it returns, so a reported failure stops the upload.
      this.exportFailed = true;
      LOG.error("Unable to dump Drive database.", e);

      // Show toast
      CoreHelper.showErrorToast(this.view, "Unable to dump Drive database.", e);
      CoreHelper.dismissDialog(this.dialog);
   }

   @Override
   public void onComicExported(final Comic comic) {
      // Example: after the third comic the dialog shows 3 out of the total set by
      // onUpdateTotalComicCount.
      this.current++;
      this.publishProgress(this.current);
   }

   @Override
   public void onUpdateTotalComicCount(final int totalComicCount) {
      this.dialog.setMax(totalComicCount);
   }

   @Override
   public void onLibraryExported(final Library library) {
      // Nothing to do
   }

   @Override
   public void onCollectionExported(final Collection collection) {
      // Nothing to do
   }

   @Override
   public void onBookmarkExported(final Bookmark bookmark) {
      // Nothing to do
   }
}

/*
 * Uploads a local zip of the options, whose path is the single task parameter, to Google Drive as
 * ChallengerViewer/CCV_option_sync.zip while a 0 to 100 progress dialog is shown. doInBackground
 * finds the ChallengerViewer folder by title or creates it, then searches inside it for the zip
 * and either updates the first match or inserts a new file under that folder. Uploader states are
 * mapped to percent values for the dialog. An authorization error returns the recovery intent to
 * the fragment under the option export request code. The finally block deletes the local file on
 * every path that reaches it.
 */
package org.telderia.geek.bdviewer.library.db.drive;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveRequest;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.ActivityProgressDialog;
import org.telderia.geek.bdviewer.gui.option.OptionSystemPreferenceFragment;

public final class ExportOptionFileOnDriveTask extends AsyncTask<String, Integer, Void> {

   private static final Logger LOG = LoggerBuilder.getLogger(ExportOptionFileOnDriveTask.class.getName());

   /** Drive Folder where exported file is stored. */
   public static final String CHALLENGER_VIEWER_DRIVE_FOLDER = "ChallengerViewer";
   /** Name of the drive file used for drive export. */
   public static final String CCV_OPTION_SYNC_ZIP_FILE       = "CCV_option_sync.zip";

   /** Fragment to use. */
   private final Fragment fragment;
   /** View to use. */
   private final View view;

   /** Progress dialog. */
   private ProgressDialog dialog;
   /** Drive Service. */
   private final Drive service;

   /**
    * Constructor.
    * @param fragment The fragment.
    * @param view The view.
    * @param service The drive service to use.
    */
   public ExportOptionFileOnDriveTask(final Fragment fragment, final View view, final Drive service) {
      super();

      this.fragment = fragment;
      this.view = view;
      this.service = service;
   }

   @Override
   protected void onPreExecute() {
      this.dialog = new ActivityProgressDialog(this.fragment.getActivity());
      this.dialog.setTitle("Save options on Drive");
      // The maximum of 100 fits the percent values the upload listener publishes.
      this.dialog.setMax(100);
      this.dialog.setIndeterminate(false);
      this.dialog.setCancelable(false);
      this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      this.dialog.show();
   }

   @Override
   protected void onProgressUpdate(final Integer... values) {
      // values[0] is a percent between 0 and 100.
      this.dialog.setProgress(values[0]);
   }

   @Override
   protected Void doInBackground(final String... params) {
      // params[0] must be the path of the options zip; it is deleted in the finally block after
      // the upload attempt, successful or not.
      final File uploadFile = new File(params[0]);

      try {
         final File fileContent = new File(uploadFile.getPath());
         // The zip is uploaded as media typed application/zip.
         final FileContent mediaContent = new FileContent("application/zip", fileContent);

         // Search the correct folder
         FileList result;
         // Folders are matched by exact title and trashed ones are excluded, so a folder found
         // only in the trash causes a fresh one to be created.
         Drive.Files.List request = this.service.files().list()
                                          .setQ("mimeType='application/vnd.google-apps.folder' and trashed=false"
                                                + " and title='"
                                                + ExportOptionFileOnDriveTask.CHALLENGER_VIEWER_DRIVE_FOLDER + "'");
         result = request.execute();

         com.google.api.services.drive.model.File driveFolder;
         // If several folders have this title, the first item returned is used.
         if ((!result.isEmpty()) && (!result.getItems().isEmpty())) {
            driveFolder = result.getItems().get(0);
         } else {
            // Create the folder
            final com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
            body.setTitle(ExportOptionFileOnDriveTask.CHALLENGER_VIEWER_DRIVE_FOLDER);
            body.setMimeType("application/vnd.google-apps.folder");

            // Created with just the title and the Drive folder mime type.
            driveFolder = this.service.files().insert(body).execute();
         }

         // Search the correct file
         request = this.service.files().list()
                               .setQ("mimeType = 'application/zip' and trashed=false"
                                     + " and title='" + ExportOptionFileOnDriveTask.CCV_OPTION_SYNC_ZIP_FILE + "'"
                                     + " and '" + driveFolder.getId() + "' in parents");
         // The "in parents" clause keeps this search inside the chosen folder, so a same-named zip
         // elsewhere on Drive is not touched.
         result = request.execute();

         com.google.api.services.drive.model.File driveFile;

         // This metadata is shared by the update and the insert request; only the insert also sets
         // a parent.
         final com.google.api.services.drive.model.File filePrototype = new com.google.api.services.drive.model.File();
         filePrototype.setTitle(ExportOptionFileOnDriveTask.CCV_OPTION_SYNC_ZIP_FILE);
         filePrototype.setMimeType("application/zip");

         final DriveRequest<com.google.api.services.drive.model.File> requestFile;
         if ((!result.isEmpty()) && (!result.getItems().isEmpty())) {
            driveFile = result.getItems().get(0);
            // The existing file keeps its Drive id and gets the new content.
            requestFile = this.service.files().update(driveFile.getId(), filePrototype, mediaContent);
         } else {
            final List<ParentReference> listParentReference = new ArrayList<ParentReference>();
            final ParentReference parent = new ParentReference().setId(driveFolder.getId());
            listParentReference.add(parent);

            // File's metadata.
            filePrototype.setParents(listParentReference);
            // The new file is created inside the export folder through the parent list built
            // above.
            requestFile = this.service.files().insert(filePrototype, mediaContent);
         }

         // Add progress listener
         requestFile.getMediaHttpUploader()
                    .setProgressListener(new MediaHttpUploaderProgressListener() {
                        @Override
                        public void progressChanged(final MediaHttpUploader uploader) throws IOException {
                           // Both initiation states report 0, since no content bytes have been
                           // sent at that point.
                           switch (uploader.getUploadState()) {
                              case INITIATION_STARTED:
                                 ExportOptionFileOnDriveTask.this.publishProgress(0);
                                 break;
                              case INITIATION_COMPLETE:
                                 ExportOptionFileOnDriveTask.this.publishProgress(0);
                                 break;
                              case MEDIA_IN_PROGRESS:
                                 // Example: a progress of 0.42 publishes 42; the cast truncates,
                                 // so 100 appears only on MEDIA_COMPLETE.
                                 ExportOptionFileOnDriveTask.this.publishProgress((int) (uploader.getProgress() * 100));
                                 break;
                              case MEDIA_COMPLETE:
                                 ExportOptionFileOnDriveTask.this.publishProgress(100);
                                 break;
                              default:
                                 break;
                           }
                        }
                     });

         // Runs the upload, with the listener firing as its state changes.
         driveFile = requestFile.execute();
         // A null result is only logged and no toast is shown.
         if (driveFile == null) {
            LOG.error("Unable to sync options with drive.");
         } else {
            // Unlike the library upload, a successful options upload stores no refresh date.
            CoreHelper.showToast(
                                 this.view,
                                 "Options exported on Drive into file: "
                                       + ExportOptionFileOnDriveTask.CHALLENGER_VIEWER_DRIVE_FOLDER + "/"
                                       + ExportOptionFileOnDriveTask.CCV_OPTION_SYNC_ZIP_FILE);
         }
      } catch (final UserRecoverableAuthIOException e) {
         // The exception carries an intent through which the user can grant Drive access; the
         // dialog is closed before that activity is started.
         LOG.error("UserRecoverableAuthIOException while uploading file on Drive.", e);

         CoreHelper.dismissDialog(this.dialog);
         this.fragment.startActivityForResult(e.getIntent(), OptionSystemPreferenceFragment.REQUEST_AUTHORIZATION_FOR_OPTION_EXPORT);
         // The early return skips the dismiss at the end, which already ran; the finally block
         // still deletes the local file.
         return null;
      } catch (final Exception e) {
         LOG.error("Error while uploading options on Drive.", e);

         // Other errors are logged and shown to the user, then fall through to the dismiss below.
         CoreHelper.showErrorToast(this.view, "Error while uploading options on Drive.", e);
      } finally {
         uploadFile.delete();
      }

      // Reached after a success, a null result or a general error.
      CoreHelper.dismissDialog(this.dialog);

      return null;
   }
}

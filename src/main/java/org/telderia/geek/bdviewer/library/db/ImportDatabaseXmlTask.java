/*
 * Imports a library database from an XML dump file in the background while a progress dialog shows
 * how many comics are done. The task registers itself as the importer's listener, and importData
 * drives the callbacks below. Each imported comic bumps a counter that is published to the dialog.
 * A reported total makes the bar determinate. The finish and failure callbacks show a toast and
 * close the dialog.
 */
package org.telderia.geek.bdviewer.library.db;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;

import java.io.File;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

public final class ImportDatabaseXmlTask extends AsyncTask<String, Integer, Void> implements
DatabaseXmlImporter.DatabaseXmlImporterListener
{
    private static final Logger LOG = LoggerBuilder.getLogger(ImportDatabaseXmlTask.class.getName());

    private final Activity activity;
    private final View     view;

    private ProgressDialog dialog;
    private DatabaseXmlImporter importer;
    /**
     * Running count of comics reported by the importer, starting at 0, so the third comic
     * publishes 3.
     */
    private int                   current = 0;

    public ImportDatabaseXmlTask(final Activity activity, final View view)
    {
        this.activity = activity;
        this.view = view;
    }

    @Override
    protected void onPreExecute()
    {
        this.dialog = new ProgressDialog(activity);
        this.dialog.setTitle("Import database");
        // The total is unknown until the importer reports it, so the bar starts indeterminate.
        this.dialog.setIndeterminate(true);
        // The user cannot dismiss the dialog; only onImportFinished or onImportFailed closes it.
        this.dialog.setCancelable(false);
        this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.dialog.show();
    }

    @Override
    protected void onProgressUpdate(final Integer... progress)
    {
        // Only the first value is read: a comic count measured against the max set from the total,
        // not a percentage.
        this.dialog.setProgress(progress[0]);
    }

    @Override
    protected Void doInBackground(final String... params)
    {
        // The first parameter is the dump file path; calling execute with no arguments fails here.
        final File dumpFile = new File(params[0]);
        this.importer = new DatabaseXmlImporter(this.activity, dumpFile, -1L);
        this.importer.addListener(this);
        // Success or failure is reported through the listener callbacks, so the method itself
        // returns null.
        this.importer.importData();
        return null;
    }

    @Override
    public void onImportFinished(final File file)
    {
        CoreHelper.showToast(this.view, "Database imported from file: " + file.getPath());
        CoreHelper.dismissDialog(this.dialog);
    }

    @Override
    public void onImportFailed(final Throwable e)
    {
        LOG.error("Unable to import database.", e);
        CoreHelper.showErrorToast(this.view, "Unable to import database.", e);
        CoreHelper.dismissDialog(this.dialog);
    }

    @Override
    public void onBookmarkImported(final Bookmark bookmark)
    {
        // Nothing to do here.
    }

    @Override
    public void onComicImported(final Comic comic)
    {
        this.current++;
        publishProgress(this.current);
    }

    @Override
    public void onCollectionImported(final Collection collection)
    {
        // Nothing to do here.
    }

    @Override
    public void onLibraryImported(final Library library)
    {
        // Nothing to do here.
    }

    @Override
    public void onUpdateTotalComicCount(final int totalComicCount)
    {
        // A total of zero or less leaves the dialog indeterminate.
        if (totalComicCount > 0)
        {
            // The importer runs in the background: the dialog is changed on the UI thread
            this.activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ImportDatabaseXmlTask.this.dialog.setMax(totalComicCount);
                    ImportDatabaseXmlTask.this.dialog.setIndeterminate(false);
                }
            });
        }
    }
}

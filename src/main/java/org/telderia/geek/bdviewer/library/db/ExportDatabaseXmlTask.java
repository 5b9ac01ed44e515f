/*
 * Runs a database export on an AsyncTask background thread and shows its progress in a
 * non-cancelable horizontal dialog. doInBackground reads the export mode from preferences, builds
 * a DatabaseXmlExporter for the path passed as the first parameter and registers itself as
 * listener. The exporter's events then drive the dialog: the total sets its maximum, each exported
 * comic advances it by one, and finish or failure shows a toast and dismisses it.
 */
package org.telderia.geek.bdviewer.library.db;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import java.io.File;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.ActivityProgressDialog;
import org.telderia.geek.bdviewer.gui.option.LibraryExportMode;

/**
 * AsyncTask used to export the database into an xml dump file.
 * 
 */
public final class ExportDatabaseXmlTask extends AsyncTask<String, Integer, Void> implements DatabaseXmlExporter.DatabaseXmlExporterListener {

    private static final Logger LOG = LoggerBuilder.getLogger(ExportDatabaseXmlTask.class
            .getName());

    /** The activity context. */
    private final Activity activity;

    /** The activity view. */
    private final View view;

    /** The progress dialog. */
    private ProgressDialog dialog;

    /** The current progression step. */
    private int current = 0;

    /** The database exporter. */
    private DatabaseXmlExporter exporter;

    /**
     * Constructor.
     * 
     * @param activity
     *            the activity context.
     * @param view
     *            the activity view.
     */
    public ExportDatabaseXmlTask(final Activity activity, final View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    protected void onPreExecute() {
        // AsyncTask runs onPreExecute on the UI thread before doInBackground, so the dialog exists
        // before any exporter event uses it.
        dialog = new ActivityProgressDialog(activity);
        dialog.setTitle("Export database");
        dialog.setIndeterminate(false);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.show();
    }

    @Override
    protected void onProgressUpdate(final Integer... progress) {
        // Runs on the UI thread; progress[0] is the running comic count sent by onComicExported.
        dialog.setProgress(progress[0]);
    }

    @Override
    protected Void doInBackground(final String... params) {
        SharedPreferences preference = Preference.getPreference(activity);
        // A stored value that is not a constant name makes valueOf throw, and the catch falls back
        // to DEFAULT.
        String exportModeString = preference.getString(
                ChallengerViewer.PROPERTY_LIBRARY_EXPORT_MODE, LibraryExportMode.DEFAULT.name());
        LibraryExportMode exportMode;
        try {
            exportMode = LibraryExportMode.valueOf(exportModeString);
        } catch (Exception e) {
            exportMode = LibraryExportMode.DEFAULT;
        }
        // execute must be given at least one argument, the dump file path.
        File dumpFile = new File(params[0]);
        exporter = new DatabaseXmlExporter(exportMode, dumpFile);
        exporter.addListener(this);
        // Blocks until the export ends; the listener callbacks below are invoked from inside this
        // call.
        exporter.exportData();
        return null;
    }

    @Override
    public void onExportFinished(final File output) {
        CoreHelper.showToast(view, "Database exported into file: " + output.getPath());
        CoreHelper.dismissDialog(dialog);
    }

    @Override
    public void onExportFailed(final Throwable e) {
        LOG.error("Unable to dump database.", e);
        CoreHelper.showErrorToast(view, "Unable to dump database.", e);
        CoreHelper.dismissDialog(dialog);
    }

    @Override
    public void onComicExported(final Comic comic) {
        // Example: with a total of 40, the tenth comic publishes 10 and the bar shows 10 of 40.
        current++;
        publishProgress(current);
    }

    @Override
    public void onBookmarkExported(final Bookmark bookmark) {
        // Nothing to do.
    }

    @Override
    public void onCollectionExported(final Collection collection) {
        // Nothing to do.
    }

    @Override
    public void onLibraryExported(final Library library) {
        // Nothing to do.
    }

    @Override
    public void onUpdateTotalComicCount(int total) {
        dialog.setMax(total);
    }

}

/*
 * Groups three LibraryProgressItem rows, named overall, current and download. Each row is bound to
 * its own bar, detail text and header text ids, and each method forwards its call to the matching
 * row. The two constructors differ only in whether the ids are looked up in a View or in a Dialog.
 * The rows post their widget changes to the UI thread, so these methods can be called from a
 * worker thread.
 */
package org.telderia.geek.bdviewer.library.gui.progress;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import org.telderia.geek.bdviewer.R;

public final class LibraryProgressDialog
{
    private final LibraryProgressItem global;
    private final LibraryProgressItem current;
    private final LibraryProgressItem download;

    /**
     * A row whose ids are absent from currentView gets null views. LibraryProgressItem then skips
     * updates for it.
     */
    public LibraryProgressDialog(Activity activity, View currentView)
    {
        global =
                new LibraryProgressItem(currentView, R.id.progress_bar_overall,
                        R.id.progress_bar_overall_detail, R.id.progress_bar_overall_text);
        current =
                new LibraryProgressItem(currentView, R.id.progress_bar_current,
                        R.id.progress_bar_current_detail, R.id.progress_bar_current_text);
        download =
                new LibraryProgressItem(currentView, R.id.progress_bar_download,
                        R.id.progress_bar_download_detail, R.id.progress_bar_download_text);
    }

    /**
     * Same three rows as the View form, but the ids are looked up through the dialog.
     */
    public LibraryProgressDialog(Activity activity, Dialog currentView)
    {
        global =
                new LibraryProgressItem(currentView, R.id.progress_bar_overall,
                        R.id.progress_bar_overall_detail, R.id.progress_bar_overall_text);
        current =
                new LibraryProgressItem(currentView, R.id.progress_bar_current,
                        R.id.progress_bar_current_detail, R.id.progress_bar_current_text);
        download =
                new LibraryProgressItem(currentView, R.id.progress_bar_download,
                        R.id.progress_bar_download_detail, R.id.progress_bar_download_text);
    }

    public void setGlobalIndeterminate(boolean indeterminate)
    {
        global.setIndeterminate(indeterminate);
    }

    public void setCurrentIndeterminate(boolean indeterminate)
    {
        current.setIndeterminate(indeterminate);
    }

    public void setDownloadIndeterminate(boolean indeterminate)
    {
        download.setIndeterminate(indeterminate);
    }

    /**
     * Increments add to the row's own running count. Mixing them with updateGlobalProgress
     * continues from the last value set.
     */
    public void incrementGlobalProgress(int incrementBy)
    {
        global.incrementProgress(incrementBy);
    }

    public void incrementCurrentProgress(int incrementBy)
    {
        current.incrementProgress(incrementBy);
    }

    public void incrementDownloadProgress(int incrementBy)
    {
        download.incrementProgress(incrementBy);
    }

    public void updateGlobalProgress(int progress)
    {
        global.updateProgress(progress);
    }

    /**
     * The max is applied to the bar before the progress, so the new progress is not clamped to the
     * old max.
     */
    public void updateGlobalProgress(int progress, int max)
    {
        global.updateProgress(progress, max);
    }

    public void updateCurrentProgress(int progress)
    {
        current.updateProgress(progress);
    }

    public void updateCurrentProgress(int progress, int max)
    {
        current.updateProgress(progress, max);
    }

    public void updateDownloadProgress(int progress)
    {
        download.updateProgress(progress);
    }

    public void updateDownloadProgress(int progress, int max)
    {
        download.updateProgress(progress, max);
    }

    /**
     * Setting a max also resets that row's progress to zero.
     */
    public void updateGlobalMax(int max)
    {
        global.updateMax(max);
    }

    public void updateCurrentMax(int max)
    {
        current.updateMax(max);
    }

    public void updateDownloadMax(int max)
    {
        download.updateMax(max);
    }

    public void updateGlobalHeader(String status)
    {
        global.updateHeader(status);
    }

    public void updateCurrentHeader(String status)
    {
        current.updateHeader(status);
    }

    public void updateDownloadHeader(String status)
    {
        download.updateHeader(status);
    }

    /**
     * Gives callers the download row itself, so they can drive it through any LibraryProgressItem
     * method.
     */
    public LibraryProgressItem getDownloadProgressBar()
    {
        return download;
    }

    /**
     * Returns the first bar found, trying overall, then current, then download. For example, a
     * layout holding only the download bar yields that bar. The result is null when no bar id was
     * found.
     */
    public View getDisplayedView()
    {
        View rc = global.getBar();

        if (null == rc)
        {
            rc = current.getBar();
        }

        if (null == rc)
        {
            rc = download.getBar();
        }
        return rc;
    }
}

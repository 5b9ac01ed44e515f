/*
 * Wraps one progress bar together with a detail text, which shows "current/max", and a header
 * text. It keeps its own copies of current and max. The counters change on the calling thread, but
 * each widget change is posted with View.post, so it runs on the UI thread and reads the fields
 * when it runs. Bar updates are skipped unless both the bar and the detail view exist; header
 * updates need only the header view.
 */
package org.telderia.geek.bdviewer.library.gui.progress;

import android.app.Dialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class LibraryProgressItem
{
    private final ProgressBar progress;
    private final TextView    header;
    private final TextView    detail;
    /**
     * Defaults to 100 and 0. When the bar exists, the constructor replaces both with the bar's own
     * max and progress.
     */
    private int               max     = 100;
    private int               current = 0;

    public LibraryProgressItem(Dialog currentView, int progressId, int detailId, int headerId)
    {
        progress = (ProgressBar) currentView.findViewById(progressId);
        detail = (TextView) currentView.findViewById(detailId);
        header = (TextView) currentView.findViewById(headerId);

        if (null != progress)
        {
            max = progress.getMax();
            current = progress.getProgress();
        }
    }

    public LibraryProgressItem(View currentView, int progressId, int detailId, int headerId)
    {
        progress = (ProgressBar) currentView.findViewById(progressId);
        detail = (TextView) currentView.findViewById(detailId);
        header = (TextView) currentView.findViewById(headerId);

        if (null != progress)
        {
            max = progress.getMax();
            current = progress.getProgress();
        }
    }

    public void incrementProgress(final int incrementBy)
    {
        // For example, with current 3 and max 10, incrementProgress(2) sets current to 5 and shows
        // 5/10.
        current += incrementBy;
        updateProgress(current, max);
    }

    public void setIndeterminate(final boolean indeterminate)
    {
        if ((null != progress) && (null != detail))
        {
            detail.post(new Runnable()
            {
                @Override
                public void run()
                {
                    progress.setIndeterminate(indeterminate);
                    if (indeterminate)
                    {
                        // Indeterminate mode empties the count text. The next progress update
                        // fills it again.
                        detail.setText("");
                    }
                }
            });
        }
    }

    public void updateProgress(int progress)
    {
        current = progress;

        if ((null != this.progress) && (null != detail))
        {
            detail.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The runnable reads current when it runs, so when several updates are queued,
                    // each of them shows the latest value.
                    LibraryProgressItem.this.progress.setProgress(current);
                    detail.setText(current + "/" + max);
                }
            });
        }
    }

    public void updateProgress(int progress, int max)
    {
        current = progress;
        this.max = max;

        if ((null != this.progress) && (null != detail))
        {
            detail.post(new Runnable()
            {
                @Override
                public void run()
                {
                    LibraryProgressItem.this.progress.setMax(LibraryProgressItem.this.max);
                    LibraryProgressItem.this.progress.setProgress(current);
                    detail.setText(current + "/" + LibraryProgressItem.this.max);
                }
            });
        }
    }

    public void updateMax(final int max)
    {
        // A new max restarts the count at zero. For example, updateMax(40) after 12/20 shows 0/40.
        current = 0;
        this.max = max;

        if ((null != this.progress) && (null != detail))
        {
            detail.post(new Runnable()
            {
                @Override
                public void run()
                {
                    LibraryProgressItem.this.progress.setMax(LibraryProgressItem.this.max);
                    LibraryProgressItem.this.progress.setProgress(current);
                    detail.setText(current + "/" + LibraryProgressItem.this.max);
                }
            });
        }
    }

    public void updateHeader(final String status)
    {
        if (null != header)
        {
            header.post(new Runnable()
            {
                @Override
                public void run()
                {
                    header.setText(status);
                }
            });
        }
    }

    /**
     * Null when the progress id was not found at construction.
     */
    public View getBar()
    {
        return progress;
    }
}

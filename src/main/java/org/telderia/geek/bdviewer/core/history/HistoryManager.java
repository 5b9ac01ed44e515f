/*
 * Keeps the most recent HISTORY_SIZE valid HistoryInfo entries, newest first, loading them from
 * numbered preference keys when built and writing them back after each change. onFileOpened turns
 * an opened file into an entry and passes it to addHistoryInfo. addHistoryInfo either pulls an
 * equal entry out or trims the tail, puts the new entry at the head, and then calls save.
 * Preference slot 0 holds the newest entry, and the slot order follows the set's insertion order.
 */
package org.telderia.geek.bdviewer.core.history;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.FileOperationListener;
import org.telderia.geek.bdviewer.provider.Provider;

/**
 * Service to store the latest files visited by the user.
 * 
 */
public final class HistoryManager implements FileOperationListener
{
    /** Size of the history. */
    public static final int HISTORY_SIZE = 10;

    /** History information. */
    private Set<HistoryInfo> infos = null;
    
    /** Application preferences. */
    private final SharedPreferences preference;

    /**
     * Default constructor.
     * @param preference Application preferences
     */
    public HistoryManager(final SharedPreferences preference)
    {
        // preference must be assigned before init runs, because init reads every slot from it.
        this.preference = preference;
        init();
    }

    /** Remove the last item(s). */
    private void removeLast()
    {
        synchronized (infos)
        {
            // Trimming happens only when the set is full: with 10 entries, the first 9 are kept
            // and the 10th is removed, so the add that follows brings the count back to 10.
            if (infos.size() >= HISTORY_SIZE)
            {
                int count = 0;
                final Iterator<HistoryInfo> iter = infos.iterator(); 
                while (iter.hasNext())
                {
                    final HistoryInfo info = iter.next();
                    // keep room for the item added afterwards
                    if (count >= HISTORY_SIZE - 1)
                    {
                        iter.remove();
                    }
                    else
                    {
                        count++;
                    }
                }
            }
        }
    }

    /**
     * Add a new history information.
     * @param info History information
     */
    private void add(final HistoryInfo info)
    {
        final Set<HistoryInfo> old = infos;
        // LinkedHashSet keeps insertion order but cannot insert at the front, so a new set is
        // filled with the new entry first and the old entries after it.
        infos = new LinkedHashSet<HistoryInfo>();
        infos.add(info);
        infos.addAll(old);
    }

    /**
     * Add the specified history info.
     * If the set does not contains the definitive, put it on head, 
     * if the size is 10, remove the last.
     * If the set contains the info, put it on head.
     * @param info History info
     */
    public void addHistoryInfo(final HistoryInfo info)
    {
        if (info.isValid())
        {
            synchronized (infos)
            {
                // equals ignores the extra data, so an entry that differs only in extra counts as
                // present. That entry is removed without trimming, and the new one, carrying the
                // new extra, goes to the head.
                final boolean exist = infos.contains(info);
                if (exist)
                {
                    infos.remove(info);
                }
                else
                {
                    removeLast();
                }
                add(info);
            }
            save();
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public void onFileOpened(final Provider provider, final String folder, final String currentFile, final String archiveName)
    {
        final HistoryInfo info = new HistoryInfo(provider.getType().name(), folder, currentFile, archiveName);
        // The provider gets the preferences and the new entry before addHistoryInfo stores and
        // saves it.
        provider.saveProperties(preference, info);
        addHistoryInfo(info);
    }

    /** Initialize the history. */
    private void init()
    {
        infos = Collections.synchronizedSet(new LinkedHashSet<HistoryInfo>(HISTORY_SIZE));
        synchronized (infos)
        {
            for (int i = 0; i < HISTORY_SIZE; i++)
            {
                // The provider name falls back to the DEFAULT type, so isValid depends on whether
                // a folder was stored. Slots cleared by save have no folder and are skipped. A
                // slot equal to an earlier one collapses into that entry.
                final String providerName = preference.getString(ChallengerViewer.PROPERTY_PROVIDER + i, Provider.Type.DEFAULT.name());
                final String folder = preference.getString(ChallengerViewer.PROPERTY_CURRENT_FOLDER + i, null);
                final String currentFile = preference.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID + i, null);
                final String archiveName = preference.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + i, null);
                // A missing extra is read as EXTRA_EMPTY rather than null.
                final String extra = preference.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_EXTRA + i, HistoryInfo.EXTRA_EMPTY);
                final HistoryInfo info = new HistoryInfo(providerName, folder, currentFile, archiveName);
                info.setExtra(extra);
                if (info.isValid())
                {
                    infos.add(info);
                }
            }
        }
    }
    
    /** Save the history informations. */
    private void save()
    {
        final SharedPreferences.Editor editor = preference.edit();
        int count = 0;
        synchronized (infos)
        {
            // The set is iterated from the head, so the newest entry is written to slot 0.
            for (HistoryInfo info : infos)
            {
                editor.putString(ChallengerViewer.PROPERTY_PROVIDER + count, info.getProviderName());
                editor.putString(ChallengerViewer.PROPERTY_CURRENT_FOLDER + count, info.getFolder());
                editor.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID + count, info.getCurrentFile());
                editor.putString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + count, info.getArchiveName());
                editor.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_EXTRA + count, info.getExtra());
                count++;
            }
        
        }
        // The remaining slots up to HISTORY_SIZE are set to null, which removes those keys from
        // SharedPreferences. For example, with 3 entries, slots 3 to 9 are cleared, so an earlier,
        // longer history is not reloaded by init.
        while (count < HISTORY_SIZE)
        {
            editor.putString(ChallengerViewer.PROPERTY_PROVIDER + count, null);
            editor.putString(ChallengerViewer.PROPERTY_CURRENT_FOLDER + count, null);
            editor.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID + count, null);
            editor.putString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + count, null);
            editor.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_EXTRA + count, null);
            count++;
        }
        // commit writes the changes synchronously before returning.
        editor.commit();
    }
}

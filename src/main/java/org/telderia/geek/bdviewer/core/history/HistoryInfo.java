package org.telderia.geek.bdviewer.core.history;

import android.annotation.SuppressLint;

import org.telderia.geek.bdviewer.core.CoreHelper;

/**
 * Object defining an application display state.
 * The equals and hashcode methods are overridden and use all the attributes except the extra data as base.
 * 
 */
public final class HistoryInfo
{
    /** Separator used in the extra data. */
    public static final String EXTRA_SEPARATOR = " ";
    
    /** Constant returned when the extra data is empty. */
    public static final String EXTRA_EMPTY = "???";
    
    /** Name of the provider. */
    private final String providerName;
    
    /** Current folder. */
    private final String folder;
    
    /** Current file. */
    private final String currentFile;
    
    /** Archive name. */
    private final String archiveName;
    
    /** Extra data. */
    private String extra;

    /**
     * Default constructor.
     * @param providerName Name of the provider
     * @param folder Current folder
     * @param currentFile Current file
     * @param archiveName Archive name
     */
    public HistoryInfo(final String providerName, final String folder, final String currentFile, final String archiveName)
    {
        this.providerName = providerName;
        this.folder = folder;
        this.currentFile = currentFile;
        this.archiveName = archiveName;
    }

    /** @return name of the provider. */
    public String getProviderName()
    {
        return providerName;
    }

    /** @return current folder. */
    public String getFolder()
    {
        return folder;
    }

    /** @return current file. */
    public String getCurrentFile()
    {
        return currentFile;
    }

    /** @return archive name. */
    public String getArchiveName()
    {
        return archiveName;
    }

    /** @return extra history data. */
    public String getExtra()
    {
        return extra;
    }

    /**
     * Set the extra history data.
     * @param extra Extra data
     */
    public void setExtra(final String extra)
    {
        this.extra = extra;
    }

    @Override
    public int hashCode()
    {
        // CHECKSTYLE OFF: MagicNumber
        int result = 0;
        // Extra is left out so that it matches equals, and a null field hashes as 1. Entries that
        // differ only in extra hash alike and count as the same history entry.
        result = 31 * result + (providerName != null ? providerName.hashCode() : 1);
        result = 31 * result + (currentFile != null ? currentFile.hashCode() : 1);
        result = 31 * result + (folder != null ? folder.hashCode() : 1);
        result = 31 * result + (archiveName != null ? archiveName.hashCode() : 1);
        // CHECKSTYLE ON: MagicNumber
        return result;
    }

    @Override
    public boolean equals(final Object o)
    {
        boolean result = true;
        if (o != this)
        {
            if (o instanceof HistoryInfo)
            {
                final HistoryInfo ref = (HistoryInfo) o;
                // A null field matches only a null field. Extra is never compared, so a newer
                // state for the same location replaces the older one in the history set.
                result = (providerName == null && ref.providerName == null)
                        || (providerName != null && providerName.equals(ref.providerName));
                result = result && ((currentFile == null && ref.currentFile == null)
                        || (currentFile != null && currentFile.equals(ref.currentFile)));
                result = result && ((folder == null && ref.folder == null)
                        || (folder != null && folder.equals(ref.folder)));
                result = result && ((archiveName == null && ref.archiveName == null)
                        || (archiveName != null && archiveName.equals(ref.archiveName)));
            }
            else
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * Encode the specified extra value to be stored.
     * @param extra Extra data
     * @return BASE 64 value
     */
    @SuppressLint("NewApi")
    public static final String encodeExtra(final String extra)
    {
        // A null extra is stored as the EXTRA_EMPTY placeholder instead of being encoded.
        // decodeExtra turns the placeholder back into null.
        return extra != null ? CoreHelper.encodeBase64(extra) : EXTRA_EMPTY;
    }
    
    /**
     * Decode an extra value read from the storage.
     * @param extra Extra BASE 64 value
     * @return Extra value
     */
    @SuppressLint("NewApi")
    public static final String decodeExtra(final String extra)
    {
        // Null input and the placeholder both give null, so encodeExtra(null) round-trips to null.
        // Any other value is decoded as Base64.
        return !(extra == null || EXTRA_EMPTY.equals(extra)) ? CoreHelper.decodeBase64(extra) : null;
    }

    /** @return <code>true</code> if the informations are enough for the history. */
    public boolean isValid()
    {
        // Only the provider and the folder are required. The current file and the archive name may
        // be null. HistoryManager drops invalid entries both when loading and when adding.
        return providerName != null && folder != null;
    }
}

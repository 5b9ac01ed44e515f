/*
 * ProviderEntryFilter that accepts an entry only when its isFolder is true, and reports through
 * isFolderAccepted that folders are accepted.
 */
package org.telderia.geek.bdviewer.library.gui.provider;

import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;

public final class FolderProviderEntryFilter
    implements ProviderEntryFilter
{
    @Override
    public boolean isFolderAccepted()
    {
        return true;
    }

    @Override
    public boolean accept(ProviderEntry pe)
    {
        return pe.isFolder();
    }
}

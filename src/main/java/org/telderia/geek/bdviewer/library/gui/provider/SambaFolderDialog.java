/*
 * Subclass of SambaDialog whose getProviderEntryFilter returns one shared
 * FolderProviderEntryFilter, so only entries that report being folders pass.
 */
package org.telderia.geek.bdviewer.library.gui.provider;

import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.samba.SambaDialog;

public final class SambaFolderDialog
    extends SambaDialog
{
    private final static ProviderEntryFilter FOLDER_FILTER = new FolderProviderEntryFilter();

    @Override
    protected ProviderEntryFilter getProviderEntryFilter()
    {
        return FOLDER_FILTER;
    }
}

/*
 * Subclass of DropboxDialog whose getProviderEntryFilter returns one shared
 * FolderProviderEntryFilter, so only entries that report being folders pass.
 */
package org.telderia.geek.bdviewer.library.gui.provider;

import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.dropbox.DropboxDialog;

public final class DropboxFolderDialog
    extends DropboxDialog
{
    private final static ProviderEntryFilter FOLDER_FILTER = new FolderProviderEntryFilter();

    @Override
    protected ProviderEntryFilter getProviderEntryFilter()
    {
        return FOLDER_FILTER;
    }
}

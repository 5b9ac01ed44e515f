/*
 * Subclass of DriveDialog whose getProviderEntryFilter returns one shared
 * FolderProviderEntryFilter, so only entries that report being folders pass.
 */
package org.telderia.geek.bdviewer.library.gui.provider;

import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.drive.DriveDialog;

public final class DriveFolderDialog
    extends DriveDialog
{
    private final static ProviderEntryFilter FOLDER_FILTER = new FolderProviderEntryFilter();

    @Override
    protected ProviderEntryFilter getProviderEntryFilter()
    {
        return FOLDER_FILTER;
    }
}

/*
 * Subclass of OPDSDialog whose getProviderEntryFilter returns one shared
 * FolderProviderEntryFilter, so only entries that report being folders pass.
 */
package org.telderia.geek.bdviewer.library.gui.provider;

import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.opds.OPDSDialog;

public final class OPDSFolderDialog
    extends OPDSDialog
{
    private final static ProviderEntryFilter FOLDER_FILTER = new FolderProviderEntryFilter();

    @Override
    protected ProviderEntryFilter getProviderEntryFilter()
    {
        return FOLDER_FILTER;
    }
}

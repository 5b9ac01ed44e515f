/*
 * Subclass of FtpDialog whose getProviderEntryFilter returns one shared FolderProviderEntryFilter,
 * so only entries reporting being folders pass.
 */
package org.telderia.geek.bdviewer.library.gui.provider;

import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.ftp.FtpDialog;

public final class FtpFolderDialog
    extends FtpDialog
{
    private final static ProviderEntryFilter FOLDER_FILTER = new FolderProviderEntryFilter();

    @Override
    protected ProviderEntryFilter getProviderEntryFilter()
    {
        return FOLDER_FILTER;
    }
}

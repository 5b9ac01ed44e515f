/*
 * Subclass of SFtpDialog whose getProviderEntryFilter returns one shared
 * FolderProviderEntryFilter, so only entries that report being folders pass.
 */
package org.telderia.geek.bdviewer.library.gui.provider;

import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.sftp.SFtpDialog;

public final class SFtpFolderDialog
    extends SFtpDialog
{
    private final static ProviderEntryFilter FOLDER_FILTER = new FolderProviderEntryFilter();

    @Override
    protected ProviderEntryFilter getProviderEntryFilter()
    {
        return FOLDER_FILTER;
    }
}

/*
 * Filter over ComicItem that keeps an item only while isAlreadyRead is false, so read comics are
 * dropped.
 */
package org.telderia.geek.bdviewer.library.gui.filter;

import org.telderia.geek.bdviewer.core.Filter;
import org.telderia.geek.bdviewer.library.gui.ComicItem;

public final class HideReadComicFilter
    implements Filter<ComicItem>
{
    @Override
    public boolean keep(ComicItem toCheck)
    {
        return !toCheck.isAlreadyRead();
    }
}

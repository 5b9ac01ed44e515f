/*
 * Filter over ComicGroup that keeps only groups whose isStartedAndNotFinished is true, that is,
 * groups still being read.
 */
package org.telderia.geek.bdviewer.library.gui.filter;

import org.telderia.geek.bdviewer.core.Filter;
import org.telderia.geek.bdviewer.library.gui.ComicGroup;

public final class KeepCurrentReadCollectionFilter
    implements Filter<ComicGroup>
{
    @Override
    public boolean keep(ComicGroup toCheck)
    {
        return toCheck.isStartedAndNotFinished();
    }
}

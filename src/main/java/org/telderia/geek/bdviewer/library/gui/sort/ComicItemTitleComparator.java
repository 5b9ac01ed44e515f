/*
 * Orders comic items by title and can reverse that order. compare swaps its arguments when
 * inverted, pushes items with no title to one end, and passes two present titles to the shared
 * WindowsExplorerFilenameComparator instance.
 */
package org.telderia.geek.bdviewer.library.gui.sort;

import java.util.Comparator;

import org.telderia.geek.bdviewer.core.WindowsExplorerFilenameComparator;
import org.telderia.geek.bdviewer.library.gui.ComicItem;

/**
 * Generic comparator for {@link ComicItem} based on title.
 */
public final class ComicItemTitleComparator implements Comparator<ComicItem> {

    /**
     * Set once; when true, compare treats its arguments in reverse order.
     */
    private final boolean inverted;

    /**
     * Default constructor.
     *
     * @param inverted
     *            {@code true} if the comparison is inverted, {@code false} otherwise.
     */
    public ComicItemTitleComparator(final boolean inverted) {
        this.inverted = inverted;
    }

    @Override
    public int compare(final ComicItem paramItem1, final ComicItem paramItem2) {
        ComicItem item1;
        ComicItem item2;
        int result = 0;

        if (this.inverted) {
            item1 = paramItem2;
            item2 = paramItem1;
        } else {
            item1 = paramItem1;
            item2 = paramItem2;
        }

        // A missing second item or title gives -1 regardless of the first. Without inversion,
        // titled items therefore sort before untitled ones.
        if ((item2 == null) || (item2.getTitle() == null)) {
            result = -1;
        } else {
            if ((item1 == null) || (item1.getTitle() == null)) {
                result = 1;
            } else {
                // Both titles are known to be non-null at this point.
                result = WindowsExplorerFilenameComparator.INSTANCE.compare(item1.getTitle(), item2.getTitle());
            }
        }

        return result;
    }

}

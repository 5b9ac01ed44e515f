/*
 * Orders folder view nodes by title and can reverse that order. compare swaps its arguments when
 * inverted, sends nodes lacking a title to one end, and passes two present titles to the shared
 * WindowsExplorerFilenameComparator instance.
 */
package org.telderia.geek.bdviewer.library.gui.sort;

import java.util.Comparator;

import org.telderia.geek.bdviewer.core.WindowsExplorerFilenameComparator;
import org.telderia.geek.bdviewer.library.gui.FolderViewNode;

/**
 * Generic comparator for {@link FolderViewNode} based on title.
 */
public final class FolderViewNodeTitleComparator implements Comparator<FolderViewNode> {

    /**
     * Fixed at construction; when true every comparison uses swapped arguments.
     */
    private final boolean inverted;

    /**
     * Default constructor.
     * 
     * @param inverted
     *            {@code true} if the comparison is inverted, {@code false} otherwise.
     */
    public FolderViewNodeTitleComparator(final boolean inverted) {
        this.inverted = inverted;
    }

    @Override
    public int compare(final FolderViewNode paramItem1, final FolderViewNode paramItem2) {
        FolderViewNode item1;
        FolderViewNode item2;
        int result = 0;

        if (this.inverted) {
            item1 = paramItem2;
            item2 = paramItem1;
        } else {
            item1 = paramItem1;
            item2 = paramItem2;
        }

        // A missing second node or title returns -1 even if the first is missing as well. Without
        // inversion this puts titled nodes before untitled ones, and inversion moves untitled
        // nodes first.
        if ((item2 == null) || (item2.getTitle() == null)) {
            result = -1;
        } else {
            if ((item1 == null) || (item1.getTitle() == null)) {
                result = 1;
            } else {
                // Reached only when both titles are present.
                result = WindowsExplorerFilenameComparator.INSTANCE.compare(item1.getTitle(), item2.getTitle());
            }
        }

        return result;
    }

}

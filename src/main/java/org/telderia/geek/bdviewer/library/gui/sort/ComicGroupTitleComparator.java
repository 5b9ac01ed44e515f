/*
 * Orders comic groups by title and can reverse that order. compare swaps its arguments when
 * inverted, places groups with no title at one end, and passes two present titles to the shared
 * WindowsExplorerFilenameComparator instance.
 */
package org.telderia.geek.bdviewer.library.gui.sort;

import java.util.Comparator;

import org.telderia.geek.bdviewer.core.WindowsExplorerFilenameComparator;
import org.telderia.geek.bdviewer.library.gui.ComicGroup;

/**
 * Generic comparator for {@link ComicGroup} based on title.
 */
public final class ComicGroupTitleComparator implements Comparator<ComicGroup> {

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
    public ComicGroupTitleComparator(final boolean inverted) {
        this.inverted = inverted;
    }

    @Override
    public int compare(final ComicGroup paramItem1, final ComicGroup paramItem2) {
        ComicGroup item1;
        ComicGroup item2;
        int result = 0;

        if (this.inverted) {
            item1 = paramItem2;
            item2 = paramItem1;
        } else {
            item1 = paramItem1;
            item2 = paramItem2;
        }

        // A missing second group or title returns -1 even if the first is missing too. So without
        // inversion, titled groups come before untitled ones, and with inversion they come after.
        if ((item2 == null) || (item2.getTitle() == null)) {
            result = -1;
        } else {
            if ((item1 == null) || (item1.getTitle() == null)) {
                result = 1;
            } else {
                // Only reached when both titles are non-null.
                result = WindowsExplorerFilenameComparator.INSTANCE.compare(item1.getTitle(), item2.getTitle());
            }
        }

        return result;
    }

}

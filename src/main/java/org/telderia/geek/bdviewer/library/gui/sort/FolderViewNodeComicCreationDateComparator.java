/*
 * Orders folder view nodes by the creation date of their last comic in descending order, with
 * lower-cased titles as tie-breaker. compare swaps its arguments when inverted, settles nodes with
 * a missing node or date first, and then compares dates and, on equal dates, titles.
 */
package org.telderia.geek.bdviewer.library.gui.sort;

import java.util.Comparator;

import org.telderia.geek.bdviewer.library.gui.FolderViewNode;

/**
 * Generic comparator for {@link FolderViewNode} based on comic creation date.
 */
public final class FolderViewNodeComicCreationDateComparator implements Comparator<FolderViewNode> {

    /**
     * When true, compare swaps its arguments, which reverses the date order and brings undated
     * nodes to the front.
     */
    private final boolean inverted;

    /**
     * Default constructor.
     * 
     * @param inverted
     *            {@code true} if the comparison is inverted, {@code false} otherwise.
     */
    public FolderViewNodeComicCreationDateComparator(final boolean inverted) {
        super();
        this.inverted = inverted;
    }

    @Override
    public int compare(final FolderViewNode paramItem1, final FolderViewNode paramItem2) {
        FolderViewNode item1 = paramItem1;
        FolderViewNode item2 = paramItem2;

        int result;

        if (this.inverted) {
            item1 = paramItem2;
            item2 = paramItem1;
        }

        // Two missing dates compare as 0. Only the second missing gives -1, so dated nodes come
        // before undated ones unless inverted.
        if ((item2 == null) || (item2.getLastComicCreationDate() == null)) {
            result = ((item1 == null) || (item1.getLastComicCreationDate() == null)) ? 0 : -1;
        } else {
            if ((item1 == null) || (item1.getLastComicCreationDate() == null)) {
                result = 1;
            } else {
                // Reverse sort
                result = item2.getLastComicCreationDate().compareTo(item1.getLastComicCreationDate());

                // For equal dates the inverted branch swaps back, so titles always come out
                // ascending regardless of inverted; for "a" and "b", compare(a, b) is negative in
                // both modes. Titles must be non-null.
                if (result == 0) {
                    if (this.inverted) {
                        result = item2.getTitle().toLowerCase().compareTo(item1.getTitle().toLowerCase());
                    } else {
                        result = item1.getTitle().toLowerCase().compareTo(item2.getTitle().toLowerCase());
                    }
                }
            }
        }

        return result;
    }

}

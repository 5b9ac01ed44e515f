/*
 * Orders comic groups by their own creation date in descending order, with lower-cased titles
 * breaking ties. compare swaps its arguments when inverted is set. It then resolves missing groups
 * or missing dates, compares the dates, and falls back to titles only when the dates are equal.
 */
package org.telderia.geek.bdviewer.library.gui.sort;

import java.util.Comparator;

import org.telderia.geek.bdviewer.library.gui.ComicGroup;

/**
 * Generic comparator for {@link ComicGroup} based on creation date.
 */
public final class ComicGroupCreationDateComparator implements Comparator<ComicGroup> {

    /**
     * When true, compare reverses its arguments, which flips the date order and the placement of
     * groups without a date.
     */
    private final boolean inverted;

    /**
     * Default constructor.
     * 
     * @param inverted
     *            {@code true} if the comparison is inverted, {@code false} otherwise.
     */
    public ComicGroupCreationDateComparator(final boolean inverted) {
        super();
        this.inverted = inverted;
    }

    @Override
    public int compare(final ComicGroup paramItem1, final ComicGroup paramItem2) {
        ComicGroup item1 = paramItem1;
        ComicGroup item2 = paramItem2;

        int result;

        if (this.inverted) {
            item1 = paramItem2;
            item2 = paramItem1;
        }

        // Two missing dates are equal (0). A missing second date alone gives -1, which puts the
        // dated group first when not inverted.
        if ((item2 == null) || (item2.getCreationDate() == null)) {
            result = ((item1 == null) || (item1.getCreationDate() == null)) ? 0 : -1;
        } else {
            if ((item1 == null) || (item1.getCreationDate() == null)) {
                result = 1;
            } else {
                // Reverse sort
                result = item2.getCreationDate().compareTo(item1.getCreationDate());

                // On a date tie the title branch undoes the earlier swap, so ties always end up
                // ascending by title whether or not inverted is set; titles must not be null.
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

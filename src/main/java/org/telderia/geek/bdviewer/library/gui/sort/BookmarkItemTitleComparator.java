/*
 * Orders bookmark items by their page-to-load value, not by title, and can reverse that order.
 * compare swaps its two arguments when the inverted flag is set. It then places items with no page
 * at one end. When both pages are present, it passes them to the shared
 * WindowsExplorerFilenameComparator instance.
 */
package org.telderia.geek.bdviewer.library.gui.sort;

import java.util.Comparator;

import org.telderia.geek.bdviewer.core.WindowsExplorerFilenameComparator;
import org.telderia.geek.bdviewer.library.gui.BookmarkItem;

/**
 * Generic comparator for {@link BookmarkItem} based on title.
 */
public final class BookmarkItemTitleComparator implements Comparator<BookmarkItem> {

    /**
     * Set once in the constructor; when true, compare works on its arguments in swapped order,
     * which reverses both the page order and where missing entries go.
     */
    private final boolean inverted;

    /**
     * Default constructor.
     * 
     * @param inverted
     *            {@code true} if the comparison is inverted, {@code false} otherwise.
     */
    public BookmarkItemTitleComparator(final boolean inverted) {
        this.inverted = inverted;
    }

    @Override
    public int compare(final BookmarkItem paramItem1, final BookmarkItem paramItem2) {
        BookmarkItem item1;
        BookmarkItem item2;
        int result = 0;

        // Swapping the references before any test means the inverted comparator is exactly the
        // plain one called with (b, a).
        if (this.inverted) {
            item1 = paramItem2;
            item2 = paramItem1;
        } else {
            item1 = paramItem1;
            item2 = paramItem2;
        }

        // A missing second item or page gives -1 even when the first is also missing. So without
        // inversion, entries that have a page come before entries that lack one.
        if ((item2 == null) || (item2.getPageToLoad() == null)) {
            result = -1;
        } else {
            if ((item1 == null) || (item1.getPageToLoad() == null)) {
                result = 1;
            } else {
                // Reached only when both pages are non-null.
                result = WindowsExplorerFilenameComparator.INSTANCE.compare(item1.getPageToLoad(), item2.getPageToLoad());
            }
        }

        return result;
    }

}

package org.telderia.geek.bdviewer.library.gui;

import android.graphics.Bitmap;

import java.text.DateFormat;
import java.util.Date;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.provider.Provider;

/**
 * This represents a comic.
 */
public final class ComicItem {

    /**
     * The style is taken from the default locale when the class loads. ComicGroup uses this same
     * instance for its dates.
     */
    public static final DateFormat DATE_FORMAT = DateFormat.getDateInstance(DateFormat.LONG);
    /**
     * These strings are read once, at class load, and need ChallengerViewer's context to exist by
     * then.
     */
    private static String POSITION = ChallengerViewer.getContext().getString(R.string.library_stats_position) + " ";
    private static String STAT_PAGE_COUNT = " " + ChallengerViewer.getContext().getString(R.string.library_stats_page_count);
    private static String STAT_PAGES_COUNT = " "+ ChallengerViewer.getContext().getString(R.string.library_stats_pages_count);
    public static final String STAT_ITEM_DATE = ChallengerViewer.getContext().getString(R.string.library_stats_item_date) + " ";
    public static final String STAT_LAST_ITEM_DATE = ChallengerViewer.getContext().getString(R.string.library_stats_last_item_date) + " ";

    private final long comicId;
    private final String title;
    private final String path;
    private final String pageToLoad;
    private final int pageCount;
    private final int currentPageIndex;
    private final String firstPage;
    private final Provider.Type providerType;
    private final String providerExtra;
    private Date creationDate;
    private boolean isAlreadyRead;
    private boolean bookmarked;

    /**
     * Constructor.
     * @param comicId comicId
     * @param title title of the comic
     * @param path path to browse the content
     * @param pageToLoad page to load
     * @param firstPage path of the first page
     * @param currentPageIndex index of the current page index
     * @param pageCount page count
     * @param providerType provider type
     * @param providerExtra extra information that the provider can use to parse the file
     * @param creationDate comic creation date
     * @param isAlreadyRead comic read status
     * @param bookmarked comic bookmark status
     */
    public ComicItem(final long comicId, final String title, final String path, final String pageToLoad,
            final String firstPage, final int currentPageIndex, final int pageCount, final Provider.Type providerType,
            final String providerExtra, final Date creationDate, final boolean isAlreadyRead, final boolean bookmarked) {
        this.comicId = comicId;
        this.title = title;
        this.path = path;
        this.currentPageIndex = currentPageIndex;
        this.pageToLoad = pageToLoad;
        this.firstPage = firstPage;
        this.pageCount = pageCount;
        this.providerType = providerType;
        this.providerExtra = providerExtra;
        this.creationDate = creationDate;
        this.isAlreadyRead = isAlreadyRead;
        this.bookmarked = bookmarked;
    }

    /**
     * @return title of the {@link ComicItem}
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the page path to browse the content of the comic
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the pageToLoad to load last position in the comic
     */
    public String getPageToLoad() {
        return pageToLoad;
    }

    /**
     * @return the path of the first page
     */
    public String getFirstPage() {
        return firstPage;
    }

    /**
     * @return the isAlreadyRead flag
     */
    public boolean isAlreadyRead() {
        return isAlreadyRead;
    }

    /**
     * Force the already read flag.
     * @param isAlreadyRead the isAlreadyRead to set
     */
    public void setAlreadyRead(final boolean isAlreadyRead) {
        // Only this item's flag changes. A ComicGroup holding it keeps its cached read status
        // until clearReadStatus is called.
        this.isAlreadyRead = isAlreadyRead;
    }

    /**
     * @return a description of page count
     */
    public String getPageCountDescription() {
        final String pageCountDescription;
        // With no page count (0 or negative) the description is empty, even if a position is
        // known.
        if (pageCount > 0) {
            if (currentPageIndex > 0) {
                // With currentPageIndex 5 and pageCount 20 this gives POSITION + "5/20" +
                // STAT_PAGES_COUNT. With pageCount 1 the singular text is used.
                pageCountDescription = POSITION + currentPageIndex + "/" + pageCount + (pageCount > 1 ? STAT_PAGES_COUNT : STAT_PAGE_COUNT);
            } else {
                // Index 0 means no position is shown, so only the count appears, e.g. "20" +
                // STAT_PAGES_COUNT.
                pageCountDescription = pageCount + (pageCount > 1 ? STAT_PAGES_COUNT : STAT_PAGE_COUNT);
            }
        } else {
            pageCountDescription = "";
        }
        return pageCountDescription;
    }

    /**
     * @return a description of the item date
     */
    public String getItemDateDescription() {
        return STAT_ITEM_DATE + DATE_FORMAT.format(creationDate);
    }

    /**
     * @return the comicId
     */
    public long getComicId() {
        return comicId;
    }

    /**
     * @return the provider
     */
    public Provider.Type getProviderType() {
        return providerType;
    }

    /**
     * @return the providerExtra
     */
    public String getProviderExtra() {
        return providerExtra;
    }

    /**
     * @return comic cover
     */
    public Bitmap getCover(final LibraryDBHelper dbHelper) {
        if (dbHelper != null) {
            // The cover is not kept here; each call queries the helper again.
            return dbHelper.findComicCover(comicId);
        }
        return null;
    }

    /**
     * @return the creationDate
     */
    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * @return true if current page index is not 0 and the comic is not read
     */
    public boolean isStartedAndNotFinished() {
        // Index 0 does not count as started, and a comic marked read is never "started and not
        // finished", whatever its page index.
        return currentPageIndex > 0 && !isAlreadyRead();
    }

    /**
     * @return the bookmarked
     */
    public boolean isBookmarked() {
        return bookmarked;
    }

    /**
     * @param bookmarked the bookmarked to set
     */
    public void setBookmarked(final boolean bookmarked) {
        this.bookmarked = bookmarked;
    }
}

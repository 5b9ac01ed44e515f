package org.telderia.geek.bdviewer.library.gui;

import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;

/**
 * This class represents a group of comics.
 * It's used like a folder in the filesystem.
 */
public final class ComicGroup {

    /**
     * Both strings are read once, when the class loads, so ChallengerViewer's context must already
     * exist by then. A later change of language is not picked up.
     */
    private static String STAT_ITEM_COUNT = " " + ChallengerViewer.getContext().getString(R.string.library_stats_item_count);
    private static String STAT_ITEMS_COUNT = " " + ChallengerViewer.getContext().getString(R.string.library_stats_items_count);

    private final List<Long> collectionIds;
    private final String title;
    private int itemCount;
    private final Date creationDate;
    private final List<ComicItem> comics;
    private Date lastComicCreationDate; // Creation date of the most recent comic
    private int readComicCount = -1;
    private Boolean isAlreadyRead = null;
    private Boolean isStartedAndNotFinished = null;
    private ComicItem childForCover = null;

    /**
     * Constructor.
     * @param collectionIds collection identifiers
     * @param title title
     * @param itemCount item count that can be different from {@link ComicGroup#getComicCount()}
     */
    public ComicGroup(final List<Long> collectionIds, final String title, final int itemCount, final Date creationDate) {
        this.collectionIds = collectionIds;
        // Only one trailing separator is dropped: "Comics/Manga/" becomes "Comics/Manga", and
        // "a//" becomes "a/".
        if (title != null && title.endsWith(File.separator)) {
            this.title = title.substring(0, title.length() - 1);
        } else {
            this.title = title;
        }
        this.itemCount = itemCount;
        this.creationDate = creationDate;
        // Code that iterates this synchronized list must hold the list's own lock. That is why the
        // loops below synchronize on comics.
        comics = Collections.synchronizedList(new ArrayList<ComicItem>());
    }

    /**
     * @param alternateTitle set a different title
     * @return a copy of this object
     */
    public ComicGroup copy(final String alternateTitle) {
        // The copy gets the same collectionIds list reference, the item count and the creation
        // date. It starts with no comics, no newest date and no cached read status.
        return new ComicGroup(collectionIds, alternateTitle, itemCount, creationDate);
    }

    /**
     * @return the title of the group
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the number of comics this group contains
     */
    public String getItemCountDescription() {
        // Only counts above 1 use the plural text, so 0 and 1 both use the singular one. For
        // example, 3 gives "3" + STAT_ITEMS_COUNT.
        final String itemCountDescription = itemCount + (itemCount > 1 ? STAT_ITEMS_COUNT : STAT_ITEM_COUNT);
        return itemCountDescription;
    }

    /**
     * @return a description of the item date
     */
    public String getItemDateDescription() {
        final String itemDateDescription = ComicItem.STAT_ITEM_DATE + ComicItem.DATE_FORMAT.format(creationDate);
        return itemDateDescription;
    }

    /**
     * @return a description of the item date of the most recent comic of the group
     */
    public String getLastComicItemDateDescription() {
        String itemDateDescription = null;
        if (lastComicCreationDate != null) {
            itemDateDescription = ComicItem.STAT_LAST_ITEM_DATE + ComicItem.DATE_FORMAT.format(lastComicCreationDate);
        }
        return itemDateDescription;
    }

    /**
     * Add a comic to this group.<br/>
     * Keep tracks of comic creation date.
     * @param comic comic to add the group
     */
    public void addComic(final ComicItem comic) {
        comics.add(comic);
        final Date comicDate = comic.getCreationDate();
        // The first comic's date is taken even when it is null, and the next comic then replaces
        // it. After that, a null date never replaces a known one. The cached read status is not
        // reset here; clearReadStatus does that.
        if (lastComicCreationDate == null || (comicDate != null && comicDate.after(lastComicCreationDate))) {
            lastComicCreationDate = comicDate;
        }
    }

    /**
     * Sort comics.
     * @param comparator comparator to use
     */
    public void sort(final Comparator<ComicItem> comparator) {
        // The lock keeps the locked iterations elsewhere in this class from running while the list
        // is reordered.
        synchronized (comics) {
            Collections.sort(comics, comparator);
        }
    }

    /**
     * @return the number of {@link ComicItem} this group contains
     */
    public int getComicCount() {
        return comics.size();
    }

    /**
     * Get a comic thanks to its index.
     * @param index index of the comic to get
     * @return the comic
     */
    public ComicItem getComic(final int index) {
        return comics.get(index);
    }

    /**
     * Get a comic thanks to its identifier.
     * @param comicId identifier of the comic to get
     * @return the comic
     */
    public ComicItem getComicFromComicId(final long comicId) {
        if (comics != null) {
            for (final ComicItem comic : comics) {
                if (comic != null && comic.getComicId() == comicId) {
                    return comic;
                }
            }
        }
        return null;
    }

    /**
     * Remove from this groupe the comic that matches a given comic identifier.
     * @param comicId identifier of the comic to remove
     */
    public void removeComic(final long comicId) {
        if (comics != null) {
            for (final Iterator<ComicItem> iterator = comics.iterator(); iterator.hasNext();) {
                final ComicItem comic = iterator.next();
                if (comic != null && comic.getComicId() == comicId) {
                    // Forget the cover source so that the next getCover call searches again
                    // instead of using a removed comic.
                    if (childForCover == comic) {
                        childForCover = null;
                    }
                    iterator.remove();
                    // Only the first comic with this identifier is removed. The displayed count
                    // drops by one to match.
                    itemCount--;
                    return;
                }
            }
        }
    }

    /**
     * Retrieve the cover of the first comic with a cover found.
     * @return comic cover
     */
    public Bitmap getCover(final LibraryDBHelper helper) {
        ComicItem currentChildForCover = null;
        Bitmap cover = null;
        // Once a cover source is cached it is asked even when helper is null, and ComicItem
        // returns no cover in that case.
        if (childForCover != null) {
            cover = childForCover.getCover(helper);
        } else if (helper != null) {
            synchronized (comics) {
                for (final ComicItem currentItem : comics) {
                    currentChildForCover = currentItem;
                    final Bitmap currentCover = currentItem.getCover(helper);
                    if (currentCover != null) {
                        cover = currentCover;
                        childForCover = currentItem;
                        break;
                    }
                }
            }
            // After a break this is the item that had a cover. If no item had one, it is the last
            // item scanned. Either way, later calls ask only that item until clearReadStatus or
            // its removal clears it. An empty group leaves it null, so the next call scans again.
            childForCover = currentChildForCover;
        }
        return cover;
    }

    /**
     * Check if every item of this group has been read.
     * @return true if every item of this group has been read
     */
    public boolean isAlreadyRead() {
        boolean tempAlreadyRead;
        // A null cache means not computed yet. setAlreadyRead fills it and clearReadStatus empties
        // it.
        if (isAlreadyRead != null) {
            tempAlreadyRead = isAlreadyRead;
        } else {
            // An empty group, or one holding only null entries, counts as read.
            tempAlreadyRead = true;
            synchronized (comics) {
                for (final ComicItem comic : comics) {
                    if (comic != null && !comic.isAlreadyRead()) {
                        tempAlreadyRead = false;
                        break;
                    }
                }
            }
            isAlreadyRead = tempAlreadyRead;
        }
        return tempAlreadyRead;
    }

    /**
     * Set all the contained items as readed.
     * @param newAlreadyRead set to true to be sure all contained items are read
     */
    public void setAlreadyRead(final boolean newAlreadyRead) {
        isAlreadyRead = newAlreadyRead;
        synchronized (comics) {
            for (final ComicItem comic : comics) {
                comic.setAlreadyRead(newAlreadyRead);
            }
            // Every item now has the same flag, so the count follows without another scan.
            readComicCount = newAlreadyRead ? comics.size() : 0;
        }
    }

    /**
     * Clear all the read status fields.
     */
    public void clearReadStatus() {
        // -1 and null mark each cache as not computed. Clearing childForCover makes the next
        // getCover scan again.
        readComicCount = -1;
        isAlreadyRead = null;
        isStartedAndNotFinished = null;
        childForCover = null;
    }

    /**
     * @return the number of read comics
     */
    public int getReadComicCount() {
        int tempComicCount;
        // -1 is the "not computed" marker. Any count, including 0, is cached.
        if (readComicCount != -1) {
            tempComicCount = readComicCount;
        } else {
            tempComicCount = 0;
            synchronized (comics) {
                for (final ComicItem comic : comics) {
                    if (comic != null && comic.isAlreadyRead()) {
                        tempComicCount++;
                    }
                }
            }
            readComicCount = tempComicCount;
        }
        return tempComicCount;
    }

    /**
     * Clean the comics list.
     */
    public void clean() {
        // The caches are reset so that counts of the removed comics are not reported. itemCount
        // and lastComicCreationDate are kept.
        comics.clear();
        clearReadStatus();
    }

    /**
     * @return the creationDate
     */
    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * @return the collectionIds
     */
    public List<Long> getCollectionIds() {
        return collectionIds;
    }

    /**
     * @return the lastComicCreationDate
     */
    public Date getLastComicCreationDate() {
        return lastComicCreationDate;
    }

    /**
     * @return true if one of the item is started and not finished
     */
    public boolean isStartedAndNotFinished() {
        boolean tempStartedAndNotFinished;
        if (isStartedAndNotFinished != null) {
            tempStartedAndNotFinished = isStartedAndNotFinished;
        } else {
            // An empty group is never "started and not finished".
            tempStartedAndNotFinished = false;
            synchronized (comics) {
                for (final ComicItem comic : comics) {
                    if (comic != null && comic.isStartedAndNotFinished()) {
                        tempStartedAndNotFinished = true;
                        break;
                    }
                }
            }
            isStartedAndNotFinished = tempStartedAndNotFinished;
        }
        return tempStartedAndNotFinished;
    }

}

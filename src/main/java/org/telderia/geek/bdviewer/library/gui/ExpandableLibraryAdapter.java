/*
 * Feeds an expandable list with comic groups as parent rows and their comics as child rows,
 * reusing inflated rows through a holder stored in each view's tag. The constructor opens a
 * database helper, and both row builders pass it to the cover lookups; close clears it, and
 * finalize closes it if close was never called. A first-letter index built once from the group
 * titles drives the section indexer methods used for fast scrolling. The mutation methods change
 * read status or remove entries in the shared group list in place, and none of them calls
 * notifyDataSetChanged.
 */
package org.telderia.geek.bdviewer.library.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.ImageCache;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.option.AlreadyReadOverlay;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;

/**
 * Adapter class used to display content in expandable list view. Content are stored as item in a list of
 * {@link ComicGroup} instance. A {@link ComicGroup} instance can contains as many {@link ComicItem} as
 * needed.
 */
public final class ExpandableLibraryAdapter extends BaseExpandableListAdapter implements SectionIndexer
{
    /** The class logger. */
    private static final Logger LOG = LoggerBuilder.getLogger(ExpandableLibraryAdapter.class.getName());

    /** The comic group list. */
    private final List<ComicGroup> groups;

    /** The cover width. */
    private final int coverWidth;

    /** The cover height. */
    private final int coverHeight;

    /** The layout inflater created from context. */
    private final LayoutInflater inflater;

    /** The text color use for textview. */
    private final int textColor;

    /** Quick access map from first letter to position in the list. */
    private final Map<String, Integer> quickAccess = new HashMap<String, Integer>();

    /** Sorted quick access sections. */
    private String[] quickAccessPosition;

    /** The database helper used to retrieve cover for library item. */
    private LibraryDBHelper dbHelper = LibraryDBHelper.getInstance();

    /**
     * Build an adapter instance.
     * 
     * @param context
     *            the application context.
     * @param newComicGroups
     *            the {@link ComicGroup} list used to display data.
     * @param cWidth
     *            the comic cover item width.
     * @param cHeight
     *            the comic cover item height.
     */
    public ExpandableLibraryAdapter(final Context context, final List<ComicGroup> newComicGroups,
            final int cWidth, final int cHeight)
    {
        // The helper must be open before any row is built, because getChildView and getGroupView
        // hand it to getCover.
        this.dbHelper.open();
        this.inflater = LayoutInflater.from(context);
        this.groups = newComicGroups;
        this.coverWidth = cWidth;
        this.coverHeight = cHeight;
        // The theme color is resolved once here and applied only when a row is first inflated, not
        // on every bind.
        this.textColor = CoreHelper.getTextColorFromTheme(context);
        // The index is built only here, so it describes the group list as it is at construction
        // time.
        generateQuickAccessMap(newComicGroups);
    }

    /**
     * Generate the quick access map.
     */
    private void generateQuickAccessMap(final List<ComicGroup> newComicGroups)
    {
        // A null list leaves the map empty, so the sections array below ends up empty rather than
        // null.
        if (newComicGroups != null)
        {
            int index = 0;
            for (final ComicGroup group : newComicGroups)
            {
                // Groups with a null or empty title get no section entry of their own.
                final String title = group.getTitle();
                if (title != null && title.length() > 0)
                {
                    // The letter is upper-cased so "alpha" and "Avatar" share section "A". For
                    // titles "alpha", "Beta", "avatar" at indexes 0, 1, 2, the map becomes A→0,
                    // B→1. The later "avatar" does not overwrite A, because only the first group
                    // seen for a letter is kept.
                    String letter = title.substring(0, 1);
                    letter = letter.toUpperCase();
                    if (this.quickAccess.get(letter) == null)
                    {
                        this.quickAccess.put(letter, Integer.valueOf(index));
                    }
                }
                // The index advances for every group, including those with no title, so each
                // stored value is a real position in the list.
                index++;
            }
        }

        // The sections are sorted so that section index i is the i-th letter in alphabetical
        // order. getSectionForPosition also depends on this order for its binary search.
        this.quickAccessPosition = this.quickAccess.keySet().toArray(new String [0]);
        if (this.quickAccessPosition != null)
        {
            Arrays.sort(this.quickAccessPosition);
        }
    }

    @Override
    public Object getChild(final int groupPosition, final int childPosition)
    {
        return this.groups.get(groupPosition).getComic(childPosition);
    }

    @Override
    public long getChildId(final int groupPosition, final int childPosition)
    {
        // Child ids are just positions inside their group, so they repeat across groups.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition,
            final int childPosition,
            final boolean isLastChild,
            final View convertView,
            final ViewGroup parent)
    {
        ViewHolder holder;
        View newConvertView = convertView;

        // A row is inflated only when there is no view to recycle. Its sub-views are looked up
        // once and kept in the holder stored as the tag, so recycled rows skip findViewById.
        if (newConvertView == null)
        {
            holder = new ViewHolder();

            newConvertView = this.inflater.inflate(R.layout.library_row, null);

            holder.cover = (ImageView) newConvertView.findViewById(R.id.comic_cover);
            // Every cover view gets the same fixed size passed to the constructor, whatever the
            // size of the bitmap.
            holder.cover.setLayoutParams(new RelativeLayout.LayoutParams(this.coverWidth, this.coverHeight));
            holder.title = (TextView) newConvertView.findViewById(R.id.comic_text1);
            holder.countDescription = (TextView) newConvertView.findViewById(R.id.comic_text2);
            holder.dateDescription = (TextView) newConvertView.findViewById(R.id.comic_text3);
            // Only the secondary lines take the theme color; the title keeps the color set by the
            // layout.
            holder.countDescription.setTextColor(this.textColor);
            holder.dateDescription.setTextColor(this.textColor);

            newConvertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) newConvertView.getTag();
        }

        // A recycled row still shows the previous item's bitmap. If its drawable is no longer
        // visible, that bitmap is handed back to ImageCache before the new cover replaces it.
        BitmapDrawable drawable = (BitmapDrawable) holder.cover.getDrawable();
        if (drawable != null && !drawable.isVisible())
        {
            Bitmap previewBitmap = drawable.getBitmap();
            if (previewBitmap != null)
            {
                ImageCache.getInstance().recycleBitmap(previewBitmap);
            }
        }

        ComicItem comicItem = this.groups.get(groupPosition).getComic(childPosition);
        // The cover may be null, in which case setImageBitmap leaves the view empty.
        final Bitmap cover = comicItem.getCover(this.dbHelper);
        holder.cover.setImageBitmap(cover);
        // The overlay setting is read on every bind, so a change takes effect the next time rows
        // are drawn.
        final boolean useReadOverlay = CoreHelper
                .getStaticBooleanParameters(ChallengerViewer.PROPERTY_ALREADY_READ_OVERLAY_ACTIVE,
                                            AlreadyReadOverlay.DEFAULT.isActive());
        if (comicItem.isAlreadyRead() && useReadOverlay)
        {
            holder.cover.setColorFilter(CoreHelper.getGreyScaleColorFilter());
        }
        else
        {
            // The filter is cleared explicitly because a recycled row may still carry the
            // greyscale filter from an item that was read.
            holder.cover.setColorFilter(null);
        }

        String title = comicItem.getTitle();
        holder.title.setText(title);
        String countDescription = comicItem.getPageCountDescription();
        holder.countDescription.setText(countDescription);
        String dateDescription = comicItem.getItemDateDescription();
        holder.dateDescription.setText(dateDescription);

        return newConvertView;
    }

    @Override
    public int getChildrenCount(final int groupPosition)
    {
        // A null group list or a null group counts as zero children.
        int result = 0;
        if (this.groups != null)
        {
            ComicGroup comicGroup = this.groups.get(groupPosition);
            if (comicGroup != null)
            {
                result = comicGroup.getComicCount();
            }
        }
        return result;
    }

    @Override
    public Object getGroup(final int groupPosition)
    {
        Object result = null;
        if (this.groups != null)
        {
            result = this.groups.get(groupPosition);
        }
        return result;
    }

    @Override
    public int getGroupCount()
    {
        int result = 0;
        if (this.groups != null)
        {
            result = this.groups.size();
        }
        return result;
    }

    @Override
    public long getGroupId(final int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition,
            final boolean isExpanded,
            final View convertView,
            final ViewGroup parent)
    {
        View newConvertView = convertView;
        ViewHolder holder;

        if (newConvertView == null)
        {
            holder = new ViewHolder();

            // Group rows use their own layout with a fourth text line, which child rows leave
            // unset in the shared holder.
            newConvertView = this.inflater.inflate(R.layout.library_comic_group, null);

            holder.cover = (ImageView) newConvertView.findViewById(R.id.comic_cover);
            holder.cover.setLayoutParams(new RelativeLayout.LayoutParams(this.coverWidth, this.coverHeight));
            holder.title = (TextView) newConvertView.findViewById(R.id.comic_text1);
            holder.countDescription = (TextView) newConvertView.findViewById(R.id.comic_text2);
            holder.dateDescription = (TextView) newConvertView.findViewById(R.id.comic_text3);
            holder.lastItemDateDescription = (TextView) newConvertView.findViewById(R.id.comic_text4);
            holder.countDescription.setTextColor(this.textColor);
            holder.dateDescription.setTextColor(this.textColor);
            // This also applies the theme color to the fourth line, which only group rows have.
            holder.lastItemDateDescription.setTextColor(this.textColor);

            newConvertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) newConvertView.getTag();
        }

        // The same bitmap hand-back as for child rows, applied to the previous group's cover.
        BitmapDrawable drawable = (BitmapDrawable) holder.cover.getDrawable();
        if (drawable != null && !drawable.isVisible())
        {
            Bitmap previewBitmap = drawable.getBitmap();
            if (previewBitmap != null)
            {
                ImageCache.getInstance().recycleBitmap(previewBitmap);
            }
        }

        ComicGroup group = this.groups.get(groupPosition);
        final Bitmap cover = group.getCover(this.dbHelper);
        holder.cover.setImageBitmap(cover);
        final boolean useReadOverlay = CoreHelper
                .getStaticBooleanParameters(ChallengerViewer.PROPERTY_ALREADY_READ_OVERLAY_ACTIVE,
                                            AlreadyReadOverlay.DEFAULT.isActive());
        // Whether the group counts as read is decided by the group itself; setComicAlreadyRead
        // calls clearReadStatus so that this value can be worked out again.
        if (group.isAlreadyRead() && useReadOverlay)
        {
            holder.cover.setColorFilter(CoreHelper.getGreyScaleColorFilter());
        }
        else
        {
            holder.cover.setColorFilter(null);
        }

        holder.title.setText(group.getTitle());
        holder.countDescription.setText(group.getItemCountDescription());
        holder.dateDescription.setText(group.getItemDateDescription());
        // This fills the extra line with the date of the group's last comic, which is why only
        // group rows inflate it.
        holder.lastItemDateDescription.setText(group.getLastComicItemDateDescription());

        return newConvertView;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public boolean isChildSelectable(final int groupPosition, final int childPosition)
    {
        return true;
    }

    /**
     * Close the opened database.
     */
    public void close()
    {
        // Setting the field to null stops finalize from closing the helper a second time. After
        // this, any row built passes null to getCover.
        if (this.dbHelper != null)
        {
            try
            {
                this.dbHelper.close();
            }
            catch (Throwable t)
            {
                // Errors while closing are logged and swallowed, so close itself never throws.
                LOG.error("Error while closing db.", t);
            }
            this.dbHelper = null;
        }
    }

    @Override
    public void finalize() throws Throwable
    {
        // The same close path as close(), run only when the adapter is collected without close
        // having been called.
        if (this.dbHelper != null)
        {
            try
            {
                this.dbHelper.close();
            }
            catch (Throwable t)
            {
                LOG.error("Error while closing db.", t);
            }
            this.dbHelper = null;
        }

        // The superclass finalizer still runs after the helper is released.
        super.finalize();
    }

    @Override
    public int getPositionForSection(final int sectionIndex)
    {
        int position = -1;
        // A section index outside the sorted letters gives -1.
        if (sectionIndex >= 0 && sectionIndex < this.quickAccessPosition.length)
        {
            final String section = this.quickAccessPosition[sectionIndex];
            if (section != null)
            {
                // Every entry in the sorted array is a key of the map, so this lookup finds a
                // value.
                position = this.quickAccess.get(section).intValue();
            }
        }
        return position;
    }

    @Override
    public int getSectionForPosition(final int groupPosition)
    {
        // An invalid position, a null group or an empty title all map to section 0.
        int position = 0;
        if (this.groups != null && groupPosition >= 0 && groupPosition < this.groups.size())
        {
            final ComicGroup group = this.groups.get(groupPosition);
            if (group != null)
            {
                final String title = group.getTitle();
                if (title != null && title.length() > 0)
                {
                    String key = title.substring(0, 1);
                    key = key.toUpperCase();
                    // With sections [A, B, C], the title "ben" gives key "B", and the binary
                    // search returns 1.
                    position = Arrays.binarySearch(this.quickAccessPosition, key);
                }
            }
        }
        return position;
    }

    @Override
    public Object[] getSections()
    {
        // This returns the internal array itself, sorted alphabetically.
        return this.quickAccessPosition;
    }

    /**
     * Set a comic as already read.
     * 
     * @param collectionId
     *            the collection identifier for the requested comic.
     * @param comicId
     *            the comic identifier.
     * @param alreadyRead
     *            the comic already read status.
     */
    public void setComicAlreadyRead(final long collectionId, final long comicId, final boolean alreadyRead)
    {
        if (this.groups != null)
        {
            // Only the first group whose collection ids contain collectionId is updated; the loop
            // breaks after it.
            for (final ComicGroup group : this.groups)
            {
                if (group != null)
                {
                    List<Long> collectionIds = group.getCollectionIds();
                    if (collectionIds != null && collectionIds.contains(Long.valueOf(collectionId)))
                    {
                        final ComicItem comic = group.getComicFromComicId(comicId);
                        if (comic != null)
                        {
                            comic.setAlreadyRead(alreadyRead);
                        }
                        // The group's cached read status is cleared even when the comic id is not
                        // found, so the group works it out again on the next bind.
                        group.clearReadStatus();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Set a collection as already read.
     * 
     * @param collectionId
     *            the collection identifier.
     * @param alreadyRead
     *            the already read value.
     */
    public void setCollectionAlreadyRead(final long collectionId, final boolean alreadyRead)
    {
        if (this.groups != null)
        {
            for (ComicGroup group : this.groups)
            {
                if (group != null)
                {
                    List<Long> collectionIds = group.getCollectionIds();
                    if (collectionIds != null && collectionIds.contains(Long.valueOf(collectionId)))
                    {
                        // The new status is applied only to the first matching group.
                        group.setAlreadyRead(alreadyRead);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Remove a comic from a collection.
     * 
     * @param collectionId
     *            the collection identifier.
     * @param comicId
     *            the comic identifier.
     */
    public void removeComic(final long collectionId, final long comicId)
    {
        if (this.groups != null)
        {
            for (ComicGroup group : this.groups)
            {
                if (group != null)
                {
                    List<Long> collectionIds = group.getCollectionIds();
                    if (collectionIds != null && collectionIds.contains(Long.valueOf(collectionId)))
                    {
                        // Removal is passed on to the first group that holds the collection.
                        group.removeComic(comicId);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Remove a collection.
     * 
     * @param collectionId
     *            the collection identifier to remove.
     */
    public void removeCollection(final long collectionId)
    {
        if (this.groups != null)
        {
            // An explicit iterator lets the group be removed during the loop without a
            // ConcurrentModificationException. Only the first matching group is removed, and the
            // first-letter index is not rebuilt.
            final Iterator<ComicGroup> iterator = this.groups.iterator();
            while (iterator.hasNext())
            {
                final ComicGroup group = iterator.next();
                if (group != null)
                {
                    List<Long> collectionIds = group.getCollectionIds();
                    if (collectionIds != null && collectionIds.contains(Long.valueOf(collectionId)))
                    {
                        iterator.remove();
                        break;
                    }
                }
            }
        }
    }

    /**
     * The view holder used to store display object.
     */
    private static final class ViewHolder
    {
        /** The cover image view. */
        private ImageView cover;

        /** The title text view. */
        private TextView title;

        /** The count description. */
        private TextView countDescription;

        /** The date description. */
        private TextView dateDescription;

        /** The last item date description. */
        private TextView lastItemDateDescription;
    }
}

/*
 * Forms a collection node in a folder tree of comics. It keeps its named children in a map for
 * lookup and in three ordered lists, one for all children, one for comics and one for collections,
 * which are used for display, sorting and totals. The path form of addChild walks or creates one
 * collection node per path segment and attaches a copy of the group at each intermediate level.
 * The ComicItem form only places comics under collections that already exist. Counts, the read and
 * bookmark flags, and the child that supplies the cover are worked out lazily from the children
 * and cached. clearReadStatus resets those caches up the parent chain, and clearChildReadStatus
 * resets them down the subtree.
 */
package org.telderia.geek.bdviewer.library.gui;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;

/**
 * Folder view representation of a collection node. Can contains another collection and comic node.
 */
public class FolderViewCollectionNode implements FolderViewNode
{
    /** Comic count. */
    private int comicCount = -1;

    /** Read comic count. */
    private int readCount = -1;

    /** Already read status. */
    private Boolean isAlreadyRead = null;

    /** Bookmarked status. */
    private Boolean isBookmarked = null;

    /** Child with cover not null. */
    private FolderViewNode childForCover = null;

    /** The node parent. */
    private final FolderViewNode parent;

    /** The equivalent comic group list. */
    protected final List<ComicGroup> groups;

    /** The collection name. */
    protected String name;

    /** The node child. */
    protected final Map<String, FolderViewNode> childs;

    /** The child view list. */
    protected final List<FolderViewNode> childList;

    /** The comic child list. */
    protected final List<FolderViewNode> comicChildList;

    /** The collection child list. */
    protected final List<FolderViewNode> collectionChildList;

    /**
     * Build a representation of a folder for a collection of comic.
     * 
     * @param newParent
     *            the node parent.
     * @param item
     *            the comic group assigned to this collection.
     */
    public FolderViewCollectionNode(final FolderViewNode newParent, final ComicGroup item)
    {
        // The parent is null for a node at the top of a tree, which getPath and clearReadStatus
        // rely on.
        this.parent = newParent;

        this.groups = new ArrayList<ComicGroup>();
        // A null item leaves the name null and the groups empty, and getPath then adds no segment
        // for this node.
        if (item != null)
        {
            this.groups.add(item);
            this.name = item.getTitle();
        }

        this.childs = new HashMap<String, FolderViewNode>();
        this.childList = new ArrayList<FolderViewNode>();
        this.comicChildList = new ArrayList<FolderViewNode>();
        this.collectionChildList = new ArrayList<FolderViewNode>();
    }

    @Override
    public boolean isCollection()
    {
        return true;
    }

    @Override
    public boolean isComic()
    {
        return false;
    }

    @Override
    public List<FolderViewNode> getChilds()
    {
        // This returns a copy, so a caller that changes the result does not change this node's
        // lists.
        return new ArrayList<FolderViewNode>(this.childList);
    }

    @Override
    public List<FolderViewNode> getComicChilds()
    {
        return new ArrayList<FolderViewNode>(this.comicChildList);
    }

    @Override
    public List<FolderViewNode> getCollectionChilds()
    {
        return new ArrayList<FolderViewNode>(this.collectionChildList);
    }

    @Override
    public List<ComicGroup> getComicGroups()
    {
        // Unlike the child getters, this returns the live list, which removeCollection edits in
        // place through it.
        return this.groups;
    }

    @Override
    public ComicItem getComicItem()
    {
        return null;
    }

    @Override
    public void addChild(final String[] path, final ComicGroup group)
    {
        // The path must hold at least one segment; an empty array throws here.
        final String current = path[0];

        // A single empty segment means the group belongs to this node itself, so it is added to
        // this node's own groups.
        if (current.length() == 0 && path.length == 1)
        {
            this.groups.add(group);
        }
        else
        {
            FolderViewNode child = getChild(current);
            if (child == null)
            {
                // The last segment receives the group itself, while an intermediate segment
                // receives a copy made with the segment name. For the path ["A", "B"], child "A"
                // gets group.copy("A"), and the recursion below then gives "B" the original group.
                if (path.length == 1)
                {
                    child = new FolderViewCollectionNode(this, group);
                }
                else
                {
                    child = new FolderViewCollectionNode(this, group.copy(current));
                }
                this.childs.put(current, child);
                addChildInChildLists(child);
            }
            else if (child.isCollection())
            {
                // An existing folder builds up one more group, so several groups can share one
                // folder.
                FolderViewCollectionNode viewCollectionNode = (FolderViewCollectionNode) child;
                if (path.length == 1)
                {
                    viewCollectionNode.groups.add(group);
                }
                else
                {
                    viewCollectionNode.groups.add(group.copy(current));
                }
            }

            if (path.length > 1)
            {
                // The first segment is dropped and the rest is passed to the child just found or
                // created.
                final String[] newPath = CoreHelper.copyOfRange(path, 1, path.length);
                child.addChild(newPath, group);
            }
        }
    }

    @Override
    public void addChild(final String[] path, final ComicItem comicItem)
    {
        // Empty segments are skipped. A missing segment, or one that names a comic, ends the call
        // without adding anything.
        FolderViewCollectionNode parentNode = this;

        for (final String current : path)
        {
            if (current.length() > 0)
            {
                FolderViewNode child = parentNode.getChild(current);
                if (child == null)
                {
                    return;
                }
                if (child.isCollection())
                {
                    parentNode = (FolderViewCollectionNode) child;
                }
                else
                {
                    return;
                }
            }
        }

        final FolderViewComicNode comicNode = new FolderViewComicNode(parentNode, comicItem);
        String itemTitle = comicItem.getTitle();

        // Titles are keys of the map, so a later comic with a title already present in this folder
        // is not added.
        FolderViewNode node = parentNode.childs.get(itemTitle);
        if (node == null)
        {
            parentNode.childs.put(itemTitle, comicNode);
            parentNode.addChildInChildLists(comicNode);
        }
    }

    @Override
    public boolean isRoot()
    {
        return false;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Hash and equality use only the name, so two collections with the same name in different
        // folders are equal. childList.remove in removeCollection and removeComic matches nodes by
        // this equality.
        result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj)
    {
        boolean result = true;

        if (this != obj)
        {
            if (obj == null)
            {
                result = false;
            }
            else if (getClass() != obj.getClass())
            {
                result = false;
            }

            if (result)
            {
                FolderViewCollectionNode other = (FolderViewCollectionNode) obj;
                if (this.name == null)
                {
                    if (other.name != null)
                    {
                        result = false;
                    }
                }
                else if (!this.name.equals(other.name))
                {
                    result = false;
                }
            }
        }

        return result;
    }

    @Override
    public String getTitle()
    {
        return this.name;
    }

    @Override
    public FolderViewNode getChild(final String title)
    {
        return this.childs.get(title);
    }

    @Override
    public List<Long> getCollectionIds()
    {
        // The set removes ids shared by several groups, and the list it becomes has no defined
        // order.
        final Set<Long> resultIds = new HashSet<Long>();
        final Collection<ComicGroup> grps = getComicGroups();
        if (grps != null)
        {
            for (final ComicGroup group : grps)
            {
                resultIds.addAll(group.getCollectionIds());
            }
        }
        return new ArrayList<Long>(resultIds);
    }

    @Override
    public void removeCollection(final long collectionId)
    {
        // Every group of this node that holds the id is removed from the live list.
        final Collection<ComicGroup> grps = getComicGroups();
        if (grps != null)
        {
            for (final Iterator<ComicGroup> iterator = grps.iterator(); iterator.hasNext();)
            {
                final ComicGroup group = iterator.next();
                final List<Long> collectionIds = group.getCollectionIds();
                if (collectionIds != null && collectionIds.contains(Long.valueOf(collectionId)))
                {
                    iterator.remove();
                }
            }
        }

        // Only the first collection child whose ids contain the id is removed, from both child
        // lists, and the loop stops there.
        if (this.collectionChildList != null)
        {
            for (final Iterator<FolderViewNode> iterator = this.collectionChildList.iterator(); iterator
                    .hasNext();)
            {
                final FolderViewNode node = iterator.next();
                final List<Long> collectionIds = node.getCollectionIds();
                if (collectionIds != null && collectionIds.contains(Long.valueOf(collectionId)))
                {
                    iterator.remove();
                    if (this.childList != null)
                    {
                        this.childList.remove(node);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void clean()
    {
        // The caches are reset from this node up to the top before each group is cleaned.
        clearReadStatus();

        final Collection<ComicGroup> grps = getComicGroups();
        if (grps != null)
        {
            for (final ComicGroup group : grps)
            {
                group.clean();
            }
        }
    }

    @Override
    public boolean isAlreadyRead()
    {
        boolean result;

        // The value is computed once and cached until a clear. A node with no children counts as
        // read, and the loop stops at the first unread child.
        if (this.isAlreadyRead == null)
        {
            result = true;

            final List<FolderViewNode> nodeChilds = getChilds();
            for (final FolderViewNode child : nodeChilds)
            {
                if (!child.isAlreadyRead())
                {
                    result = false;
                    break;
                }
            }
            this.isAlreadyRead = Boolean.valueOf(result);
        }
        else
        {
            result = this.isAlreadyRead.booleanValue();
        }

        return result;
    }

    @Override
    public void setAlreadyRead(final boolean alreadyRead)
    {
        // The new status is set down the whole subtree before this node caches its own value.
        // Ancestor caches are left unchanged.
        final List<FolderViewNode> nodeChilds = getChilds();
        for (final FolderViewNode child : nodeChilds)
        {
            child.setAlreadyRead(alreadyRead);
        }

        this.isAlreadyRead = Boolean.valueOf(alreadyRead);
    }

    @Override
    public void clearChildReadStatus()
    {
        // Descendants are cleared first, then this node.
        final List<FolderViewNode> nodeChilds = getChilds();
        for (final FolderViewNode child : nodeChilds)
        {
            child.clearChildReadStatus();
        }

        clearStatus();
    }

    @Override
    public void clearReadStatus()
    {
        // Clearing walks up through the parents, because every ancestor's totals include this
        // node. Children keep their caches.
        FolderViewNode parentNode = getParent();
        if (parentNode != null)
        {
            parentNode.clearReadStatus();
        }

        clearStatus();
    }

    /**
     * Utility method used to clear status of the node.
     */
    private void clearStatus()
    {
        this.comicCount = -1;
        this.readCount = -1;

        this.isAlreadyRead = null;
        this.isBookmarked = null;
        this.childForCover = null;
    }

    @Override
    public boolean isBookmarked()
    {
        boolean result;
        if (this.isBookmarked == null)
        {
            // A node is bookmarked as soon as any child is, and a node with no children is not
            // bookmarked.
            result = false;

            List<FolderViewNode> nodeChilds = getChilds();
            for (final FolderViewNode child : nodeChilds)
            {
                if (child.isBookmarked())
                {
                    result = true;
                    break;
                }
            }

            this.isBookmarked = Boolean.valueOf(result);
        }
        else
        {
            result = this.isBookmarked.booleanValue();
        }

        return result;
    }

    @Override
    public int getComicCount()
    {
        int result;

        // A value of -1 means the count is not cached. The total is the direct comic children plus
        // each sub-collection's total. For example, 2 comics plus a sub-folder with 3 comics gives
        // 5.
        if (this.comicCount != -1)
        {
            result = this.comicCount;
        }
        else
        {
            result = this.comicChildList.size();

            final List<FolderViewNode> nodeCollectionChilds = getCollectionChilds();
            for (FolderViewNode child : nodeCollectionChilds)
            {
                result += child.getComicCount();
            }

            this.comicCount = result;
        }

        return result;
    }

    @Override
    public int getReadComicCount()
    {
        int result;

        if (this.readCount != -1)
        {
            result = this.readCount;
        }
        else
        {
            // Read counts are summed over all children, both comics and collections.
            result = 0;

            final List<FolderViewNode> nodeChilds = getChilds();
            for (FolderViewNode child : nodeChilds)
            {
                result += child.getReadComicCount();
            }

            this.readCount = result;
        }

        return result;
    }

    @Override
    public Bitmap getCover(final LibraryDBHelper dbHelper)
    {
        // Comic children are tried before sub-collections, each in list order, and the first child
        // that returns a cover is cached.
        if (this.childForCover == null)
        {
            FolderViewNode child = null;
            final List<FolderViewNode> childs = getComicChilds();
            Bitmap result;
            for (final FolderViewNode folderViewChild : childs)
            {
                child = folderViewChild;
                result = child.getCover(dbHelper);
                if (result != null)
                {
                    this.childForCover = child;
                    return result;
                }
            }

            final List<FolderViewNode> collectionChilds = getCollectionChilds();
            for (final FolderViewNode folderViewChild : collectionChilds)
            {
                child = folderViewChild;
                result = child.getCover(dbHelper);
                if (result != null)
                {
                    this.childForCover = child;
                    return result;
                }
            }
            // When no child returns a cover, the last child tried is cached, or null if there are
            // no children. With a non-null cached child, later calls ask only that child.
            this.childForCover = child;
        }
        else
        {
            // Only the child is cached; its bitmap is fetched again on every call.
            Bitmap result = this.childForCover.getCover(dbHelper);
            if (result != null)
            {
                return result;
            }
        }
        return null;
    }

    @Override
    public void sort(final Comparator<FolderViewNode> comparator)
    {
        // The three lists are sorted independently with the same comparator, and each child's
        // subtree is sorted recursively.
        Collections.sort(this.childList, comparator);
        for (final FolderViewNode child : this.childList)
        {
            child.sort(comparator);
        }
        Collections.sort(this.comicChildList, comparator);
        for (final FolderViewNode child : this.comicChildList)
        {
            child.sort(comparator);
        }
        Collections.sort(this.collectionChildList, comparator);
        for (final FolderViewNode child : this.collectionChildList)
        {
            child.sort(comparator);
        }
    }

    @Override
    public FolderViewNode getParent()
    {
        return this.parent;
    }

    @Override
    public String[] getPath()
    {
        String[] result;

        // A parent path ["A"] with the name "B" gives ["A", "B"]. A node with no name reuses the
        // parent's array unchanged.
        if (this.parent != null)
        {
            String[] parentPath = this.parent.getPath();
            if (this.name != null)
            {
                result = new String [parentPath.length + 1];
                System.arraycopy(parentPath, 0, result, 0, parentPath.length);
                result[parentPath.length] = this.name;
            }
            else
            {
                result = parentPath;
            }
        }
        else
        {
            if (this.name != null)
            {
                result = new String [] { this.name };
            }
            else
            {
                result = new String [0];
            }
        }

        return result;
    }

    /**
     * Utility method used to add node in child lists.
     * 
     * @param node
     *            the node to add.
     */
    private void addChildInChildLists(final FolderViewNode node)
    {
        // Every child goes into childList and into at most one of the typed lists.
        this.childList.add(node);
        if (node.isComic())
        {
            this.comicChildList.add(node);
        }
        else if (node.isCollection())
        {
            this.collectionChildList.add(node);
        }
    }

    @Override
    public void removeComic(final long actionComicId)
    {
        // Only direct comic children are searched, and the first one with the matching comic id is
        // removed from both lists.
        if (this.comicChildList != null)
        {
            for (final Iterator<FolderViewNode> iterator = this.comicChildList.iterator(); iterator
                    .hasNext();)
            {
                final FolderViewNode node = iterator.next();
                // Every node in comicChildList is a comic, so getComicItem returns an item here.
                if (node.getComicItem().getComicId() == actionComicId)
                {
                    iterator.remove();
                    if (this.childList != null)
                    {
                        this.childList.remove(node);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public Date getCreationDate()
    {
        Date result = null;

        // The creation date comes from the first group only; with no groups the result is null.
        if (this.groups != null && this.groups.size() > 0)
        {
            result = this.groups.get(0).getCreationDate();
        }

        return result;
    }

    @Override
    public Date getLastComicCreationDate()
    {
        Date result = null;

        if (this.groups != null && this.groups.size() > 0)
        {
            // The last comic's date is likewise taken from the first group only.
            result = this.groups.get(0).getLastComicCreationDate();
        }

        return result;
    }
}

package org.telderia.geek.bdviewer.library;

import java.util.Iterator;
import java.util.List;

import org.telderia.geek.bdviewer.library.gui.ComicGroup;
import org.telderia.geek.bdviewer.library.gui.ComicItem;
import org.telderia.geek.bdviewer.library.gui.FolderViewNode;

/**
 * Holds two static caches, one per library view. At most one is non-null at a time because each
 * setter clears the other. The state is shared by all callers in the process.
 */
public class LibraryCacheHelper {

    private static boolean useCache = true;

    /**
     * Cache of library content (tree view).
     * This is used to achieve navigation in library without re-reading each time data to database.
     */
    private static FolderViewNode rootCache;

    /**
     * Cache of library content (comic grid view).
     * This is used to achieve navigation in library without re-reading each time data to database.
     */
    private static List<ComicGroup> comicGroupsCache;

    /**
     * @return the useCache
     */
    public static boolean isUseCache() {
        return useCache;
    }

    /**
     * @return the rootCache
     */
    public static FolderViewNode getRootCache() {
        return rootCache;
    }

    /**
     * @param rootCache contains the library content nodes organized in tree structure.
     */
    public static void setRootCache(final FolderViewNode rootCache) {
        // Setting the tree cache drops the grid cache. After switching view, getComicGroupsCache
        // returns null and the grid lookups below return null until the grid is cached again.
        LibraryCacheHelper.comicGroupsCache = null;
        LibraryCacheHelper.rootCache = rootCache;
    }

    /**
     * @return the comicGroupsCache
     */
    public static List<ComicGroup> getComicGroupsCache() {
        return comicGroupsCache;
    }

    /**
     * @param comicGroups contains the library content nodes organized in comic grid structure.
     */
    public static void setComicGroupsCache(final List<ComicGroup> comicGroups) {
        // Setting the grid cache drops the tree cache. The folder-view lookups then return null
        // until the tree is cached again.
        LibraryCacheHelper.rootCache = null;
        LibraryCacheHelper.comicGroupsCache = comicGroups;
    }

    /**
     * Clear the cache.
     */
    public static void clear() {
        LibraryCacheHelper.rootCache = null;
        LibraryCacheHelper.comicGroupsCache = null;
    }

    /**
     * @param collectionId the 'searched' collection database identifier
     * @return the comic group in memory cache having a collection identifer equals to the param.
     *         Return <code>null</code> if none found.
     */
    public static ComicGroup getComicGroup(final long collectionId) {

        ComicGroup result = null;

        if (LibraryCacheHelper.comicGroupsCache != null) {
            for (final ComicGroup comicGroup : LibraryCacheHelper.comicGroupsCache) {
                final List<Long> collectionIds = comicGroup.getCollectionIds();
                // A group may carry several collection ids, so the first group whose list contains
                // the id wins. The long is boxed to Long, and contains compares by value.
                if (collectionIds != null && collectionIds.contains(collectionId)) {
                    result = comicGroup;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * @param collectionId the 'searched' collection database identifier
     * @param comicId the 'searched' comic database identifier
     * @return the comic item in comic group memory cache having a database identifer ({@link ComicItem#getComicId()}) equals to the param.
     *         Return <code>null</code> if none found.
     */
    public static ComicItem getComicItem(final long collectionId, final long comicId) {

        ComicItem result = null;

        // Searches the grid cache only. The result is null while the tree cache is the active one.
        final ComicGroup comicGroup = LibraryCacheHelper.getComicGroup(collectionId);
        if (comicGroup != null) {
            final int comicCount = comicGroup.getComicCount();
            // Items are scanned by index, and null items are skipped.
            for (int i = 0; i < comicCount; i++) {
                final ComicItem comicItem = comicGroup.getComic(i);
                if (comicItem != null && comicItem.getComicId() == comicId) {
                    result = comicItem;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Search the folder view corresponding to the collection having a database identifier equals to the param.
     * @param collectionId the 'searched' database folder identifier
     * @return the node (folder item) corresponding to the param. Returns <code>null</code> if none found.
     */
    public static FolderViewNode getFolderViewCollectionNode(final long collectionId) {
        return LibraryCacheHelper.getFolderViewCollectionNode(LibraryCacheHelper.rootCache, collectionId);
    }

    /**
     * A node with no collection children is matched on its own ids. Otherwise the search enters
     * the first child collection whose ids contain the searched one. It returns the deepest
     * matching descendant, or that child itself when no descendant matches.
     */
    private static FolderViewNode getFolderViewCollectionNode(final FolderViewNode node, final long collectionId) {

        FolderViewNode result = null;

        if (node != null) {
            final List<FolderViewNode> collectionChilds = node.getCollectionChilds();
            if (collectionChilds == null || collectionChilds.isEmpty()) {
                // Current node is a leaf: check if its collections' identifiers list contains the searched identifier
                final List<Long> collectionIds = node.getCollectionIds();
                // This branch also covers a root that has no collection children: the root itself
                // is then tested.
                if (collectionIds != null && collectionIds.contains(collectionId)) {
                    result = node;
                }
            } else {
                // Current node is not a leaf: iterate over its child collection nodes
                for (final FolderViewNode collectionNode : collectionChilds) {
                    final List<Long> collectionIds = collectionNode.getCollectionIds();
                    if (collectionIds != null && collectionIds.contains(collectionId)) {
                        // Current node 'collection nodes' list contains the searched identifier:
                        // find sub node corresponding to the searched identifier
                        result = collectionNode;
                        // The grouping node stays as the fallback result while its sub-nodes are
                        // searched for a more specific match.
                        final List<FolderViewNode> collectionSubChilds = collectionNode.getCollectionChilds();
                        if (collectionSubChilds != null) {
                            for (final FolderViewNode subCollectionNode : collectionSubChilds) {
                                FolderViewNode collectionNodeLeaf = LibraryCacheHelper.getFolderViewCollectionNode(subCollectionNode, collectionId);
                                if (collectionNodeLeaf != null) {
                                    result = collectionNodeLeaf;
                                    break;
                                }
                            }
                        }
                        // Only the first child whose ids contain the searched one is explored.
                        // Later siblings are never visited, even if they hold the same id.
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Search the folder view comic node corresponding to the comic identifier
     * in the collection node corresponding to the collection identifier.
     * @param collectionId the 'searched' collection database identifier
     * @param comicId the 'searched' comic database identifier
     * @return the node (folder item) corresponding to the parameters. Returns <code>null</code> if none found.
     * @see #getFolderViewCollectionNode(long)
     */
    public static FolderViewNode getFolderViewComicNode(final long collectionId, final long comicId) {

        FolderViewNode result = null;

        // Uses the tree cache. The result is null while the grid cache is the active one.
        final FolderViewNode collectionNode = LibraryCacheHelper.getFolderViewCollectionNode(LibraryCacheHelper.rootCache, collectionId);
        if (collectionNode != null) {
            result = LibraryCacheHelper.getFolderViewComicNode(collectionNode, comicId);
        }

        return result;
    }

    private static FolderViewNode getFolderViewComicNode(final FolderViewNode collectionNode, final long comicId) {

        FolderViewNode result = null;

        if (collectionNode != null) {
            final List<FolderViewNode> comicChilds = collectionNode.getComicChilds();
            if (comicChilds != null) {
                for (final FolderViewNode comicNode : comicChilds) {
                    final ComicItem comic = comicNode.getComicItem();
                    // Every comic child node must carry a comic item, since it is dereferenced
                    // without a null check.
                    if (comic.getComicId() == comicId) {
                        result = comicNode;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Clear comics read status both in memory cache and in all in-cache collections nodes.
     */
    public static void clearReadStatus() {

        // Clear list in memory
        final List<ComicGroup> comicGroups = LibraryCacheHelper.getComicGroupsCache();
        // Normally only one of the two caches is set, so only one of these two blocks has work to
        // do.
        if (comicGroups != null) {
            for (final ComicGroup comicGroup : comicGroups) {
                comicGroup.clearReadStatus();
            }
        }

        // Clear nodes in memory
        final FolderViewNode rootNode = LibraryCacheHelper.getRootCache();
        if (rootNode != null) {
            // The root node's own read status is left unchanged. Only its descendants are cleared.
            final List<FolderViewNode> childs = rootNode.getChilds();
            if (childs != null) {
                for (FolderViewNode childNode : childs) {
                    LibraryCacheHelper.clearChildReadStatus(childNode);
                }
            }
        }
    }

    /**
     * Clears depth-first, so recursion depth equals tree depth. The node and the entries of every
     * child list must be non-null.
     */
    private static void clearChildReadStatus(final FolderViewNode node) {
        node.clearReadStatus();
        final List<FolderViewNode> childs = node.getChilds();
        if (childs != null) {
            for (FolderViewNode childNode : childs) {
                LibraryCacheHelper.clearChildReadStatus(childNode);
            }
        }
    }
}

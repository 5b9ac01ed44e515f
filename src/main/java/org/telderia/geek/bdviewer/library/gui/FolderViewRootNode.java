/*
 * Top node of the folder tree: a collection node built with null constructor arguments that
 * reports itself as a collection and as the root, never as a comic. It has no comic item and its
 * fixed title is "root". Any two instances count as equal.
 */
package org.telderia.geek.bdviewer.library.gui;

public final class FolderViewRootNode extends FolderViewCollectionNode {
    
    private static final String ROOT = "root";
    
    public FolderViewRootNode() {
        super(null, null);
    }

    @Override
    public boolean isCollection() {
        return true;
    }
    
    @Override
    public boolean isRoot() {
        return true;
    }
    
    @Override
    public boolean isComic() {
        return false;
    }
    
    @Override
    public ComicItem getComicItem() {
        return null;
    }
    
    /**
     * The hash depends only on the constant "root", so every instance has the same hash, which
     * matches the class-based equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((ROOT == null) ? 0 : ROOT.hashCode());
        return result;
    }
    
    /**
     * True for the same object or any non-null object of exactly this class. Subclasses and other
     * node types are never equal to it.
     */
    @Override
    public boolean equals(final Object obj) {
        boolean result = true;
        if (this != obj) {
            result = false;
            if (obj != null && getClass() == obj.getClass()) {
                result = true;
            }
        }
        return result;
    }
    
    @Override
    public String getTitle() {
        return ROOT;
    }
    
}

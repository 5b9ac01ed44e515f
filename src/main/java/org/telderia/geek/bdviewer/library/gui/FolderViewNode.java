/*
 * Contract for a node of the library folder tree shown in the grid. A node is a collection holding
 * child nodes and comic groups, or a single comic. It exposes read state, counts, cover loading,
 * parent links and child editing, so the adapter can treat both kinds alike.
 */
package org.telderia.geek.bdviewer.library.gui;

import android.graphics.Bitmap;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;

public interface FolderViewNode
{
   boolean isCollection();
   boolean isComic();
   /**
    * Implementations may return null here, as the comic leaf does.
    */
   List<FolderViewNode> getChilds();
   List<ComicGroup> getComicGroups();
   ComicItem getComicItem();
   String getTitle();
   FolderViewNode getChild(String name);
   void addChild(String[] names, ComicGroup group);
   void addChild(String[] names, ComicItem item);
   List<Long> getCollectionIds();
   void removeCollection(long actionCollectionId);
   void removeComic(long actionComicId);
   void clean();
   boolean isAlreadyRead();
   void setAlreadyRead(boolean alreadyRead);
   void clearReadStatus();
   void clearChildReadStatus();
   boolean isBookmarked();
   int getComicCount();
   int getReadComicCount(); 
   Bitmap getCover(LibraryDBHelper dbHelper);
   void sort(Comparator<FolderViewNode> comparator);
   FolderViewNode getParent();
   String[] getPath();
   List<FolderViewNode> getComicChilds();
   List<FolderViewNode> getCollectionChilds();
   boolean isRoot();
   Date getCreationDate();
   Date getLastComicCreationDate();
}

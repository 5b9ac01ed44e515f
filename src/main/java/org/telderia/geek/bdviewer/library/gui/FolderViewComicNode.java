/*
 * Wraps one ComicItem as a leaf of the library folder tree, so a comic can sit beside collections
 * in the same FolderViewNode lists. Read state, bookmark, cover and dates are read from or written
 * to the wrapped item. The methods that add, remove, sort or clean children do nothing, and child
 * lookups return null or empty lists. Identity rests only on the title taken at construction.
 */
package org.telderia.geek.bdviewer.library.gui;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;

public final class FolderViewComicNode implements FolderViewNode
{
   private final ComicItem item;
   /**
    * Copied from the item once in the constructor, so a later title change on the item is not seen
    * by getTitle, equals or hashCode.
    */
   private final String name;
   /**
    * Supplied by the caller and may be null; the grid adapter checks for null before updating a
    * parent.
    */
   private final FolderViewNode parent;

   public FolderViewComicNode(FolderViewNode parent, ComicItem item)
   {
      this.parent = parent;
      this.item = item;
      this.name = item.getTitle();
   }

   @Override
   public boolean isCollection()
   {
      return false;
   }

   @Override
   public boolean isComic()
   {
      return true;
   }

   @Override
   public List<FolderViewNode> getChilds()
   {
      // Returns null rather than an empty list, unlike getComicChilds and getCollectionChilds, so
      // callers of getChilds must check for null.
      return null;
   }

   @Override
   public List<ComicGroup> getComicGroups()
   {
      return null;
   }

   @Override
   public ComicItem getComicItem()
   {
      return item;
   }

   @Override
   public int hashCode()
   {
      // Uses only the title, matching equals; a null title hashes to 31 * 1 + 0 = 31.
      final int prime = 31;
      int result = 1;
      result = prime * result + ((name == null) ? 0 : name.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj)
   {
      // Two comic nodes are equal when their titles are equal or both null, whatever items they
      // wrap; objects of any other class are never equal to this one.
      boolean resp = true;

      if (this == obj)
      {
         resp = true;
      }
      else if (obj == null)
      {
         resp = false;
      }
      else if (getClass() != obj.getClass())
      {
         resp = false;
      }
      else
      {
         FolderViewComicNode other = (FolderViewComicNode) obj;
         if (name == null)
         {
            if (other.name != null)
            {
               resp = false;
            }
         }
         else if (!name.equals(other.name))
         {
            resp = false;
         }
      }

      return resp;
   }

   @Override
   public String getTitle()
   {
      return name;
   }

   @Override
   public FolderViewNode getChild(String name)
   {
      return null;
   }

   @Override
   public void addChild(String[] names, ComicGroup group)
   {
   }

   @Override
   public void addChild(String[] names, ComicItem item)
   {
   }

   @Override
   public List<Long> getCollectionIds()
   {
      return null;
   }

   @Override
   public void removeCollection(long actionCollectionId)
   {
   }

   @Override
   public void clean()
   {
   }

   @Override
   public boolean isAlreadyRead()
   {
      return item.isAlreadyRead();
   }

   @Override
   public void setAlreadyRead(boolean alreadyRead)
   {
      item.setAlreadyRead(alreadyRead);
   }

   @Override
   public void clearReadStatus()
   {
      // Nothing to do as it's a leaf
   }

   @Override
   public void clearChildReadStatus()
   {
      // Nothing to do as it's not a directory
   }

   @Override
   public boolean isBookmarked()
   {
      return item.isBookmarked();
   }

   @Override
   public int getComicCount()
   {
      // A leaf counts as exactly one comic; getReadComicCount below gives 1 or 0 from the item's
      // read flag.
      return 1;
   }

   @Override
   public int getReadComicCount()
   {
      int resp = 0;

      if (isAlreadyRead())
      {
         resp = 1;
      }

      return resp;
   }

   @Override
   public Bitmap getCover(LibraryDBHelper dbHelper)
   {
      return item.getCover(dbHelper);
   }

   @Override
   public void sort(Comparator<FolderViewNode> comparator)
   {
   }

   @Override
   public FolderViewNode getParent()
   {
      return parent;
   }

   @Override
   public String[] getPath()
   {
      // Holds only this node's own title; the parent chain is not walked.
      return new String[] {name};
   }

   @Override
   public List<FolderViewNode> getComicChilds()
   {
      return Collections.emptyList();
   }

   @Override
   public List<FolderViewNode> getCollectionChilds()
   {
      return Collections.emptyList();
   }

   @Override
   public boolean isRoot()
   {
      return false;
   }

   @Override
   public void removeComic(long actionComicId)
   {
   }

   @Override
   public Date getCreationDate()
   {
      return item.getCreationDate();
   }

   @Override
   public Date getLastComicCreationDate()
   {
      // A leaf is its own newest comic, so both date methods return the item's creation date.
      return item.getCreationDate();
   }
}

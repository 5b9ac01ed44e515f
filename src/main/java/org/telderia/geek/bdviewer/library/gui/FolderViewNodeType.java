/*
 * Tells folder grid items, which can show a count badge, from single comics.
 */
package org.telderia.geek.bdviewer.library.gui;

public enum FolderViewNodeType {
    FOLDER,
    COMIC;
}

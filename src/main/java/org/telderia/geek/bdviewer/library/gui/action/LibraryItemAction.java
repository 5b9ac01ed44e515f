/*
 * Pairs a string resource id for a title with a Runnable. doAction runs that Runnable on the
 * caller's thread.
 */
package org.telderia.geek.bdviewer.library.gui.action;

public class LibraryItemAction
{
    private final int      titleId;
    private final Runnable action;

    public LibraryItemAction(int titleId, Runnable action)
    {
        this.titleId = titleId;
        this.action = action;
    }

    public int getTitleId()
    {
        return titleId;
    }

    public void doAction()
    {
        action.run();
    }
}

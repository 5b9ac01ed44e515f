/*
 * Keeps LibraryItemAction entries in insertion order. getTitles resolves each title id through the
 * context, so titles[i] names the action that doAction(i) runs.
 */
package org.telderia.geek.bdviewer.library.gui.action;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibraryItemActionManager
{
    private final List<LibraryItemAction> actions = new ArrayList<LibraryItemAction>();
    private final Context                 context;

    public LibraryItemActionManager(Context ctx)
    {
        context = ctx;
    }

    public void add(LibraryItemAction act)
    {
        actions.add(act);
    }

    public CharSequence[] getTitles()
    {
        String[] titles = new String[actions.size()];
        int i = 0;

        for (LibraryItemAction act : actions)
        {
            titles[i++] = context.getString(act.getTitleId());
        }
        return titles;
    }

    public void doAction(int i)
    {
        // An index outside the added actions throws IndexOutOfBoundsException from the list.
        actions.get(i).doAction();
    }

}

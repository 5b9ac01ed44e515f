/*
 * Lists four auto-load choices, each holding only a label resolved from the application context
 * when the enum initializes; toString returns that label, and ONLY_LOCAL is the default.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum AutoLoad
{
    NEVER(
            R.string.option_autoload_never),
    ONLY_LOCAL(
            R.string.option_autoload_local),
    EVERYTIME(
            R.string.option_autoload_everytime),
    LIBRARY(
            R.string.option_autoload_library);

    public static final AutoLoad DEFAULT = ONLY_LOCAL;

    private String text;

    private AutoLoad(final int textId)
    {
        this.text = ChallengerViewer.getContext().getString(textId);
    }

    @Override
    public String toString()
    {
        return text;
    }
}

/*
 * Action that opens the dialog for choosing what the back key does while reading a book, by
 * passing DIALOG_BOOK_BACK_KEY_ACTION_LIST to CoreHelper.showDialog. Touch events and stop() are
 * ignored, and the name is read from resources when the object is built. The nested ITEM enum
 * holds eight entries, each pairing a localized label with the action ID it stands for, with NO as
 * the default.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.app.Activity;
import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.CoreHelper;

public final class DisplayBookBackKeyActionsListAction extends AbstractAction {

    /**
     * Labels are fetched through ChallengerViewer.getContext() when the enum is first initialized,
     * so a context must exist by then and the text stays fixed afterwards.
     */
    public static enum ITEM {

        NO(R.string.action_nothing, ID.NO_ACTION_ACTION),
        QUIT(R.string.action_quit, ID.QUIT_ACTION),
        OPEN_LOCAL(R.string.action_open_local, ID.OPEN_LOCAL_ACTION),
        OPEN_NETWORK(R.string.action_open_other, ID.OPEN_NETWORK_ACTION),
        DISPLAY_LIBRARY(R.string.action_display_library, ID.DISPLAY_LIBRARY_ACTION),
        DISPLAY_OPTION(R.string.action_display_option, ID.DISPLAY_OPTION_ACTION),
        SET_DEFAULT_VIEW(R.string.action_set_home_view, ID.SET_HOME_VIEW_ACTION),
        TOGGLE_BOOK_NIGHT_MODE(R.string.action_toggle_book_night_mode, ID.TOGGLE_BOOK_NIGHT_MODE_ACTION);

        public static final ITEM DEFAULT = NO;

        private final String text;
        private ID id;

        private ITEM(final int textRessource, ID id) {
            this.text = ChallengerViewer.getContext().getString(textRessource);
            this.id = id;
        }

        public ID getId() {
            return id;
        }

        /**
         * Returns the label, so a list that shows items by toString displays the localized text.
         */
        @Override
        public String toString() {
            return text;
        }
    }

    private final Activity activity;

    private final String name;

    public DisplayBookBackKeyActionsListAction(final Activity activity) {
        this.activity = activity;
        this.name = ChallengerViewer.getContext().getString(R.string.action_display_books_back_key_actions);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void addMovement(final MotionEvent event) {
        // Nothing to do
    }

    @Override
    public void start() {
        CoreHelper.showDialog(activity, ChallengerViewer.DIALOG_BOOK_BACK_KEY_ACTION_LIST);
    }

    @Override
    public void stop() {
        // Nothing to do
    }

    @Override
    public ID getId() {
        return ID.DISPLAY_BOOK_BACK_KEY_ACTION_LIST_ACTION;
    }
}

/*
 * Lists the actions that can be bound to the back key while a book is shown, mapping each to a
 * label and to the Action.ID that getId returns. Labels are resolved from the application context
 * when the enum initializes, and toString returns them so the constants can fill a choice list
 * directly. SOFT_QUIT is the default.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.gui.action.Action;

public enum BookBackKeyAction
{
    /**
     * NO maps to NOT_IDENTIFIABLE_ACTION, whereas the double-press and long-press enums map their
     * NO entry to NO_ACTION_ACTION.
     */
    NO(R.string.action_nothing, Action.ID.NOT_IDENTIFIABLE_ACTION),
    SOFT_QUIT(R.string.action_soft_quit, Action.ID.SOFT_QUIT_ACTION),
    QUIT(R.string.action_quit, Action.ID.QUIT_ACTION),
    OPEN_LOCAL(R.string.action_open_local, Action.ID.OPEN_LOCAL_ACTION),
    OPEN_NETWORK(R.string.action_open_other, Action.ID.OPEN_NETWORK_ACTION),
    OPEN_WEBDAV(R.string.action_open_webdav, Action.ID.OPEN_WEBDAV_ACTION),
    OPEN_SAMBA(R.string.action_open_samba, Action.ID.OPEN_SAMBA_ACTION),
    OPEN_SFTP(R.string.action_open_sftp, Action.ID.OPEN_SFTP_ACTION),
    OPEN_FTP(R.string.action_open_ftp, Action.ID.OPEN_FTP_ACTION),
    OPEN_UPNP(R.string.action_open_upnp, Action.ID.OPEN_UPNP_ACTION),
    OPEN_DRIVE(R.string.action_open_drive, Action.ID.OPEN_DRIVE_ACTION),
    OPEN_DROPBOX(R.string.action_open_dropbox, Action.ID.OPEN_DROPBOX_ACTION),
    OPEN_SKYDRIVE(
            R.string.action_open_skydrive,
            Action.ID.OPEN_SKYDRIVE_ACTION),
    GOTO(R.string.action_goto, Action.ID.GOTO_ACTION),
    DISPLAY_LIBRARY(
            R.string.action_display_library,
            Action.ID.DISPLAY_LIBRARY_ACTION),
    DISPLAY_OPTION(
            R.string.action_display_option,
            Action.ID.DISPLAY_OPTION_ACTION),
    SET_DEFAULT_VIEW(
            R.string.action_set_home_view,
            Action.ID.SET_HOME_VIEW_ACTION),
    TOGGLE_BOOK_NIGHT_MODE(
            R.string.action_toggle_book_night_mode,
            Action.ID.TOGGLE_BOOK_NIGHT_MODE_ACTION),
    /**
     * Only this enum offers SOFT_QUIT, and its last entry maps to the back-key list ID, so the
     * three press enums differ at the start and the end.
     */
    DISPLAY_BOOK_BACK_KEY_ACTIONS_LIST(
            R.string.action_display_books_back_key_actions,
            Action.ID.DISPLAY_BOOK_BACK_KEY_ACTION_LIST_ACTION);

    public static final BookBackKeyAction DEFAULT = SOFT_QUIT;

    private final String text;

    private Action.ID id;

    private BookBackKeyAction(final int textId, final Action.ID actionId)
    {
        this.text = ChallengerViewer.getContext().getString(textId);
        this.id = actionId;
    }

    public Action.ID getId()
    {
        return id;
    }

    @Override
    public String toString()
    {
        return text;
    }
}

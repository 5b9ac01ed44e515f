/*
 * Maps each choice for the back key while a comic is shown to a localized label and the Action.ID
 * it fires. toString returns the label, so a constant can be shown as is in a choice list. DEFAULT
 * is SOFT_QUIT.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.gui.action.Action.ID;

public enum ComicBackKeyAction {
    /**
     * NO maps to NOT_IDENTIFIABLE_ACTION, not the NO_ACTION_ACTION used by the press-action enums.
     * Unlike those enums, this list has SOFT_QUIT, page turning and both auto-scroll directions,
     * but no zoom or fullscreen toggle.
     */
    NO(R.string.action_nothing, ID.NOT_IDENTIFIABLE_ACTION), SOFT_QUIT(R.string.action_soft_quit, ID.SOFT_QUIT_ACTION), QUIT(R.string.action_quit,
            ID.QUIT_ACTION), OPEN_LOCAL(R.string.action_open_local, ID.OPEN_LOCAL_ACTION), OPEN_NETWORK(R.string.action_open_other,
            ID.OPEN_NETWORK_ACTION), OPEN_WEBDAV(R.string.action_open_webdav, ID.OPEN_WEBDAV_ACTION), OPEN_SAMBA(R.string.action_open_samba, ID.OPEN_SAMBA_ACTION), OPEN_SFTP(
            R.string.action_open_sftp, ID.OPEN_SFTP_ACTION), OPEN_FTP(R.string.action_open_ftp, ID.OPEN_FTP_ACTION), OPEN_UPNP(R.string.action_open_upnp,
            ID.OPEN_UPNP_ACTION), OPEN_DRIVE(R.string.action_open_drive, ID.OPEN_DRIVE_ACTION), OPEN_DROPBOX(R.string.action_open_dropbox,
            ID.OPEN_DROPBOX_ACTION), OPEN_SKYDRIVE(R.string.action_open_skydrive, ID.OPEN_SKYDRIVE_ACTION), GOTO(R.string.action_goto, ID.GOTO_ACTION), DISPLAY_LIBRARY(
            R.string.action_display_library, ID.DISPLAY_LIBRARY_ACTION), DISPLAY_OPTION(R.string.action_display_option, ID.DISPLAY_OPTION_ACTION), PREVIOUS_PAGE(
            R.string.action_previous_page, ID.PREVIOUS_COMIC_PAGE_ACTION), NEXT_PAGE(R.string.action_next_page, ID.NEXT_COMIC_PAGE_ACTION), AUTO_SCROLLER_BACKWARD(
            R.string.action_auto_scroller_backward, ID.AUTO_SCROLL_BACKWARD_ACTION), AUTO_SCROLLER_FORWARD(R.string.action_auto_scroller_forward,
            ID.AUTO_SCROLL_FORWARD_ACTION), SET_DEFAULT_VIEW(R.string.action_set_home_view, ID.SET_HOME_VIEW_ACTION), DISPLAY_COMIC_BACK_KEY_ACTIONS_LIST(
            R.string.action_display_comics_back_key_actions, ID.DISPLAY_COMIC_BACK_KEY_ACTION_LIST_ACTION);

    public static final ComicBackKeyAction DEFAULT = SOFT_QUIT;

    private final String text;
    private ID id;

    /**
     * Reads the label through the application context once, when the enum class is initialized, so
     * that context must be available before any constant is first used. The private id is assigned
     * only here.
     */
    private ComicBackKeyAction(int textId, ID id) {
	this.text = ChallengerViewer.getContext().getString(textId);
	this.id = id;
    }

    public ID getId() {
	return id;
    }

    @Override
    public String toString() {
	return text;
    }
}

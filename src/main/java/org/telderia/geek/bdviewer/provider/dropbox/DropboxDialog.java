/*
 * Sets up the Dropbox entry dialog: a session comes from DropboxHelper and is wrapped in a
 * DropboxAPI kept in a field. The parent dialog's own init runs from a callback handed to the
 * helper. That happens either when the session is first requested or, on a later resume, when the
 * helper finishes authentication on the stored session.
 */
package org.telderia.geek.bdviewer.provider.dropbox;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import org.telderia.geek.bdviewer.core.access.DropboxHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.provider.ProviderEntryDialog;

public class DropboxDialog extends ProviderEntryDialog {

	private static final Logger LOG = LoggerBuilder.getLogger(DropboxDialog.class.getName()); 

	private DropboxAPI<AndroidAuthSession> dropboxApi = null;

	public DropboxDialog() {
		super(DropboxProvider.getInstance());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init() {
		AndroidAuthSession session = DropboxHelper.getSession(this, new Runnable() {
			
			@Override
			public void run() {
				// Calls ProviderEntryDialog's init rather than this override, so the callback does
				// not request a session again.
				DropboxDialog.super.init();
			}
		});
		dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResume() {
		super.onResume();
		// A null API means init has not run on this instance yet, so the session is requested
		// exactly as in init.
		if (dropboxApi == null) {			
			AndroidAuthSession session = DropboxHelper.getSession(this, new Runnable() {
				
				@Override
				public void run() {
					DropboxDialog.super.init();
				}
			});
			dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
		}
		else {
			// Reuses the session created earlier; the helper completes authentication on it and
			// then runs the parent init through the callback.
			AndroidAuthSession session = dropboxApi.getSession();
			DropboxHelper.finishAuthentication(this, session, new Runnable() {
				
				@Override
				public void run() {
					DropboxDialog.super.init();
				}
			});			
		}
	}
}

/*
 * Holds back the usual provider entry dialog set-up until SkydriveHelper.getClient has a SkyDrive
 * client. Two callbacks are passed: one runs the inherited init on success, the other closes the
 * activity with a cancelled result when linking fails.
 */
package org.telderia.geek.bdviewer.provider.skydrive;

import org.telderia.geek.bdviewer.core.access.SkydriveHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.provider.ProviderEntryDialog;

public class SkydriveDialog extends ProviderEntryDialog {

	private static final Logger LOG                  = LoggerBuilder.getLogger (SkydriveDialog.class.getName ());
	
	
	public SkydriveDialog () {
		super (SkydriveProvider.getInstance ());
	}
	
	@SuppressWarnings ("synthetic-access")
	@Override
	public void init () {
		SkydriveHelper.getClient (this, 
				                  new Runnable () {

				                	@Override
									public void run () {
				                		// Calls ProviderEntryDialog.init rather than this
				                		// override, so the client lookup is not started a second
				                		// time.
				                		SkydriveDialog.super.init ();
									}
							
								  }, 
								  new Runnable () {

							        @Override
									public void run () {									
								    	// Failed to enlink user
									    SkydriveDialog.this.finish ();
									    SkydriveDialog.this.setResult (RESULT_CANCELED, SkydriveDialog.this.getIntent ());
									}
									
                                  }
				                 );
	}
}

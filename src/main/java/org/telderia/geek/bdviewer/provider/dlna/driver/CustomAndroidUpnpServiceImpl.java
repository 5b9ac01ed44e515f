package org.telderia.geek.bdviewer.provider.dlna.driver;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

/**
 * Extended class of service that logs errors raised while shutting down
 * instead of propagating them.
 */
public final class CustomAndroidUpnpServiceImpl extends AndroidUpnpServiceImpl {
	private static final Logger LOG = LoggerBuilder
			.getLogger(CustomAndroidUpnpServiceImpl.class.getName());

	@Override
	public void onDestroy() {
		try {
			upnpService.shutdown();
		} catch (Throwable t) {
			LOG.error("Error while shutdown UpnpService", t);
		}
		try {
			super.onDestroy();
		} catch (Throwable t) {
			LOG.error("Error while destroy CustomAndroidUpnpServiceImpl", t);
		}
	}

}

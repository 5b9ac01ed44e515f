/*
 * Maps each provider type to the provider returned by that class's getInstance. It also sends
 * folder-cache clearing, preloading and cleanup to the provider of every type, in declaration
 * order. Each bulk method calls getProvider afresh for every type and skips null results.
 */
package org.telderia.geek.bdviewer.provider;

import android.app.Activity;
import android.content.Context;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.provider.dlna.DlnaProvider;
import org.telderia.geek.bdviewer.provider.drive.DriveProvider;
import org.telderia.geek.bdviewer.provider.dropbox.DropboxProvider;
import org.telderia.geek.bdviewer.provider.file.FileProvider;
import org.telderia.geek.bdviewer.provider.ftp.FtpProvider;
import org.telderia.geek.bdviewer.provider.opds.OPDSProvider;
import org.telderia.geek.bdviewer.provider.samba.SambaProvider;
import org.telderia.geek.bdviewer.provider.sftp.SFtpProvider;
import org.telderia.geek.bdviewer.provider.skydrive.SkydriveProvider;
import org.telderia.geek.bdviewer.provider.ubooquity.UbooquityProvider;
import org.telderia.geek.bdviewer.provider.webdav.WebDavProvider;

/**
 * Factory to get a provider for a given type.
 * 
 */
public final class ProviderFactory {

	private final static Logger LOG = LoggerBuilder
			.getLogger(ProviderFactory.class.getName());

	/**
	 * A null type throws from the switch; a type without a case is logged and yields null.
	 */
	public final static Provider getProvider(Provider.Type type) {
		Provider provider = null;
		switch (type) {
		case FILE:
			provider = FileProvider.getInstance();
			break;
		case WEBDAV:
			provider = WebDavProvider.getInstance();
			break;
		case SAMBA:
			provider = SambaProvider.getInstance();
			break;
		case SFTP:
			provider = SFtpProvider.getInstance();
			break;
		case FTP:
			provider = FtpProvider.getInstance();
			break;
		case DRIVE:
			provider = DriveProvider.getInstance();
			break;
		case UPNP:
			provider = DlnaProvider.getInstance();
			break;
		case OPDS:
			provider = OPDSProvider.getInstance();
			break;
		case UBOOQUITY:
			provider = UbooquityProvider.getInstance();
			break;
		case DROPBOX:
			provider = DropboxProvider.getInstance();
			break;
		case SKYDRIVE:
			provider = SkydriveProvider.getInstance();
			break;
		default:
			LOG.error("Unable to find Provider for type : " + type);
			break;
		}
		return provider;
	}

	/**
	 * Unlike preLoad and clean, this method catches nothing, so an exception from one provider
	 * stops the loop and reaches the caller.
	 */
	public final static void clearFolderCache() {
		Provider.Type[] types = Provider.Type.values();

		for (Provider.Type _type : types) {
			Provider p = getProvider(_type);
			if (p != null) {
				p.clearFolderCache();
			}
		}
	}

	public final static void preLoad(Activity activity) {
		Provider.Type[] types = Provider.Type.values();

		for (Provider.Type _type : types) {
			Provider p = getProvider(_type);
			if (p != null) {
				// Errors are caught per type, so one provider failing to preload does not keep the
				// others from preloading.
				try {
					p.preLoad(activity);
				} catch (Exception e) {
					LOG.error("Error while preloading provider: " + _type, e);
				}
			}
		}
	}

	public final static void clean(Context context) {
		Provider.Type[] types = Provider.Type.values();

		for (Provider.Type _type : types) {
			Provider p = getProvider(_type);
			if (p != null) {
				try {
					// Same per-type isolation as preLoad: the failure is logged and cleanup goes
					// on with the next type.
					p.clean(context);
				} catch (Exception e) {
					LOG.error("Error while cleaning provider: " + _type, e);
				}
			}
		}
	}
}

/*
 * Keeps a UPnP service binding alive across activity recreation and turns registry events into
 * device-list updates for the hosting upnp activity. On creation it binds
 * CustomAndroidUpnpServiceImpl. Once connected, it attaches a registry listener, replays the
 * devices already known and starts a network search. Each device that is fully hydrated and
 * exposes a ContentDirectory is probed with a root browse, and only a successful answer reports it
 * through onDeviceAdded, while removals go straight to onDeviceRemoved. Picking a device opens a
 * file or folder chooser dialog whose result goes back to the activity.
 */
package org.telderia.geek.bdviewer.provider.dlna.driver;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.support.contentdirectory.callback.Browse;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.SortCriterion;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.gui.provider.DlnaFolderDialog;
import org.telderia.geek.bdviewer.provider.dlna.DlnaDialog;
import org.telderia.geek.bdviewer.provider.dlna.DlnaProvider;

public final class DeviceBrowseTaskFragment extends Fragment {
	private static final Logger LOG = LoggerBuilder
			.getLogger(DeviceBrowseTaskFragment.class.getName());

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; the refresh and unbind
	 * methods skip their service work while it is null.
	 */
	private AndroidUpnpService mService;
	/**
	 * Set in onAttach and cleared in onDetach; browse results and registry events check it for
	 * null because they may arrive while no activity is attached.
	 */
	private AbstractUpnpActivity upnpActivity;
	private BrowseRegistryListener browseListener = new BrowseRegistryListener();
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The listener is added before the known devices are replayed, so a device registered
			// in between is still reported, possibly twice; the search then finds devices not yet
			// in the registry.
			mService = (AndroidUpnpService) service;

			// Register a listener for UPnP devices
			mService.getRegistry().addListener(browseListener);

			// Add devices already known to the registry
			for (Device device : mService.getRegistry().getDevices()) {
				browseListener.deviceAdded(device);
			}

			// Search asynchronously for all devices
			mService.getControlPoint().search();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity != null) {
			// The cast requires the host to be an AbstractUpnpActivity; binding, unbinding and
			// navigateTo all depend on this field.
			upnpActivity = (AbstractUpnpActivity) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the binding and the discovered state across configuration
		// changes: onCreate and onDestroy run once, so the service is bound and unbound once,
		// while onAttach and onDetach swap the activity.
		setRetainInstance(true);
		// Uses upnpActivity, which is already set here because onAttach runs before onCreate.
		bindServiceConnection();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.upnpActivity = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// onDestroy runs before onDetach, so upnpActivity is still set when the service is
		// unbound.
		unbindServiceConnection();
	}

	/**
	 * Ignores anything other than a DeviceModel and requires an attached activity.
	 */
	public void navigateTo(Object model) {
		if (model instanceof DeviceModel) {
			DeviceModel deviceModel = (DeviceModel) model;
			Device device = deviceModel.getDevice();
			SharedPreferences preferences = Preference
					.getPreference(this.upnpActivity);
			Intent openDlnaIntent;
			// File choosers get DlnaDialog and folder choosers get DlnaFolderDialog; both receive
			// the device display string as host and the cache root, which is null when no cache
			// path preference is stored.
			if (upnpActivity.isFileSupported()) {
				// Activity to choose one file
				openDlnaIntent = new Intent(this.upnpActivity, DlnaDialog.class);
			} else {
				// Activity to choose one folder
				openDlnaIntent = new Intent(this.upnpActivity,
						DlnaFolderDialog.class);
			}
			openDlnaIntent.putExtra(DlnaProvider.DLNA_PROPERTY_HOST,
					device.getDisplayString());
			String cacheRoot = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, null);
			openDlnaIntent.putExtra(DlnaProvider.DLNA_PROPERTY_CACHE_ROOT, cacheRoot);
			// The chosen entry returns to the activity's onActivityResult under
			// REQUEST_DLNA_DIALOG, not to this fragment.
			this.upnpActivity.startActivityForResult(openDlnaIntent, AbstractUpnpActivity.REQUEST_DLNA_DIALOG);
		}
	}

	/**
	 * Drops the remote devices from the registry, replays what remains, and searches again so that
	 * remote devices are rediscovered and reported through the listener. Does nothing while no
	 * service is connected.
	 */
	public void refreshDevices() {
		if (mService != null) {
			mService.getRegistry().removeAllRemoteDevices();
			// Add devices already known to the registry
			for (Device device : mService.getRegistry().getDevices()) {
				browseListener.deviceAdded(device);
			}
			// Search asynchronously for all devices
			mService.getControlPoint().search();
		}
	}

	/**
	 * Same as refreshDevices, but first asks the activity to reset its displayed list through
	 * onDisplayDevices, so the list is rebuilt from the rediscovered devices.
	 */
	public void refreshCurrent() {
		if (mService != null) {
			// Clear current
			if (upnpActivity != null) {
				upnpActivity.onDisplayDevices();
			}
			mService.getRegistry().removeAllRemoteDevices();
			// Add devices already known to the registry
			for (Device device : mService.getRegistry().getDevices()) {
				browseListener.deviceAdded(device);
			}
			// Search asynchronously for all devices
			mService.getControlPoint().search();
		}
	}

	/**
	 * Returns false only when the application context is null; an exception from bindService is
	 * logged and the method still returns true. Binding through the application context lets the
	 * binding outlive any single activity the retained fragment is attached to.
	 */
	private Boolean bindServiceConnection() {
		Boolean result = true;
		Context context = upnpActivity.getApplicationContext();
		if (context == null) {
			result = false;
		} else {
			try {
				context.bindService(new Intent(upnpActivity,
						CustomAndroidUpnpServiceImpl.class), serviceConnection,
						Context.BIND_AUTO_CREATE);
			} catch (Exception ex) {
				LOG.error("Unable to bind service", ex);
			}
		}
		return result;
	}

	/**
	 * Removes the listener first so that no further device callbacks reach this fragment, then
	 * unbinds; it follows the same return rule as bindServiceConnection.
	 */
	private Boolean unbindServiceConnection() {
		if (mService != null) {
			mService.getRegistry().removeListener(browseListener);
		}
		Boolean result = true;
		Context context = upnpActivity.getApplicationContext();
		if (context == null) {
			result = false;
		} else {
			try {
				context.unbindService(serviceConnection);
			} catch (Exception ex) {
				LOG.error("Unable to unbind service", ex);
			}
		}
		return result;
	}

	/**
	 * Probes a device's ContentDirectory by browsing the direct children of object "0" with filter
	 * "*", starting at index 0 with no maximum count given, sorted ascending by dc:title. The
	 * listing itself is discarded: a successful reply makes the device appear, and a failure
	 * leaves it unreported.
	 */
	private final class CustomContentBrowseTestCallback extends Browse {
		private Device device;

		public CustomContentBrowseTestCallback(Device device, Service service) {
			super(service, "0", BrowseFlag.DIRECT_CHILDREN, "*", 0, null,
					new SortCriterion(true, "dc:title"));
			this.device = device;

		}

		@Override
		public void updateStatus(Status status) {
		}

		@Override
		public void received(ActionInvocation actionInvocation,
				DIDLContent didl) {
			if (upnpActivity != null) {
				upnpActivity.onDeviceAdded(new DeviceModel(
						R.drawable.icon_folder, device));
			}
		}

		@Override
		public void failure(ActionInvocation invocation,
				UpnpResponse operation, String defaultMsg) {
			// Nothing to do
		}
	}

	private final class BrowseRegistryListener extends DefaultRegistryListener {

		@Override
		public void remoteDeviceDiscoveryStarted(Registry registry,
				RemoteDevice device) {
			deviceAdded(device);
		}

		@Override
		public void remoteDeviceDiscoveryFailed(Registry registry,
				RemoteDevice device, Exception ex) {
			deviceRemoved(device);
		}

		@Override
		public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
			deviceAdded(device);
		}

		@Override
		public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
			deviceRemoved(device);
		}

		@Override
		public void localDeviceAdded(Registry registry, LocalDevice device) {
			deviceAdded(device);
		}

		@Override
		public void localDeviceRemoved(Registry registry, LocalDevice device) {
			deviceRemoved(device);
		}

		/**
		 * Skips devices without a ContentDirectory and devices whose descriptors are not fully
		 * hydrated. A device seen at discovery start is therefore normally probed later, when
		 * remoteDeviceAdded delivers it complete.
		 */
		public void deviceAdded(final Device device) {
			DeviceModel deviceModel = new DeviceModel(R.drawable.icon_folder,
					device);
			Service conDir = deviceModel.getContentDirectory();
			if (conDir != null && device.isFullyHydrated()) {
				mService.getControlPoint().execute(
						new CustomContentBrowseTestCallback(device, conDir));
			}
		}

		/**
		 * A freshly built DeviceModel is enough for removal because DeviceModel equality is that
		 * of the wrapped device.
		 */
		public void deviceRemoved(final Device device) {
			if (upnpActivity != null) {
				upnpActivity.onDeviceRemoved(new DeviceModel(
						R.drawable.icon_folder, device));
			}
		}
	}
}

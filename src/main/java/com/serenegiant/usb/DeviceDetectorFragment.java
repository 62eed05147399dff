package com.serenegiant.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import java.util.ArrayList;

import app.dispatch.TaskRunnable;
import usb.UsbDeviceMonitor;
import usbmonitor.ErrorReport;

/**
 * The device detector: the list of devices shown to the user, kept by listening to its own
 * monitor from start to stop. A refresh (TaskRunnable kind 5 on a DetectorRefresh) clears the list and has
 * the monitor report the current devices again.
 */
public class DeviceDetectorFragment implements UsbDeviceMonitor.Listener {
	private static final String TAG = DeviceDetectorFragment.class.getSimpleName();

	/** The shown devices. */
	public static final class DeviceList extends ArrayList<UsbDevice> {
		public void clearAll() {
			clear();
		}
	}

	private final DeviceList shown = new DeviceList();
	private final UsbDeviceMonitor monitor;

	public DeviceDetectorFragment(final Context context) {
		monitor = new UsbDeviceMonitor(context, this);
	}

	/** Starts the monitor, which reports the devices attached now and the later changes. */
	public void start() {
		// The monitor reports on the main looper, so the list changes there.
		monitor.register();
	}

	/** Clears the list and has the monitor report the devices attached now. */
	public void refresh() {
		// Posted, so the refresh happens later on the main looper, not within this call.
		monitor.handler.post(new TaskRunnable(5, new DetectorRefresh(this)));
	}

	/** Ends the monitor: nothing more is reported. */
	public void stop() {
		// Once destroyed, queued reports are dropped and the list stops changing.
		monitor.destroy();
	}

	public static DeviceList getShownDevices(final DeviceDetectorFragment fragment) {
		// The live list, not a copy.
		return fragment.shown;
	}

	public static UsbDeviceMonitor getMonitor(final DeviceDetectorFragment fragment) {
		return fragment.monitor;
	}

	@Override
	public void onAttach(final UsbDevice device) {
		// contains uses UsbDevice.equals, so a device reported again is not added twice.
		if (!shown.contains(device)) {
			shown.add(device);
		}
	}

	@Override
	public void onDetach(final UsbDevice device) {
		// A device not shown is ignored.
		shown.remove(device);
	}

	@Override
	public void onError(final UsbDevice device, final ErrorReport error) {
		// Errors are only logged; the list stays as it is.
		Log.w(TAG, error.getMessage());
	}
}

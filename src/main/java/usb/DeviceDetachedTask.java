package usb;

import android.hardware.usb.UsbDevice;

/**
 * A posted detach report of one device to the monitor's listener: kind 1 from a detach broadcast,
 * kind 0 from TaskRunnable kind 5 for a device gone from the list.
 * The kind only names the caller; the report is the same.
 */
public final class DeviceDetachedTask implements Runnable {
	private final UsbDeviceMonitor monitor;
	private final UsbDevice device;

	/**
	 * kind is not kept.
	 */
	public DeviceDetachedTask(final UsbDeviceMonitor monitor, final UsbDevice device, final int kind) {
		this.monitor = monitor;
		this.device = device;
	}

	@Override
	public void run() {
		// report checks destroyed when the task runs, not when it was posted.
		monitor.report(device, false);
	}
}

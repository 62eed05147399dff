package usb;

import android.hardware.usb.UsbDevice;

/**
 * A posted report of one device to the monitor's listener. Kind 1 (a detach broadcast) reports a
 * detach; kind 0 (TaskRunnable kind 5, every device in the current list) reports an attach again.
 */
public final class DeviceDetachedTask implements Runnable {
	private final UsbDeviceMonitor monitor;
	private final UsbDevice device;
	private final int kind;

	public DeviceDetachedTask(final UsbDeviceMonitor monitor, final UsbDevice device, final int kind) {
		this.monitor = monitor;
		this.device = device;
		this.kind = kind;
	}

	@Override
	public void run() {
		monitor.report(device, kind != 1);
	}
}

package usb;

import android.hardware.usb.UsbDevice;

/**
 * A posted report of one device to the monitor's listener. Kind 1 (an attach broadcast) reports an
 * attach; kind 0 (TaskRunnable kind 5, a device gone from the list) reports a detach.
 */
public final class DeviceAttachedTask implements Runnable {
	private final UsbDeviceMonitor monitor;
	private final UsbDevice device;
	private final int kind;

	public DeviceAttachedTask(final UsbDeviceMonitor monitor, final UsbDevice device, final int kind) {
		this.monitor = monitor;
		this.device = device;
		this.kind = kind;
	}

	@Override
	public void run() {
		monitor.report(device, kind == 1);
	}
}

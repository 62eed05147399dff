package async;

import android.hardware.usb.UsbDevice;

import app.dispatch.TaskRunnable;
import usb.UsbDeviceMonitor;

/**
 * Stand-in for the async helper's task of an owner and a value. Kind 3: the monitor's check
 * (owner, a TaskRunnable kind 3 on the monitor) found a new device, reported as an attach.
 */
public final class PairTask implements Runnable {
	private final Object owner;
	private final UsbDevice device;
	private final int kind;

	public PairTask(final Object owner, final UsbDevice device, final int kind, final boolean flag) {
		this.owner = owner;
		this.device = device;
		this.kind = kind;
	}

	@Override
	public void run() {
		if (kind == 3) {
			((UsbDeviceMonitor) ((TaskRunnable) owner).target).report(device, true);
		}
	}
}

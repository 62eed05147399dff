package common;

import android.hardware.usb.UsbDevice;

import java.util.ArrayList;

import app.dispatch.TaskRunnable;
import recycler.PendingItemAnimator;
import usb.UsbDeviceMonitor;
import usbmonitor.ErrorReport;

/**
 * A posted job picked by kind. 3: the monitor's check (owner, a TaskRunnable kind 3 on the
 * monitor) found the device arg gone, reported as a detach. 4: the error is reported for the
 * monitor (owner). Nothing is reported once the monitor is destroyed. 6: the item animator (owner)
 * runs its batch of changes (arg).
 */
public final class ReportErrorTask implements Runnable {
	private final Object owner;
	private final Object arg;
	private final int kind;
	private final boolean flag;
	private final ErrorReport error;

	public ReportErrorTask(final Object owner, final Object arg, final int kind, final boolean flag) {
		this.owner = owner;
		this.arg = arg;
		this.kind = kind;
		this.flag = flag;
		this.error = null;
	}

	public ReportErrorTask(final UsbDeviceMonitor monitor, final UsbDevice device, final ErrorReport error, final int kind) {
		this.owner = monitor;
		this.arg = device;
		this.kind = kind;
		this.flag = false;
		this.error = error;
	}

	@Override
	public void run() {
		// Any other kind does nothing.
		switch (kind) {
			case 3: {
				((UsbDeviceMonitor) ((TaskRunnable) owner).target).report((UsbDevice) arg, false);
				return;
			}
			case 4: {
				final UsbDeviceMonitor monitor = (UsbDeviceMonitor) owner;
				// Checked when the task runs, so an error queued before destroy is dropped.
				if (!monitor.destroyed) {
					monitor.listener.onError((UsbDevice) arg, error);
				}
				return;
			}
			case 6: {
				((PendingItemAnimator) owner).runChanges((ArrayList) arg);
				return;
			}
		}
	}
}

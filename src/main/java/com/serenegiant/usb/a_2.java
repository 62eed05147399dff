package com.serenegiant.usb;

/**
 * The device detector's refresh target: TaskRunnable kind 5 refreshes the detector in field a.
 */
public final class a_2 {
	public final DeviceDetectorFragment a;

	public a_2(final DeviceDetectorFragment a) {
		this.a = a;
	}
}

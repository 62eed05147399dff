package com.serenegiant.usb;

/**
 * The device detector's refresh target: TaskRunnable kind 5 refreshes the detector it holds.
 */
public final class DetectorRefresh {
	public final DeviceDetectorFragment detector;

	public DetectorRefresh(final DeviceDetectorFragment detector) {
		// Kept as given; the refresh itself runs on the monitor's handler.
		this.detector = detector;
	}
}

package com.serenegiant.usb;

import androidx.annotation.Keep;

/**
 * Loads the native USB camera library once per process.
 */
@Keep
public final class NativeLibLoader {
	private static boolean isLoaded = false;

	private NativeLibLoader() {
	}

	public static synchronized void loadNative() {
		// A failed load throws before the flag is set, so a later call tries again.
		if (!isLoaded) {
			System.loadLibrary("usb-camera");
			isLoaded = true;
		}
	}
}

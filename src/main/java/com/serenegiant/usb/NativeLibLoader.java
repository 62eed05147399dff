package com.serenegiant.usb;

import annotation.Guarded;

/**
 * Loads the native USB camera library once per process.
 */
@Guarded
public final class NativeLibLoader {
	private static boolean isLoaded = false;

	private NativeLibLoader() {
	}

	public static synchronized void loadNative() {
		if (!isLoaded) {
			System.loadLibrary("usb-camera");
			isLoaded = true;
		}
	}
}

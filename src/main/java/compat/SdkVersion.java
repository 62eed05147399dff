package compat;

import android.os.Build;

/**
 * Checks of the running platform's API level.
 */
public class SdkVersion {
	public static boolean isAtLeast(final int apiLevel) {
		// True on the given level itself, e.g. 33 on a 33 device.
		return Build.VERSION.SDK_INT >= apiLevel;
	}
}

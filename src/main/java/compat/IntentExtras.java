package compat;

import android.content.Intent;
import android.os.Build;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Reads of intent extras.
 */
public final class IntentExtras {
	private IntentExtras() {
	}

	/** The UsbDevice in the intent's "device" extra, or null; typed from API 33. */
	public static UsbDevice getDevice(final Intent intent) {
		// The typed overload exists from API 33; older platforms use the untyped one.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
			? intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class)
			: intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
	}
}

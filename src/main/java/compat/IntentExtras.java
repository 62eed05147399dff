package compat;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Typed reads of intent extras, API 33 and above.
 */
public final class IntentExtras {
	private IntentExtras() {
	}

	/** The UsbDevice in the intent's "device" extra, or null. */
	public static UsbDevice getDevice(final Intent intent) {
		return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
	}
}

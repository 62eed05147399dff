package usb;

/**
 * Holds the listener that a device is handed to; TaskRunnable kind 4 only checks that it is set.
 */
public class UsbDeviceHandler {
	public final UsbDeviceMonitor.Listener callback;

	public UsbDeviceHandler(final UsbDeviceMonitor.Listener callback) {
		// Kept as given; it may be null.
		this.callback = callback;
	}
}

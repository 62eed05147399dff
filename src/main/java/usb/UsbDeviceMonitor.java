package usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.dispatch.TaskRunnable;
import app.usb.UsbEventReceiver;
import compat.SdkVersion;
import usbmonitor.ErrorReport;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Watches USB video (UVC) devices for a listener: attach and detach broadcasts come through
 * UsbEventReceiver mode 1, and checkTask (TaskRunnable kind 3) compares UsbManager's device list
 * once on register, then every pollInterval ms while polling is enabled. Reports are posted to the main looper and
 * dropped once the monitor is destroyed.
 */
public class UsbDeviceMonitor {
	/** Told of devices the monitor accepts, on the main looper. */
	public interface Listener {
		void onAttach(UsbDevice device);

		void onDetach(UsbDevice device);

		void onError(UsbDevice device, ErrorReport error);
	}

	public static final String ACTION_USB_PERMISSION = "usb.UsbDeviceMonitor.USB_PERMISSION";

	public final Listener listener;
	/**
	 * Bound to the main looper, so every posted report reaches the listener there.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * One instance, so removeCallbacks in destroy finds it.
	 */
	public final Runnable checkTask = new TaskRunnable(3, this);
	/** The accepted devices seen by the last check; also the lock for them. */
	public final HashSet<UsbDevice> knownDevices = new HashSet<>();
	/**
	 * Volatile, since the receiver and posted tasks read it without the lock.
	 */
	public volatile boolean destroyed;
	public boolean pollingEnabled;
	/**
	 * In milliseconds; used only while pollingEnabled is set.
	 */
	public long pollInterval = 1000;
	/** Set while registered: the intent a permission request answers to. */
	public PendingIntent permissionIntent;
	private final Context context;
	private final UsbEventReceiver eventReceiver = new UsbEventReceiver(1, this);

	/**
	 * Gets every intent of eventReceiver. Keeps knownDevices in step with the broadcasts, so the
	 * next check does not report the same device again.
	 */
	public final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (destroyed || device == null) {
				return;
			}
			final String action = intent.getAction();
			// Only accepted devices are added; a detach removes any device, and removing one that
			// is absent does nothing.
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) && shouldHandle(device)) {
				synchronized (knownDevices) {
					knownDevices.add(device);
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				synchronized (knownDevices) {
					knownDevices.remove(device);
				}
			}
		}
	};

	public UsbDeviceMonitor(final Context context, final Listener listener) {
		this.context = context;
		this.listener = listener;
	}

	/** Starts listening for broadcasts and runs a first check, repeated while polling is enabled. */
	public synchronized void register() {
		// FLAG_MUTABLE lets the system add the device and the grant result, and from API 31
		// mutability must be stated; setPackage keeps the broadcast within this app.
		permissionIntent = PendingIntent.getBroadcast(context, 0,
			new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
		final IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// RECEIVER_NOT_EXPORTED exists from API 33; system broadcasts such as USB attach still
		// arrive.
		if (SdkVersion.isAtLeast(Build.VERSION_CODES.TIRAMISU)) {
			context.registerReceiver(eventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(eventReceiver, filter);
		}
		// Posted, not run, so the first check happens on the main looper after register returns.
		handler.post(checkTask);
	}

	/** Stops everything; reports still queued are dropped when they run. */
	public synchronized void destroy() {
		// Set first, so reports already queued and broadcasts arriving now are dropped.
		destroyed = true;
		handler.removeCallbacks(checkTask);
		// Set only while registered, so the receiver is never unregistered twice, which would
		// throw IllegalArgumentException.
		if (permissionIntent != null) {
			context.unregisterReceiver(eventReceiver);
			permissionIntent = null;
		}
	}

	/** Tells the listener of an attach or a detach, unless the monitor is destroyed by then. */
	public void report(final UsbDevice device, final boolean attached) {
		// Checked on each report, so one posted before destroy and run after it is dropped.
		if (destroyed) {
			return;
		}
		if (attached) {
			listener.onAttach(device);
		} else {
			listener.onDetach(device);
		}
	}

	/** The attached devices that shouldHandle accepts. */
	public ArrayList<UsbDevice> getDeviceList() {
		final UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		final ArrayList<UsbDevice> result = new ArrayList<>();
		// UsbManager maps devices by name; only the values are used, in the map's order.
		for (final UsbDevice device : manager.getDeviceList().values()) {
			if (shouldHandle(device)) {
				result.add(device);
			}
		}
		return result;
	}

	/** A device is handled if its class or the class of one of its interfaces is video. */
	public boolean shouldHandle(final UsbDevice device) {
		// Cameras that mark video only on an interface are found by the loop below.
		if (device.getDeviceClass() == UsbConstants.USB_CLASS_VIDEO) {
			return true;
		}
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
				return true;
			}
		}
		return false;
	}
}

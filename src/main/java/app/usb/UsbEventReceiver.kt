/*
 * Routes USB broadcasts to one of three owners chosen by the integer mode, casting the untyped
 * target to the matching class on each call. The activity path logs attachments and records
 * permission results. The monitor path wraps attach and detach events in tasks posted to the
 * monitor's handler, then passes the same intent to the monitor's own receiver. The remaining path
 * finishes a web view activity on a close action.
 */
package app.usb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import compat.IntentExtras
import io.flutter.plugins.urllauncher.WebViewActivity
import me.simulcast.simulcast_app.MainActivity
import common.ReportErrorTask
import usb.DeviceAttachedTask
import usb.DeviceDetachedTask
import usb.UsbDeviceMonitor
import usbmonitor.ErrorReport

/**
 * Shared receiver whose behaviour depends on [mode]:
 * 0 handles USB events for a [MainActivity], 1 forwards USB events to a [UsbDeviceMonitor],
 * any other value closes a [WebViewActivity].
 */
class UsbEventReceiver(@JvmField val mode: Int, @JvmField val target: Any?) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (mode) {
            0 -> {
                // Throws ClassCastException if target is not a MainActivity, so a mode and target
                // mismatch fails here rather than at construction.
                val mainActivity = target as MainActivity
                val TAG = mainActivity.TAG
                if ("android.hardware.usb.action.USB_DEVICE_ATTACHED" == intent.action) {
                    val device = intent.getParcelableExtra<UsbDevice>("device")
                    // Attach events without a device extra are dropped; a valid attach only logs
                    // and changes no state.
                    if (device == null) return
                    Log.d(TAG, "USB device attached: " + device.deviceName + ", Vendor ID: " + device.vendorId + ", Product ID: " + device.productId)
                } else if (intent.action == "me.simulcast.simulcast_app.USB_PERMISSION") {
                    // From Android 13 the device is read through IntentExtras.getDevice; older
                    // versions use the untyped "device" extra.
                    val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) IntentExtras.getDevice(intent) else intent.getParcelableExtra<UsbDevice>("device")
                    // A missing "permission" extra counts as a denial.
                    val granted = intent.getBooleanExtra("permission", false)
                    if (device == null) return

                    if (granted) {
                        Log.d(TAG, "✅ USB permission GRANTED for device: " + device.deviceName)
                        // Only camera devices are kept in attachedDevice after a grant; other granted
                        // devices are logged and dropped.
                        if (mainActivity.isUvcDevice(device)) {
                            mainActivity.attachedDevice = device
                            Log.d(TAG, "Stored USB camera after permission grant")
                        }
                    } else {
                        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
                        // A denial for a device that already has permission is logged as a
                        // duplicate; attachedDevice is left unchanged either way.
                        if (usbManager.hasPermission(device)) {
                            Log.d(TAG, "⚠️ Received DENIED broadcast but device already has permission (duplicate broadcast ignored): " + device.deviceName)
                        } else {
                            Log.w(TAG, "❌ USB permission DENIED for device: " + device.deviceName)
                        }
                    }
                }
            }
            1 -> {
                val monitor = target as UsbDeviceMonitor
                val action = intent.action
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED == action) {
                    val device = IntentExtras.getDevice(intent)
                    if (device == null) {
                        // The null device is still handed to ReportErrorTask, with code 4.
                        monitor.handler.post(ReportErrorTask(monitor, device, ErrorReport("device is null"), 4))
                    } else {
                        // Events are skipped once the monitor is destroyed or shouldHandle rejects
                        // the device.
                        if (!monitor.destroyed && monitor.shouldHandle(device)) {
                            monitor.handler.post(DeviceAttachedTask(monitor, device, 1))
                        }
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED == action) {
                    val device = IntentExtras.getDevice(intent)
                    if (device == null) {
                        monitor.handler.post(ReportErrorTask(monitor, device, ErrorReport("device is null"), 4))
                    } else {
                        if (!monitor.destroyed && monitor.shouldHandle(device)) {
                            monitor.handler.post(DeviceDetachedTask(monitor, device, 1))
                        }
                    }
                }
                // Runs for every action, including ones neither branch matched.
                monitor.usbReceiver.onReceive(context, intent)
            }
            else -> {
                // Any other action leaves the activity open.
                if ("close action" == intent.action) {
                    (target as WebViewActivity).finish()
                }
            }
        }
    }
}

/*
 * Connects a Flutter UI to Android USB camera handling and to an external signing app, using two
 * method channels. USB calls arrive through configureFlutterEngine and go to the companion's
 * handleMethodCall. It finds video-class devices, asks for permission, opens connections and
 * matches each camera to a sysfs video node or a Camera2 ID. Two fields carry state between
 * channel calls and lifecycle callbacks. attachedDevice is chosen in onCreate, onNewIntent and
 * some channel methods. activeConnection stays open after some lookups until closeUsbConnection, a
 * newer lookup or onDestroy closes it. A signing request starts another activity and is answered
 * later in onActivityResult through the one stored pendingResult.
 */
package me.simulcast.simulcast_app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import app.usb.UsbEventReceiver
import java.io.File
import java.util.ArrayList

/**
 * Hosts the Flutter engine and owns the USB state and the signing reply that the channel handlers
 * and lifecycle callbacks share; both are kept only in this instance's fields, so a new instance
 * of the activity starts without them.
 */
class MainActivity : FlutterActivity() {
    /**
     * These channel names must equal the names the Flutter side opens its MethodChannels with, or
     * calls on either side are never delivered to the handlers registered in
     * configureFlutterEngine.
     */
    private val AMBER_CHANNEL = "me.simulcast.simulcast_app/amber"
    private val USB_CHANNEL = "me.simulcast.simulcast_app/usb"
    /**
     * Lets onActivityResult pick out the signing activity's reply from any other activity result
     * this activity receives.
     */
    private val AMBER_REQUEST_CODE = 1
    /**
     * Used by every USB permission PendingIntent here. Android matches PendingIntents by action
     * and request code, not by extras, so each request with the same action reuses one
     * PendingIntent, and FLAG_UPDATE_CURRENT swaps in the newest extras.
     */
    private val PERMISSION_REQUEST_CODE = 2
    val TAG: String = "SimulcastMainActivity"
    /**
     * Holds the reply for the one signing request in flight. A newer signEvent call replaces it,
     * and onActivityResult sets it back to null after replying, so a second activity result with
     * no new request replies to nothing.
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * The camera that later calls act on. It is written by onCreate, handleUsbDeviceIntent,
     * requestUsbPermission and getAttachedUsbDevice, and read by getAttachedUsbDevice,
     * closeUsbConnection and onDestroy to know which interfaces to release.
     */
    var attachedDevice: UsbDevice? = null
    /**
     * The one USB connection kept open across calls, with its video interfaces still claimed. Any
     * code that stores a new one closes the previous one first, so at most one is held at a time.
     */
    private var activeConnection: UsbDeviceConnection? = null
    /**
     * Registered in onCreate for the attach action and the custom USB permission action that the
     * permission PendingIntents here broadcast, and unregistered in onDestroy.
     */
    private val receiver = UsbEventReceiver(0, this)
    companion object {
        const val INITIAL_STATE = 0

        /**
         * Handle USB-related method calls from Flutter.
         */
        fun handleMethodCall(
            activity: MainActivity,
            call: MethodCall,
            result: MethodChannel.Result
        ) {
            // Runs in the companion object, so it takes the activity explicitly; being inside the
            // class, it can still reach the activity's private members such as activeConnection
            // and enumerateUsbCameras. Unknown method names fall through to notImplemented.
            when (call.method) {
                "enumerateUsbCameras" -> {
                    // Get list of attached USB devices and check if they're UVC cameras
                    try {
                        // Blocks until every camera has been probed. For each camera with
                        // permission, this includes the connection wait, up to three CameraManager
                        // attempts and a sysfs scan.
                        val cameraList = activity.enumerateUsbCameras()
                        android.util.Log.d(activity.TAG, "Returning ${cameraList.size} USB cameras to Flutter")
                        result.success(cameraList)
                    } catch (e: Exception) {
                        android.util.Log.e(activity.TAG, "Error enumerating USB cameras", e)
                        result.error("ENUMERATION_ERROR", e.message, null)
                    }
                }
                "requestUsbPermission" -> {
                    try {
                        // A missing deviceName is answered with false, not with an error, so the
                        // caller sees the same result as for a device that is not attached.
                        val deviceName = call.argument<String>("deviceName")
                        android.util.Log.d(activity.TAG, "Requesting USB permission for device: $deviceName")
                        if (deviceName == null) {
                            result.success(false)
                            return
                        }

                        val usbManager = activity.getSystemService(Context.USB_SERVICE) as UsbManager
                        val deviceList = usbManager.deviceList
                        var foundDevice: UsbDevice? = null
                        // UsbManager keys its device list by device name, so both tests compare
                        // the same kind of path, for example "/dev/bus/usb/001/002"; the first
                        // entry that matches is taken.
                        for ((name, device) in deviceList) {
                            if (name == deviceName || device.deviceName == deviceName) {
                                foundDevice = device
                                break
                            }
                        }

                        if (foundDevice == null) {
                            android.util.Log.d(activity.TAG, "USB device not found: $deviceName")
                            result.success(false)
                            return
                        }

                        // The null check just above guarantees the non-null assertion holds here.
                        val device = foundDevice!!
                        
                        // Always request USB permission, even if we think we have it
                        android.util.Log.d(activity.TAG, "\ud83d\udd10 ALWAYS requesting USB permission for device: $deviceName")
                        // The action must be one the receiver's filter in onCreate includes, or
                        // the permission answer broadcast reaches no listener in this app.
                        val intent = Intent("me.simulcast.simulcast_app.USB_PERMISSION")
                        intent.putExtra(UsbManager.EXTRA_DEVICE, device)
                        val pendingIntent = android.app.PendingIntent.getBroadcast(
                            activity,
                            activity.PERMISSION_REQUEST_CODE,
                            intent,
                            android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT
                        )
                        // requestPermission returns at once; the user's answer arrives later as a
                        // broadcast through the PendingIntent, not as a return value.
                        usbManager.requestPermission(device, pendingIntent)
                        android.util.Log.d(activity.TAG, "\ud83d\udd10 USB permission dialog shown for device: $deviceName")
                        
                        // Wait a bit for permission to be processed
                        Thread.sleep(1500)
                        
                        // Only the state after the fixed wait is reported. If the user answers the
                        // dialog after 1.5 seconds, this call still returns false, and only a
                        // later call to this method or to getAttachedUsbDevice sees the grant.
                        val hasPermission = usbManager.hasPermission(device)
                        if (hasPermission) {
                            // The device is stored only once permission is confirmed, so the
                            // stored-device path in getAttachedUsbDevice then starts from a device
                            // it can open.
                            activity.attachedDevice = device
                            android.util.Log.d(activity.TAG, "\u2705 USB permission granted: $deviceName")
                        } else {
                            android.util.Log.d(activity.TAG, "USB permission not yet granted: $deviceName")
                        }
                        result.success(hasPermission)
                    } catch (e: Exception) {
                        android.util.Log.e(activity.TAG, "Error requesting USB permission", e)
                        result.error("USB_PERMISSION_ERROR", e.message, null)
                    }
                }
                "getAttachedUsbDevice" -> {
                    // Get the attached USB device with multiple fallback strategies
                    val usbManager = activity.getSystemService(Context.USB_SERVICE) as UsbManager

                    // Strategy 1: Use stored attached device
                    val storedDevice = activity.attachedDevice
                    // The stored device is returned whatever its permission state, and the
                    // device-list scan below is then skipped entirely.
                    if (storedDevice != null) {
                        val hasPermission = usbManager.hasPermission(storedDevice)
                        android.util.Log.d(activity.TAG, "Returning stored attached USB device: ${storedDevice.deviceName}, Has permission: $hasPermission")
                        // Try to find video device node before returning
                        var videoDevice: String? = null
                        // Declared outside the try so that the catch block can close a connection
                        // that was opened before an exception.
                        var connection: UsbDeviceConnection? = null
                        try {
                            // Open USB connection first to trigger kernel to create video device node
                            android.util.Log.d(activity.TAG, "Opening USB connection to trigger video device creation for: ${storedDevice.deviceName}")
                            // If openDevice yields null, no interface is claimed and no connection
                            // is kept, but the sysfs scan below still runs with whatever nodes
                            // already exist.
                            connection = usbManager.openDevice(storedDevice)
                            if (connection != null) {
                                android.util.Log.d(activity.TAG, "\u2705 USB connection opened")
                                // Claim UVC interfaces
                                for (i in 0 until storedDevice.interfaceCount) {
                                    val usbInterface = storedDevice.getInterface(i)
                                    // Interface class 14 is the USB video class. Only those
                                    // interfaces are claimed, without force, so the kernel's video
                                    // driver and its node stay. Claim failures are ignored, so the
                                    // scan still runs.
                                    if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_VIDEO) {
                                        try {
                                            if (connection.claimInterface(usbInterface, false)) {
                                                android.util.Log.d(activity.TAG, "\u2705 Claimed UVC interface $i")
                                            }
                                        } catch (e: Exception) {
                                            // Ignore
                                        }
                                    }
                                }
                                // Wait for kernel to create video device node
                                Thread.sleep(300)
                            }
                            
                            // Each entry under this sysfs class directory is one video node, such
                            // as video0, whose matching device file is /dev/video0.
                            val videoDir = File("/sys/class/video4linux")
                            android.util.Log.d(activity.TAG, "Checking for video devices for stored USB camera: ${storedDevice.deviceName}")
                            
                            // If the directory is missing or empty, videoDevice stays null and
                            // Flutter receives an empty string for it.
                            if (videoDir.exists() && videoDir.isDirectory) {
                                val devices = videoDir.listFiles()
                                android.util.Log.d(activity.TAG, "Found ${devices?.size ?: 0} video devices to check")
                                if (devices != null && devices.isNotEmpty()) {
                                    // For a device named "/dev/bus/usb/001/002", the four patterns
                                    // are "usb_001_002", "usb-001-002", "dev/bus/usb/001/002" and
                                    // the zero-padded hex IDs, for example vendorId 4660 and
                                    // productId 22136 giving "1234:5678".
                                    val usbDevicePathPattern1 = storedDevice.deviceName.substringAfter("/bus/").replace("/", "_")
                                    val usbDevicePathPattern2 = storedDevice.deviceName.substringAfter("/bus/").replace("/", "-")
                                    val usbDevicePathPattern3 = storedDevice.deviceName.substringAfter("/")
                                    val usbDevicePathPattern4 = String.format("%04x:%04x", storedDevice.vendorId, storedDevice.productId)
                                    
                                    for (videoDev in devices) {
                                        try {
                                            val deviceFile = File(videoDev, "device")
                                            if (deviceFile.exists()) {
                                                // The "device" entry is a symlink; canonicalPath
                                                // resolves it to the real sysfs path of the parent
                                                // device, and that path is what the patterns are
                                                // tested against.
                                                val devicePath = deviceFile.canonicalPath
                                                android.util.Log.d(activity.TAG, "Checking video device ${videoDev.name}: device path = $devicePath")
                                                
                                                // Any one pattern is enough. listFiles returns nodes
                                                // in no set order, so when several nodes match,
                                                // which one is picked depends on that order.
                                                if (devicePath.contains(usbDevicePathPattern1) ||
                                                    devicePath.contains(usbDevicePathPattern2) ||
                                                    devicePath.contains(usbDevicePathPattern3) ||
                                                    devicePath.contains(usbDevicePathPattern4)) {
                                                    // The sysfs entry name is reused as the device file
                                                    // name, so "video2" becomes "/dev/video2".
                                                    videoDevice = "/dev/${videoDev.name}"
                                                    android.util.Log.d(activity.TAG, "\u2705 Found video device for stored USB camera: $videoDevice")
                                                    break
                                                }
                                                // Fall back to matching by device name
                                                try {
                                                    val nameFile = File(videoDev, "name")
                                                    if (nameFile.exists()) {
                                                        val deviceName = nameFile.readText().trim()
                                                        val usbCameraName = storedDevice.productName ?: ""
                                                        // A null productName becomes "", which matches no
                                                        // node by name.
                                                        if (usbCameraName.isNotEmpty() && deviceName.contains(usbCameraName, ignoreCase = true)) {
                                                            videoDevice = "/dev/${videoDev.name}"
                                                            android.util.Log.d(activity.TAG, "\u2705 Found video device by name: $videoDevice")
                                                            break
                                                        }
                                                    }
                                                } catch (e: Exception) {
                                                    // Ignore
                                                }
                                            }
                                        } catch (e: Exception) {
                                            // An error on one node is logged and the loop moves on
                                            // to the next node, so one unreadable node does not
                                            // stop the search.
                                            android.util.Log.w(activity.TAG, "Error checking video device ${videoDev.name}: $e")
                                        }
                                    }
                                    
                                    // A null here is sent to Flutter as an empty string, not as
                                    // null.
                                    if (videoDevice == null) {
                                        android.util.Log.d(activity.TAG, "\u26a0\ufe0f No video device found for stored USB camera ${storedDevice.deviceName}")
                                    }
                                }
                            }
                            
                            if (connection != null) {
                                // Unlike Strategy 2, this path leaves the connection open and
                                // stores it in `activeConnection`, with its interfaces still
                                // claimed. It stays open until closeUsbConnection or onDestroy,
                                // or until a newer one replaces it and closes it.
                                activity.activeConnection?.close()
                                activity.activeConnection = connection
                                android.util.Log.d(activity.TAG, "\u2705 Keeping USB connection open for camera access")
                            }
                        } catch (e: Exception) {
                            // The connection is closed and not kept, but a videoDevice found
                            // before the exception is still returned.
                            android.util.Log.w(activity.TAG, "Error finding video device: $e", e)
                            connection?.close()
                        }
                        
                        // A device without a product name is shown under its device path instead.
                        val name = storedDevice.productName ?: storedDevice.deviceName
                        result.success(mapOf(
                            "deviceName" to storedDevice.deviceName,
                            "name" to name,
                            "videoDevice" to (videoDevice ?: ""),
                            "vendorId" to storedDevice.vendorId,
                            "productId" to storedDevice.productId,
                            "hasPermission" to hasPermission
                        ))
                        // Returning here means the device-list scan below runs only when no device
                        // was stored.
                        return
                    }

                    // Strategy 2: Check all attached devices, prefer ones with permission
                    android.util.Log.d(activity.TAG, "No stored USB device, checking attached devices...")
                    // Chooses among the attached devices that isUvcDevice accepts; non-video
                    // devices are never returned from this path.
                    val deviceList = usbManager.deviceList
                    var selectedDevice: UsbDevice? = null
                    
                    // UsbManager's device list is a hash map, so the scan order, and which camera
                    // counts as "first", is not fixed.
                    for ((deviceName, device) in deviceList) {
                        if (activity.isUvcDevice(device)) {
                            val hasPermission = usbManager.hasPermission(device)
                            android.util.Log.d(activity.TAG, "Found UVC camera in device list: $deviceName, Has permission: $hasPermission")

                            if (hasPermission) {
                                // Prefer devices with permission
                                selectedDevice = device
                                // Storing the device means the next getAttachedUsbDevice call
                                // takes the stored-device path and keeps a connection open, while
                                // this call releases its connection.
                                activity.attachedDevice = device
                                android.util.Log.d(activity.TAG, "Using USB camera with permission: $deviceName")
                                break
                            } else if (selectedDevice == null) {
                                // Store the first found (without permission)
                                selectedDevice = device
                                // Example: if the scan sees camera A without permission and then
                                // camera B with permission, permission is requested for A, then B
                                // replaces it and becomes attachedDevice; a third camera without
                                // permission after A is skipped.
                                activity.attachedDevice = device
                                android.util.Log.d(activity.TAG, "Found USB camera without permission, requesting: $deviceName")
                                // Request permission now
                                val intent = Intent("me.simulcast.simulcast_app.USB_PERMISSION")
                                val pendingIntent = android.app.PendingIntent.getBroadcast(
                                    activity,
                                    activity.PERMISSION_REQUEST_CODE,
                                    intent,
                                    android.app.PendingIntent.FLAG_IMMUTABLE or
                                    android.app.PendingIntent.FLAG_UPDATE_CURRENT
                                )
                                // Only the first camera without permission gets a request; the
                                // answer arrives later through the receiver, so hasPermission
                                // below is usually still false for it.
                                usbManager.requestPermission(device, pendingIntent)
                            }
                        }
                    }

                    if (selectedDevice != null) {
                        // Return the camera even if permission isn't granted yet
                        val hasPermission = usbManager.hasPermission(selectedDevice)
                        var videoDevice: String? = null
                        var connection: UsbDeviceConnection? = null
                        try {
                            android.util.Log.d(activity.TAG, "Opening USB connection for camera: ${selectedDevice.deviceName}")
                            // Opened here only to prompt the kernel to create the video node.
                            // Unlike the stored-device path, this connection is not stored in
                            // activeConnection.
                            connection = usbManager.openDevice(selectedDevice)
                            if (connection != null) {
                                android.util.Log.d(activity.TAG, "\u2705 USB connection opened")
                                // Claim UVC interfaces
                                for (i in 0 until selectedDevice.interfaceCount) {
                                    val usbInterface = selectedDevice.getInterface(i)
                                    if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_VIDEO) {
                                        try {
                                            if (connection.claimInterface(usbInterface, false)) {
                                                android.util.Log.d(activity.TAG, "\u2705 Claimed UVC interface $i")
                                            }
                                        } catch (e: Exception) {
                                            // Ignore
                                        }
                                    }
                                }
                                // Wait for kernel to create video device node
                                Thread.sleep(300)
                            }

                            val videoDir = File("/sys/class/video4linux")
                            android.util.Log.d(activity.TAG, "Checking for video devices for USB camera: ${selectedDevice.deviceName}")

                            if (videoDir.exists() && videoDir.isDirectory) {
                                val devices = videoDir.listFiles()
                                android.util.Log.d(activity.TAG, "Found ${devices?.size ?: 0} video devices to check")
                                if (devices != null && devices.isNotEmpty()) {
                                    // Same four patterns as in the stored-device path; see the
                                    // worked example there.
                                    val usbDevicePathPattern1 = selectedDevice.deviceName.substringAfter("/bus/").replace("/", "_")
                                    val usbDevicePathPattern2 = selectedDevice.deviceName.substringAfter("/bus/").replace("/", "-")
                                    val usbDevicePathPattern3 = selectedDevice.deviceName.substringAfter("/")
                                    val usbDevicePathPattern4 = String.format("%04x:%04x", selectedDevice.vendorId, selectedDevice.productId)

                                    for (videoDev in devices) {
                                        try {
                                            val deviceFile = File(videoDev, "device")
                                            if (deviceFile.exists()) {
                                                val devicePath = deviceFile.canonicalPath
                                                android.util.Log.d(activity.TAG, "Checking video device ${videoDev.name}: device path = $devicePath")

                                                if (devicePath.contains(usbDevicePathPattern1) ||
                                                    devicePath.contains(usbDevicePathPattern2) ||
                                                    devicePath.contains(usbDevicePathPattern3) ||
                                                    devicePath.contains(usbDevicePathPattern4)) {
                                                    videoDevice = "/dev/${videoDev.name}"
                                                    android.util.Log.d(activity.TAG, "\u2705 Found video device for USB camera: $videoDevice")
                                                    break
                                                }
                                                // Fall back to matching by device name
                                                try {
                                                    val nameFile = File(videoDev, "name")
                                                    if (nameFile.exists()) {
                                                        val deviceName = nameFile.readText().trim()
                                                        val usbCameraName = selectedDevice.productName ?: ""
                                                        if (usbCameraName.isNotEmpty() && deviceName.contains(usbCameraName, ignoreCase = true)) {
                                                            videoDevice = "/dev/${videoDev.name}"
                                                            android.util.Log.d(activity.TAG, "\u2705 Found video device by name: $videoDevice")
                                                            break
                                                        }
                                                    }
                                                } catch (e: Exception) {
                                                    // Ignore
                                                }
                                            }
                                        } catch (e: Exception) {
                                            android.util.Log.w(activity.TAG, "Error checking video device ${videoDev.name}: $e")
                                        }
                                    }

                                    if (videoDevice == null) {
                                        android.util.Log.d(activity.TAG, "\u26a0\ufe0f No video device found for USB camera ${selectedDevice.deviceName}")
                                    }
                                }
                            }

                            // Release the interfaces and close the connection again
                            if (connection != null) {
                                // Every interface is released, claimed or not; a release of an
                                // unclaimed interface is caught and ignored so the loop reaches
                                // close.
                                try {
                                    for (i in 0 until selectedDevice.interfaceCount) {
                                        try {
                                            connection.releaseInterface(selectedDevice.getInterface(i))
                                        } catch (e: Exception) {
                                            // Interface might not be claimed
                                        }
                                    }
                                    connection.close()
                                } catch (e: Exception) {
                                    // Ignore
                                }
                            }
                        } catch (e: Exception) {
                            android.util.Log.w(activity.TAG, "Error finding video device: $e", e)
                            // On an exception the partly used connection is still closed, and the
                            // map below is sent with whatever videoDevice was found by then.
                            connection?.close()
                        }

                        // Same fallback as above: the device path is used when there is no product
                        // name.
                        val name = selectedDevice.productName ?: selectedDevice.deviceName
                        result.success(mapOf(
                            "deviceName" to selectedDevice.deviceName,
                            "name" to name,
                            "videoDevice" to (videoDevice ?: ""),
                            "vendorId" to selectedDevice.vendorId,
                            "productId" to selectedDevice.productId,
                            "hasPermission" to hasPermission
                        ))
                    } else {
                        android.util.Log.d(activity.TAG, "No USB camera found")
                        // Flutter receives null, not an empty map, when no attached device passes
                        // isUvcDevice.
                        result.success(null)
                    }
                }
                "closeUsbConnection" -> {
                    try {
                        // Closes only the connection kept in activeConnection; connections opened
                        // and closed inside a single call are not touched.
                        val connection = activity.activeConnection
                        if (connection != null) {
                            // Interfaces can only be enumerated through the device. If
                            // `attachedDevice` is null, the release is skipped and the connection
                            // only closed.
                            val device = activity.attachedDevice
                            if (device != null) {
                                // Release interfaces before closing
                                try {
                                    for (i in 0 until device.interfaceCount) {
                                        try {
                                            connection.releaseInterface(device.getInterface(i))
                                        } catch (e: Exception) {
                                            // Interface might not be claimed, continue
                                        }
                                    }
                                    connection.close()
                                    // Close errors are logged, not sent to Flutter, so the call
                                    // still answers true below.
                                    android.util.Log.d(activity.TAG, "Closed active USB connection")
                                } catch (e: Exception) {
                                    android.util.Log.w(activity.TAG, "Error closing USB connection: $e")
                                }
                            } else {
                                connection.close()
                            }
                            // Cleared even when closing threw, so a later call does not try to
                            // close the same connection again.
                            activity.activeConnection = null
                        }
                        // Also answered true when nothing was open, so calling this twice is
                        // harmless for the caller.
                        result.success(true)
                    } catch (e: Exception) {
                        android.util.Log.e(activity.TAG, "Error closing USB connection", e)
                        result.error("CLOSE_ERROR", e.message, null)
                    }
                }
                "startUsbStreaming" -> {
                    try {
                        // rtmpUrl and deviceId are required; a missing one is answered with
                        // INVALID_ARGS before anything else happens.
                        val rtmpUrl = call.argument<String>("rtmpUrl")
                        val deviceId = call.argument<Int>("deviceId")
                        // Missing values fall back to 1280x720, 2500000 bits per second and 30
                        // frames per second.
                        val width = call.argument<Int>("width") ?: 1280
                        val height = call.argument<Int>("height") ?: 720
                        val bitrate = call.argument<Int>("bitrate") ?: 2500000
                        val fps = call.argument<Int>("fps") ?: 30

                        if (rtmpUrl == null || deviceId == null) {
                            result.error("INVALID_ARGS", "Missing required arguments", null)
                            return
                        }

                        android.util.Log.d(activity.TAG, "\ud83d\udccb USB camera streaming request received:")
                        android.util.Log.d(activity.TAG, "   URL: $rtmpUrl")
                        android.util.Log.d(activity.TAG, "   Resolution: ${width}x${height}")
                        // Integer division: the default 2500000 logs as 2500 kbps, and 2500999
                        // would also log as 2500.
                        android.util.Log.d(activity.TAG, "   Bitrate: ${bitrate}bps (${bitrate/1000}kbps)")
                        android.util.Log.d(activity.TAG, "   FPS: $fps")
                        android.util.Log.d(activity.TAG, "   Device ID: $deviceId")
                        android.util.Log.w(activity.TAG, "")
                        android.util.Log.w(activity.TAG, "\u26a0\ufe0f USB CAMERA RTMP STREAMING NOT YET IMPLEMENTED")
                        android.util.Log.w(activity.TAG, "")
                        android.util.Log.w(activity.TAG, "\u2705 What's working:")
                        android.util.Log.w(activity.TAG, "   - USB camera detection (UVC4Flutter)")
                        android.util.Log.w(activity.TAG, "   - USB camera preview (UVC4Flutter)")
                        android.util.Log.w(activity.TAG, "   - Built-in camera streaming (rtmp_broadcaster)")
                        android.util.Log.w(activity.TAG, "")
                        android.util.Log.w(activity.TAG, "\ud83d\udea7 What's needed:")
                        android.util.Log.w(activity.TAG, "   1. Get video frames from UVC4Flutter")
                        android.util.Log.w(activity.TAG, "   2. Encode to H.264 using MediaCodec")
                        android.util.Log.w(activity.TAG, "   3. Stream via RTMP (same as built-in cameras)")
                        android.util.Log.w(activity.TAG, "")
                        android.util.Log.w(activity.TAG, "\ud83d\udcda Implementation options:")
                        android.util.Log.w(activity.TAG, "   Option A: Add RootEncoder library directly (v2.5+)")
                        android.util.Log.w(activity.TAG, "   Option B: Use MediaCodec + custom RTMP muxer")
                        android.util.Log.w(activity.TAG, "   Option C: Bridge UVC4Flutter \u2192 rtmp_broadcaster")
                        android.util.Log.w(activity.TAG, "")
                        android.util.Log.w(activity.TAG, "See USB_CAMERA_RTMP_SOLUTION.md for details")
                        android.util.Log.w(activity.TAG, "")

                        // Return error indicating this feature needs implementation
                        result.error(
                            "NOT_IMPLEMENTED",
                            "USB camera RTMP streaming requires additional implementation.\n\n" +
                            "Current status:\n" +
                            "\u2705 USB camera preview working (UVC4Flutter)\n" +
                            "\u2705 Built-in cameras streaming working (rtmp_broadcaster)\n" +
                            "\ud83d\udea7 Need to bridge: UVC4Flutter \u2192 Encoder \u2192 RTMP\n\n" +
                            "See USB_CAMERA_RTMP_SOLUTION.md for implementation guide.",
                            null
                        )

                    } catch (e: Exception) {
                        android.util.Log.e(activity.TAG, "Error in startUsbStreaming", e)
                        result.error("ERROR", e.message, null)
                    }
                }
                "stopUsbStreaming" -> {
                    try {
                        android.util.Log.d(activity.TAG, "\u23f9\ufe0f Stop USB streaming requested (no-op for now)")
                        // Answers true on every call and touches no USB state or connection.
                        result.success(true)
                    } catch (e: Exception) {
                        android.util.Log.e(activity.TAG, "Error in stopUsbStreaming", e)
                        result.error("ERROR", e.message, null)
                    }
                }
                else -> {
                    // Flutter receives this as a missing-implementation error for any method name
                    // not listed above.
                    result.notImplemented()
                }
            }
        }
    }

    /**
     * Builds one map per attached device that isUvcDevice accepts, in device-list order. For
     * cameras with permission it opens a connection to bring up the kernel node, then fills
     * videoDevice from CameraManager, or else from sysfs. Cameras without permission are listed
     * with an empty videoDevice and no connection. Side effect: activeConnection ends up holding
     * the connection of the last camera that could be opened.
     */
    private fun enumerateUsbCameras(): ArrayList<Map<String, Any>> {
        val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        val deviceList = usbManager.deviceList
        val cameras = ArrayList<Map<String, Any>>()

        android.util.Log.d(TAG, "Enumerating USB devices... Found ${deviceList.size} devices")

        for ((deviceName, device) in deviceList) {
            android.util.Log.d(TAG, "USB Device: $deviceName, VID: ${device.vendorId}, PID: ${device.productId}, Class: ${device.deviceClass}, Interfaces: ${device.interfaceCount}")

            // Check if device is a UVC camera (Class 14 = Video, or has video interface)
            if (isUvcDevice(device)) {
                // The permission is read once here and reused for the map, so a grant that arrives
                // during the probing is not shown in this result.
                val hasPerm = usbManager.hasPermission(device)
                android.util.Log.d(TAG, "Found UVC camera: $deviceName, Has permission: $hasPerm")
                
                var videoDevice: String? = null
                // Without permission, openDevice cannot be used, so all probing is skipped and
                // only the device's own fields are reported.
                if (hasPerm) {
                    // Open USB connection to trigger the kernel to create the video device node
                    var connection: UsbDeviceConnection? = null
                    try {
                        android.util.Log.d(TAG, "Attempting to open USB connection to trigger video device creation...")
                        // A null or failed open only skips the claiming; the CameraManager and
                        // sysfs lookups below still run, in their own try block.
                        connection = usbManager.openDevice(device)
                        if (connection != null) {
                            android.util.Log.d(TAG, "\u2705 USB connection opened successfully")
                            
                            // Claim all UVC interfaces (Class 14), without force, so the kernel's
                            // video driver and its node stay
                            for (i in 0 until device.interfaceCount) {
                                val usbInterface = device.getInterface(i)
                                if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_VIDEO) {
                                    try {
                                        if (connection.claimInterface(usbInterface, false)) {
                                            android.util.Log.d(TAG, "\u2705 Claimed UVC interface $i")
                                        } else {
                                            android.util.Log.w(TAG, "\u26a0\ufe0f Failed to claim UVC interface $i")
                                        }
                                    } catch (e: Exception) {
                                        android.util.Log.w(TAG, "Error claiming interface $i: $e")
                                    }
                                }
                            }
                            
                            // Wait for kernel to create video device node
                            Thread.sleep(200)
                        } else {
                            android.util.Log.w(TAG, "\u26a0\ufe0f Failed to open USB connection")
                        }
                    } catch (e: Exception) {
                        android.util.Log.w(TAG, "Error opening USB connection: $e", e)
                    }
                    
                    // In this method videoDevice may hold a Camera2 camera ID, not a /dev path: an
                    // external camera found in CameraManager is reported by its ID, and only when
                    // none is found does the sysfs scan supply a /dev path.
                    try {
                        // Look for an external camera in CameraManager, up to 3 attempts
                        for (retry in 1..3) {
                            // Each attempt fetches the camera list again, because an external
                            // camera can show up in CameraManager some time after the USB
                            // connection opens.
                            try {
                                val cameraManager = getSystemService(Context.CAMERA_SERVICE) as android.hardware.camera2.CameraManager
                                val cameraIds = cameraManager.cameraIdList
                                android.util.Log.d(TAG, "CameraManager (attempt $retry) found ${cameraIds.size} cameras")
                                
                                // Check each camera to see if it's external
                                for (id in cameraIds) {
                                    try {
                                        val characteristics = cameraManager.getCameraCharacteristics(id)
                                        // LENS_FACING may be null for a camera; null is not the
                                        // external value, so such a camera is skipped like a
                                        // built-in one.
                                        val lensFacing = characteristics.get(android.hardware.camera2.CameraCharacteristics.LENS_FACING)
                                        characteristics.get(android.hardware.camera2.CameraCharacteristics.LOGICAL_MULTI_CAMERA_SENSOR_SYNC_TYPE)
                                        val physicalCameraIds = try {
                                            characteristics.get(android.hardware.camera2.CameraCharacteristics.LOGICAL_MULTI_CAMERA_SENSOR_SYNC_TYPE)
                                            cameraManager.cameraIdList
                                        } catch (e: Exception) { null }
                                        
                                        // Only logging; the facing test below decides which camera
                                        // is taken.
                                        android.util.Log.d(TAG, "CameraManager camera: ID=$id, Facing=$lensFacing, PhysicalIds=$physicalCameraIds")
                                        
                                        // External cameras report LENS_FACING_EXTERNAL; any other camera is built in
                                        if (lensFacing != android.hardware.camera2.CameraCharacteristics.LENS_FACING_EXTERNAL) {
                                            continue
                                        }
                                        
                                        // An external camera is taken as the USB camera
                                        videoDevice = id
                                        android.util.Log.d(TAG, "\u2705 Found potential USB camera via CameraManager: $id (Facing=$lensFacing)")
                                        // This leaves only the loop over camera IDs; the check
                                        // after it ends the retry loop as well.
                                        break
                                    } catch (e: Exception) {
                                        android.util.Log.w(TAG, "Error getting characteristics for camera $id: $e")
                                    }
                                }
                                
                                if (videoDevice != null) {
                                    break
                                }
                                // No wait follows the third attempt. Before the sysfs fallback,
                                // the added wait is at most 500 ms after attempt 1 and 500 ms
                                // after attempt 2, so 1000 ms in all.
                                if (retry < 3) {
                                    android.util.Log.d(TAG, "No external camera found in CameraManager yet, waiting 500ms before retry...")
                                    Thread.sleep(500)
                                }
                            } catch (e: Exception) {
                                android.util.Log.w(TAG, "Error accessing CameraManager (attempt $retry): $e")
                                if (retry < 3) {
                                    // A failed attempt, for example a CameraManager that throws,
                                    // still counts as one of the three and waits the same 500 ms
                                    // before the next.
                                    Thread.sleep(500)
                                }
                            }
                        }
                        
                        if (videoDevice == null) {
                            android.util.Log.d(TAG, "\u26a0\ufe0f External USB camera not found in CameraManager after 3 attempts.")
                            android.util.Log.d(TAG, "\u26a0\ufe0f This device may not support external USB cameras via Camera2 API.")
                            android.util.Log.d(TAG, "\u26a0\ufe0f The usb_camera plugin requires cameras to appear in CameraManager to work.")
                            android.util.Log.d(TAG, "\u26a0\ufe0f Consider using a different approach (V4L2 direct access) for this device.")
                        }
                        
                        // Reached only when all three attempts found no external camera; then the
                        // kernel's video nodes are searched directly.
                        if (videoDevice == null) {
                            // Fallback: Try to find video device node
                            val videoDir = File("/sys/class/video4linux")
                            android.util.Log.d(TAG, "Checking for video devices in: ${videoDir.absolutePath}, exists: ${videoDir.exists()}")
                            
                            if (videoDir.exists() && videoDir.isDirectory) {
                                // Give kernel a bit more time to create devices
                                Thread.sleep(300)
                                // Listed only after the extra wait, so that nodes created in
                                // response to the open connection are included.
                                val devices = videoDir.listFiles()
                                android.util.Log.d(TAG, "Found ${devices?.size ?: 0} video devices to check for USB device $deviceName")
                                
                                if (devices != null && devices.isNotEmpty()) {
                                    // List all video devices for debugging
                                    for (videoDev in devices) {
                                        // This first pass only logs each node's name; the matching
                                        // happens in the second loop.
                                        try {
                                            val nameFile = File(videoDev, "name")
                                            val name = if (nameFile.exists()) nameFile.readText().trim() else "unknown"
                                            android.util.Log.d(TAG, "  Video device found: ${videoDev.name} (name: $name)")
                                        } catch (e: Exception) {
                                            android.util.Log.d(TAG, "  Video device found: ${videoDev.name}")
                                        }
                                    }
                                    
                                    // Now try to match by device path and VID/PID
                                    val usbDevicePathPattern1 = deviceName.substringAfter("/bus/").replace("/", "_")
                                    val usbDevicePathPattern2 = deviceName.substringAfter("/bus/").replace("/", "-")
                                    val usbDevicePathPattern3 = deviceName.substringAfter("/")
                                    // Besides the three path patterns, two ID forms are tried:
                                    // decimal, where vendorId 4660 and productId 22136 give
                                    // "4660:22136", and zero-padded hex, where the same IDs give
                                    // "1234:5678".
                                    val usbDeviceIdDecimal = "${device.vendorId}:${device.productId}"
                                    val usbDeviceId = String.format("%04x:%04x", device.vendorId, device.productId)
                                    for (videoDev in devices) {
                                        try {
                                            val deviceFile = File(videoDev, "device")
                                            // A node without a device link is skipped whole,
                                            // including the name check below.
                                            if (!deviceFile.exists()) {
                                                continue
                                            }
                                            val devicePath = deviceFile.canonicalPath
                                            android.util.Log.d(TAG, "Checking video device ${videoDev.name}: device path = $devicePath")
                                            
                                            // The first matching node in listFiles order wins, and
                                            // the loop ends.
                                            if (devicePath.contains(usbDevicePathPattern1) ||
                                                devicePath.contains(usbDevicePathPattern2) ||
                                                devicePath.contains(usbDevicePathPattern3) ||
                                                devicePath.contains(usbDeviceIdDecimal) ||
                                                devicePath.contains(usbDeviceId)) {
                                                videoDevice = "/dev/${videoDev.name}"
                                                android.util.Log.d(TAG, "\u2705 Found video device node: $videoDevice for USB device $deviceName")
                                                break
                                            }
                                        } catch (e: Exception) {
                                            android.util.Log.w(TAG, "Error checking video device ${videoDev.name}: $e")
                                            // An exception while reading the path skips the name
                                            // check for that node, not only the path check.
                                            continue
                                        }
                                        
                                        // The name check runs only for nodes whose device link
                                        // exists but whose path matched none of the patterns.
                                        try {
                                            val nameFile = File(videoDev, "name")
                                            if (!nameFile.exists()) {
                                                continue
                                            }
                                            val videoDeviceName = nameFile.readText().trim()
                                            android.util.Log.d(TAG, "Video device ${videoDev.name} name: $videoDeviceName")
                                            val usbCameraName = device.productName ?: ""
                                            // A camera with a name matches a node of that name; one
                                            // without a name falls back to a node named "uvc".
                                            if ((usbCameraName.isNotEmpty() && videoDeviceName.contains(usbCameraName, ignoreCase = true)) ||
                                                (usbCameraName.isEmpty() && videoDeviceName.contains("uvc", ignoreCase = true))) {
                                                videoDevice = "/dev/${videoDev.name}"
                                                android.util.Log.d(TAG, "\u2705 Found video device by name: $videoDevice")
                                                break
                                            }
                                        } catch (e: Exception) {
                                            // Ignore
                                        }
                                    }
                                } else {
                                    android.util.Log.d(TAG, "\u26a0\ufe0f No video devices found in /sys/class/video4linux even after opening USB connection")
                                }
                            }
                        }
                        
                        // Keep the connection open; it is closed in closeUsbConnection or onDestroy,
                        // or when a newer one replaces it here
                        if (connection != null) activeConnection?.close()
                        // Both branches store the connection the same way; the only difference is
                        // the log. The previous activeConnection was closed just above, so with
                        // several cameras, each iteration closes the one kept before and only the
                        // last survives.
                        if (connection != null && videoDevice != null) {
                            activeConnection = connection
                            android.util.Log.d(TAG, "\u2705 Keeping USB connection open for camera with video device: $videoDevice")
                        } else if (connection != null) {
                            // Connection opened but no video device found yet - keep it anyway
                            activeConnection = connection
                            android.util.Log.d(TAG, "\u2705 Keeping USB connection open (no video device found yet, but camera may still work)")
                        }
                    } catch (e: Exception) {
                        // This outer catch covers the lookups only; a connection opened earlier
                        // and not yet stored stays open and unreferenced if an exception lands
                        // here.
                        android.util.Log.w(TAG, "Error finding video device node: $e", e)
                    }
                } else {
                    android.util.Log.d(TAG, "\u26a0\ufe0f USB permission not granted yet. Video devices may appear after permission is granted.")
                    // Sets explicitly what was already the initial value, so the map below gets an
                    // empty videoDevice.
                    videoDevice = null
                }
                
                // Same key set as getAttachedUsbDevice returns. videoDevice is a Camera2 ID, a
                // /dev path or an empty string, depending on which lookup succeeded.
                cameras.add(mapOf(
                    "name" to (device.productName ?: deviceName),
                    "deviceName" to deviceName,
                    "videoDevice" to (videoDevice ?: ""),
                    "vendorId" to device.vendorId,
                    "productId" to device.productId,
                    "hasPermission" to hasPerm
                ))
            }
        }
        
        // An empty list, not null, when no attached device is a video device.
        return cameras
    }
    
    /**
     * Accepts a device whose own class is video, or any device with at least one video-class
     * interface. The second test is needed for composite cameras that report a different device
     * class and put video only on their interfaces.
     */
    fun isUvcDevice(device: UsbDevice): Boolean {
        // Check device class first
        if (device.deviceClass == UsbConstants.USB_CLASS_VIDEO) {
            // A device-class match returns at once without reading any interface.
            return true
        }
        
        // Check interfaces
        for (i in 0 until device.interfaceCount) {
            // The first video interface found is enough; the rest are not inspected.
            val usbInterface = device.getInterface(i)
            if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_VIDEO) {
                android.util.Log.d(TAG, "Found UVC interface (Class 14) at interface $i for device ${device.deviceName}")
                return true
            }
        }
        
        // Reached for devices with no interfaces, and for devices whose interfaces are all
        // non-video.
        return false
    }

    /**
     * Handle USB device attachment - when app is opened via USB device attachment
     */
    private fun handleUsbDeviceIntent(intent: Intent?) {
        // Handles both attach launches and normal launches. An attach launch stores the launching
        // camera and asks for permission for that one device. Any other launch stores a UVC camera
        // from the device list and asks for permission for each one that lacks it.
        android.util.Log.d(TAG, "handleUsbDeviceIntent called, action: ${intent?.action}")
        val action = intent?.action
        android.util.Log.d(TAG, "Intent extras: ${intent?.extras?.keySet()}")
        
        // Check if app was opened by USB device attachment
        if (action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
            var device: UsbDevice? = null
            try {
                // From API 33 the typed getParcelableExtra overload is used; older releases only
                // have the untyped one, marked deprecated.
                device = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    intent?.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent?.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                }
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Error getting UsbDevice from intent: $e", e)
            }
            
            // A null device, from a missing extra or a failed read, takes the logging-only branch
            // below, with no permission request.
            if (device != null) {
                android.util.Log.d(TAG, "\u2705 App opened with USB device: ${device.deviceName}, VID: ${device.vendorId}, PID: ${device.productId}, Class: ${device.deviceClass}")
                
                // Check if it's a UVC camera
                val isUvc = isUvcDevice(device)
                android.util.Log.d(TAG, "Is UVC camera: $isUvc (Device Class: ${device.deviceClass}, Interface Count: ${device.interfaceCount})")
                
                if (isUvc) {
                    // Only video devices are stored, but the permission request below runs for any
                    // attached device that lacks permission, video or not.
                    attachedDevice = device
                    android.util.Log.d(TAG, "Stored attached USB camera device")
                }
                
                // Request permission if we don't have it
                val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
                // A device that already has permission gets no request, so no dialog is shown for
                // it.
                if (!usbManager.hasPermission(device)) {
                    android.util.Log.d(TAG, "\u26a0\ufe0f Requesting USB permission for device: ${device.deviceName}")
                    try {
                        val permissionIntent = Intent("me.simulcast.simulcast_app.USB_PERMISSION")
                        permissionIntent.putExtra(UsbManager.EXTRA_DEVICE, device)
                        val pendingIntent = android.app.PendingIntent.getBroadcast(
                            this,
                            PERMISSION_REQUEST_CODE,
                            permissionIntent,
                            android.app.PendingIntent.FLAG_IMMUTABLE or
                            android.app.PendingIntent.FLAG_UPDATE_CURRENT
                        )
                        // The answer is delivered to the receiver registered in onCreate; this
                        // method does not wait for it.
                        usbManager.requestPermission(device, pendingIntent)
                        android.util.Log.d(TAG, "\u2705 USB permission request sent - user should see permission dialog")
                    } catch (e: Exception) {
                        android.util.Log.e(TAG, "\u274c Error requesting USB permission: $e", e)
                    }
                } else {
                    android.util.Log.d(TAG, "\u2705 USB device already has permission: ${device.deviceName}")
                }
            } else {
                android.util.Log.w(TAG, "\u26a0\ufe0f USB device attachment intent but device is null")
                // Still check if we can find attached devices
                val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
                val deviceList = usbManager.deviceList
                android.util.Log.d(TAG, "Found ${deviceList.size} USB devices in device list")
                // Only logs what is attached; attachedDevice and permissions are left unchanged in
                // this case.
                for ((name, usbDevice) in deviceList) {
                    android.util.Log.d(TAG, "  USB Device: $name, Class: ${usbDevice.deviceClass}, Has permission: ${usbManager.hasPermission(usbDevice)}")
                }
            }
        } else {
            android.util.Log.d(TAG, "Intent action is not USB_DEVICE_ATTACHED: ${action ?: "null"}")
            // Even if action is not USB_DEVICE_ATTACHED, check for attached devices
            // (app might have been opened normally while USB device was already attached)
            val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
            // Runs for a null intent, a normal launch and any other action.
            val deviceList = usbManager.deviceList
            android.util.Log.d(TAG, "App opened normally. Checking for attached USB devices: ${deviceList.size}")
            for ((name, usbDevice) in deviceList) {
                android.util.Log.d(TAG, "  USB Device: $name, Class: ${usbDevice.deviceClass}, Has permission: ${usbManager.hasPermission(usbDevice)}")
                if (isUvcDevice(usbDevice)) {
                    // Each video device found overwrites the previous one, so with several cameras
                    // the last one in device-list order is stored.
                    attachedDevice = usbDevice
                    android.util.Log.d(TAG, "Found UVC camera: $name")
                    // Permission is requested for every video device that lacks it, so several
                    // dialogs may be queued on one launch.
                    if (!usbManager.hasPermission(usbDevice)) {
                        val permissionIntent = Intent("me.simulcast.simulcast_app.USB_PERMISSION")
                        permissionIntent.putExtra(UsbManager.EXTRA_DEVICE, usbDevice)
                        val pendingIntent = android.app.PendingIntent.getBroadcast(
                            this,
                            PERMISSION_REQUEST_CODE,
                            permissionIntent,
                            android.app.PendingIntent.FLAG_IMMUTABLE or
                            android.app.PendingIntent.FLAG_UPDATE_CURRENT
                        )
                        usbManager.requestPermission(usbDevice, pendingIntent)
                        android.util.Log.d(TAG, "Requesting permission for USB camera: $name")
                    }
                }
            }
        }
    }

    /**
     * Registers both channel handlers on the engine's messenger. Replies on either channel go back
     * through the MethodChannel.Result passed in with each call.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Delegates to the companion's handler, passing this activity so that it can read and
        // write the shared USB fields.
        MethodChannel(flutterEngine.binaryMessenger, USB_CHANNEL).setMethodCallHandler { call, result ->
            handleMethodCall(this, call, result)
        }
        // The signer app answers through onActivityResult, which replies on pendingResult.
        MethodChannel(flutterEngine.binaryMessenger, AMBER_CHANNEL).setMethodCallHandler { call, result ->
            if (call.method == "signEvent") {
                // Stored before the activity starts, because the reply is sent only when
                // onActivityResult runs later.
                pendingResult = result
                val event = call.argument<String>("event")
                // The event string is put after the scheme unencoded, since Uri.parse does not
                // escape its input.
                val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("nostrsigner:$event"))
                intent.putExtra("type", "sign_event")
                // The request code is how onActivityResult tells this reply apart from other
                // activity results.
                startActivityForResult(intent, AMBER_REQUEST_CODE)
            } else {
                // Any other method name on the signing channel gets a not-implemented reply.
                result.notImplemented()
            }
        }
    }

    /**
     * Replies to the stored signing request at most once and then clears it. On success the reply
     * is the first non-null of several extras keys. A non-OK result that still carries one of them
     * is also taken as success.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        android.util.Log.d(TAG, "onActivityResult: requestCode=$requestCode, resultCode=$resultCode")

        // Results with other request codes are passed to super only and leave pendingResult
        // untouched.
        if (requestCode == AMBER_REQUEST_CODE) {
            // Log ALL extras to understand what Amber is returning
            if (data != null) {
                val extras = data.extras
                if (extras != null) {
                    android.util.Log.d(TAG, "Amber returned extras keys: ${extras.keySet()}")
                    for (key in extras.keySet()) {
                        val value = extras.get(key)
                        // String values longer than 100 characters are cut for the log: a
                        // 250-character value logs as its first 100 characters followed by "...".
                        // Shorter values and non-strings are logged whole.
                        android.util.Log.d(TAG, "  $key = ${if (value is String && value.length > 100) value.substring(0, 100) + "..." else value}")
                    }
                } else {
                    android.util.Log.d(TAG, "Amber returned null extras")
                }
            } else {
                android.util.Log.d(TAG, "Amber returned null data")
            }

            // Check if user cancelled or approved
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Try multiple possible keys Amber might return
                val signedEvent = data.getStringExtra("signed_event")
                // Four keys are read because the reply may come in any of them.
                val result = data.getStringExtra("result")
                val event = data.getStringExtra("event")
                val signature = data.getStringExtra("signature")

                android.util.Log.d(TAG, "Amber returned: signed_event=$signedEvent, result=$result, event=$event, signature=$signature")

                // Try different possible locations for the signed event
                val finalSignedEvent = signedEvent ?: result ?: event ?: signature

                // The first non-null value wins in the order signed_event, result, event,
                // signature. Example: with only result and signature present, result is sent.
                if (finalSignedEvent != null) {
                    pendingResult?.success(finalSignedEvent)
                } else {
                    // No signed event found; log the available keys for debugging
                    val allKeys = data.extras?.keySet()
                    android.util.Log.e(TAG, "Amber returned OK but no data. Available extras: $allKeys")
                    // OK with none of the four keys is reported as NO_DATA, not as a cancellation.
                    pendingResult?.error("NO_DATA", "Amber returned success but no signed event data", null)
                }
            } else {
                // User cancelled, approval failed, or Amber opened but signature cancelled
                // Check if Amber returned any data even if resultCode isn't OK
                if (data != null) {
                    // This fallback checks only three keys; a signature extra alone does not make
                    // a non-OK result count as success.
                    val signedEvent = data.getStringExtra("signed_event")
                        ?: data.getStringExtra("result")
                        ?: data.getStringExtra("event")

                    if (signedEvent != null) {
                        android.util.Log.d(TAG, "Amber returned data even with resultCode=$resultCode, using it")
                        pendingResult?.success(signedEvent)
                        // Cleared before the early return, because the shared clearing at the end
                        // of the block is skipped by the return.
                        pendingResult = null
                        return
                    }
                }

                android.util.Log.w(TAG, "Amber signature cancelled or failed: resultCode=$resultCode")
                android.util.Log.w(TAG, "Note: If Amber opened, you may need to approve the request in Amber's UI")
                android.util.Log.w(TAG, "Check Amber app - it should show a permission dialog to approve signing")
                // Sent for any non-OK result without usable data, and also for OK results whose
                // data is null.
                pendingResult?.error(
                    "SIGNATURE_CANCELLED",
                    "Amber opened but signature was cancelled. Please approve the request in Amber's UI if it's showing, or try again.",
                    null
                )
            }
            // Cleared on every path, so a late or second result for the same request code replies
            // to nothing.
            pendingResult = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The receiver is registered before any USB handling so that the permission broadcasts
        // requested in this method have a listener.
        super.onCreate(savedInstanceState)

        // Register USB event receiver
        val filter = IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED).apply {
            addAction("me.simulcast.simulcast_app.USB_PERMISSION")
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a runtime receiver must say whether it is exported; NOT_EXPORTED means
            // apps outside this one cannot send it these actions.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
        
        // Handle USB device attachment intent
        android.util.Log.d(TAG, "onCreate called, intent action: ${intent.action}")
        // May already set attachedDevice and send permission requests; the scan below builds on
        // that result.
        handleUsbDeviceIntent(intent)
        
        // Also check for attached USB devices on startup. handleUsbDeviceIntent has already asked
        // for permission for every camera on a normal launch, and for the launching one on an
        // attach launch.
        val launchDevice = attachedDevice
        val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        val deviceList = usbManager.deviceList
        android.util.Log.d(TAG, "Currently attached USB devices: ${deviceList.size}")
        // A video camera that already has permission overwrites attachedDevice, so it wins over
        // the launching camera. Example: launched by camera A without permission while camera B
        // already has it, attachedDevice ends as B.
        for ((deviceName, device) in deviceList) {
            android.util.Log.d(TAG, "  USB Device: $deviceName, Class: ${device.deviceClass}, Has permission: ${usbManager.hasPermission(device)}")
            if (isUvcDevice(device)) {
                if (usbManager.hasPermission(device)) {
                    attachedDevice = device
                    android.util.Log.d(TAG, "Found UVC camera with permission: $deviceName")
                } else if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED && device != launchDevice) {
                    // Request permission
                    android.util.Log.d(TAG, "Found UVC camera without permission, requesting: $deviceName")
                    val permissionIntent = Intent("me.simulcast.simulcast_app.USB_PERMISSION")
                    val pendingIntent = android.app.PendingIntent.getBroadcast(
                        this,
                        PERMISSION_REQUEST_CODE,
                        permissionIntent,
                        android.app.PendingIntent.FLAG_IMMUTABLE or
                        android.app.PendingIntent.FLAG_UPDATE_CURRENT
                    )
                    // Requested only on attach launches, and only for cameras other than the
                    // launching one, which already got its request.
                    usbManager.requestPermission(device, pendingIntent)
                }
            }
        }
    }

    /**
     * Releases every interface of attachedDevice on the kept connection and then closes it.
     * Release errors are ignored per interface, so close is still reached.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Close USB connection when app is destroyed
        if (activeConnection != null) {
            try {
                val device = attachedDevice
                if (device != null) {
                    // The interfaces are found through attachedDevice; if it is null, the
                    // connection is closed without a release.
                    for (i in 0 until device.interfaceCount) {
                        try {
                            activeConnection!!.releaseInterface(device.getInterface(i))
                        } catch (e: Exception) {
                            // Interface might not be claimed
                        }
                    }
                }
                // Any close error is only logged; the field is cleared either way.
                activeConnection!!.close()
                android.util.Log.d(TAG, "Closed active USB connection on destroy")
            } catch (e: Exception) {
                android.util.Log.w(TAG, "Error closing USB connection: $e")
            }
            activeConnection = null
        }
        try {
            // unregisterReceiver throws if the receiver is not registered; the error is swallowed
            // so destruction goes on.
            unregisterReceiver(receiver)
        } catch (e: Exception) {
            // Ignore
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later getIntent calls, such as the action check in
        // onCreate's flow, see this intent rather than the launch one.
        setIntent(intent)
        // Runs the same attach handling as onCreate, but without onCreate's extra device-list
        // scan.
        handleUsbDeviceIntent(intent)
    }

    }

package cameraplugin;

import android.app.Activity;

import app.rtmp.RtmpPublisher;

import messaging.BinaryMessenger;
import messaging.CameraEventChannel;

import permissions.PermissionManager;

import registry.MessengerRef;

import util.EventSink;

/**
 * The camera side of the RTMP publisher plugin. It opens the camera event channel on the messenger
 * with the event sink as its stream handler, so the sink's events reach the Dart side's listener,
 * and its publisher reports through the same sink.
 */
public final class CameraPlugin {
    public final CameraEventChannel eventChannel;
    public final RtmpPublisher publisher;

    public CameraPlugin(Activity activity,
                        BinaryMessenger messenger,
                        PermissionManager permissionManager,
                        EventSink eventSink,
                        MessengerRef messengerRef) {
        // The channel name must match the one the Dart side listens on.
        eventChannel = new CameraEventChannel(messenger, "rtmp_publisher/events");
        // The handler is set before the publisher is made, and both share this one sink instance.
        eventChannel.setStreamHandler(eventSink);
        publisher = new RtmpPublisher(eventSink);
    }
}

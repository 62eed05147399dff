package engine;

import messaging.BinaryMessenger;
import registry.MessengerRef;

/**
 * Stand-in for Flutter's FlutterPlugin.FlutterPluginBinding: what the engine gives a plugin.
 */
public final class FlutterPluginBinding {
	public final BinaryMessenger binaryMessenger;
	public final MessengerRef messengerRef;

	public FlutterPluginBinding(BinaryMessenger binaryMessenger, MessengerRef messengerRef) {
		this.binaryMessenger = binaryMessenger;
		this.messengerRef = messengerRef;
	}
}

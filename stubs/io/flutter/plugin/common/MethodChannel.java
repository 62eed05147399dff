package io.flutter.plugin.common;

import messaging.BinaryMessenger;

/**
 * Stand-in for Flutter's MethodChannel: a named channel on the messenger whose handler answers the
 * Dart side's method calls through a Result.
 */
public class MethodChannel {
	private final BinaryMessenger messenger;
	private final String name;

	public MethodChannel(BinaryMessenger messenger, String name) {
		this.messenger = messenger;
		this.name = name;
	}

	public void setMethodCallHandler(MethodCallHandler handler) {
		messenger.setMethodCallHandler(name, handler);
	}

	public interface MethodCallHandler {
		void onMethodCall(MethodCall call, Result result);
	}

	/** One answer per call. */
	public interface Result {
		void success(Object result);

		void error(String errorCode, String errorMessage, Object errorDetails);

		void notImplemented();
	}
}

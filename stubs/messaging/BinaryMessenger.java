package messaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Stand-in for the Flutter engine's binary messenger: channel handlers by name. It also plays the Dart
 * side: invokeMethod and listen are what Dart code would call.
 */
public class BinaryMessenger {
	private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
	private final Map<String, CameraEventChannel.StreamHandler> streamHandlers = new HashMap<>();

	public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
		if (handler == null) {
			methodHandlers.remove(channel);
		} else {
			methodHandlers.put(channel, handler);
		}
	}

	public void setStreamHandler(String channel, CameraEventChannel.StreamHandler handler) {
		if (handler == null) {
			streamHandlers.remove(channel);
		} else {
			streamHandlers.put(channel, handler);
		}
	}

	/**
	 * Dart side: calls method on the channel. The reply is filled when the handler answers, which may
	 * be later. A channel without a handler answers notImplemented.
	 */
	public Reply invokeMethod(String channel, String method, Object arguments) {
		Reply reply = new Reply();
		MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
		if (handler == null) {
			reply.notImplemented();
		} else {
			handler.onMethodCall(new MethodCall(method, arguments), reply);
		}
		return reply;
	}

	/**
	 * Dart side: listens on the event channel. Returns the list that receives the events, or null
	 * when the channel has no stream handler.
	 */
	public List<Object> listen(String channel) {
		CameraEventChannel.StreamHandler handler = streamHandlers.get(channel);
		if (handler == null) {
			return null;
		}
		List<Object> events = new ArrayList<>();
		handler.onListen(null, events::add);
		return events;
	}

	/** What the Dart side got back from one call: kind is null until answered. */
	public static final class Reply implements MethodChannel.Result {
		public String kind;
		public Object value;
		public String code;
		public String message;

		@Override
		public void success(Object result) {
			answer("success");
			value = result;
		}

		@Override
		public void error(String errorCode, String errorMessage, Object errorDetails) {
			answer("error");
			code = errorCode;
			message = errorMessage;
		}

		@Override
		public void notImplemented() {
			answer("notImplemented");
		}

		private void answer(String kind) {
			if (this.kind != null) {
				throw new IllegalStateException("Reply already submitted");
			}
			this.kind = kind;
		}
	}
}

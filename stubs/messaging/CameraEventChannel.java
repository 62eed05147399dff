package messaging;

/**
 * Stand-in for Flutter's EventChannel as the camera plugin uses it: a named event stream on the
 * messenger. When the Dart side listens, the stream handler gets the Events to send to.
 */
public class CameraEventChannel {
	private final BinaryMessenger messenger;
	private final String name;

	public CameraEventChannel(BinaryMessenger messenger, String name) {
		this.messenger = messenger;
		this.name = name;
	}

	/** null removes the handler. */
	public void setStreamHandler(StreamHandler handler) {
		messenger.setStreamHandler(name, handler);
	}

	public interface StreamHandler {
		/**
		 * Flutter's StreamHandler also has onCancel, which this one lacks.
		 */
		void onListen(Object arguments, Events events);
	}

	/** The Dart side's listener. */
	public interface Events {
		void success(Object event);
	}
}

package engine;

/**
 * Stand-in for Flutter's FlutterPlugin: a plugin bound to and unbound from the engine.
 */
public interface FlutterPlugin {
	void onAttachedToEngine(FlutterPluginBinding binding);

	void onDetachedFromEngine(FlutterPluginBinding binding);
}

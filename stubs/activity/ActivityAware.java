package activity;

/**
 * Stand-in for Flutter's ActivityAware: a plugin told when an activity is bound and unbound.
 */
public interface ActivityAware {
	void onAttachedToActivity(ActivityPluginBinding binding);

	void onDetachedFromActivityForConfigChanges();

	void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

	void onDetachedFromActivity();
}

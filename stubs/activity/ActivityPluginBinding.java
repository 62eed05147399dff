package activity;

/**
 * Stand-in for Flutter's ActivityPluginBinding: the activity a plugin is bound to
 * (support.ActivityBindingImpl holds it).
 */
public interface ActivityPluginBinding {
}

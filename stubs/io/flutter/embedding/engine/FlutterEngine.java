package io.flutter.embedding.engine;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import activity.ActivityAware;
import engine.FlutterPlugin;
import engine.FlutterPluginBinding;
import messaging.BinaryMessenger;
import registry.MessengerRef;
import support.ActivityBindingImpl;

/**
 * Stand-in for Flutter's engine: holds the binary messenger and the registered plugins, and binds
 * the plugins to the engine and to the activity.
 */
public class FlutterEngine {
	public final BinaryMessenger binaryMessenger = new BinaryMessenger();
	public final List<FlutterPlugin> plugins = new ArrayList<>();
	private final FlutterPluginBinding pluginBinding = new FlutterPluginBinding(binaryMessenger, new MessengerRef());
	private boolean detachedForConfigChanges;

	/** A plugin whose class is already registered is not added again. */
	public void addPlugin(FlutterPlugin plugin) {
		for (FlutterPlugin held : plugins) {
			if (held.getClass() == plugin.getClass()) {
				// Flutter's engine logs a warning for a duplicate; this stub returns silently.
				return;
			}
		}
		plugins.add(plugin);
		// Flutter's engine also attaches an ActivityAware plugin to an already attached activity
		// here; this stub does not.
		plugin.onAttachedToEngine(pluginBinding);
	}

	public void attachToActivity(Activity activity) {
		ActivityBindingImpl binding = new ActivityBindingImpl(activity);
		for (FlutterPlugin plugin : plugins) {
			if (plugin instanceof ActivityAware aware) {
				if (detachedForConfigChanges) {
					aware.onReattachedToActivityForConfigChanges(binding);
				} else {
					aware.onAttachedToActivity(binding);
				}
			}
		}
		detachedForConfigChanges = false;
	}

	public void detachFromActivity(boolean forConfigChanges) {
		for (FlutterPlugin plugin : plugins) {
			if (plugin instanceof ActivityAware aware) {
				if (forConfigChanges) {
					aware.onDetachedFromActivityForConfigChanges();
				} else {
					aware.onDetachedFromActivity();
				}
			}
		}
		detachedForConfigChanges = forConfigChanges;
	}

	public void destroy() {
		for (FlutterPlugin plugin : plugins) {
			plugin.onDetachedFromEngine(pluginBinding);
		}
		plugins.clear();
	}
}

package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Stand-in for Flutter's FlutterActivity: creates the engine, lets the app configure it (the base
 * configuration registers the app's plugins) and binds them to this activity. A configuration
 * change hands the engine over.
 */
public class FlutterActivity extends Activity {
	private FlutterEngine engine;
	private boolean handedOver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Object kept = getLastNonConfigurationInstance();
		engine = kept instanceof FlutterEngine ? (FlutterEngine) kept : new FlutterEngine();
		configureFlutterEngine(engine);
		engine.attachToActivity(this);
	}

	/** Registers the app's generated plugins; the app adds its own channels after calling this. */
	public void configureFlutterEngine(FlutterEngine flutterEngine) {
		try {
			Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
				.getMethod("registerWith", FlutterEngine.class)
				.invoke(null, flutterEngine);
		} catch (ReflectiveOperationException e) {
			Log.e("FlutterActivity", "Could not register the app's plugins", e);
		}
	}

	public FlutterEngine getFlutterEngine() {
		return engine;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		handedOver = true;
		return engine;
	}

	@Override
	protected void onDestroy() {
		engine.detachFromActivity(handedOver);
		if (!handedOver) {
			engine.destroy();
		}
		super.onDestroy();
	}
}

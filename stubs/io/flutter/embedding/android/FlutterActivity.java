package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Stand-in for Flutter's FlutterActivity: creates the engine, lets the app configure it, registers the
 * app's plugins and binds them to this activity. A configuration change hands the engine over.
 */
public class FlutterActivity extends Activity {
	private FlutterEngine engine;
	private boolean handedOver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Object kept = getLastNonConfigurationInstance();
		boolean fresh = !(kept instanceof FlutterEngine);
		engine = fresh ? new FlutterEngine() : (FlutterEngine) kept;
		configureFlutterEngine(engine);
		if (fresh) {
			try {
				Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
					.getMethod("registerWith", FlutterEngine.class)
					.invoke(null, engine);
			} catch (ReflectiveOperationException e) {
				Log.e("FlutterActivity", "Could not register the app's plugins", e);
			}
		}
		engine.attachToActivity(this);
	}

	/** The app adds its own channels here. */
	public void configureFlutterEngine(FlutterEngine flutterEngine) {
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

package io.flutter.plugins.urllauncher;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import app.usb.UsbEventReceiver;

/**
 * Stand-in for url_launcher's in-app web view activity: an Activity that the "close action"
 * broadcast finishes, through the receiver it registers while it lives.
 */
public class WebViewActivity extends Activity {
	private final UsbEventReceiver closeReceiver = new UsbEventReceiver(2, this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Unlike url_launcher's activity, no web view is created or loaded.
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter("close action");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(closeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(closeReceiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(closeReceiver);
		super.onDestroy();
	}
}

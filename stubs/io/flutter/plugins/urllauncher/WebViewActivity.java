package io.flutter.plugins.urllauncher;

import android.app.Activity;

/**
 * Stand-in for url_launcher's in-app web view activity: an Activity that the close broadcast
 * finishes.
 */
public class WebViewActivity extends Activity {
}

package support;

import android.app.Activity;

import activity.ActivityPluginBinding;

/**
 * Stand-in for Flutter's activity binding implementation: holds the bound activity.
 */
public final class ActivityBindingImpl implements ActivityPluginBinding {
	public final Activity activity;

	public ActivityBindingImpl(Activity activity) {
		this.activity = activity;
	}
}

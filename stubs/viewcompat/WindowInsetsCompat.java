package viewcompat;

import android.view.View;
import android.view.WindowInsets;

/**
 * Stand-in for androidx's WindowInsetsCompat: wraps the platform window insets.
 */
public final class WindowInsetsCompat {
	public final WindowInsets insets;

	private WindowInsetsCompat(WindowInsets insets) {
		this.insets = insets;
	}

	/** view may be null; only the insets are kept. */
	public static WindowInsetsCompat toWindowInsetsCompat(View view, WindowInsets insets) {
		// Unlike androidx, this never uses view; androidx also takes root insets from an attached
		// view.
		return new WindowInsetsCompat(insets);
	}
}

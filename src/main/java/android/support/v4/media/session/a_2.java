package android.support.v4.media.session;

import android.util.Log;

/**
 * Static helpers called by short name from the dispatch code.
 */
public class a_2 {
	/** Logs an error message with its throwable under the given tag. */
	public static void o(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}

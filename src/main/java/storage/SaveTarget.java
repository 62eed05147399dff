package storage;

import android.net.Uri;

/**
 * Where a save pipeline writes: a content Uri, opened through the content resolver.
 */
public class SaveTarget {
	public final Uri uri;

	public SaveTarget(final Uri uri) {
		// The Uri is kept as given and is not checked.
		this.uri = uri;
	}
}

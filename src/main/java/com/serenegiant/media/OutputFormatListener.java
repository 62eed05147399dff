package com.serenegiant.media;

import android.media.MediaFormat;

/**
 * Told when an encoder's output format (and with it its codec specific data) changes.
 */
public interface OutputFormatListener {
	/**
	 * Called on the reaper thread at each INFO_OUTPUT_FORMAT_CHANGED.
	 */
	void onOutputFormatChanged(final MediaFormat format);
}

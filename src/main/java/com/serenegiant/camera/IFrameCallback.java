/*
 * Declares one callback that hands over a frame as a ByteBuffer, along with its width, height,
 * presentation timestamp, signal state and detected format.
 */
package com.serenegiant.camera;

import androidx.annotation.Keep;

import java.nio.ByteBuffer;

@Keep
public interface IFrameCallback {
	public void onFrame(final ByteBuffer buffer,
                        final int width, final int height, final long presentationTimestamp,
                        final int signalState, final int detectedFormat);
}

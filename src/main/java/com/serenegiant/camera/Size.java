package com.serenegiant.camera;

import androidx.annotation.Keep;

/**
 * A video size of a camera: frame type, width, height and the frame rates it offers. The first
 * frame rate is the current one.
 */
@Keep
public class Size {
	public RawFrameType frameType;
	public int width;
	public int height;
	public float[] frameRates;

	/** An invalid size: unknown type, 0x0, no frame rate. */
	public Size() {
		this(RawFrameType.RAW_FRAME_UNKNOWN, 0, 0, new float[0]);
	}

	public Size(final RawFrameType frameType, final int width, final int height, final float[] frameRates) {
		this.frameType = frameType;
		this.width = width;
		this.height = height;
		// The array is kept, not copied, so later changes to the caller's array show in this size.
		this.frameRates = frameRates;
	}

	public void set(final Size other) {
		frameType = other.frameType;
		width = other.width;
		height = other.height;
		// Only the rates are cloned, so changing other's array later leaves this size alone.
		frameRates = other.frameRates.clone();
	}

	/** A known frame type and a positive width and height. */
	public boolean isValid() {
		return (frameType != RawFrameType.RAW_FRAME_UNKNOWN) && (width > 0) && (height > 0);
	}

	/** Whether one of the frame rates lies in minFps..maxFps. */
	public boolean isValid(final float minFps, final float maxFps) {
		for (final float fps: frameRates) {
			// Both bounds are inclusive; a size with no frame rate gives false.
			if ((fps >= minFps) && (fps <= maxFps)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @throws ArrayIndexOutOfBoundsException if the size has no frame rate
	 */
	public float getCurrentFrameRate() {
		return frameRates[0];
	}
}

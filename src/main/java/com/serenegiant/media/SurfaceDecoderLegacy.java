package com.serenegiant.media;

import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * FrameDecoder for devices before API 21, reaching the input buffers through their array.
 */
public class SurfaceDecoderLegacy extends FrameDecoder {
	public SurfaceDecoderLegacy(final Surface surface) {
		super(surface);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected ByteBuffer getInputBuffer(final int index) {
		// The array is fetched on each call, so it is the started codec's own array.
		return mCodec.getInputBuffers()[index];
	}
}

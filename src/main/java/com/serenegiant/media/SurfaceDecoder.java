package com.serenegiant.media;

import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * FrameDecoder for API 21 and above, reaching each input buffer by index.
 */
public class SurfaceDecoder extends FrameDecoder {
	public SurfaceDecoder(final Surface surface) {
		super(surface);
	}

	@Override
	protected ByteBuffer getInputBuffer(final int index) {
		// The index must be one just returned by dequeueInputBuffer.
		return mCodec.getInputBuffer(index);
	}
}

package com.serenegiant.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.serenegiant.camera.RawFrameType;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes encoded frames (H.264, H.265, VP8) with a MediaCodec onto a Surface. The codec is made
 * and started on the first frame of a type it can decode and then takes frames of that type only;
 * subclasses reach the input buffers.
 */
public abstract class FrameDecoder {
	private static final String TAG = FrameDecoder.class.getSimpleName();
	private static final long TIMEOUT_US = 10000;

	private final Surface mSurface;
	private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
	protected MediaCodec mCodec;
	/** The type the codec was made for; frames of other types are skipped. */
	private String mMime;
	private boolean mStarted;

	protected FrameDecoder(final Surface surface) {
		mSurface = surface;
	}

	protected abstract ByteBuffer getInputBuffer(final int index);

	public synchronized void decode(final long presentationTimeUs, final int width, final int height,
		final ByteBuffer frame, final int frameKind) {

		final String mime = getMimeType(frameKind);
		// Frames of an unsupported kind, or of a type other than the codec's, are dropped without
		// notice.
		if ((mime == null) || ((mMime != null) && !mMime.equals(mime))) {
			return;
		}
		try {
			if (!mStarted) {
				// The codec survives stop, so a restart configures the same codec with the width
				// and height of its first frame.
				if (mCodec == null) {
					mCodec = MediaCodec.createDecoderByType(mime);
					mMime = mime;
				}
				// Needed on every start, since stop leaves the codec unconfigured.
				mCodec.configure(MediaFormat.createVideoFormat(mime, width, height), mSurface, null, 0);
				mCodec.start();
				mStarted = true;
			}
			// Waits up to 10 ms for an input buffer; if none is free the frame is dropped.
			final int ix = mCodec.dequeueInputBuffer(TIMEOUT_US);
			if (ix >= 0) {
				// Taken before put, which moves frame's position to its limit.
				final int sz = frame.remaining();
				final ByteBuffer in = getInputBuffer(ix);
				in.clear();
				in.put(frame);
				mCodec.queueInputBuffer(ix, 0, sz, presentationTimeUs, 0);
			}
			// decoded pictures are rendered to the surface as soon as they come out
			int ox;
			// Only INFO_TRY_AGAIN_LATER ends the loop; format and buffer change codes are passed
			// over.
			while ((ox = mCodec.dequeueOutputBuffer(mInfo, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (ox >= 0) {
					mCodec.releaseOutputBuffer(ox, true);
				}
			}
		} catch (final IOException | RuntimeException e) {
			// The frame is lost and the decoder state stays as it was.
			Log.w(TAG, e);
		}
	}

	public synchronized void stop() {
		if (mStarted) {
			// Cleared before stop, so even after a failing stop the next frame configures the
			// codec again.
			mStarted = false;
			try {
				mCodec.stop();
			} catch (final RuntimeException e) {
				Log.w(TAG, e);
			}
		}
	}

	public synchronized void release() {
		stop();
		if (mCodec != null) {
			mCodec.release();
			mCodec = null;
			// With mMime cleared, the next codec may take any supported type.
			mMime = null;
		}
	}

	private static String getMimeType(final int frameKind) {
		switch (RawFrameType.from(frameKind)) {
		case RAW_FRAME_H264:
		case RAW_FRAME_FRAME_H264:
			return MediaFormat.MIMETYPE_VIDEO_AVC;
		case RAW_FRAME_H265:
			return MediaFormat.MIMETYPE_VIDEO_HEVC;
		case RAW_FRAME_VP8:
		case RAW_FRAME_FRAME_VP8:
			return MediaFormat.MIMETYPE_VIDEO_VP8;
		default:
			return null;
		}
	}
}

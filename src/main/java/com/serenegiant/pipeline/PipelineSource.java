package com.serenegiant.pipeline;

import com.serenegiant.camera.RawFrameType;

import java.nio.ByteBuffer;

/**
 * The source end of a pipeline graph: each queued frame is handed to the downstream pipeline set
 * by setPipeline. The native instance runs from creation until release.
 */
public class PipelineSource {
	private long mNativePtr;
	/** The native side reads direct memory, so heap frames are copied here first. */
	private ByteBuffer mDirect;

	public PipelineSource() {
		mNativePtr = nativeCreate();
	}

	public boolean isRunning() {
		return nativeGetState(mNativePtr) >= 30;
	}

	public void release() {
		nativeDestroy(mNativePtr);
		// Zeroed after destroy, so later native calls get 0.
		mNativePtr = 0;
	}

	public void setPipeline(final IPipeline pipeline) {
		// A non-zero result is taken to mean the native instance is gone.
		if (nativeSetPipeline(mNativePtr, pipeline) != 0) {
			throw new IllegalStateException("already released");
		}
	}

	/**
	 * Hands length bytes of buffer, from its position on, into the graph as one frame of rawType.
	 * size and frameType are the caller's and are not carried on.
	 */
	public synchronized void queueFrame(final ByteBuffer buffer, final int length, final int size,
		final int frameType, final long ptsUs, final RawFrameType rawType, final int flags) {

		// slice starts the frame at buffer's position and leaves buffer's own position and limit
		// as they were.
		ByteBuffer frame = buffer.slice();
		if (!frame.isDirect()) {
			// The copy buffer only grows and is reused while it is big enough.
			if ((mDirect == null) || (mDirect.capacity() < length)) {
				mDirect = ByteBuffer.allocateDirect(length);
			}
			// A length beyond the remaining bytes throws IllegalArgumentException here.
			frame.limit(length);
			mDirect.clear();
			mDirect.put(frame);
			frame = mDirect;
		}
		// A direct buffer goes as the slice itself, so the native side reads from buffer's
		// position.
		nativeQueueFrame(mNativePtr, frame, length, rawType.getValue(), ptsUs, flags);
	}

	private final native long nativeCreate();
	private final native void nativeDestroy(final long id);
	private final native int nativeGetState(final long id);
	private final native int nativeSetPipeline(final long id, final IPipeline pipeline);
	private final native int nativeQueueFrame(final long id, final ByteBuffer frame, final int length,
		final int frameKind, final long ptsUs, final int flags);
}

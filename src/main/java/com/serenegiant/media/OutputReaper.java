package com.serenegiant.media;

import android.media.MediaCodec;
import android.util.Log;

import com.serenegiant.pipeline.BaseVideoEncoder;
import com.serenegiant.pipeline.FrameCallbackRouter;

import java.nio.ByteBuffer;

/**
 * Drains an encoder's output on a thread of its own. Drain requests are counted in drainRequests
 * under sync; each one empties what the codec has ready. A format change goes to the listener,
 * and each encoded buffer to the queueFrame of the encoder the listener routes for (the target of
 * a FrameCallbackRouter).
 */
public class OutputReaper implements Runnable {
	private static final String TAG = OutputReaper.class.getSimpleName();
	private static final long TIMEOUT_US = 10000;

	public final Object sync = new Object();
	public boolean running;
	public boolean stopRequested;
	public int drainRequests;

	private final MediaCodec mCodec;
	private final OutputFormatListener mListener;
	private final BaseVideoEncoder mEncoder;
	private final Thread mThread;
	/** Frames are copied here so that the payload starts at 0; it starts at a raw YUV 4:2:0 frame's size. */
	private ByteBuffer mFrame;

	public OutputReaper(final MediaCodec encoder, final OutputFormatListener listener,
		final int width, final int height) {

		mCodec = encoder;
		mListener = listener;
		// Buffers are passed on only when the listener is a FrameCallbackRouter aimed at a
		// BaseVideoEncoder; otherwise only format changes go out.
		mEncoder = (listener instanceof FrameCallbackRouter router)
			&& (router.target instanceof BaseVideoEncoder videoEncoder) ? videoEncoder : null;
		// Example: 1280x720 gives 1280*720*3/2 = 1382400 bytes.
		mFrame = ByteBuffer.allocateDirect(width * height * 3 / 2);
		running = true;
		mThread = new Thread(this, TAG);
		// Started last, after every field the thread reads is set.
		mThread.start();
	}

	/**
	 * Asks the thread to stop and waits for it, so the codec can be released afterwards.
	 */
	public void release() {
		synchronized (sync) {
			stopRequested = true;
			sync.notifyAll();
		}
		// Joining its own thread would never return, so a release from run only sets the flag.
		if (Thread.currentThread() != mThread) {
			try {
				mThread.join();
			} catch (final InterruptedException e) {
				// The interrupt is restored, and release returns before the thread has stopped.
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public void run() {
		final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		try {
			for ( ; ; ) {
				synchronized (sync) {
					while (!stopRequested && (drainRequests == 0)) {
						sync.wait();
					}
					if (stopRequested) {
						break;
					}
					// Many requests collapse into one drain; any made during it raise the count
					// again for the next round.
					drainRequests = 0;
				}
				drain(info);
			}
		} catch (final InterruptedException | IllegalStateException e) {
			Log.w(TAG, e);
		} finally {
			synchronized (sync) {
				// Cleared under sync on every exit, and waiters on sync are woken.
				running = false;
				sync.notifyAll();
			}
		}
	}

	private void drain(final MediaCodec.BufferInfo info) {
		int ix;
		while ((ix = mCodec.dequeueOutputBuffer(info, TIMEOUT_US)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
			if (ix == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				mListener.onOutputFormatChanged(mCodec.getOutputFormat());
			} else if (ix >= 0) {
				if ((info.size > 0) && (mEncoder != null)) {
					final ByteBuffer out = mCodec.getOutputBuffer(ix);
					// Limit before position, so the new position never lies beyond an old, smaller
					// limit.
					out.limit(info.offset + info.size);
					out.position(info.offset);
					// The copy buffer only grows.
					if (mFrame.capacity() < info.size) {
						mFrame = ByteBuffer.allocateDirect(info.size);
					}
					mFrame.clear();
					mFrame.put(out);
					// The copy starts at 0, so the offset passed on is 0.
					mEncoder.queueFrame(mFrame, 0, info.size, 0, info.presentationTimeUs, info.flags);
				}
				// Every dequeued buffer is released, unrendered, whether passed on or not.
				mCodec.releaseOutputBuffer(ix, false);
				// End of stream ends this drain only; the thread then waits for the next request
				// or a stop.
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					break;
				}
			}
		}
	}
}

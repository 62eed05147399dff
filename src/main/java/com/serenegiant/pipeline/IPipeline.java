package com.serenegiant.pipeline;

/**
 * Base of the native frame pipelines. The type id tells the kind of pipeline (0 buffered,
 * 200 pts calculation, 300 frame callback, 400 distribute, 600 convert, 700 preview); the native
 * instance is reached through mNativePtr, and a state below 20 means released.
 */
public abstract class IPipeline {
	/**
	 * Fixed for the pipeline's life; one of the type ids listed above.
	 */
	protected final int mType;
	protected long mNativePtr;

	protected IPipeline(final int type) {
		mType = type;
	}

	public abstract void setPipeline(final IPipeline pipeline);
	public abstract void start();
	public abstract void stop();
	public abstract int getState();
	public abstract void release();
}

/*
 * Forwards each call to a native instance whose pointer is stored in the inherited mNativePtr. The
 * usual order is construct, then setPipeline and setEnable, then start, stop and release. start
 * and setEnable throw on a non-zero native result, while stop only logs one.
 */
package com.serenegiant.usb.uvc;

import android.util.Log;

import com.serenegiant.pipeline.IPipeline;

import androidx.annotation.Keep;

/**
 * ネイティブ側でフレームのpresentationTimeUsを計算するパイプライン
 */
@Keep
public class PtsCalcPipeline extends IPipeline {

	private static final boolean DEBUG = false;
	private static final String TAG = PtsCalcPipeline.class.getSimpleName();

	public PtsCalcPipeline() {
		super(200);
		// nativeインスタンスを生成する
		mNativePtr = nativeCreate();
	}

	@Override
	public void release() {
		nativeDestroy(mNativePtr);
		// The pointer is zeroed after destroy, so later calls pass 0 to the native side.
		mNativePtr = 0;
	}

	@Override
	public int getState() {
		return nativeGetState(mNativePtr);
	}

	@Override
	public void setPipeline(final IPipeline pipeline) {
		// A native state below 20 is treated as released, and linking to the next pipeline is
		// refused.
		if (getState() < 20) {
			throw new IllegalStateException("already released");
		}
		nativeSetPipeline(mNativePtr, pipeline);
	}

	/**
	 * enable/disable the pipeline
	 * @param enable
	 */
	public void setEnable(final boolean enable) {
		final var result = nativeSetEnable(mNativePtr, enable);
		if (result != 0) {
			throw new IllegalStateException();
		}
	}

	@Override
	public void start() {
		final int result = nativeStart(mNativePtr);
		if (result != 0) {
			throw new IllegalStateException();
		}
	}

	@Override
	public void stop() {
		final int result = nativeStop(mNativePtr);
		if (result != 0) {
			// A failing stop is logged rather than thrown, so teardown can continue.
			Log.w(TAG, "nativeStop returned " + result);
		}
	}


	private final native long nativeCreate();
	private final native void nativeDestroy(final long nativePtr);
	private final native int nativeGetState(final long nativePtr);
	private final native int nativeSetPipeline(final long nativePtr, final IPipeline pipeline);
	private static final native int nativeSetEnable(final long nativePtr, final boolean enable);
	private static final native int nativeStart(final long nativePtr);
	private static final native int nativeStop(final long nativePtr);
}

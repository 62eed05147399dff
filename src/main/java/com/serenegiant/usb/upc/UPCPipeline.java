/*
 * Wraps one native camera instance, created in the constructor and destroyed by release. Calls are
 * expected in this order: construct, then open with a USB control block, then setVideoSize and
 * startStream, then stopStream, close and finally release. open connects the native side through
 * the cloned block's file descriptor. close undoes open and clears the cached size data, so the
 * next open fetches it again. Each step updates the inherited camera state through setState. The
 * UVC control queries report no support or throw.
 */
package com.serenegiant.usb.upc;

import usbcontrol.CloneableUsbControlBlock;
import usbcontrol.UsbControlBlock;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.opengl.Matrix;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.CallSuper;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.serenegiant.camera.CameraState;
import com.serenegiant.camera.FuncMaxMinDef;
import com.serenegiant.camera.RawFrameType;
import com.serenegiant.camera.Size;
import com.serenegiant.camera.SizeUtils;
import com.serenegiant.pipeline.IPipeline;
import com.serenegiant.pipeline.IPipelineSource;
import com.serenegiant.usb.ByteArrayHash;
import com.serenegiant.usb.IUSBCamera;
import com.serenegiant.usb.NativeLibLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

@Keep
public class UPCPipeline extends CameraState implements IUSBCamera, IPipelineSource {
	private static final boolean DEBUG = true;
	private static final String TAG = UPCPipeline.class.getSimpleName();

	static {
		// The native library is loaded in a static initializer so the native methods are bound
		// before any constructor calls nativeCreate.
		NativeLibLoader.loadNative();
	}

	@Keep
	private final Context mContext;
	/** ネイティブ側のデータ */
	@Keep
	private long mNativePtr;
	private final float[] mMvpMatrix = new float[16];

	/**
	 * This instance keeps its own clone, made in open. The clone is closed and set to null in
	 * close or when open fails, and it is read by getDevice and getDescriptor.
	 */
	private UsbControlBlock mUsbConnector;
	/**
	 * These hold the last request the native side accepted. They default to 640x480 until a
	 * setVideoSize call succeeds, and getCurrentVideoSize falls back to them.
	 */
	private int mRequestWidth = 640;
	private int mRequestHeight = 480;
	@Keep
	private int mNativeValue;
	/**
	 * setVideoSize(Size, float) reuses this minimum, and reuses the maximum when the size has no
	 * usable frame rate.
	 */
	private float mRequestMinFps = 1.0f;
	private float mRequestMaxFps = 31.0f;
	private float mRequestBandWidthFactor = 0.0f;
	/**
	 * Holds the lazily built YUYV-only list until close clears it.
	 */
	private List<Size> mCurrentSizeList;
	private String mSupportedSize;

	/**
	 * コンストラクタ
	 * @param context
	 * @throws IllegalAccessException
	 */
	public UPCPipeline(@NonNull final Context context) throws IllegalAccessException {
		super();
		mContext = context;
		setState(STATE_INITIALIZING);
		Matrix.setIdentityM(mMvpMatrix, 0);
		// If the native instance cannot be created, a zero pointer comes back. The constructor
		// then throws and the state stays STATE_INITIALIZING.
		mNativePtr = nativeCreate();
		if (mNativePtr == 0) {
			throw new IllegalAccessException("Failed to create native instance");
		}
		setState(STATE_INITIALIZED);
	}

	@Override
	public void updateCameraParams() {
		// 特に何もしない
	}

	@Override
	public boolean checkSupportFlag(final long flag) {
		// No control or processing flag is reported as supported. getValue, setValue and getInfo
		// below throw rather than return defaults.
		return false;
	}

	@Override
	public long getSupportedCtrl() {
		return 0;
	}

	@Override
	public long getSupportedProc() {
		return 0;
	}

	@Override
	public int getValue(final int flag) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int setValue(final int flag, final int value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public FuncMaxMinDef getInfo(final int flag) {
		throw new UnsupportedOperationException();
	}

	@Nullable
	@Override
	public synchronized String getCurrentStream() {
		return null;
	}

	@Nullable
	@Override
	public List<Size> getSupportedSizeList() {
		// The list is rebuilt whenever it is null or empty, so an empty result is queried again on
		// every call. Only uncompressed YUYV entries are kept.
		if ((mCurrentSizeList == null) || mCurrentSizeList.isEmpty()) {
			// 一度もListを取得していない時
			mCurrentSizeList = SizeUtils
				.getSizeListFromFrameType(getSupportedSizeStringAll(),
					RawFrameType.RAW_FRAME_UNCOMPRESSED_YUYV);
		}
		// This returns the cached list itself, not the read-only view that getSupportedSizeListAll
		// returns.
		return mCurrentSizeList;
	}

	@NonNull
	@Override
	public List<Size> getSupportedSizeListAll() {
		// This parses every frame type on each call and caches nothing.
		return Collections.unmodifiableList(
			SizeUtils.getSizeList(getSupportedSizeStringAll()));
	}

	@NonNull
	@Override
	public String getSupportedSizeString() {
		return SizeUtils.toJsonString(getSupportedSizeList());
	}

	@NonNull
	@Override
	public synchronized String getSupportedSizeStringAll() {
		// The native string is fetched once and cached until close; after release, with a zero
		// pointer, fetching is expected to yield nothing.
		if (TextUtils.isEmpty(mSupportedSize)) {
			// 一度もサイズ文字列を取得していない時にはサイズ文字列の取得を試みる
			mSupportedSize = nativeGetSupportedSize(mNativePtr);
		}
		// An empty string even after a fresh native query ends in this exception.
		if (TextUtils.isEmpty(mSupportedSize)) {
			throw new IllegalStateException("Couldn't get supported size string, will be already released?");
		}
		return mSupportedSize;
	}

	@Override
	public void setVideoSize(
		@NonNull final RawFrameType frameType,
		final int requestWidth, final int requestHeight,
		final float requestMinFps, final float requestMaxFps,
		final float requestBandWidthFactor) {

		// The native side validates the request first. The fields below change only when it
		// returns 0, so a rejected request keeps the previous values.
		final var ret = nativeSetVideoSize(mNativePtr,
			frameType.getValue(), requestWidth, requestHeight,
			requestMinFps, requestMaxFps,
			requestBandWidthFactor);
		if (ret != 0) {
			throw new IllegalArgumentException("setVideoSize:");
		}
		mRequestWidth = requestWidth;
		mRequestHeight = requestHeight;
		mRequestMinFps = requestMinFps;
		mRequestMaxFps = requestMaxFps;
		mRequestBandWidthFactor = requestBandWidthFactor;
	}

	private static final native int nativeSetVideoSize(
		final long id_camera, final int frameType,
		final int width, final int height,
		final float requestMinFps, final float requestMaxFps,
		final float requestBandWidthFactor);

	@Override
	public void setVideoSize(@NonNull final Size size) {
		setVideoSize(size, mRequestBandWidthFactor);
	}

	@Override
	public void setVideoSize(
		@NonNull final Size size, final float bandWidthFactor) {

		float fps;
		try {
			// The requested maximum sits just above the size's own rate: for a 30 fps size, the
			// ceiling becomes 30.1. Any exception while reading the rate falls back to the stored
			// maximum (31.0 by default).
			fps = size.getCurrentFrameRate() + 0.1f;
		} catch (final Exception e) {
			fps = mRequestMaxFps;
		}
		setVideoSize(
			size.frameType,
			size.width,
			size.height,
			mRequestMinFps,
			fps,
			bandWidthFactor);
	}

	/** The current stream's size, else the last accepted request's size from the camera's own list. */
	@Override
	public Size getCurrentVideoSize() {
		// The lookup uses the requested width and height, not a value read back from the stream.
		return SizeUtils.getCurrentVideoSize(this, mRequestWidth, mRequestHeight);
	}

	@Override
	public double getAspectRatio() {
		return 0;
	}

	private native long nativeCreate();
	private native void nativeDestroy(final long id_camera);
	private static final native String nativeGetSupportedSize(final long id_camera);

	@Override
	public void start() {
		// 	何もしない
	}

	@Override
	public void stop() {
		// 	何もしない
	}

	@Override
	public void setPipeline(final IPipeline pipeline) {
		// 何もしない
	}

	@Nullable
	@Override
	public UsbDevice getDevice() {
		// This is null before open and after close.
		return mUsbConnector != null ? mUsbConnector.device : null;
	}

	/**
	 * カメラディスクリプタを取得
	 * @return
	 */
	@Nullable
	@AnyThread
	@Override
	public synchronized String getDescriptor() {
		if (DEBUG) Log.v(TAG, "getDescriptor:");
		String result = null;
		// The method needs both a live native instance and an open connection; otherwise it
		// returns null.
		if ((mNativePtr != 0) && (mUsbConnector != null)) {
			final File path = mContext.getExternalFilesDir("Descriptors");
			if (path != null) path.mkdirs();
			if ((path != null) && path.canWrite()) {
				// The same vendor, product and descriptor hash always map to one file name. For
				// example, vendor 4660 and product 22136 give desc-1234_5678_ followed by the hash
				// as eight hex digits.
				final File output = new File(path, String.format("desc-%04x_%04x_%08x.txt",
					mUsbConnector.device.getVendorId(), mUsbConnector.device.getProductId(),
					ByteArrayHash.of(mUsbConnector.rawDescriptors)));
				// The native side writes the file only when it is missing, so an existing file
				// serves as a cache for later calls.
				if (!output.exists()) {
					nativeOutputDescriptor(mNativePtr, mUsbConnector.device.getVendorId(),
						mUsbConnector.device.getProductId(),
						mUsbConnector.getFileDescriptor(),
						output.getAbsolutePath());
				}
				// The existence check is repeated because the native call may not have produced a
				// file.
				if (output.exists()) {
					try {
						final BufferedReader r = new BufferedReader(new FileReader(output));
						try {
							final StringBuilder sb = new StringBuilder(1024);
							int n;
							final char[] chars = new char[512];
							while ((n = r.read(chars)) > 0) {
								sb.append(chars, 0, n);
								if (n < 0) break;
							}
							result = sb.toString();
						} finally {
							r.close();
						}
					} catch (final IOException e) {
						// ignore
					}
				}
			}
		}
		if (DEBUG) Log.v(TAG, "getDescriptor:finished");
		return result;
	}

	private static native int nativeOutputDescriptor(
		final long id_camera, final int vid, final int pid, final int fileDescriptor,
		@NonNull final String path);


	@CallSuper
	public synchronized void open(final UsbControlBlock connector) throws IOException {
		if (DEBUG) Log.v(TAG, "open:");
		// Calling open while already connected does nothing and does not throw.
		if (!isConnected()) {
			setState(STATE_CONNECTING, ~STATE_CONNECTING);
			int result = -1;
			try {
				// A connector that is not a CloneableUsbControlBlock causes an exception here. The
				// catch swallows it and result stays -1, so the method throws an IOException
				// below.
				mUsbConnector = ((CloneableUsbControlBlock) connector).clone();
				result = nativeConnect(mNativePtr, mUsbConnector.getFileDescriptor());
			} catch (final Exception e) {
				// ignore
			}
			// Any non-zero result, including the -1 left by an exception, closes the clone and
			// clears the connecting and connected states.
			if (result != 0) {
				if (mUsbConnector != null) {
					mUsbConnector.close();
					mUsbConnector = null;
				}
				setState(STATE_UNINITIALIZED, ~(STATE_CONNECTED | STATE_CONNECTING));
				throw new IOException("open failed:result=" + result);
			}
			setState(STATE_CONNECTED, ~(STATE_CONNECTED | STATE_CONNECTING));
		}
	}

	private static native int nativeConnect(final long id_camera, final int fileDescriptor);

	public synchronized void close() {
		// The stream is stopped before the native disconnect and before the USB block is closed.
		// The caches are cleared last, so a later open re-queries sizes.
		stopStream();
		setState(STATE_UNINITIALIZED, ~(STATE_CONNECTED | STATE_CONNECTING));
		if (mNativePtr != 0) {
			nativeDisconnect(mNativePtr);
		}
		if (mUsbConnector != null) {
			mUsbConnector.close();
			mUsbConnector = null;
		}
		mSupportedSize = null;
		mCurrentSizeList = null;
	}

	private static native int nativeDisconnect(final long id_camera);

	@Override
	public void release() {
		if (DEBUG) Log.v(TAG, "release:mNativePtr=" + mNativePtr);
		// close runs first because its native calls need the pointer. Zeroing the pointer
		// afterwards makes startStream throw and makes getDescriptor return null.
		close();
		if (mNativePtr != 0) {
			nativeDestroy(mNativePtr);
			mNativePtr = 0;
		}
		super.release();
	}

	@CallSuper
	@Override
	public boolean startStream() {
		if (DEBUG) Log.v(TAG, "startStream:mNativePtr=" + mNativePtr);
		if (mNativePtr == 0) {
			throw new RuntimeException("startStream: not ready");
		}
		final int ret = nativeStartStream(mNativePtr);
		if (ret == 0) {
			// The streaming state is set only on 0; any other value throws, so the return below is
			// reached only on success.
			setState(STATE_STREAMING, ~STATE_STREAMING);
		} else {
			throw new RuntimeException("startStream: Failed result=" + ret);
		}
		return isStreaming();
	}

	private static native int nativeStartStream(final long id_camera);

	@CallSuper
	@Override
	public boolean stopStream() {
		if (DEBUG) Log.v(TAG, "stopStream:");
		// The Java state changes before the native stop, and the method returns false regardless
		// of the native result.
		setState(STATE_UNINITIALIZED, ~STATE_STREAMING);
		if (mNativePtr != 0) {
			nativeStopStream(mNativePtr);
		}
		return false;
	}

	private static native int nativeStopStream(final long id_camera);

	@Override
	public boolean isRunning() {
		return false;
	}
}

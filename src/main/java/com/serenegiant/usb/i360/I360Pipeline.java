/*
 * Wraps a native camera instance for a USB device whose preview size list is filtered to H.264
 * frames, and feeds its stream into a pipeline. The constructor creates the native instance, open
 * hands it the file descriptor of a cloned USB control block, setVideoSize picks a size from the
 * native supported list and configures it, and setPipeline and startStream begin delivery. close
 * disconnects and release then destroys the native instance. Connection and streaming are tracked
 * with state bits inherited from CameraState, while the supported-size string and the H.264 size
 * list are cached until close. Camera controls such as getValue or setValue are not supported.
 */
package com.serenegiant.usb.i360;

import usbcontrol.CloneableUsbControlBlock;
import usbcontrol.UsbControlBlock;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.opengl.Matrix;
import android.text.TextUtils;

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
import com.serenegiant.usb.uvc.CameraConfig;

import androidx.annotation.Keep;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Keep
public class I360Pipeline extends CameraState
    implements IUSBCamera, IPipelineSource {

	private static final boolean DEBUG = false;
	private static final String TAG = I360Pipeline.class.getSimpleName();

	/**
	 * Only sizes of this frame type go into the list from getSupportedSizeList, while
	 * findVideoSize and setVideoSize search every type from getSupportedSizeListAll.
	 */
	private static final RawFrameType SUPPORTED_PREVIEW_FRAME_TYPE = RawFrameType.RAW_FRAME_H264;

	static {
		// Runs once when the class is first used, so the native methods below are bound before the
		// constructor calls nativeCreate.
		NativeLibLoader.loadNative();
	}

	@Keep
	private int mNativeValue;

	/** 射影行列 */
	private final float[] mMvpMatrix = new float[16];
	/** このカメラでサポートしているプレビューサイズリスト */
	private final List<Size> mCurrentSizeList = new ArrayList<>();
	/** 現在のプレビューサイズ */
	private final Size mCurrentSize = new Size();
	
	/** 選択中のプレビューサイズの指定値 */
	private int mRequestWidth = 640, mRequestHeight = 480;
	/**
	 * Defaults used until a setVideoSize call succeeds. The Size-based overload reuses the
	 * minimum, and reuses the maximum when the size has no current frame rate.
	 */
	private float mRequestMinFps = 1.0f, mRequestMaxFps = 31.0f;
	/**
	 * Passed unchanged to the native side. The one-argument setVideoSize reuses the last accepted
	 * value.
	 */
	private float mRequestBandWidthFactor = 0.0f;

	/**
	 * A clone owned by this object. A successful open sets it, and close or a failed open closes
	 * and clears it. getDevice and getDescriptor read it.
	 */
	private UsbControlBlock mUsbConnector;
	/**
	 * Cached native size string, fetched once by getSupportedSizeStringAll and dropped on close.
	 */
	private String mSupportedSize;

	/**
	 * コンストラクタ
	 * @param context
	 */
	public I360Pipeline(final Context context
			) throws IllegalAccessException {

		super();
		mContext = context;
		setState(STATE_INITIALIZING);
		Matrix.setIdentityM(mMvpMatrix, 0);
		// A zero handle means the native side could not create an instance, so construction fails
		// before the initialized state is set.
		mNativePtr = nativeCreate();
		if (mNativePtr == 0) {
			throw new IllegalAccessException("Failed to create native instance");
		}
		setState(STATE_INITIALIZED);
	}

	@Override
	public boolean checkSupportFlag(final long flag) {
		return false;
	}

	@Override
	public long getSupportedCtrl() {
		return 0L;
	}

	@Override
	public long getSupportedProc() {
		return 0L;
	}

	@Override
	public FuncMaxMinDef getInfo(final int type) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getValue(final int type) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int setValue(final int type, final int value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateCameraParams() {
		// サポートしていない
	}

	@Override
	public void start() {
		startStream();
	}

	@Override
	public void stop() {
		stopStream();
	}

	@Override
	public boolean isRunning() {
		return isStreaming();
	}

	@Override
	public void release() {
		close();
		// The handle is zeroed after destroying, so a second release skips nativeDestroy and
		// getState then reports 0.
		if (mNativePtr != 0) {
			nativeDestroy(mNativePtr);
			mNativePtr = 0;
		}
		super.release();
	}

	/**
	 * USBディスクリプタをファイルへ出力し、その内容を文字列で取得
	 * @return ディスクリプタ文字列, 取得できなければnull
	 */
	@Override
	public synchronized String getDescriptor() {
		String result = null;
		if ((mNativePtr != 0) && (mUsbConnector != null)) {
			final File desc_dir = mContext.getExternalFilesDir("Descriptors");
			if (desc_dir != null) desc_dir.mkdirs();
			if ((desc_dir != null) && desc_dir.canWrite()) {
				// The name is built from vendor id, product id and a hash of the raw descriptors,
				// so vendor 0x1234 and product 0x5678 give desc-1234_5678_ plus eight hex digits.
				// The native dump runs only the first time a descriptor set is seen, and later
				// calls just read the file.
				final File desc_file = new File(desc_dir,
					String.format("desc-%04x_%04x_%08x.txt",
						mUsbConnector.device.getVendorId(),
						mUsbConnector.device.getProductId(),
						ByteArrayHash.of(mUsbConnector.rawDescriptors)));
				if (!desc_file.exists()) {
					nativeOutputDescriptor(mNativePtr, mUsbConnector.device.getVendorId(), mUsbConnector.device.getProductId(),
						mUsbConnector.getFileDescriptor(),  desc_file.getAbsolutePath());
				}
				// Checked again because the native dump may not have created the file, in which
				// case null is returned.
				if (desc_file.exists()) {
					try {
						final BufferedReader reader = new BufferedReader(new FileReader(desc_file));
						try {
							final StringBuilder sb = new StringBuilder(1024);
							final char[] chars = new char[512];
							for (;;) {
								final int n = reader.read(chars);
								if (n > 0) {
									sb.append(chars, 0, n);
								}
								// read returns -1 at end of file, which ends the loop. An
								// IOException from opening or reading also yields null.
								if (n <= 0) {
									break;
								}
							}
							result = sb.toString();
						} finally {
							reader.close();
						}
					} catch (final IOException e) {
						// ignore
					}
				}
			}
		}
		return result;
	}
//================================================================================
//================================================================================
	@Keep
	private final Context mContext;
	@Keep
	private long mNativePtr;

	@Override
	public UsbDevice getDevice() {
		return mUsbConnector != null ? mUsbConnector.device : null;
	}

	public synchronized void open(final UsbControlBlock ctrlBlock)
			throws IOException {
		
		// Calling open while already connected does nothing, so the previous control block stays
		// in use.
		if (!isConnected()) {
			// The mask keeps every other bit while the connecting bit is set.
			setState(STATE_CONNECTING, ~STATE_CONNECTING);
			int result = -1;
			try {
				// A control block that is not a CloneableUsbControlBlock throws ClassCastException
				// here. It is caught and leaves result at -1, so open fails with IOException
				// instead.
				mUsbConnector = ((CloneableUsbControlBlock) ctrlBlock).clone();
				result = nativeConnect(mNativePtr, mUsbConnector.getFileDescriptor());
			} catch (Exception e) {
				// ignore
			}
			if (result != 0) {
				if (mUsbConnector != null) {
					mUsbConnector.close();
					mUsbConnector = null;
				}
				// The mask clears both the connecting and connected bits.
				setState(STATE_UNINITIALIZED, ~(STATE_CONNECTED | STATE_CONNECTING));
				throw new IOException("open failed:result=" + result);
			}
			setState(STATE_CONNECTED, ~(STATE_CONNECTED | STATE_CONNECTING));
		}
	}

	public synchronized void close() {
		// Streaming stops before the native disconnect.
		stopStream();
		setState(STATE_UNINITIALIZED, ~(STATE_CONNECTED | STATE_CONNECTING));
		if (mNativePtr != 0) {
			nativeDisconnect(mNativePtr);
		}
		if (mUsbConnector != null) {
			mUsbConnector.close();
			mUsbConnector = null;
		}
		// Dropping both caches makes the next size query fetch a fresh string from the native
		// side, which matters when another device is opened.
		mSupportedSize = null;
		mCurrentSizeList.clear();
	}

//	================================================================================
	/**
	 * 映像サイズをセット
	 * @param frameType
	 * @param width
	 * @param height
	 * @param minFps
	 * @param maxFps
	 * @param bandwidthFactor
	 */
	@Override
	public void setVideoSize(final RawFrameType frameType,
		final int width, final int height, final float minFps, final float maxFps,
		final float bandwidthFactor) {

		// Cleared up front, even if the call later throws, so getSupportedSizeList rebuilds its
		// list on next use.
		mCurrentSizeList.clear();
		final Size found = findVideoSize(width, height);
		if (found != null) {
			// Encoded types are capped at CameraConfig.maxFpsMediaCodec and other types keep
			// maxFps. The request fields below still store the maxFps argument.
			final float max = Math.min(maxFps,
				((frameType == RawFrameType.RAW_FRAME_H264)
				|| (frameType == RawFrameType.RAW_FRAME_H265)
				|| (frameType == RawFrameType.RAW_FRAME_VP8)) ? CameraConfig.maxFpsMediaCodec : maxFps);
			final int result = nativeSetVideoSize(mNativePtr, frameType.getValue(),
				found.width, found.height, minFps, max, bandwidthFactor);
			if (result == 0) {
				// The request fields take the found size. If 1280x720 is asked for but is absent,
				// the first supported size is stored and getAspectRatio reports its ratio.
				mCurrentSize.set(found);
				mRequestWidth = found.width;
				mRequestHeight = found.height;
				mRequestMinFps = minFps;
				mRequestMaxFps = maxFps;
				mRequestBandWidthFactor = bandwidthFactor;
				return;
			}
		}
		// Reached when no size list exists or the native call returns nonzero. The message shows
		// the requested values, not the substituted size.
		throw new IllegalArgumentException(
			String.format("setVideoSize:type=%s,sz(%dx%d),fps(%f-%f),bwf=%f",
				frameType, width, height, minFps, maxFps, bandwidthFactor));
	}

	@Override
	public void setVideoSize(final Size size, final float bandwidthFactor) {
		float max = mRequestMaxFps;
		try {
			// Adds 0.1 to the size's current frame rate, so 30 becomes a 30.1 upper bound. If that
			// lookup throws, the last requested maximum is used.
			max = size.getCurrentFrameRate() + 0.1f;
		} catch (final Exception e) {
			// ignore
		}
		setVideoSize(size.frameType, size.width, size.height, mRequestMinFps, max, bandwidthFactor);
	}

	@Override
	public void setVideoSize(final Size size) {
		setVideoSize(size, mRequestBandWidthFactor);
	}

	/**
	 * Looks for an exact width and height match across all frame types, otherwise takes the first
	 * listed size. It returns null only when the list is null or empty.
	 */
	public Size findVideoSize(final int width, final int height) {
		Size result = null;
		final List<Size> sizes = getSupportedSizeListAll();
		if ((sizes != null) && !sizes.isEmpty()) {
			for (final Size sz: sizes) {
				if ((sz.width == width) && (sz.height == height)) {
					result = sz;
					break;
				}
			}
			if (result == null) {
				result = sizes.get(0);
			}
		}
		return result;
	}

	@Override
	public boolean startStream() {
		if (mNativePtr == 0) {
			throw new RuntimeException("startStream: not ready");
		}
		final int result = nativeStartStream(mNativePtr);
		if (result != 0) {
			throw new RuntimeException("startStream: Failed result=" + result);
		}
		// The streaming bit is set only after native start succeeds. A failure throws instead.
		setState(STATE_STREAMING, ~STATE_STREAMING);
		return isStreaming();
	}

	@Override
	public boolean stopStream() {
		// The streaming bit is cleared before the native stop, and false is always returned.
		setState(STATE_UNINITIALIZED, ~STATE_STREAMING);
		if (mNativePtr != 0) {
			nativeStopStream(mNativePtr);
		}
		return false;
	}

	@Override
	public void setPipeline(final IPipeline pipeline) {
		// A native state below 20 is treated as released, and that includes the 0 reported once
		// the native handle is gone.
		if (getState() < 20) {
			throw new IllegalStateException("already released");
		}
		nativeSetPipeline(mNativePtr, pipeline);
	}

//getter/setter---------------------------------------------------------------------------------
	/**
	 * ネイティブ側の状態を取得
	 * @return ネイティブインスタンスが無ければ0
	 */
	public int getState() {
		if (mNativePtr != 0) {
			return nativeGetState(mNativePtr);
		}
		return 0;
	}

	@Override
	public synchronized String getCurrentStream() {
		return nativeGetCurrentStream(mNativePtr);
	}

	/**
	 * 現在選択中の映像サイズを取得
	 * @return
	 */
	@Override
	public Size getCurrentVideoSize() {
		return SizeUtils.getCurrentVideoSize(this, mRequestWidth, mRequestHeight);
	}

	/**
	 * プレビュー画面のアスペクト比(幅/高さ)を取得
	 * @return
	 */
	@Override
	public double getAspectRatio() {
		// For the default 640x480 this gives about 1.333. A nonpositive width or height falls back
		// to 1.0.
		if ((mRequestWidth > 0) && (mRequestHeight > 0)) {
			return (double)mRequestWidth / mRequestHeight;
		} else {
			return 1.0;
		}
	}

	@Override
	public float[] getMatrix() {
		// Returns the internal array, an identity matrix set in the constructor, so callers share
		// it and can change it.
		return mMvpMatrix;
	}

	@Override
	public List<Size> getSupportedSizeList() {
		// Filled lazily from the cached size string. The unmodifiable wrapper is a view, so it
		// reflects later clears by setVideoSize or close.
		if (mCurrentSizeList.isEmpty()) {
			mCurrentSizeList.addAll(
				SizeUtils.getSizeListFromFrameType(
				getSupportedSizeStringAll(), SUPPORTED_PREVIEW_FRAME_TYPE));
		}
		return Collections.unmodifiableList(mCurrentSizeList);
	}

	/**
	 * cameraが対応しているプレビューサイズ文字列をjson配列で取得
	 * @return
	 */
	@Override
	public String getSupportedSizeString() {
		return SizeUtils.toJsonString(getSupportedSizeList());
	}

	@Override
	public List<Size> getSupportedSizeListAll() {
		// Parsed anew on every call from the cached string, so the result is not shared with
		// getSupportedSizeList.
		return Collections.unmodifiableList(
			SizeUtils.getSizeList(getSupportedSizeStringAll()));
	}

	@Override
	public synchronized String getSupportedSizeStringAll() {
		// An empty or null string is not cached, so each call retries the native query and throws
		// until the query returns text.
		if (TextUtils.isEmpty(mSupportedSize)) {
			mSupportedSize = nativeGetSupportedSize(mNativePtr);
		}
		if (TextUtils.isEmpty(mSupportedSize)) {
			throw new IllegalStateException("Couldn't get supported size string, will be already released?");
		}
		return mSupportedSize;
	}

	private static final native int nativeSetPipeline(final long id_native, final IPipeline pipeline);
	private static final native String nativeGetSupportedSize(final long id_native);
	private static final native String nativeGetCurrentStream(final long id_native);
	private static final native int nativeSetVideoSize(final long id_native,
		final int type, final int width, final int height,
		final float min_fps, final float max_fps,
		final float band_width_factor);
	private static final native int nativeGetState(final long id_native);
	private native long nativeCreate();
	private native void nativeDestroy(final long id_native);
	private static native int nativeConnect(final long id_camera, final int fileDescriptor);
	private static native int nativeDisconnect(final long id_camera);
	private static native int nativeOutputDescriptor(final long id_camera, final int vendor_id, final int product_id, final int fileDescriptor, final String file_name);
	private static native int nativeStartStream(final long id_camera);
	private static native int nativeStopStream(final long id_camera);
}

/*
 * Controls a USB device through a native instance and tracks its lifecycle in a bit-field state
 * guarded by a read/write lock. The constructor creates the native instance and open connects it
 * to the file descriptor of a cloned control block. startStream sets the streaming bit after the
 * native start succeeds, and stopStream clears it before the native stop. close disconnects,
 * release destroys the instance, and finalize calls release if it was never called. The state
 * predicates need the initialized bit together with the connected or streaming bits, and the
 * masked setState lets each step keep the bits it does not touch.
 */
package com.serenegiant.usb.ptp;

import usbcontrol.CloneableUsbControlBlock;
import usbcontrol.UsbControlBlock;

import android.content.Context;
import android.util.Log;

import com.serenegiant.usb.ByteArrayHash;
import com.serenegiant.usb.NativeLibLoader;

import androidx.annotation.Keep;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

@Keep
public class PTPController {
	private static final boolean DEBUG = true;
	private static final String TAG = PTPController.class.getSimpleName();

	private static final String DEFAULT_USBFS = "/dev/bus/usb";

	static {
		NativeLibLoader.loadNative();
	}

	public static final int STATE_UNINITIALIZED = 0x0000;
	public static final int STATE_INITIALIZING = 0x0001;
	public static final int STATE_INITIALIZED = 0x0010;
	public static final int STATE_CONNECTING = 0x0100;
	public static final int STATE_CONNECTED = 0x0200;
	public static final int STATE_MASK_CONNECTING = STATE_INITIALIZED | STATE_CONNECTING;	// 0x0110
	public static final int STATE_MASK_CONNECTED = STATE_INITIALIZED | STATE_CONNECTED;		// 0x0210
	public static final int STATE_STREAMING = 0x0400;
	/**
	 * Equals 0x0610, so isStreaming needs the initialized, connected and streaming bits together.
	 */
	public static final int STATE_MASK_STREAM = STATE_INITIALIZED | STATE_MASK_CONNECTED | STATE_STREAMING;

	@Keep
	private int mNativeValue;

	private UsbControlBlock mUsbConnector;

	private final ReentrantReadWriteLock mSensorLock = new ReentrantReadWriteLock();
	private final Lock mReadLock = mSensorLock.readLock();
	private final Lock mWriteLock = mSensorLock.writeLock();
	/**
	 * Goes to 0x0010 after construction, 0x0110 while opening, 0x0210 once connected and 0x0610
	 * while streaming. It returns to 0x0210 on stopStream, 0x0010 on close and 0 after release.
	 */
	private int mState = STATE_UNINITIALIZED;

	public PTPController(final Context context)
		throws IllegalAccessException {
		
		if (DEBUG) Log.v(TAG, "コンストラクタ");
		mContext = context;
		setState(STATE_INITIALIZING);
		mNativePtr = nativeCreate();
		// A zero handle aborts construction with the state left at STATE_INITIALIZING.
		if (mNativePtr == 0) {
			throw new IllegalAccessException("Failed to create native instance");
		}
		setState(STATE_INITIALIZED);
	}

	@Override
	public void finalize() throws Throwable {
		try {
			release();
		} finally {
			super.finalize();
		}
	}

	public void release() {
		if (DEBUG) Log.v(TAG, "release:mNativePtr=" + mNativePtr);
		close();
		if (mNativePtr != 0) {
			nativeDestroy(mNativePtr);
			mNativePtr = 0;
		}
		// Replaces the whole state rather than masking it, so isInitialized is false afterwards.
		setState(STATE_UNINITIALIZED);
	}

	public synchronized String getDescriptor() {
		if (DEBUG) Log.v(TAG, "getDescriptor:");
		String result = null;
		if ((mNativePtr != 0) && (mUsbConnector != null)) {
			final File desc_dir = mContext.getExternalFilesDir("Descriptors");
			if (desc_dir != null) desc_dir.mkdirs();
			if ((desc_dir != null) && desc_dir.canWrite()) {
				// The dump file is keyed by vendor id, product id and descriptor hash. The native
				// dump runs only when no such file exists, and later calls read the stored text.
				// Any failure returns null.
				final File desc_file = new File(desc_dir,
					String.format("desc-%04x_%04x_%08x.txt",
						mUsbConnector.device.getVendorId(),
						mUsbConnector.device.getProductId(),
						ByteArrayHash.of(mUsbConnector.rawDescriptors)));
				if (!desc_file.exists()) {
					nativeOutputDescriptor(mNativePtr, mUsbConnector.device.getVendorId(), mUsbConnector.device.getProductId(),
						mUsbConnector.getFileDescriptor(),  desc_file.getAbsolutePath());
				}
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
		if (DEBUG) Log.v(TAG, "getDescriptor:finished");

		return result;
	}

	public synchronized void open(final UsbControlBlock ctrlBlock)
			throws IOException {
		
		if (DEBUG) Log.v(TAG, "open:");
		// Does nothing when already connected. On failure, including a control block that cannot
		// be cast, the clone is closed and only the connecting and connected bits are cleared,
		// leaving 0x0010 before IOException is thrown.
		if (!isConnected()) {
			setState(STATE_CONNECTING, ~STATE_CONNECTING);
			int result = -1;
			try {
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
				setState(STATE_UNINITIALIZED, ~(STATE_CONNECTED | STATE_CONNECTING));
				throw new IOException("open failed:result=" + result);
			}
			setState(STATE_CONNECTED, ~(STATE_CONNECTED | STATE_CONNECTING));
		}
	}

	public synchronized void close() {
		if (DEBUG) Log.v(TAG, "close:");
		// State is cleared before the native disconnect, so isConnected is already false during
		// teardown. The stream ends with the connection.
		setState(STATE_UNINITIALIZED, ~(STATE_CONNECTED | STATE_CONNECTING | STATE_STREAMING));
		if (mNativePtr != 0) {
			nativeDisconnect(mNativePtr);
		}
		if (mUsbConnector != null) {
			mUsbConnector.close();
			mUsbConnector = null;
		}
		if (DEBUG) Log.v(TAG, "close:finished");
	}

	public synchronized boolean startStream() {
		if (DEBUG) Log.v(TAG, "startStream:mNativePtr=" + mNativePtr);
		if (mNativePtr == 0) {
			throw new RuntimeException("startStream: not ready");
		}
		final int result = nativeStartStream(mNativePtr);
		if (result != 0) {
			throw new RuntimeException("startStream: Failed result=" + result);
		}
		setState(STATE_STREAMING, ~STATE_STREAMING);
		// Reports the masked check, so it returns false if the initialized or connected bit is
		// missing, for example 0x0410 when called before open.
		return isStreaming();
	}

	public synchronized boolean stopStream() {
		if (DEBUG) Log.v(TAG, "stopStream:");
		// Clears only the streaming bit, before the native stop. The return value is always false.
		setState(STATE_UNINITIALIZED, ~STATE_STREAMING);
		if (mNativePtr != 0) {
			nativeStopStream(mNativePtr);
		}
		return false;
	}

	public boolean isInitialized() {
		mReadLock.lock();
		try {
			return (mState & STATE_INITIALIZED) == STATE_INITIALIZED;
		} finally {
			mReadLock.unlock();
		}
	}

	public boolean isConnected() {
		mReadLock.lock();
		try {
			// With 0x0210 this passes, while 0x0200 without the initialized bit fails.
			return (mState & STATE_MASK_CONNECTED) == STATE_MASK_CONNECTED;
		} finally {
			mReadLock.unlock();
		}
	}

	public boolean isStreaming() {
		mReadLock.lock();
		try {
			return (mState & STATE_MASK_STREAM) == STATE_MASK_STREAM;
		} finally {
			mReadLock.unlock();
		}
	}

	public int state() {
		mReadLock.lock();
		try {
			return mState;
		} finally {
			mReadLock.unlock();
		}
	}

	/**
	 * Returns false on timeout without holding the lock, so readUnlock must follow only a true
	 * result.
	 */
	public boolean tryReadLock(final long msec) throws InterruptedException {
		return mReadLock.tryLock(msec, TimeUnit.MILLISECONDS);
	}

	/**
	 * setState takes the write lock, and ReentrantReadWriteLock cannot upgrade a held read lock. A
	 * thread holding this read lock must release it before calling open, close, startStream,
	 * stopStream or setState, or it blocks forever.
	 */
	public void readLock() {
		mReadLock.lock();
	}

	public void readUnlock() {
		mReadLock.unlock();
	}

	public boolean tryWriteLock(final long msec) throws InterruptedException {
		return mWriteLock.tryLock(msec, TimeUnit.MILLISECONDS);
	}

	public void writeLock() {
		mWriteLock.lock();
	}

	public void writeUnlock() {
		mWriteLock.unlock();
	}

	public boolean setState(final int new_state) {
		mWriteLock.lock();
		boolean result = false;
		try {
			// Always writes. The result only reports whether the value differed.
			result = mState != new_state;
			mState = new_state;
		} finally {
			mWriteLock.unlock();
		}
		return result;
	}

	/**
	 * Keeps the bits of mState inside mask and ORs in new_state. The state is written, and true
	 * returned, only when that changes it. For example, with mState 0x0610, setState(0, ~0x0400)
	 * gives 0x0210.
	 */
	public boolean setState(final int new_state, final int mask) {
		mWriteLock.lock();
		boolean result = false;
		try {
			final int old = mState & mask;
			result = (new_state | old) != mState;
			if (result) {
				mState = new_state | old;
			}
		} finally {
			mWriteLock.unlock();
		}
		return result;
	}

//================================================================================
	@Keep
	private final Context mContext;
	@Keep
	private long mNativePtr;

	private static native int nativeConnect(final long id_camera, final int fileDescriptor);
	private static native int nativeDisconnect(final long id_camera);
	private static native int nativeOutputDescriptor(final long id_camera, final int vendor_id, final int product_id, final int fileDescriptor, final String file_name);
	private static native int nativeStartStream(final long id_camera);
	private static native int nativeStopStream(final long id_camera);
	private native void nativeDestroy(final long id_camera);
	private native long nativeCreate();
}

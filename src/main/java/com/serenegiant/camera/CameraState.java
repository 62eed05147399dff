/*
 * Keeps a camera's state as an int of bit flags behind a read-write lock, so many threads can
 * query it at once while writes are exclusive. Each is* query checks that all bits of its mask are
 * set, except isCapturing. setState either replaces the whole value or keeps the masked part of
 * the old value and ORs in new bits. release, which finalize also runs, resets the value to zero.
 * The public lock methods let a caller hold a lock across several calls.
 */
package com.serenegiant.camera;

import androidx.annotation.Keep;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/** @noinspection JavaDoc*/
@Keep
public class CameraState {
	public static final int STATE_UNINITIALIZED = 0x0000;
	public static final int STATE_INITIALIZED = 0x0010;

	public static final int STATE_INITIALIZING = 0x0001;
	public static final int STATE_CONNECTING = 0x0100;
	public static final int STATE_CONNECTED = 0x0200;
	public static final int STATE_STREAMING = 0x0400;
	public static final int STATE_RECORDING = 0x0800;
	public static final int STATE_TIMELAPSE = 0x1000;

	/**
	 * Each mask includes STATE_INITIALIZED, so a query that uses it fails unless the initialized
	 * bit is also set; for example STATE_MASK_STREAM is 0x0610.
	 */
	public static final int STATE_MASK_CONNECTING = STATE_INITIALIZED | STATE_CONNECTING;
	public static final int STATE_MASK_CONNECTED = STATE_INITIALIZED | STATE_CONNECTED;
	public static final int STATE_MASK_STREAM = STATE_MASK_CONNECTED | STATE_STREAMING;
	public static final int STATE_MASK_RECORDING = STATE_MASK_CONNECTED | STATE_RECORDING;
	public static final int STATE_MASK_TIMELAPSE = STATE_MASK_CONNECTED | STATE_TIMELAPSE;
	/**
	 * This equals 0x1A10: the initialized, connected, recording and timelapse bits. The streaming
	 * bit is not part of it. Only the recording and timelapse bits mean capturing.
	 */
	public static final int STATE_MASK_CAPTURING = STATE_MASK_CONNECTED | STATE_MASK_RECORDING | STATE_TIMELAPSE;

	private final ReentrantReadWriteLock mSensorLock = new ReentrantReadWriteLock();
	private final Lock mReadLock = mSensorLock.readLock();
	private final Lock mWriteLock = mSensorLock.writeLock();

	private int mState = STATE_UNINITIALIZED;

	public CameraState() {
		// After construction the state is 0x0001, which lacks the 0x0010 bit, so isInitialized and
		// every mask test return false until a caller sets the initialized bit.
		setState(STATE_INITIALIZING);
	}

	@Override
	public void finalize() throws Throwable {
		try {
			release();
		} finally {
			super.finalize();
		}
	}

	public boolean isCapturing() {
		mReadLock.lock();
		try {
			final int result = mState & STATE_MASK_CAPTURING;
			// Clearing the 0x0210 bits leaves only the recording or timelapse bit: for state
			// 0x0A10 this gives 0x0800, which is true. Unlike isRecording, this does not need the
			// connected bits, so a bare 0x0800 also counts.
			return (result & ~STATE_MASK_CONNECTED) != 0;
		} finally {
			mReadLock.unlock();
		}
	}

	public boolean isConnected() {
		mReadLock.lock();
		try {
			return (mState & STATE_MASK_CONNECTED) == STATE_MASK_CONNECTED;
		} finally {
			mReadLock.unlock();
		}
	}

	public boolean isInitialized() {
		mReadLock.lock();
		try {
			return (mState & STATE_INITIALIZED) == STATE_INITIALIZED;
		} finally {
			mReadLock.unlock();
		}
	}

	public boolean isRecording() {
		mReadLock.lock();
		try {
			return (mState & STATE_MASK_RECORDING) == STATE_MASK_RECORDING;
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

	public boolean isTimeLapse() {
		mReadLock.lock();
		try {
			return (mState & STATE_MASK_TIMELAPSE) == STATE_MASK_TIMELAPSE;
		} finally {
			mReadLock.unlock();
		}
	}

	/**
	 * Lets a caller read several values under one hold, and the lock is reentrant, so is* calls
	 * inside it work. A thread holding only this read lock must not call setState, because
	 * ReentrantReadWriteLock cannot upgrade a read lock to a write lock and the call blocks
	 * forever.
	 */
	public void readLock() {
		mReadLock.lock();
	}

	public void readUnlock() {
		mReadLock.unlock();
	}

	public void release() {
		setState(STATE_UNINITIALIZED);
	}

	/**
	 * 現在の状態値をセット
	 * @param state
	 * @return true: 状態値が変化した, false: 変わってない
	 */
	public boolean setState(final int state) {
		boolean result = false;
		mWriteLock.lock();
		try {
			if (mState != state) {
				result = true;
				mState = state;
			}
		} finally {
			mWriteLock.unlock();
		}
		return result;
	}

	/**
	 * 現在の状態値をセット
	 * @param state
	 * @param mask
	 * @return true: 状態値が変化した, false: 変わってない
	 */
	public boolean setState(final int state, final int mask) {
		boolean result = false;
		mWriteLock.lock();
		try {
			// Bits outside mask are dropped first: from 0x0610, setState(0, ~STATE_STREAMING)
			// leaves 0x0210 and returns true.
			final int prev = mState & mask;
			// This compares the combined value with the old state, so setting bits already set
			// changes nothing.
			if ((prev | state) != mState) {
				result = true;
				mState = prev | state;
			}
		} finally {
			mWriteLock.unlock();
		}
		return result;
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
	 * The timeout is in milliseconds; the caller must unlock only when this returned true.
	 */
	public boolean tryReadLock(final long timeout) throws InterruptedException {
		return mReadLock.tryLock(timeout, TimeUnit.MILLISECONDS);
	}

	public boolean tryWriteLock(final long timeout) throws InterruptedException {
		return mWriteLock.tryLock(timeout, TimeUnit.MILLISECONDS);
	}

	public void writeLock() {
		mWriteLock.lock();
	}

	public void writeUnlock() {
		mWriteLock.unlock();
	}

}

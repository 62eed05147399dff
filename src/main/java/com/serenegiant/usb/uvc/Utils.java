/*
 * Provides a native descriptor-parse test. All three testParse overloads end in the
 * offset-and-length one. That overload has the native side write a report into outPath, reads the
 * report back as a string, and marks the file for deletion at VM exit. It returns null if the
 * directory is not writable, the file name already exists, or no file was produced.
 */
package com.serenegiant.usb.uvc;

import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.serenegiant.usb.NativeLibLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * UVC関係(USB Video Class)の機能
 */
@Keep
public class Utils {
	private static final String TAG = Utils.class.getSimpleName();

	static {
		NativeLibLoader.loadNative();
	}

	@Nullable
	@WorkerThread
	public static String testParse(
		@NonNull final UsbDeviceConnection conn,
		@NonNull final String outPath) {

		// The whole raw descriptor array is parsed, from 0 to capacity.
		final ByteBuffer desc = ByteBuffer.wrap(conn.getRawDescriptors());
		return testParse(desc, 0, desc.capacity(), outPath);
	}

	@Nullable
	@WorkerThread
	public static String testParse(
		@NonNull final ByteBuffer bytes,
		@NonNull final String outPath) {

		// Parsing starts at 0 and runs to the limit, whatever the buffer's position.
		return testParse(bytes, 0, bytes.limit(), outPath);
	}


	/**
	 * ネイティブ側で解析結果を指定したディレクトリ内のファイルへ出力し、その内容を返す
	 * @param bytes
	 * @param offset
	 * @param length
	 * @param outPath
	 * @return
	 */
	@Nullable
	@WorkerThread
	public static String testParse(
		@NonNull final ByteBuffer bytes,
		final int offset, final int length,
		@NonNull final String outPath) {

		String result = null;
		final File path = new File(outPath);
		// The result of mkdirs is not checked; the canWrite test below decides whether to
		// continue.
		path.mkdirs();
		if (path.canWrite()) {
			// The file name is the millisecond clock in hex, for example 1000 ms gives
			// 000003e8.txt. Two calls in the same millisecond collide, and the second one returns
			// null.
			final String filename = String.format(Locale.US, "%08x.txt", System.currentTimeMillis());
			final File output = new File(path, filename);
			if (!output.exists()) {
				try {
					if (false) throw new IOException();
					nativeTestParse(bytes, offset, length, output.getAbsolutePath());
				} catch (final IOException e) {
					Log.w(TAG, e);
				}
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
						Log.w(TAG, e);
					}
					// The file stays on disk until the VM exits.
					output.deleteOnExit();
				}
			} else {
				Log.w(TAG, "specific file is already exists:" + output);
			}
		} else {
			Log.w(TAG, "can not write to " + outPath);
		}
		return result;
	}

	private static native int nativeTestParse(
		@NonNull ByteBuffer bytes,
		final int offset, final int length,
		@NonNull String outPath);

	private static native void nativeStaticInit();
}

package com.serenegiant.usb;

import java.util.Arrays;

/**
 * Hash of a byte array, used to name the cached descriptor file of a USB device.
 */
public final class ByteArrayHash {
	private ByteArrayHash() {
	}

	/** Hash of the bytes' content; 0 for null. */
	public static int of(final byte[] bytes) {
		// Equal contents give equal hashes; different contents may collide.
		return Arrays.hashCode(bytes);
	}
}

/*
 * Names each kind of frame a camera delivers, pairing an int code with a text label, and turns a
 * received int code back into a constant. Each constant's code and label are fixed at
 * construction. The static block then fills the shared SparseArray mMap through
 * FrameTypeIndex.register, and from reads only that array. Codes come in groups: a base code sits
 * in the low bits, and each variant adds a count in the upper 16 bits.
 */
package com.serenegiant.camera;

import android.util.SparseArray;

import androidx.annotation.Keep;

import helpers.FrameTypeIndex;

/**
 * frame type of received frames, looked up by value
 */
@Keep
public enum RawFrameType {
	RAW_FRAME_UNKNOWN(0x00, "UNKNOWN"),
	/**
	 * 非圧縮
	 */
	RAW_FRAME_UNCOMPRESSED(0x5, "RAW_FRAME_UNCOMPRESSED"),
		/**
		 * Each variant code puts a sub-index above bit 16 on top of the group's base code. For
		 * example, YUYV is 0x10005 = (1 << 16) | 0x5 and UYVY is 0x20005 = (2 << 16) | 0x5, so all
		 * uncompressed variants share the low bits 0x5.
		 */
		RAW_FRAME_UNCOMPRESSED_YUYV(0x10005, "YUYV"),
		RAW_FRAME_UNCOMPRESSED_UYVY(0x20005, "UYVY"),
		RAW_FRAME_UNCOMPRESSED_GRAY8(0x30005, "GRAY8"),
		RAW_FRAME_UNCOMPRESSED_BY8(0x40005, "BY8"),
		RAW_FRAME_UNCOMPRESSED_NV21(0x50005, "NV21"),
		RAW_FRAME_UNCOMPRESSED_YV12(0x60005, "YV12"),
		RAW_FRAME_UNCOMPRESSED_I420(0x70005, "I420"),
		RAW_FRAME_UNCOMPRESSED_Y16(0x80005, "Y16"),
		RAW_FRAME_UNCOMPRESSED_RGBP(0x90005, "RGBP"),
		RAW_FRAME_UNCOMPRESSED_NV12(0xb0005, "NV12"),
		RAW_FRAME_UNCOMPRESSED_YCbCr(0xc0005, "YCbCr"),
		RAW_FRAME_UNCOMPRESSED_RGB565(0xd0005, "RGB565"),
		RAW_FRAME_UNCOMPRESSED_RGB(0xe0005, "RGB"),
		RAW_FRAME_UNCOMPRESSED_BGR(0xf0005, "BGR"),
		RAW_FRAME_UNCOMPRESSED_RGBX(0x100005, "RGBX"),
		RAW_FRAME_UNCOMPRESSED_444p(0x110005, "444p"),
		RAW_FRAME_UNCOMPRESSED_444sp(0x120005, "444sp"),
		RAW_FRAME_UNCOMPRESSED_422p(0x130005, "422p"),
		RAW_FRAME_UNCOMPRESSED_422sp(0x140005, "422sp"),
		RAW_FRAME_UNCOMPRESSED_440p(0x150005, "440p"),
		RAW_FRAME_UNCOMPRESSED_440sp(0x160005, "440sp"),
		RAW_FRAME_UNCOMPRESSED_411p(0x170005, "411p"),
		RAW_FRAME_UNCOMPRESSED_411sp(0x180005, "411sp"),
		RAW_FRAME_UNCOMPRESSED_YUV_ANY(0x190005, "YUV_ANY"),
		RAW_FRAME_UNCOMPRESSED_XRGB(0x1a0005, "XRGB"),
		RAW_FRAME_UNCOMPRESSED_XBGR(0x1b0005, "XBGR"),
		RAW_FRAME_UNCOMPRESSED_BGRX(0x1c0005, "BGRX"),
	/**
	 * MJPEG
	 */
	RAW_FRAME_MJPEG(0x7, "MJPEG"),
	/**
	 * FRAME_BASED
	 */
	RAW_FRAME_FRAME_BASED(0x11, "FRAME_BASED"),

		/**
		 * Frame-based variants use the same layout over base 0x11, e.g. MPEG2TS 0x10011 = (1 <<
		 * 16) | 0x11 and VP8Frame 0x40011 = (4 << 16) | 0x11.
		 */
		RAW_FRAME_MPEG2TS(0x10011, "MPEG2TS"),
			RAW_FRAME_DV(0x20011, "DV"),
				RAW_FRAME_FRAME_H264(0x30011, "H264Frame"),
					RAW_FRAME_FRAME_VP8(0x40011, "VP8Frame"),
	/**
	 * H264
	 */
	RAW_FRAME_H264(0x14, "H264"),
		/**
		 * 0x10014 = (1 << 16) | 0x14, the first variant over the H264 base code.
		 */
		RAW_FRAME_H264_SIMULCAST(0x10014, "H264SIMULCAST"),
	/**
	 * VP8
	 */
	RAW_FRAME_VP8(0x17, "VP8"),
		/**
		 * Same layout over the VP8 base: 0x10017 = (1 << 16) | 0x17.
		 */
		RAW_FRAME_VP8_SIMULCAST(0x10017, "VP8SIMULCAST"),
	/**
	 * H265
	 */
	RAW_FRAME_H265(0x19, "H265"),
	/**
	 * スチルキャプチャ
	 */
	RAW_FRAME_STILL(0x3, "STILL"),
	/**
	 * 内部カメラ用のフレーム
	 */
	RAW_FRAME_INTERNAL_CAMERA(0xff, "INTERNAL");

	/**
	 * Shared by all constants. It is declared ahead of the static block so that, because static
	 * initialization runs in textual order, the array already exists when the block fills it.
	 */
	private static final SparseArray<RawFrameType>
		mMap = new SparseArray<RawFrameType>();
	static {
		// fill the value lookup table
		FrameTypeIndex.register(RAW_FRAME_UNKNOWN, mMap, RAW_FRAME_UNKNOWN, RAW_FRAME_UNCOMPRESSED, RAW_FRAME_UNCOMPRESSED);
		// Starting at the line above, the calls take the constants two at a time in declaration
		// order (here YUYV with UYVY), so each constant appears in exactly one pair. The entries
		// mMap receives are decided by FrameTypeIndex.register.
		FrameTypeIndex.register(RAW_FRAME_UNCOMPRESSED_YUYV, mMap, RAW_FRAME_UNCOMPRESSED_YUYV, RAW_FRAME_UNCOMPRESSED_UYVY, RAW_FRAME_UNCOMPRESSED_UYVY);
		FrameTypeIndex.register(RAW_FRAME_UNCOMPRESSED_GRAY8, mMap, RAW_FRAME_UNCOMPRESSED_GRAY8, RAW_FRAME_UNCOMPRESSED_BY8, RAW_FRAME_UNCOMPRESSED_BY8);
		FrameTypeIndex.register(RAW_FRAME_UNCOMPRESSED_NV21, mMap, RAW_FRAME_UNCOMPRESSED_NV21, RAW_FRAME_UNCOMPRESSED_YV12, RAW_FRAME_UNCOMPRESSED_YV12);
		FrameTypeIndex.register(RAW_FRAME_UNCOMPRESSED_I420, mMap, RAW_FRAME_UNCOMPRESSED_I420, RAW_FRAME_UNCOMPRESSED_Y16, RAW_FRAME_UNCOMPRESSED_Y16);
		FrameTypeIndex.register(RAW_FRAME_UNCOMPRESSED_RGBP, mMap, RAW_FRAME_UNCOMPRESSED_RGBP, RAW_FRAME_UNCOMPRESSED_NV12, RAW_FRAME_UNCOMPRESSED_NV12);
		FrameTypeIndex.register(RAW_FRAME_UNCOMPRESSED_YCbCr, mMap, RAW_FRAME_UNCOMPRESSED_YCbCr, RAW_FRAME_UNCOMPRESSED_RGB565, RAW_FRAME_UNCOMPRESSED_RGB565);
		FrameTypeIndex.register(RAW_FRAME_UNCOMPRESSED_RGB, mMap, RAW_FRAME_UNCOMPRESSED_RGB, RAW_FRAME_UNCOMPRESSED_BGR, RAW_FRAME_UNCOMPRESSED_BGR);
		FrameTypeIndex.register(RAW_FRAME_UNCOMPRESSED_RGBX, mMap, RAW_FRAME_UNCOMPRESSED_RGBX, RAW_FRAME_UNCOMPRESSED_444p, RAW_FRAME_UNCOMPRESSED_444p);
		FrameTypeIndex.register(RAW_FRAME_UNCOMPRESSED_444sp, mMap, RAW_FRAME_UNCOMPRESSED_444sp, RAW_FRAME_UNCOMPRESSED_422p, RAW_FRAME_UNCOMPRESSED_422p);
		FrameTypeIndex.register(RAW_FRAME_UNCOMPRESSED_422sp, mMap, RAW_FRAME_UNCOMPRESSED_422sp, RAW_FRAME_UNCOMPRESSED_440p, RAW_FRAME_UNCOMPRESSED_440p);
		FrameTypeIndex.register(RAW_FRAME_UNCOMPRESSED_440sp, mMap, RAW_FRAME_UNCOMPRESSED_440sp, RAW_FRAME_UNCOMPRESSED_411p, RAW_FRAME_UNCOMPRESSED_411p);
		FrameTypeIndex.register(RAW_FRAME_UNCOMPRESSED_411sp, mMap, RAW_FRAME_UNCOMPRESSED_411sp, RAW_FRAME_UNCOMPRESSED_YUV_ANY, RAW_FRAME_UNCOMPRESSED_YUV_ANY);
		FrameTypeIndex.register(RAW_FRAME_UNCOMPRESSED_XRGB, mMap, RAW_FRAME_UNCOMPRESSED_XRGB, RAW_FRAME_UNCOMPRESSED_XBGR, RAW_FRAME_UNCOMPRESSED_XBGR);
		// This pair crosses groups, putting the last uncompressed variant BGRX with MJPEG, because
		// the pairing follows declaration order rather than code groups.
		FrameTypeIndex.register(RAW_FRAME_UNCOMPRESSED_BGRX, mMap, RAW_FRAME_UNCOMPRESSED_BGRX, RAW_FRAME_MJPEG, RAW_FRAME_MJPEG);

		FrameTypeIndex.register(RAW_FRAME_FRAME_BASED, mMap, RAW_FRAME_FRAME_BASED, RAW_FRAME_MPEG2TS, RAW_FRAME_MPEG2TS);
		FrameTypeIndex.register(RAW_FRAME_DV, mMap, RAW_FRAME_DV, RAW_FRAME_FRAME_H264, RAW_FRAME_FRAME_H264);
		FrameTypeIndex.register(RAW_FRAME_FRAME_VP8, mMap, RAW_FRAME_FRAME_VP8, RAW_FRAME_H264, RAW_FRAME_H264);
		FrameTypeIndex.register(RAW_FRAME_H264_SIMULCAST, mMap, RAW_FRAME_H264_SIMULCAST, RAW_FRAME_VP8, RAW_FRAME_VP8);
		FrameTypeIndex.register(RAW_FRAME_VP8_SIMULCAST, mMap, RAW_FRAME_VP8_SIMULCAST, RAW_FRAME_H265, RAW_FRAME_H265);

		// STILL and INTERNAL_CAMERA close the list, so every declared constant has been passed
		// once by the end of this block.
		FrameTypeIndex.register(RAW_FRAME_STILL, mMap, RAW_FRAME_STILL, RAW_FRAME_INTERNAL_CAMERA, RAW_FRAME_INTERNAL_CAMERA);
	}

	/**
	 * 受け取ったフレームの種類
	 */
	private final int value;
	/**
	 * For variants this is the short format name, for example "YUYV" rather than the constant's
	 * own name.
	 */
	private final String label;

	private RawFrameType(final int value, final String label) {
		this.value = value;
		this.label = label;
	}

	/**
	 * Looks value_ up in mMap and uses SparseArray's default argument, so a code with no entry
	 * yields RAW_FRAME_UNKNOWN instead of null.
	 */
	public static RawFrameType from(final int value_) {
		return mMap.get(value_, RawFrameType.RAW_FRAME_UNKNOWN);
	}

	public String getLabel() {
		return label;
	}

	/**
	 * The int code as declared, e.g. 0x50005 for NV21.
	 */
	public int getValue() {
		return value;
	}
}

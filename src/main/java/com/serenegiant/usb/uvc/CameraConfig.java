/*
 * Defines codes for preferred frame-format orders and turns each code into an ordered array of
 * frame types. It also holds frame-rate limits: final bounds plus mutable static copies that are
 * shared process-wide.
 */
package com.serenegiant.usb.uvc;

import androidx.annotation.IntDef;
import androidx.annotation.Keep;

import com.serenegiant.camera.RawFrameType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Keep
public class CameraConfig {

	// format preferred
	public static final int PREFER_MJPEG_YUV       = 0;
	public static final int PREFER_YUV_MJPEG       = 1;
	public static final int PREFER_H264_MJPEG_YUV  = 2;
	public static final int PREFER_YUV_H264_MJPEG  = 3;
	public static final int PREFER_MJPEG_H264_YUV  = 4;
	public static final int PREFER_MJPEG_ONLY      = 5;
	public static final int PREFER_YUV_ONLY        = 6;
	public static final int PREFER_H264_ONLY       = 7;
	/**
	 * The codes jump from 7 to 10; the H.265 modes use 10 through 14.
	 */
	public static final int PREFER_H265_H264_MJPEG_YUV  = 10;
	public static final int PREFER_H265_MJPEG_YUV  = 11;
	public static final int PREFER_YUV_H265_MJPEG  = 12;
	public static final int PREFER_MJPEG_H265_YUV  = 13;
	public static final int PREFER_H265_ONLY       = 14;

	/**
	 * With SOURCE retention, the annotation lets lint check int arguments such as
	 * getPreviewFrameTypes' mode, and it does not reach the class files.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@Keep
	@IntDef({
		PREFER_MJPEG_YUV,
		PREFER_YUV_MJPEG,
		PREFER_H264_MJPEG_YUV,
		PREFER_YUV_H264_MJPEG,
		PREFER_MJPEG_H264_YUV,
		PREFER_MJPEG_ONLY,
		PREFER_YUV_ONLY,
		PREFER_H264_ONLY,
		PREFER_H265_H264_MJPEG_YUV,
		PREFER_H265_MJPEG_YUV,
		PREFER_YUV_H265_MJPEG,
		PREFER_MJPEG_H265_YUV,
		PREFER_H265_ONLY,
	})
	public @interface PreferMode {
	};

	public static final float FPS_MIN = 0.1f;
	public static final float FPS_MAX = 121.0f;

	/**
	 * These start equal to FPS_MIN and FPS_MAX but are not final, so any code can change them for
	 * the whole process.
	 */
	public static float minFps = 0.1f;
	public static float maxFps = 121f;
	public static float maxFpsMediaCodec = 31.0f;

	public static RawFrameType[] getPreviewFrameTypes(@PreferMode final int mode) {
		// Array order is the order of preference. For example, PREFER_YUV_MJPEG gives YUYV first,
		// then MJPEG. Every H.264 entry lists RAW_FRAME_H264 immediately followed by
		// RAW_FRAME_FRAME_H264. Each call builds a new array.
		return switch (mode) {
			case PREFER_MJPEG_YUV -> new RawFrameType[]{RawFrameType.RAW_FRAME_MJPEG, RawFrameType.RAW_FRAME_UNCOMPRESSED_YUYV};
			case PREFER_YUV_MJPEG -> new RawFrameType[]{RawFrameType.RAW_FRAME_UNCOMPRESSED_YUYV, RawFrameType.RAW_FRAME_MJPEG};
			case PREFER_H264_MJPEG_YUV -> new RawFrameType[]{RawFrameType.RAW_FRAME_H264, RawFrameType.RAW_FRAME_FRAME_H264, RawFrameType.RAW_FRAME_MJPEG, RawFrameType.RAW_FRAME_UNCOMPRESSED_YUYV};
			case PREFER_YUV_H264_MJPEG -> new RawFrameType[]{RawFrameType.RAW_FRAME_UNCOMPRESSED_YUYV, RawFrameType.RAW_FRAME_H264, RawFrameType.RAW_FRAME_FRAME_H264, RawFrameType.RAW_FRAME_MJPEG};
			case PREFER_MJPEG_H264_YUV -> new RawFrameType[]{RawFrameType.RAW_FRAME_MJPEG, RawFrameType.RAW_FRAME_H264, RawFrameType.RAW_FRAME_FRAME_H264, RawFrameType.RAW_FRAME_UNCOMPRESSED_YUYV};
			case PREFER_YUV_ONLY -> new RawFrameType[]{RawFrameType.RAW_FRAME_UNCOMPRESSED_YUYV};
			case PREFER_H264_ONLY -> new RawFrameType[]{RawFrameType.RAW_FRAME_H264, RawFrameType.RAW_FRAME_FRAME_H264};
			case PREFER_H265_ONLY -> new RawFrameType[]{RawFrameType.RAW_FRAME_H265};
			case PREFER_MJPEG_ONLY -> new RawFrameType[]{RawFrameType.RAW_FRAME_MJPEG};
			case PREFER_H265_MJPEG_YUV -> new RawFrameType[]{RawFrameType.RAW_FRAME_H265, RawFrameType.RAW_FRAME_MJPEG, RawFrameType.RAW_FRAME_UNCOMPRESSED_YUYV};
			case PREFER_YUV_H265_MJPEG -> new RawFrameType[]{RawFrameType.RAW_FRAME_UNCOMPRESSED_YUYV, RawFrameType.RAW_FRAME_H265, RawFrameType.RAW_FRAME_MJPEG};
			case PREFER_MJPEG_H265_YUV -> new RawFrameType[]{RawFrameType.RAW_FRAME_MJPEG, RawFrameType.RAW_FRAME_H265, RawFrameType.RAW_FRAME_UNCOMPRESSED_YUYV};
			case PREFER_H265_H264_MJPEG_YUV -> new RawFrameType[]{RawFrameType.RAW_FRAME_H265, RawFrameType.RAW_FRAME_H264, RawFrameType.RAW_FRAME_FRAME_H264, RawFrameType.RAW_FRAME_MJPEG, RawFrameType.RAW_FRAME_UNCOMPRESSED_YUYV};
			// An unlisted code such as 8 gives an empty array, not null.
			default -> new RawFrameType[]{};
		};
	}

}

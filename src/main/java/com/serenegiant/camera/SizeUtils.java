package com.serenegiant.camera;

import android.text.TextUtils;

import com.serenegiant.usb.IUSBCamera;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The size string of the camera and searches in size lists. The size string is a JSON array of
 * sizes, each {"type": frame type value, "width": w, "height": h, "fps": [frame rates]}, e.g.
 * [{"type":7,"width":640,"height":480,"fps":[30,15]}]; the current stream is one such object.
 */
public class SizeUtils {
	private SizeUtils() {
	}

	/**
	 * @throws IllegalArgumentException if the string is not a size array
	 */
	public static List<Size> getSizeList(final String sizeJson) {
		final List<Size> result = new ArrayList<>();
		try {
			// A string that is not a JSON array fails here and is rethrown as
			// IllegalArgumentException.
			final JSONArray array = new JSONArray(sizeJson);
			for (int i = 0; i < array.length(); i++) {
				// An element that is not an object, or lacks a key, fails the whole list.
				result.add(fromJson(array.getJSONObject(i)));
			}
		} catch (final JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return result;
	}

	/** The sizes of the given frame type, in list order. */
	public static List<Size> getSizeListFromFrameType(final String sizeJson, final RawFrameType type) {
		final List<Size> result = new ArrayList<>();
		// The string is parsed anew on every call.
		for (final Size size: getSizeList(sizeJson)) {
			if (size.frameType == type) {
				result.add(size);
			}
		}
		return result;
	}

	public static String toJsonString(final List<Size> sizes) {
		final JSONArray array = new JSONArray();
		try {
			for (final Size size: sizes) {
				final JSONArray fps = new JSONArray();
				for (final float rate: size.frameRates) {
					// Floats are widened to double, e.g. 29.97f is written as 29.969999313354492;
					// a NaN or infinite rate throws JSONException.
					fps.put((double)rate);
				}
				array.put(new JSONObject()
					.put("type", size.frameType.getValue())
					.put("width", size.width)
					.put("height", size.height)
					.put("fps", fps));
			}
		} catch (final JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return array.toString();
	}

	/** The size of the type with exactly this width and height, else an invalid size. */
	public static Size findVideoSize(final List<Size> list,
		final RawFrameType type, final int width, final int height) {

		for (final Size size: list) {
			if ((size.frameType == type) && (size.width == width) && (size.height == height)) {
				// The first match in list order wins, and it is the list's own object, not a copy.
				return size;
			}
		}
		// A fresh invalid size, not null, so callers test isValid.
		return new Size();
	}

	/**
	 * The size of the type whose width and height differ least (sum of both differences) from the
	 * request, the first one on a tie; an invalid size if the type has none.
	 */
	public static Size findNearestVideoSize(final List<Size> list,
		final RawFrameType type, final int width, final int height) {

		Size result = new Size();
		int best = Integer.MAX_VALUE;
		for (final Size size: list) {
			if (size.frameType == type) {
				// Example: for 640x480, 800x600 scores 160+120=280 and 640x360 scores 0+120=120,
				// so 640x360 wins.
				final int diff = Math.abs(size.width - width) + Math.abs(size.height - height);
				// Strict less-than keeps the earlier size on a tie.
				if (diff < best) {
					best = diff;
					result = size;
				}
			}
		}
		return result;
	}

	/**
	 * The size the camera streams now, read from its current stream string; without one, the
	 * size of the camera's own list with the requested width and height, or null.
	 */
	public static Size getCurrentVideoSize(final IUSBCamera camera, final int width, final int height) {
		final String stream = camera.getCurrentStream();
		// A null or empty stream falls back to the supported list.
		if (!TextUtils.isEmpty(stream)) {
			try {
				return fromJson(new JSONObject(stream));
			} catch (final JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}
		// This fallback ignores the frame type and takes the first size with that width and
		// height.
		for (final Size size: camera.getSupportedSizeList()) {
			if ((size.width == width) && (size.height == height)) {
				return size;
			}
		}
		return null;
	}

	private static Size fromJson(final JSONObject obj) throws JSONException {
		final JSONArray fps = obj.getJSONArray("fps");
		final float[] rates = new float[fps.length()];
		for (int i = 0; i < rates.length; i++) {
			// Each rate is narrowed from double to float.
			rates[i] = (float)fps.getDouble(i);
		}
		return new Size(RawFrameType.from(obj.getInt("type")),
			obj.getInt("width"), obj.getInt("height"), rates);
	}
}

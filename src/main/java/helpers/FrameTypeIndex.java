package helpers;

import android.util.SparseArray;

import com.serenegiant.camera.RawFrameType;

/**
 * Fills RawFrameType's value lookup table, two constants per call.
 */
public class FrameTypeIndex {
	private FrameTypeIndex() {
	}

	/**
	 * Puts a and b into map under their values. key is the entry the call starts from (always a)
	 * and b2 repeats b.
	 */
	public static void register(final RawFrameType key, final SparseArray<RawFrameType> map,
		final RawFrameType a, final RawFrameType b, final RawFrameType b2) {

		map.put(a.getValue(), a);
		map.put(b.getValue(), b);
	}
}

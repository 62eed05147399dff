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
	 * Puts first and second into map under their values. key is the entry the call starts from
	 * (always first) and secondAgain repeats second.
	 */
	public static void register(final RawFrameType key, final SparseArray<RawFrameType> map,
		final RawFrameType first, final RawFrameType second, final RawFrameType secondAgain) {

		// A later entry with the same value replaces the earlier one in map.
		map.put(first.getValue(), first);
		map.put(second.getValue(), second);
	}
}

package androidx.recyclerview.widget;

import java.util.Arrays;

/**
 * Stand-in for AndroidX StaggeredGridLayoutManager, as far as its gap check: it keeps the top of
 * each span, and spans starting at different heights are a gap.
 */
public class StaggeredGridLayoutManager {
	public final int[] spanTops;

	public StaggeredGridLayoutManager(int spanCount) {
		spanTops = new int[spanCount];
	}

	/** Lines all spans up at the highest top when they differ; true if there was a gap. */
	public boolean checkForGaps() {
		int top = Arrays.stream(spanTops).min().orElse(0);
		for (int spanTop : spanTops) {
			if (spanTop != top) {
				Arrays.fill(spanTops, top);
				return true;
			}
		}
		return false;
	}
}

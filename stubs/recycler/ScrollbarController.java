package recycler;

import android.animation.ValueAnimator;

/**
 * Stand-in for AndroidX RecyclerView's fast scroller, as far as its show/hide animation: the
 * animator's value is the scrollbar's visibility from 0 (hidden) to 1 (shown). States: 0 hidden,
 * 1 showing (animating in), 2 shown, 3 hiding.
 */
public class ScrollbarController {
	public final ValueAnimator fadeAnimator = ValueAnimator.ofFloat(0f, 1f);
	public int animationState;
}

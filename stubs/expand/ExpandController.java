package expand;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Stand-in for the UI library's expandable-widget helper: it shows or hides its target view to
 * match the expanded state, fading it in when asked to animate.
 */
public class ExpandController {
	public final View target;
	public boolean expanded;

	public ExpandController(View target) {
		this.target = target;
	}

	public void update(View target, boolean animate) {
		target.setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);
		if (expanded && animate) {
			ObjectAnimator.ofFloat(target, View.ALPHA, 0f, 1f).start();
		}
	}
}

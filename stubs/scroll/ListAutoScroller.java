package scroll;

import android.widget.ListView;

import ui.DropDownList;

/**
 * Stand-in for the UI library's list auto-scroller: the state that TaskRunnable kind 1 reads on
 * each animation frame while it scrolls the list.
 */
public class ListAutoScroller {
	public final DropDownList target;
	public final ListView listView;
	public final ScrollRamp scroller;
	public boolean animating;
	public boolean needsReset;
	public boolean needsCancel;

	public ListAutoScroller(DropDownList target, ScrollRamp scroller) {
		this.target = target;
		this.listView = target;
		this.scroller = scroller;
	}

	/** True while there is a direction to scroll in and the list can still scroll that way. */
	public boolean shouldAnimate() {
		int direction = (int) Math.signum(scroller.targetVelocity);
		return direction != 0 && listView.canScrollList(direction);
	}
}

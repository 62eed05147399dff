package sheet;

import app.dispatch.BehaviorTask;

import com.google.android.material.sidesheet.SideSheetBehavior;

import drag.DragHelper;

/**
 * Stand-in for the side sheet's settle step, the same as TaskRunnable kind 0 for a bottom sheet:
 * reposts itself while the drag helper is still settling, then moves a still settling sheet
 * (state 2) to the pending state. The side sheet passes kind 10.
 */
public final class SettleTask implements Runnable {
	public final int kind;
	public final BehaviorTask owner;

	public SettleTask(int kind, BehaviorTask owner) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public void run() {
		SideSheetBehavior behavior = (SideSheetBehavior) owner.owner;
		DragHelper dragHelper = behavior.viewDragHelper;
		owner.posted = false;
		if (dragHelper != null && dragHelper.continueSettling()) {
			owner.postState(owner.pendingState);
			return;
		}
		if (behavior.state == 2) {
			behavior.setStateInternal(owner.pendingState);
		}
	}
}

package drag;

import android.view.View;

/**
 * Stand-in for the UI library's view drag helper: while settling (drag state 2) each
 * continueSettling() moves the captured view at most step pixels per axis toward its final place.
 */
public class DragHelper {
	public final int step;
	public View capturedView;
	public int finalLeft;
	public int finalTop;
	public int dragState;

	public DragHelper(int step) {
		this.step = step;
	}

	/** Moves one step; true while the view has not yet reached its final place. */
	public boolean continueSettling() {
		if (dragState != 2) return false;
		// Fixed steps and no callbacks, unlike ViewDragHelper, which follows a Scroller.
		capturedView.offsetLeftAndRight(toward(capturedView.getLeft(), finalLeft));
		capturedView.offsetTopAndBottom(toward(capturedView.getTop(), finalTop));
		boolean moving = capturedView.getLeft() != finalLeft || capturedView.getTop() != finalTop;
		if (!moving) setDragState(0);
		return moving;
	}

	private int toward(int from, int to) {
		return Math.max(-step, Math.min(step, to - from));
	}

	public void setDragState(int state) {
		dragState = state;
	}
}

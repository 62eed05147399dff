package recycler;

import android.animation.ObjectAnimator;
import android.util.Property;
import android.view.View;

import java.util.ArrayList;

/**
 * Stand-in for AndroidX's DefaultItemAnimator: pending removals, moves, changes and additions, the
 * batches taken from them, and the view animations that run a batch.
 */
public class PendingItemAnimator extends ItemAnimatorBase {
	public final ArrayList pendingRemovals = new ArrayList();
	public final ArrayList pendingMoves = new ArrayList();
	public final ArrayList pendingChanges = new ArrayList();
	public final ArrayList pendingAdditions = new ArrayList();
	public final ArrayList<ArrayList> movesList = new ArrayList<>();
	public final ArrayList<ArrayList> changesList = new ArrayList<>();
	public final ArrayList<ArrayList> additionsList = new ArrayList<>();

	/** Animates each MoveRecord of the batch back to its place, then drops the batch. */
	public void runMoves(ArrayList batch) {
		for (Object item : batch) {
			View view = ((MoveRecord) item).holder.itemView;
			animate(view, View.TRANSLATION_X, 0f, moveDuration);
			animate(view, View.TRANSLATION_Y, 0f, moveDuration);
		}
		batch.clear();
		movesList.remove(batch);
	}

	/** Fades each ChangeRecord's old view out and new view in, then drops the batch. */
	public void runChanges(ArrayList batch) {
		for (Object item : batch) {
			ChangeRecord change = (ChangeRecord) item;
			animate(change.oldHolder.itemView, View.ALPHA, 0f, changeDuration);
			animate(change.newHolder.itemView, View.ALPHA, 1f, changeDuration);
		}
		batch.clear();
		changesList.remove(batch);
	}

	/** Fades each added ItemHolder's view in, then drops the batch. */
	public void runAdditions(ArrayList batch) {
		for (Object item : batch) {
			animate(((ItemHolder) item).itemView, View.ALPHA, 1f, addDuration);
		}
		batch.clear();
		additionsList.remove(batch);
	}

	/**
	 * Unlike DefaultItemAnimator, nothing reports when each item's animation finishes or tracks
	 * running ones.
	 */
	private static void animate(View view, Property<View, Float> property, float to, long duration) {
		ObjectAnimator.ofFloat(view, property, to).setDuration(duration).start();
	}
}

package recycler;

import java.util.ArrayList;

/**
 * Stand-in for the item animator's batch runnable: kind 0 runs a batch of moves, kind 1 a batch
 * of additions.
 */
public class AnimationBatchRunner implements Runnable {
	private final PendingItemAnimator animator;
	private final ArrayList batch;
	private final int kind;

	public AnimationBatchRunner(PendingItemAnimator animator, ArrayList batch, int kind) {
		this.animator = animator;
		this.batch = batch;
		this.kind = kind;
	}

	@Override
	public void run() {
		if (kind == 0) {
			animator.runMoves(batch);
		} else {
			animator.runAdditions(batch);
		}
	}
}

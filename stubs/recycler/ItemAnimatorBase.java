package recycler;

/**
 * Stand-in for AndroidX RecyclerView's ItemAnimator base, as far as its durations in ms.
 */
public abstract class ItemAnimatorBase {
	public long moveDuration = 250L;
	public long changeDuration = 250L;
	public long addDuration = 120L;
}

package recycler;

/**
 * Stand-in for the item animator's pending change: the old item fades out, the new one fades in.
 */
public class ChangeRecord {
	public final ItemHolder oldHolder;
	public final ItemHolder newHolder;

	public ChangeRecord(ItemHolder oldHolder, ItemHolder newHolder) {
		this.oldHolder = oldHolder;
		this.newHolder = newHolder;
	}
}

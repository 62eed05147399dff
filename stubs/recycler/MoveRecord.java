package recycler;

/**
 * Stand-in for the item animator's pending move: the item that is moved back to its laid-out place.
 */
public class MoveRecord {
	public final ItemHolder holder;

	public MoveRecord(ItemHolder holder) {
		this.holder = holder;
	}
}

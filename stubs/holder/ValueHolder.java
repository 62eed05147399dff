package holder;

/**
 * Stand-in for the UI library's small holder of up to three values (a menu item's key actions, a
 * handler with its scheduled task, a fragment's animation info). The kind says what it holds.
 */
public class ValueHolder {
	public final int kind;
	public final boolean flag;
	public Object first;
	public Object second;
	public Object third;

	public ValueHolder(int kind, boolean flag) {
		this.kind = kind;
		this.flag = flag;
	}
}

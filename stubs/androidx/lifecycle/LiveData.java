package androidx.lifecycle;

/**
 * Stand-in for AndroidX LiveData: a value set on the main thread, and a pending value that other
 * threads leave under mDataLock for a later setValue.
 */
public class LiveData {
	/** Pending value meaning "nothing pending". */
	public static final Object NOT_SET = new Object();
	public final Object mDataLock = new Object();
	public volatile Object mPendingData = NOT_SET;
	public Object mData;

	public void setValue(Object value) {
		mData = value;
	}
}

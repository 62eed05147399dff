package fragment;

import holder.ValueHolder;

/**
 * Stand-in for the fragment library's fragment, as far as its lazily made animation info.
 */
public class HostedFragment {
	/** Marks a transition that was never set. */
	public static final Object DEFAULT_TRANSITION = new Object();
	public ValueHolder animationInfo;
}

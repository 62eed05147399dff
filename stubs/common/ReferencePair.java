package common;

/**
 * Stand-in for the UI library's pair of references held by a worker until they are dropped.
 */
public class ReferencePair {
	public Object first;
	public Object second;

	public ReferencePair(Object first, Object second) {
		this.first = first;
		this.second = second;
	}
}

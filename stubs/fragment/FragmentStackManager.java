package fragment;

/**
 * Stand-in for the fragment library's fragment manager; callers only pass it on and test it for null.
 */
public class FragmentStackManager {
}

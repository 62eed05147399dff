package ui;

/**
 * Stand-in for the UI library's action menu presenter: it only tracks whether the overflow menu
 * is shown.
 */
public class OverflowPresenter {
	public boolean overflowShown;

	/** Shows the overflow menu; false when it was already shown. */
	public boolean showOverflowMenu() {
		if (overflowShown) {
			return false;
		}
		overflowShown = true;
		return true;
	}
}

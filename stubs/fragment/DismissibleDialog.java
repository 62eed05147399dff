package fragment;

import android.content.DialogInterface;

/**
 * Stand-in for the fragment library's dialog fragment, as far as its dismiss listener.
 */
public class DismissibleDialog {
	public DialogInterface.OnDismissListener dismissListener;

	public DismissibleDialog(DialogInterface.OnDismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}
}

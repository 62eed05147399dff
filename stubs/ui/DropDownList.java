package ui;

import android.content.Context;
import android.widget.ListView;

/**
 * Stand-in for the UI library's drop-down list view. While a hover callback is pending it holds
 * back drawable state refreshes.
 */
public class DropDownList extends ListView {
	public Runnable hoverRunnable;

	public DropDownList(Context context) {
		super(context);
	}

	@Override
	public void drawableStateChanged() {
		if (hoverRunnable != null) {
			return;
		}
		// AppCompat also re-enables and updates the list selector here; this stub does not.
		super.drawableStateChanged();
	}
}

package androidx.appcompat.widget;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for AppCompat's Toolbar, as far as its menu view (null until a menu is set).
 */
public class Toolbar extends FrameLayout {
	public ActionMenuView mMenuView;

	public Toolbar(Context context) {
		super(context);
	}
}

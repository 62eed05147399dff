package androidx.appcompat.widget;

import android.content.Context;
import android.widget.LinearLayout;

import ui.OverflowPresenter;

/**
 * Stand-in for AppCompat's ActionMenuView, as far as its presenter (null until one is set).
 */
public class ActionMenuView extends LinearLayout {
	public OverflowPresenter mPresenter;

	public ActionMenuView(Context context) {
		super(context);
	}
}

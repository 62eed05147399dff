package com.google.android.material.textfield;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Stand-in for Material's TextInputLayout, as far as the end icon at its end.
 */
public class TextInputLayout extends LinearLayout {
	public final EndLayout endLayout;

	public TextInputLayout(Context context) {
		super(context);
		endLayout = new EndLayout(context);
		addView(endLayout);
	}

	/** The end part of the layout, holding the end icon button. */
	public static class EndLayout extends LinearLayout {
		public final View endIconView;

		public EndLayout(Context context) {
			super(context);
			endIconView = new ImageButton(context);
			addView(endIconView);
		}
	}
}

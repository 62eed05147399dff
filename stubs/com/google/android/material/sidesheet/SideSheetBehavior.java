package com.google.android.material.sidesheet;

import android.view.View;

import drag.DragHelper;

import java.lang.ref.WeakReference;

/**
 * Stand-in for Material's side sheet behavior, as far as its sheet view, drag helper and state
 * (2 = settling).
 */
public class SideSheetBehavior {
	public WeakReference<View> viewRef;
	public DragHelper viewDragHelper;
	public int state;

	/**
	 * Unlike Material, no callbacks are told of the new state.
	 */
	public void setStateInternal(int state) {
		this.state = state;
	}
}

package androidx.recyclerview.widget;

import android.content.Context;
import android.widget.FrameLayout;

import recycler.ItemAnimatorBase;

/**
 * Stand-in for AndroidX RecyclerView, as far as its item animator (null when there is none).
 */
public class RecyclerView extends FrameLayout {
	/**
	 * Null unless set, unlike AndroidX, which starts with a DefaultItemAnimator.
	 */
	public ItemAnimatorBase mItemAnimator;

	public RecyclerView(Context context) {
		super(context);
	}
}

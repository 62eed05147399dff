package recycler;

import android.view.View;

/**
 * Stand-in for AndroidX RecyclerView's ViewHolder: the item's view.
 */
public class ItemHolder {
	public final View itemView;

	public ItemHolder(View itemView) {
		this.itemView = itemView;
	}
}

package savedstate;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

/**
 * Stand-in for the UI library's saved-state base: a Parcelable that carries the super state
 * ahead of the subclass's own fields.
 */
public class BaseSavedState extends AbsSavedState {
	public BaseSavedState(Parcelable superState) {
		super(superState);
	}

	public BaseSavedState(Parcel source, ClassLoader loader) {
		super(source, loader);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}
}

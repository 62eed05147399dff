/*
 * Rebuilds a saved state from a Parcel according to the kind fixed at construction. Only kind 9 is
 * handled, and any other kind makes both createFromParcel and newArray throw
 * IllegalArgumentException.
 */
package app.dispatch;

import android.os.Parcel;
import android.os.Parcelable;

import app.coordinator.CoordinatorSavedState;

/**
 * Reads a Parcelable back from a Parcel, picked by kind like TaskRunnable. Kind 9 is a coordinator
 * layout's saved state.
 */
public final class ParcelableCreator implements Parcelable.ClassLoaderCreator {
    public final int kind;

    public ParcelableCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel source) {
        // Delegates with a null loader, so the kind switch lives in one place.
        return createFromParcel(source, null);
    }

    @Override
    public Object createFromParcel(Parcel source, ClassLoader loader) {
        switch (this.kind) {
            case 9:
                return new CoordinatorSavedState(source, loader);
            default:
                throw new IllegalArgumentException("Unknown parcelable kind " + this.kind);
        }
    }

    @Override
    public Object[] newArray(int size) {
        switch (this.kind) {
            case 9:
                // The array's element type matches what createFromParcel builds for this kind.
                return new CoordinatorSavedState[size];
            default:
                throw new IllegalArgumentException("Unknown parcelable kind " + this.kind);
        }
    }
}

/*
 * Holds the state for one piece of deferred work, and its fields change meaning with `kind`. For
 * bottom and side sheets it keeps the behavior and a runnable that is posted to the sheet's view
 * on the next animation frame. `postState` records the newest requested state and posts that
 * runnable only while it is not already queued. Kind 1 keeps a count of key actions and the key
 * event. Kind 3 keeps a list and a number that `toString` prints.
 */
package app.dispatch;

import fragment.FragmentStackManager;

import holder.ValueHolder;

import input.KeyAction;

import sheet.SettleTask;

import android.view.KeyEvent;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.sidesheet.SideSheetBehavior;

import java.lang.ref.Reference;
import java.util.ArrayList;

/**
 * One holder whose fields change meaning with kind. Kind 0 is a bottom sheet, 2 a side sheet, 1 a
 * menu item's key actions with a key event, and 3 a back stack entry.
 */
public final class BehaviorTask {
    public final int kind;
    public final Object owner;
    public final Object callback;
    /**
     * For the sheet kinds, this is the latest state passed to `postState`. Kind 1 stores the
     * number of key actions here, and kind 3 starts it at -1.
     */
    public int pendingState;
    /**
     * True while the callback is queued on the view, so later `postState` calls only overwrite
     * `pendingState`. The bottom-sheet runnable sets it back to false when it runs.
     */
    public boolean posted;

    public BehaviorTask(BottomSheetBehavior behavior) {
        kind = 0;
        owner = behavior;
        callback = new TaskRunnable(0, this);
    }

    /**
     * Does nothing while the view reference is missing or cleared. Every kind other than 0 takes
     * the side-sheet branch and casts `owner` to that behavior.
     */
    public void postState(int state) {
        switch (this.kind) {
            case 0: {
                BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) owner;
                Reference viewRef = bottomSheetBehavior.viewRef;
                if (viewRef != null && viewRef.get() != null) {
                    // For example, calls with state 3 and then 4 before the next frame post once,
                    // and the runnable then sees 4.
                    pendingState = state;
                    if (!posted) {
                        View view = bottomSheetBehavior.viewRef.get();
                        TaskRunnable settleTask = (TaskRunnable) callback;
                        view.postOnAnimation(settleTask);
                        posted = true;
                    }
                }
                return;
            }
            default: {
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) owner;
                Reference viewRef = sideSheetBehavior.viewRef;
                if (viewRef != null && viewRef.get() != null) {
                    pendingState = state;
                    if (!posted) {
                        View view = sideSheetBehavior.viewRef.get();
                        SettleTask settleTask = (SettleTask) callback;
                        view.postOnAnimation(settleTask);
                        posted = true;
                    }
                }
                return;
            }
        }
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 3: {
                StringBuilder sb = new StringBuilder(128);
                sb.append("BackStackEntry{");
                sb.append(Integer.toHexString(System.identityHashCode(this)));
                // The default of -1 leaves the number out; a value of 5 prints as
                // "BackStackEntry{<hash> #5}".
                if (pendingState >= 0) {
                    sb.append(" #");
                    sb.append(pendingState);
                }
                sb.append("}");
                return sb.toString();
            }
            default: {
                return super.toString();
            }
        }
    }

    public BehaviorTask(ValueHolder keyActions, KeyEvent keyEvent) {
        kind = 1;
        owner = keyActions;
        // `first` must hold a `KeyAction` array, otherwise this cast throws `ClassCastException`.
        pendingState = ((KeyAction[]) keyActions.first).length;
        posted = false;
        callback = keyEvent;
    }

    public BehaviorTask(SideSheetBehavior behavior) {
        kind = 2;
        owner = behavior;
        // `postState` casts the callback of this kind to `SettleTask`, so the two must match.
        callback = new SettleTask(10, this);
    }

    public BehaviorTask(FragmentStackManager fragmentManager) {
        kind = 3;
        // Fails with `NullPointerException` on a null manager before the other fields are
        // assigned.
        fragmentManager.getClass();
        callback = new ArrayList();
        pendingState = -1;
        owner = fragmentManager;
    }
}

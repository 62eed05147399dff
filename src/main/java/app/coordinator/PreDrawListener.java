package app.coordinator;

import android.view.ViewTreeObserver;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Calls onChildViewsChanged(0) before every draw pass. Returning true lets the pass continue.
 */
public final class PreDrawListener implements ViewTreeObserver.OnPreDrawListener
{
    public final CoordinatorLayout layout;

    public PreDrawListener(CoordinatorLayout layout)
    {
        this.layout = layout;
    }

    @Override
    public final boolean onPreDraw()
    {
        this.layout.onChildViewsChanged(0);
        return true;
    }
}

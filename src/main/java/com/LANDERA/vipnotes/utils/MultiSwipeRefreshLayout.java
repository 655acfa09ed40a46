/*
 * A SwipeRefreshLayout that checks several child views, given by id, to decide when the
 * pull-to-refresh gesture may start. setSwipeableChildren looks those views up once, so it must be
 * called after they are in the hierarchy.
 */
package com.LANDERA.vipnotes.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

    private View[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private static boolean canScrollUp(View view) {
        // Direction -1 asks whether the view can still scroll toward its top.
        return ViewCompat.canScrollVertically(view, -1);
    }

    @Override
    public boolean canChildScrollUp() {
        if (swipeableChildren != null && swipeableChildren.length > 0) {
            // A shown child that cannot scroll up lets the refresh gesture start.
            for (View view : swipeableChildren) {
                if (view != null) {
                    if (view.isShown()) {
                        if (!canScrollUp(view)) return false;
                    }
                }
            }
        }
        // With no children set, or none of them shown, the layout reports that it can scroll up,
        // so a refresh never starts.
        return true;
    }

    public void setSwipeableChildren(int... resIds) {
        swipeableChildren = new View[resIds.length];
        for (int i = 0; i < resIds.length; i++) {
            // An id that is not found leaves a null entry, which canChildScrollUp skips.
            swipeableChildren[i] = findViewById(resIds[i]);
        }
    }
}

package com.telbeno.mbwarband.game;

import android.view.View;

import java.util.HashSet;

// Removes a view from the animating set, then hides it or adds it to the dirty set.
public final class DeferredHide implements Runnable {
    public final TouchControls owner;
    public final View view;
    public final boolean hide;

    public DeferredHide(TouchControls touchControls, View view, boolean hide) {
        this.owner = touchControls;
        this.view = view;
        this.hide = hide;
    }

    /**
     * Nothing happens unless the view is still in animatingViews, so a late or repeated run has no
     * effect.
     */
    @Override
    public final void run() {
        TouchControls touchControls = this.owner;
        HashSet animatingViews = touchControls.animatingViews;
        if (animatingViews.remove(this.view)) {
            if (this.hide) {
                this.view.setVisibility(View.GONE);
            } else {
                touchControls.dirtyViews.add(this.view);
            }
        }
    }
}

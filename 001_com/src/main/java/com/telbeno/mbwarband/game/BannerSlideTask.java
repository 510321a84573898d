/*
 * Runnable that drives a banner's slide-in and later dismissal. Action 0 places the container
 * above its resting spot and animates it down over 300 ms. When that animation ends, the class
 * runs again with action 1, which posts a dismissal task to fire five seconds later.
 */
package com.telbeno.mbwarband.game;

import android.view.View;
import android.widget.FrameLayout;

public final class BannerSlideTask implements Runnable {
    // 0 slides the banner in, anything else schedules its dismissal
    public final int action;
    public final FrameLayout banner;
    public final FloatingToast listener;

    public BannerSlideTask(FrameLayout container, FloatingToast fragment, int action) {
        this.action = action;
        banner = container;
        listener = fragment;
    }

    @Override
    public final void run() {
        int i = this.action;
        FloatingToast floatingToast = listener;
        FrameLayout container = banner;
        switch (i) {
            case 0:
                // Starts the view one full height above its resting position, so the slide enters
                // from the top. For a 120 px banner the translation starts at -120.
                container.setTranslationY(-container.getHeight());
                container.setVisibility(View.VISIBLE);
                // Because the next step is chained with withEndAction, the five-second timer
                // starts only after the slide-in has finished.
                container.animate().translationY(0.0f).setDuration(300L).withEndAction(new BannerSlideTask(container, floatingToast, 1));
                return;
            default:
                DispatchTask r1 = new DispatchTask(floatingToast, 2);
                container.postDelayed(r1, 5000L);
                return;
        }
    }
}

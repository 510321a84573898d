package com.telbeno.mbwarband.game;

import android.view.Choreographer;

public final class FrameDispatcher implements Runnable {
    // 0 starts the frame callback, 1 resets, anything else removes the overlays
    public final int action;
    public final TouchControls controls;

    public FrameDispatcher(TouchControls touchControls, int action) {
        this.action = action;
        this.controls = touchControls;
    }

    @Override
    public final void run() {
        int i = this.action;
        TouchControls touchControls = this.controls;
        switch (i) {
            case 0:
                if (!touchControls.running && !touchControls.windowViews.isEmpty()) {
                    touchControls.running = true;
                    Choreographer.getInstance().postFrameCallback(touchControls.frameCallback);
                    return;
                }
                return;
            case 1:
                touchControls.reset();
                return;
            default:
                touchControls.removeOverlays();
                return;
        }
    }
}

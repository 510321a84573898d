/*
 * Runnable that performs one action on the touch controls, chosen by action code.
 */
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
        switch (action) {
            case 0:
                // The frame callback is posted only when it is not already running and there are
                // window views. Setting running to true before posting means a second run does not
                // register the callback twice.
                if (!controls.running && !controls.windowViews.isEmpty()) {
                    controls.running = true;
                    Choreographer.getInstance().postFrameCallback(controls.frameCallback);
                    return;
                }
                return;
            case 1:
                controls.reset();
                return;
            default:
                controls.removeOverlays();
                return;
        }
    }
}

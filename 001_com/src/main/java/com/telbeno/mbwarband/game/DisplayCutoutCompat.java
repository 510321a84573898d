package com.telbeno.mbwarband.game;

import android.view.WindowManager;

// Lets a window extend into the display cutout on the short edges.
public abstract class DisplayCutoutCompat {
    /**
     * Needs Android 9 or later; lets content draw into cutouts on the short edges.
     */
    public static void enableShortEdgeCutout(WindowManager.LayoutParams layoutParams) {
        layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}

/*
 * Static pass-throughs to platform methods that only newer Android levels provide. Nothing here
 * checks the SDK level, so callers must check it first.
 */
package com.telbeno.mbwarband.game;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.view.Surface;
import android.view.Window;
import android.view.WindowInsetsController;

import java.util.List;

// Wrappers for ActivityManager, Surface and window insets APIs of newer Android versions.
public abstract class SystemApiCompat {
    public static List recentExitReasons(ActivityManager activityManager) {
        // A null package name means this app's own package, and pid 0 matches any process. The
        // call returns at most 5 records, newest first.
        return activityManager.getHistoricalProcessExitReasons(null, 0, 5);
    }

    public static List<ApplicationExitInfo> exitReasonsForPid(ActivityManager activityManager, int pid) {
        // Returns at most one record for the given pid, or an empty list when none is recorded.
        return activityManager.getHistoricalProcessExitReasons(null, pid, 1);
    }

    public static void setFrameRate(Surface surface, float frameRate) {
        surface.setFrameRate(frameRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
    }

    public static void disableFitsSystemWindows(Window window) {
        // Passing false lets the app draw behind the system bars, so it must handle the insets
        // itself.
        window.setDecorFitsSystemWindows(false);
    }

    public static void setSystemBarsBehavior(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}

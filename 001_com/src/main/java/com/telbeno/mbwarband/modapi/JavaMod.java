package com.telbeno.mbwarband.modapi;

import android.app.Activity;

/**
 * Lifecycle callbacks that the framework forwards to a mod.
 *
 * Every method is {@code default} so a mod overrides only what it needs.
 */
public interface JavaMod {
    /** Called when this mod is loaded. */
    default void onLoad(JavaModContext context) {}

    /** Called when the game is ready. */
    default void onGameReady() {}

    /** Called when the game's activity attaches. */
    default void onActivityAttached(Activity activity) {}

    /** Called when the game's activity detaches. */
    default void onActivityDetached(Activity activity) {}

    /** Called when the game's activity resumes. */
    default void onActivityResumed(Activity activity) {}

    /** Called when the game's activity pauses. */
    default void onActivityPaused(Activity activity) {}

    /** Delivers a binary message addressed to this mod by the native layer. */
    default void onNativeMessage(byte[] message) {}
}

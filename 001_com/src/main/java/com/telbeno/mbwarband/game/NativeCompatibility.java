/*
 * Singleton wrapper over native functions that turns their false returns into
 * IllegalStateException. The exception carries the native last error, or a fixed fallback message
 * when none is reported.
 */
package com.telbeno.mbwarband.game;

import android.content.Context;

// Native bindings provided by libmodlauncher.
public final class NativeCompatibility {
    public static final NativeCompatibility instance = new NativeCompatibility();

    private final native String lastError();

    private final native boolean loadHost(String path);

    private final native boolean bindGame();

    /**
     * Must run before the other native methods here, because System.loadLibrary is what links
     * them. The absolute library path under nativeLibraryDir is then passed to loadHost.
     */
    public final void loadHostLibrary(Context context) {
        System.loadLibrary("modlauncher");
        if (!loadHost(context.getApplicationInfo().nativeLibraryDir + "/libmodlauncher.so")) {
            String lastError = instance.lastError();
            if (lastError == null) {
                lastError = "native mod memory binding failed";
            }
            throw new IllegalStateException(lastError);
        }
    }

    /**
     * Fails the same way as loadHostLibrary, so callers see a failed bind as an exception rather
     * than a boolean.
     */
    public final void ensureGameBound() {
        if (!bindGame()) {
            String lastError = instance.lastError();
            if (lastError == null) {
                lastError = "translated game address binding failed";
            }
            throw new IllegalStateException(lastError);
        }
    }
}

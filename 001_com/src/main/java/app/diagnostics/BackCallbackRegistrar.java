/*
 * Registers a BackInvokedHandler on an OnBackInvokedDispatcher, an API that exists only from
 * Android 13 (API 33) onward.
 */
package app.diagnostics;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbackRegistrar {
    // Registers the callback at the default priority (0).
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackInvokedHandler callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}

/*
 * Handles a system back gesture for MainActivity using the backPending flag held in the activity's
 * InputRouter.
 */
package app.diagnostics;

import android.webkit.WebView;
import android.window.OnBackInvokedCallback;

import input.InputRouter;

import com.telbeno.mbwarband.MainActivity;

// Consumes the handled-back flag; if it was not set, navigates the WebView back.
public final class BackInvokedHandler implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackInvokedHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked() {
        MainActivity activity = this.activity;
        InputRouter inputState = activity.inputState;
        boolean wasHandled = inputState.backPending;
        // The flag is cleared before branching, so one pending flag suppresses exactly one WebView
        // back step.
        inputState.backPending = false;
        if (!wasHandled) {
            WebView webView = activity.webView;
            if (webView != null) {
                webView.goBack();
            }
        }
        // Runs after every back event, whether or not the WebView moved, so the activity can
        // refresh its back callback.
        activity.updateBackCallback();
    }
}

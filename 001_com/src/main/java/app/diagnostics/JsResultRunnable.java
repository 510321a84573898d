/*
 * Delivers a string payload to the activity, and kind picks the target. Kinds 0, 1 and 3 call a
 * JavaScript callback on the page's window, with the payload quoted by JSONObject.quote so quotes
 * and newlines survive as a JS string literal. Kind 2 opens the folder picker, and any other kind
 * sends a folder result.
 */
package app.diagnostics;

import android.webkit.WebView;

import com.telbeno.mbwarband.MainActivity;

import org.json.JSONObject;

public final class JsResultRunnable implements Runnable {
    public final MainActivity activity;
    public final String payload;
    public final int kind;

    public JsResultRunnable(MainActivity activity, String payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        String payload = this.payload;
        MainActivity activity = this.activity;
        switch (kind) {
            case 0: {
                // The && guard makes the call do nothing if the page has not defined the callback.
                String js = StringHelper.concatAll("window.__DORVAZA_SAVEDATA_RESULT__&&window.__DORVAZA_SAVEDATA_RESULT__(", JSONObject.quote(payload), ")");
                WebView webView = activity.webView;
                // When the WebView no longer exists, the result is dropped without error.
                if (webView != null) {
                    webView.evaluateJavascript(js, null);
                }
                return;
            }
            case 1: {
                String js = StringHelper.concatAll("window.__DORVAZA_MOD_IMPORT_RESULT__&&window.__DORVAZA_MOD_IMPORT_RESULT__(", JSONObject.quote(payload), ")");
                WebView webView = activity.webView;
                if (webView != null) {
                    webView.evaluateJavascript(js, null);
                }
                return;
            }
            case 2: {
                activity.openFolderPicker(payload);
                return;
            }
            case 3: {
                WebView webView = activity.webView;
                if (webView != null) {
                    webView.evaluateJavascript("window.__DORVAZA_LIBRARY__&&window.__DORVAZA_LIBRARY__(" + JSONObject.quote(payload) + ")", null);
                }
                return;
            }
            default: {
                activity.sendFolderResult(payload);
                return;
            }
        }
    }
}

package app.session.bridge

import android.util.Log
import android.webkit.ValueCallback

/** Logs the title of each tool page that finished loading. */
class TitleLogger : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        Log.i("ModTool", "tool page loaded: $value")
    }
}

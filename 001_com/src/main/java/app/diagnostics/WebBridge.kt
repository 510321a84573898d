package app.diagnostics

import com.telbeno.mbwarband.MainActivity
import input.InputRouter
import org.json.JSONObject

/**
 * Hands what a bridge produces to the tool page on the UI thread; [kind] says where it goes:
 * 0 a save export (id, title) opens the document picker, 1 "backup" or "restore" opens the folder
 * picker, 2 savedata results, 3 mod import results, 4 library events, 5 captured keys.
 */
class WebBridge(@JvmField val activity: MainActivity, @JvmField val kind: Int) : (String) -> Unit, InputRouter.Sink {

    override fun invoke(payload: String) {
        activity.runOnUiThread(JsResultRunnable(activity, payload, when (kind) {
            1 -> 2
            2 -> 0
            3 -> 1
            else -> 3
        }))
    }

    fun send(payload: String) = invoke(payload)

    operator fun invoke(id: String, title: String?) {
        activity.runOnUiThread(WebTask(activity, id, title, 1))
    }

    /** A captured key or button, with its pressed state, for the page's key capture. */
    override fun onCapturedKey(code: Int, pressed: Boolean) {
        val payload = JSONObject().put("code", code).put("pressed", pressed).toString()
        activity.webView?.evaluateJavascript(
            "window.$CAPTURED_KEY&&window.$CAPTURED_KEY(${JSONObject.quote(payload)})",
            null
        )
    }

    companion object {
        const val CAPTURED_KEY = "__DORVAZA_CAPTURED_KEY__"
    }
}

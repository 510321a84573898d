/*
 * Exposes library actions to the WebView page as JavaScript calls, each answering with a JSON
 * string. Every call first asks the LaunchGate, and a non-null blocked response is returned as is
 * without running anything. Otherwise the call runs one ModuleManager action and answers with ok
 * true and the status built right after it. Any exception becomes ok false with its message,
 * through call.
 */
package com.telbeno.mbwarband.game

import android.webkit.JavascriptInterface
import app.launch.LaunchGate
import org.json.JSONObject

class LibraryBridge(private val controller: ModuleManager, private val guard: LaunchGate) {
    /**
     * No action runs before the status is built, so a failure here comes from buildStatus or JSON
     * building, and call then tries buildStatus a second time.
     */
    @JavascriptInterface fun getState(): String = guard.blockedResponse() ?: try { JSONObject().put("ok", true).put("state", controller.buildStatus()).toString() } catch (error: Exception) { call(JSONObject().put("ok", false).put("error", error.message)) }
    @JavascriptInterface fun install(kind: String, id: String): String = guard.blockedResponse() ?: try { controller.startDownload(kind, id); JSONObject().put("ok", true).put("state", controller.buildStatus()).toString() } catch (error: Exception) { call(JSONObject().put("ok", false).put("error", error.message)) }
    @JavascriptInterface fun cancel(): String = guard.blockedResponse() ?: try { controller.cancelDownload(); JSONObject().put("ok", true).put("state", controller.buildStatus()).toString() } catch (error: Exception) { call(JSONObject().put("ok", false).put("error", error.message)) }
    @JavascriptInterface fun pingServers(): String = guard.blockedResponse() ?: try { controller.pingServers(); JSONObject().put("ok", true).put("state", controller.buildStatus()).toString() } catch (error: Exception) { call(JSONObject().put("ok", false).put("error", error.message)) }
    /**
     * Enabling or disabling goes through updateInstalled with a PackEnableEdit carrying the id and
     * the flag.
     */
    @JavascriptInterface fun setResourcePackEnabled(id: String, enabled: Boolean): String = guard.blockedResponse() ?: try { controller.updateInstalled(PackEnableEdit(id, enabled)); JSONObject().put("ok", true).put("state", controller.buildStatus()).toString() } catch (error: Exception) { call(JSONObject().put("ok", false).put("error", error.message)) }
    @JavascriptInterface fun removeResourcePack(id: String): String = guard.blockedResponse() ?: try { controller.removeResource(id); JSONObject().put("ok", true).put("state", controller.buildStatus()).toString() } catch (error: Exception) { call(JSONObject().put("ok", false).put("error", error.message)) }
    @JavascriptInterface fun removeTranslation(id: String): String = guard.blockedResponse() ?: try { controller.removeLocalization(id); JSONObject().put("ok", true).put("state", controller.buildStatus()).toString() } catch (error: Exception) { call(JSONObject().put("ok", false).put("error", error.message)) }
    @JavascriptInterface
    fun refresh(): String = guard.blockedResponse() ?: try {
        // The task is handed to controller.worker and the status is built right after, without
        // waiting for the task here, so the returned state may not include its result yet.
        controller.worker.execute(ConfigLoadTask(controller, 0))
        JSONObject().put("ok", true).put("state", controller.buildStatus()).toString()
    } catch (error: Exception) {
        // error.message can be null, and org.json's put with a null value leaves the key out. The
        // page may then get ok false with no error field, and with no state if buildStatus fails
        // again.
        call(JSONObject().put("ok", false).put("error", error.message))
    }
    // Error responses carry the state only when it can still be built
    private fun call(base: JSONObject) = base.put("state", runCatching { controller.buildStatus() }.getOrNull()).toString()
}

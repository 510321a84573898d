/*
 * Serves as the JavaScript bridge through which a web page manages AI models and voice slots,
 * returning each result as a JSON string. Every exposed call wraps a ModelCommand or
 * VoiceSlotHandler and runs it through buildResponse. That command then fills the response object
 * and reads settings through parseSettings. The download map and the volatile slot fields are
 * shared with those commands and with the download threads they start, so they are built for
 * access from several threads.
 */
package app.ai

import android.content.Context
import android.webkit.JavascriptInterface
import app.bridge.ModManager
import app.diagnostics.UiThreadTask
import app.launch.LaunchGate
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class AiModBridge(
    val context: Context,
    val statusProvider: LaunchGate,
    val openVoicePicker: UiThreadTask
) {
    /**
     * Keyed by the target model file path, so remove, cancel and download calls for the same model
     * all reach one DownloadState.
     */
    @JvmField
    val activeDownloads = ConcurrentHashMap<String, DownloadState>()

    @JvmField
    @Volatile
    var pickingSlot: String? = null

    @JvmField
    @Volatile
    var importingSlot: String? = null

    @JvmField
    @Volatile
    var importError: String? = null

    /**
     * The block receives a JSONObject already holding ok=true and adds its own fields; its return
     * value is ignored. Any Exception it throws becomes ok=false with the exception message, or
     * the class simple name when the message is null.
     */
    fun buildResponse(block: (Any?) -> Any?): String {
        // A non-null status from the launch gate is returned as is, and the block never runs.
        statusProvider.currentStatus()?.let { return it }

        return try {
            val json = JSONObject().put("ok", true)
            block(json)
            json.toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("error", e.message ?: e.javaClass.simpleName)
                .toString()
        }
    }

    @JavascriptInterface
    fun cancel(kind: String, settings: String): String = buildResponse(ModelCommand(this, settings, kind, 1))

    @JavascriptInterface
    fun download(kind: String, settings: String): String = buildResponse(ModelCommand(this, settings, kind, 2))

    @JavascriptInterface
    fun getState(settings: String): String = buildResponse(VoiceSlotHandler(this, settings))

    @JavascriptInterface
    fun importVoice(slot: String): String = buildResponse(VoiceSlotHandler(slot, this, 2))

    /**
     * Unparseable or empty JSON both fall back to the stored settings of builtin.ai-mod; otherwise
     * each key maps to its optString value.
     */
    fun parseSettings(settingsJson: String): Map<String, String> {
        val json = settingsJson.runCatching(::JSONObject).getOrNull() ?: JSONObject()
        if (json.length() == 0) return ModManager(context).getModSettings("builtin.ai-mod")
        return json.keys().asSequence().associateWith(json::optString)
    }

    @JavascriptInterface
    fun remove(kind: String, settings: String): String = buildResponse(ModelCommand(this, settings, kind, 0))

    @JavascriptInterface
    fun removeVoice(slot: String): String = buildResponse(VoiceSlotHandler(slot, this, 0))
}

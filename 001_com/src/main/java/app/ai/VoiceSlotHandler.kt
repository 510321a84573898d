/*
 * Serves voice-slot requests from an AiModBridge, chosen by mode. Mode 0 deletes a slot's custom
 * clip, mode 1 fills a status JSON object, and any other value starts a clip import through the
 * voice picker. Modes other than 1 check the slot against VoiceSlots.slots first and throw
 * IllegalArgumentException for an unknown name before touching files or bridge state. Mode 1
 * writes into the JSONObject it receives instead of returning a new one.
 */
package app.ai

import app.collect.modelRefFor
import app.collect.modelFileFor
import app.collect.partFileOf
import app.collect.voiceClipFile
import org.json.JSONArray
import org.json.JSONObject

class VoiceSlotHandler(
    private val slot:    String,
    private val manager: AiModBridge,
    private val mode:    Int
) : (Any?) -> Any? {

    override fun invoke(obj: Any?): Any? = when (mode) {
        0 -> {
            obj as JSONObject
            require(VoiceSlots.slots.contains(slot)) { "unknown voice slot" }
            voiceClipFile(manager.context, slot).delete()
            Unit
        }
        1 -> {
            val json = obj as JSONObject
            val settings = manager.parseSettings(slot)

            json.put("available", false)

            val models = listOf("tts", "llm").associateWith { id ->
                val config = modelRefFor(settings, id)
                val file = modelFileFor(manager.context, config)
                val downloaded = file.isFile
                // A finished file reports its own size. Otherwise the partial download file's
                // length is used, which File.length gives as 0 when that file does not exist.
                val downloadedBytes = when {
                    downloaded -> file.length()
                    else       -> partFileOf(file).length()
                }
                val activeDownload = manager.activeDownloads[modelFileFor(manager.context, config).path]
                JSONObject()
                    .put("repository", config.repository).put("file", config.file)
                    .put("url", config.url)
                    .put("supported", config.file.endsWith(".gguf", ignoreCase = true))
                    .put("complete", downloaded)
                    .put("bytes",  if (activeDownload?.inProgress == true) activeDownload.downloaded else downloadedBytes)
                    .put("total",  activeDownload?.total ?: -1L)
                    .put("downloading", activeDownload?.inProgress == true)
                    .put("error",  activeDownload?.error ?: JSONObject.NULL)
            }
            json.put("models", JSONObject(models))

            val voices = manager.context.let { context ->
                VoiceSlots.slots.map { name ->
                    JSONObject().put("slot", name)
                        .put("custom", voiceClipFile(context, name).isFile)
                        .put("shipped", runCatching {
                            // A missing asset makes open throw, which runCatching turns into
                            // false.
                            context.assets.open("ai/voices/$name.wav").close(); true
                        }.getOrDefault(false))
                }
            }
            json.put("voices", JSONArray(voices))

            json.put("importing", manager.importingSlot ?: JSONObject.NULL)
            json.put("picking", manager.pickingSlot != null)
            json.put("importError", manager.importError ?: JSONObject.NULL)
            Unit
        }
        else -> {
            obj as JSONObject
            require(VoiceSlots.slots.contains(slot)) { "unknown voice slot" }
            // The slot is recorded and the last import error cleared before the voice picker
            // opens.
            manager.pickingSlot = slot
            manager.importError = null
            manager.openVoicePicker()
            Unit
        }
    }

    /**
     * Builds a status handler: the second parameter is used as the slot name, and the mode is
     * fixed at 1.
     */
    constructor(manager: AiModBridge, settings: String) : this(settings, manager, 1)
}

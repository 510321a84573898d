/*
 * Counts one translation run's requests, retries, failures and token use, along with the model
 * names asked for and those named in replies. toJson writes every field plus the derived mark.
 * readStats reads the same keys back and recomputes mark instead of reading it.
 */
package com.telbeno.mbwarband.game

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

data class AiTranslationStats(
    val source: String,
    val requests: Int,
    val retries: Int,
    val failed: Int,
    val promptTokens: Long,
    val cachedTokens: Long,
    val completionTokens: Long,
    val error: String?,
    val local: Boolean,
    val launcher: Boolean,
    val models: List<String>,
    val replyModels: List<String>,
) {
    /**
     * local wins over the request count. A local run with 0 requests still reads "AI - local
     * model", while a non-local run with 0 requests has no mark.
     */
    val mark: String?
        get() = when {
            local -> "AI - local model"
            requests > 0 -> "AI"
            else -> null
        }

    /**
     * Returns this unchanged for a blank or already listed name, and otherwise a copy with the
     * name appended. Each list therefore keeps first-seen order without duplicates.
     */
    fun withModel(name: String, reply: Boolean): AiTranslationStats {
        val key = if (reply) replyModels else models
        return when {
            name.isBlank() || name in key -> this
            reply -> copy(replyModels = replyModels + name)
            else -> copy(models = models + name)
        }
    }

    /**
     * A null error or mark is written as JSONObject.NULL, so the key stays present.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("source", source)
        .put("requests", requests)
        .put("retries", retries)
        .put("failed", failed)
        .put("promptTokens", promptTokens)
        .put("cachedTokens", cachedTokens)
        .put("completionTokens", completionTokens)
        .put("error", error ?: JSONObject.NULL)
        .put("local", local)
        .put("launcher", launcher)
        .put("mark", mark ?: JSONObject.NULL)
        .put("models", JSONArray(models))
        .put("replyModels", JSONArray(replyModels))
}

/** The stats a translation saved with [AiTranslationStats.toJson]; none yet (or unreadable) gives zeros. */
fun GameStorage.readStats(file: File): AiTranslationStats {
    // A missing file or bad JSON becomes an empty object, so every field falls back to empty,
    // zero, false or an empty list.
    val json = runCatching { JSONObject(file.readText()) }.getOrNull() ?: JSONObject()
    fun names(key: String) = json.optJSONArray(key)?.let { array -> List(array.length()) { array.getString(it) } }.orEmpty()
    return AiTranslationStats(
        json.optString("source"),
        json.optInt("requests"),
        json.optInt("retries"),
        json.optInt("failed"),
        json.optLong("promptTokens"),
        json.optLong("cachedTokens"),
        json.optLong("completionTokens"),
        if (json.isNull("error")) null else json.getString("error"),
        json.optBoolean("local"),
        json.optBoolean("launcher"),
        names("models"),
        names("replyModels"),
    )
}

/*
 * Holds the AI translation settings, merges what the page sends over the stored values, and reads
 * and writes them in preferences. A page request goes through fromJson with the loaded settings as
 * fallback, and the result is passed to saveAiSettings. Each field has its own "ai." key, and the
 * mode is stored by enum name.
 */
package com.telbeno.mbwarband.game

import android.content.Context
import org.json.JSONObject

data class AiTranslationSettings(
    val endpoint: String,
    val apiKey: String,
    val model: String,
    val mode: ResponseFormat,
    val chunkSize: Int,
    val prePrompt: String,
    val notes: String,
    val local: Boolean,
) {
    companion object {
        /**
         * Settings from the page. The page never gets the key back (only keySaved), so a request
         * without "apiKey" keeps the saved one; missing fields keep their saved values.
         */
        fun fromJson(json: JSONObject, saved: AiTranslationSettings): AiTranslationSettings {
            // A missing chunkSize keeps the saved value, but a sent value below 1, such as 0,
            // fails the require below with IllegalArgumentException.
            val chunkSize = json.optInt("chunkSize", saved.chunkSize)
            require(chunkSize >= 1) { "the chunk size must be at least 1" }
            // Endpoint, key and model are trimmed, while the prompt and notes are kept as sent. A
            // mode name that is not a ResponseFormat constant makes valueOf throw.
            return AiTranslationSettings(
                json.optString("endpoint", saved.endpoint).trim(),
                json.optString("apiKey", saved.apiKey).trim(),
                json.optString("model", saved.model).trim(),
                ResponseFormat.valueOf(json.optString("mode", saved.mode.name)),
                chunkSize,
                json.optString("prePrompt", saved.prePrompt),
                json.optString("notes", saved.notes),
                json.optBoolean("local", saved.local),
            )
        }
    }
}

/** The AI settings kept in the "game_manager" preferences; nothing saved yet gives empty fields. */
fun GameStorage.loadAiSettings(context: Context): AiTranslationSettings {
    val prefs = getPreferences(context, PREFS)
    // Keys never written fall back to TEXT mode, chunk size 40 and not local. A stored mode name
    // that ResponseFormat lacks throws on valueOf.
    return AiTranslationSettings(
        prefs.getString("ai.endpoint", null).orEmpty(),
        prefs.getString("ai.api_key", null).orEmpty(),
        prefs.getString("ai.model", null).orEmpty(),
        ResponseFormat.valueOf(prefs.getString("ai.mode", null) ?: ResponseFormat.TEXT.name),
        prefs.getInt("ai.chunk_size", 40),
        prefs.getString("ai.pre_prompt", null).orEmpty(),
        prefs.getString("ai.notes", null).orEmpty(),
        prefs.getBoolean("ai.local", false),
    )
}

fun GameStorage.saveAiSettings(context: Context, settings: AiTranslationSettings) {
    // commit writes synchronously and returns false on failure, which check turns into
    // IllegalStateException. All eight fields go in one edit.
    check(getPreferences(context, PREFS).edit()
        .putString("ai.endpoint", settings.endpoint).putString("ai.api_key", settings.apiKey)
        .putString("ai.model", settings.model).putString("ai.mode", settings.mode.name)
        .putInt("ai.chunk_size", settings.chunkSize).putString("ai.pre_prompt", settings.prePrompt)
        .putString("ai.notes", settings.notes).putBoolean("ai.local", settings.local)
        .commit()) { "could not save the AI settings" }
}


/*
 * Cleans values read from settings JSON. sanitize cuts strings and string maps down to fixed sizes
 * and drops anything else, and readVersion checks that a directory's entry is a short version
 * string.
 */
package com.telbeno.mbwarband.game

import org.json.JSONObject

internal object SettingsSanitizer {
    /**
     * Matches, for example, "v1.2.3" or "1.0-rc.1", while "1." and a bare "v" fail.
     */
    val versionPattern = Regex("""v?[0-9]+(?:[.][0-9]+)*(?:[-+_][A-Za-z0-9][A-Za-z0-9.+_-]*)?""")
    val reservedKeys = listOf("modules", "about")

    fun sanitize(value: Any?): Any? {
        return when (value) {
            is String -> value.take(65536)
            // Keeps at most 64 non-empty string entries, each cut to 65536 characters
            is JSONObject -> JSONObject().apply {
                // The 64 counts keys looked at, not keys kept, so non-string or empty values use
                // up slots. If nothing is kept, takeIf gives null.
                value.keys().asSequence().take(64).forEach { key ->
                    val text = value.opt(key) as? String
                    if (!text.isNullOrEmpty()) put(key, text.take(65536))
                }
            }.takeIf { it.length() > 0 }
            else -> null
        }
    }

    fun readVersion(directory: String, settings: JSONObject): String? {
        if (!settings.has(directory)) return null
        // A number is turned into text, so 2 gives "2", and surrounding spaces are trimmed. Any
        // other type, JSON null included, throws IllegalArgumentException.
        val raw = when (val value = settings.opt(directory)) {
            is String, is Number -> value.toString().trim()
            else -> throw IllegalArgumentException("Failed requirement.")
        }
        // Text longer than 128 characters or not matching versionPattern throws
        // IllegalArgumentException.
        require(raw.length <= 128 && versionPattern.matches(raw))
        return raw
    }
}

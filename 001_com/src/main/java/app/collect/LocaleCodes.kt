package app.collect

import app.bridge.ModManager
import java.util.Locale

/**
 * Maps a locale tag to the launcher's resource qualifier; languages without
 * one fall back to English, Chinese is split into simplified and traditional.
 */
internal fun mapLocaleCode(tag: String): String {
    // Both "-" and "_" separate subtags. For example "pt_PT" becomes ["pt", "pt"] and maps to
    // "pt-rBR", "de-AT" maps to "de", and "nl" falls back to "en".
    val parts = tag.lowercase(Locale.ROOT).split('-', '_')
    return when (parts.first()) {
        "zh" -> when {
            parts.isEmpty() -> "zh-rCN"
            // Chinese with any subtag listed in TraditionalChineseTags maps to the Taiwan
            // qualifier. All other Chinese tags map to the mainland one.
            parts.any { it in ModManager.TraditionalChineseTags } -> "zh-rTW"
            else -> "zh-rCN"
        }
        "pt" -> "pt-rBR"
        in LauncherLocales -> parts.first()
        else -> "en"
    }
}

/**
 * Primary language subtags whose resource qualifier is the bare subtag itself.
 */
private val LauncherLocales = setOf("bn", "cs", "de", "el", "es", "fr", "hi", "id", "it", "ja", "ko", "pl", "ru", "th", "tr", "vi")

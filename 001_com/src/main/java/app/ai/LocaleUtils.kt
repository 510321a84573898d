/*
 * Converts short language codes into Locale objects and keeps a table giving a default region for
 * each language code.
 */
package app.ai

import java.util.Locale

object LocaleUtils {
    /**
     * Several languages share a region here, for example ca, eu and gl all map to ES, and hi and
     * bn both map to IN.
     */
    val localeMap = mapOf(
        "en" to "US", "zh" to "CN", "ja" to "JP",
        "ko" to "KR", "cs" to "CZ", "el" to "GR",
        "hi" to "IN", "bn" to "IN", "vi" to "VN",
        "uk" to "UA", "sv" to "SE", "da" to "DK",
        "nb" to "NO", "he" to "IL", "ar" to "SA",
        "fa" to "IR", "pt" to "BR", "sq" to "AL",
        "sr" to "RS", "ka" to "GE", "kk" to "KZ",
        "ur" to "PK", "ms" to "MY", "et" to "EE",
        "sl" to "SI", "ca" to "ES", "eu" to "ES",
        "gl" to "ES"
    )

    /**
     * Only the special codes are matched without regard to case. Any other code is passed
     * unchanged to forLanguageTag, so "CZ" gives Czech, while "pt-BR" is parsed as a normal tag.
     */
    fun toLocale(code: String): Locale = when (code.lowercase()) {
        "" -> Locale.ENGLISH
        "cz" -> Locale.forLanguageTag("cs")
        "jp" -> Locale.JAPANESE
        "cns" -> Locale.forLanguageTag("zh-CN")
        "cnt" -> Locale.forLanguageTag("zh-TW")
        else -> Locale.forLanguageTag(code)
    }
}

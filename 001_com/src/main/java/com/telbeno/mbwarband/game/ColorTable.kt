package com.telbeno.mbwarband.game

/**
 * Values keyed by `id.element`. Color lookups fall back to a `*.element` key when the
 * exact key is missing.
 */
class ColorTable(val colors: Map<String, String>) {
    fun findColor(scene: String, element: String): Int? {
        val exact = "$scene.$element"
        // "menu.text" is tried before "*.text". If the exact value does not parse, null is
        // returned without falling back.
        val hex = colors[exact] ?: colors["*.$element"] ?: return null
        return runCatching { android.graphics.Color.parseColor(hex.trim()) }.getOrNull()
    }

    fun findIntInRange(
        id: String,
        element: String,
        range: IntRange,
    ): Int? {
        val text = colors["$id.$element"]?.trim() ?: return null
        // Decimal only, with no wildcard fallback. Out-of-range values are clamped, so 300 in
        // 0..255 gives 255.
        val value = text.toIntOrNull() ?: return null
        return value.coerceIn(range)
    }
}

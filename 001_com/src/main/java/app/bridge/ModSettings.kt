package app.bridge

data class ModSettings(
    val fields: List<ModSettingField>,
    // Custom settings page, if any.
    val page: String?,
) {
    // Resolves stored strings against the declared fields; absent or invalid entries fall back to the default.
    fun resolveLenient(stored: Map<String, String>?) = fields.associateBy(
        keySelector = { it.key },
        valueTransform = { field ->
            stored?.get(field.key)?.let { runCatching { field.normalizeValue(it) }.getOrNull() } ?: field.defaultValue
        },
    )

    // Strict path: an undeclared key fails; absent values fall back to the default.
    fun resolveStrict(stored: Map<String, Any>): Map<String, String> {
        val declared = fields.associateBy { it.key }
        val unknown = stored.keys - declared.keys
        // Every undeclared key appears in the message, not just the first.
        require(unknown.isEmpty()) { "undeclared settings: ${unknown.toList().joinToString()}" }
        // Unlike resolveLenient, an invalid value throws here. The default is returned without
        // being normalized.
        return fields.associate { field -> field.key to (stored[field.key]?.let(field::normalizeValue) ?: field.defaultValue) }
    }

    companion object {
        // Lowercase alphanumeric segments joined by '.', '_' or '-'.
        val KEY_PATTERN = Regex("[a-z][a-z0-9]*(?:[._-][a-z0-9]+)*")
    }
}

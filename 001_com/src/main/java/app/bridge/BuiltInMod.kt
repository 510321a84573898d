package app.bridge

/**
 * Pairs a manifest with enabledByDefault, and equality compares both fields.
 */
internal data class BuiltInMod(
    val manifest: ModManifest,
    val enabledByDefault: Boolean,
)

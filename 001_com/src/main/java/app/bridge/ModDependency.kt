package app.bridge

/**
 * Entry of ModManifest.basedOn; version may be null.
 */
data class ModDependency(val id: String, val version: String?)

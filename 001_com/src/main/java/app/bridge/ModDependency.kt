package app.bridge

/**
 * Entry of ModManifest.imports: symbols a mod imports from another mod.
 */
data class ModDependency(val mod: String, val symbols: List<String>)

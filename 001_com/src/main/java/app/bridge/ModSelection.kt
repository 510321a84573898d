/*
 * Holds the mod choices; isActive runs default-on built-ins unless disabled and others only when
 * enabled.
 */
package app.bridge

data class ModSelection(
    val enabledIds: List<String>,
    val disabledBuiltInIds: Set<String>,
    val disabledHooks: Set<String>,
    val unrestrictedGrants: Set<String>,
    val settings: Map<String, Map<String, String>>,
    val enabledBuiltInIds: Set<String>,
    val nativeModsEnabled: Boolean,
    val defaultSettings: Map<String, Map<String, String>>
) {
    fun isActive(mod: BuiltInMod): Boolean = if (mod.enabledByDefault) mod.manifest.id !in disabledBuiltInIds else mod.manifest.id in enabledBuiltInIds

    /**
     * User values replace defaults key by key; an unknown id yields an empty map.
     */
    fun settingsFor(id: String): Map<String, String> = defaultSettings[id].orEmpty() + settings[id].orEmpty()
}

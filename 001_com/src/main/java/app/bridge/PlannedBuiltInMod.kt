/*
 * Built-in mod entry that encode reads: enabled flag, disabled hooks as full declarations and
 * settings.
 */
package app.bridge

data class PlannedBuiltInMod(
    val mod: BuiltInMod,
    val enabled: Boolean,
    val disabledHooks: List<HookDeclaration>,
    val settings: Map<String, String>
)

/*
 * Records a built-in mod's manifest and whether it starts enabled.
 */
package app.bridge

data class BuiltInMod(
    override val manifest: ModManifest,
    val enabledByDefault: Boolean,
) : ModModuleRecord

/*
 * Describes one mod: identity, compatibility, hooks, exports and imports, settings, game config
 * and controls.
 */
package app.bridge

/**
 * As a data class, equality and hashing cover every field, so two manifests sharing an id but
 * differing in any other field are unequal.
 */
data class ModManifest(
    val id: String,
    val name: String,
    val author: String,
    val summary: String,
    val category: String,
    val version: String,
    val modAbi: Int,
    val gameBuilds: List<String>,
    val localizations: Map<String, ModLocalization>,
    val basedOn: List<ModPackageRef>,
    val resolvedConflicts: List<String>,
    val compatibility: ModCompatibility,
    val hooks: List<HookDeclaration>,
    val javaComponent: JavaComponent?,
    val group: String?,
    val heavy: Boolean,
    val exports: List<String>,
    val imports: List<ModDependency>,
    val settings: ModSettings?,
    val gameConfig: Map<String, GameConfigValue>,
    val controls: ModControls,
    val minLauncherVersion: String?,
)

/*
 * Bundles the inputs for a launch: build id, planned mods, package problems, overrides and game
 * config.
 */
package app.bridge

data class ModLaunchPlan(
    val gameBuildId: String,
    val builtIns: ArrayList<PlannedBuiltInMod>,
    val externalMods: List<PlannedNativeMod>,
    val packageProblems: List<PackageProblem>,
    val overrides: List<ConflictOverride>,
    val gameConfig: Map<String, String>,
)

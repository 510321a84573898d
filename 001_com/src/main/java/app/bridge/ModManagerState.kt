package app.bridge

/**
 * Holds installedMods and a selection where ModLaunchPlan holds external mods and overrides.
 */
data class ModManagerState(
    val gameBuildId: String,
    val builtIns: List<Any>,
    val installedMods: List<Any>,
    val packageProblems: List<Any>,
    val selection: ModSelection,
    val configurationProblem: String?,
    val notices: List<ModNotice>,
)

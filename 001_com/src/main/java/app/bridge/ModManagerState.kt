/*
 * Snapshot of mod manager state: installed and built-in mods, selection, problems and notices.
 */
package app.bridge

data class ModManagerState(
    val gameBuildId: String,
    val builtIns: List<BuiltInMod>,
    val installedMods: List<InstalledMod>,
    val packageProblems: List<PackageProblem>,
    val selection: ModSelection,
    val configurationProblem: String?,
    val notices: List<ModNotice>,
)

package app.bridge

/**
 * builtIns is a mutable ArrayList, unlike the read-only lists beside it.
 */
data class ModLaunchPlan(
    val gameBuildId: String,
    val builtIns: ArrayList<Any>,
    val externalMods: List<Any>,
    val packageProblems: List<Any>,
    val overrides: List<Any>,
    val gameConfig: Map<String, Any?>,
)

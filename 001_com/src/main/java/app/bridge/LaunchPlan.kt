package app.bridge

/**
 * turnedOff is a mutable ArrayList, and copy() shares the same list instance. reason may be null.
 */
data class LaunchPlan(
    val plan: ModLaunchPlan,
    val turnedOff: ArrayList<ModLaunchRisk>,
    val reason: String?
)

package app.bridge

/**
 * turnedOff lists the names of the mods turned off for this launch. It is a mutable ArrayList, and copy() shares the same list instance. reason may be null.
 */
data class LaunchPlan(
    val plan: ModLaunchPlan,
    val turnedOff: ArrayList<String>,
    val reason: String?
)

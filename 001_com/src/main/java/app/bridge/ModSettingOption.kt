package app.bridge

/**
 * Data-class equality includes the lambda, which compares by identity.
 */
data class ModSettingOption(
    val value: String,
    val label: String,
    // Whether the option can currently be chosen.
    val available: () -> Boolean = { true },
)

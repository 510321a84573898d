package app.bridge

// One locale's label/description/option overrides for a mod-defined setting.
data class ModSettingLocalization(
    val label: String?,
    val description: String?,
    val options: Map<String, ModSettingOption>,
)

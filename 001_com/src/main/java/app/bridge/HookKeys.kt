package app.bridge

/**
 * Localizations that HookFactory.createConfig adds to the built-in mods' settings, kept under
 * "<mod id>.<field key>". The launcher ships none beyond the fields' own.
 */
object HookKeys {
    @JvmField
    val PLACEHOLDER: Map<String, Map<String, ModSettingLocalization>> = emptyMap()

    @JvmStatic
    fun keyFor(modId: String, fieldKey: String): Map<String, ModSettingLocalization> = PLACEHOLDER["$modId.$fieldKey"].orEmpty()
}

package app.bridge

/**
 * Localizations that HookFactory.createBuiltInMod adds to the built-in mods' settings, kept under
 * "<mod id>.<field key>". The launcher ships none beyond the fields' own.
 */
object BuiltInSettingLocalizations {
    @JvmField
    val BY_FIELD: Map<String, Map<String, ModSettingLocalization>> = emptyMap()

    @JvmStatic
    fun localizationsFor(modId: String, fieldKey: String): Map<String, ModSettingLocalization> = BY_FIELD["$modId.$fieldKey"].orEmpty()
}

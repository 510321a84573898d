/*
 * Groups a mod's control declarations and shares regexes for checking their ids, values, labels
 * and icon paths.
 */
package app.bridge

/// Controls a mod declares: actions, touch buttons and one optional setting.
data class ModControls(
    val actions: List<ModControlAction> = emptyList(),
    val touchButtons: List<ModTouchButton> = emptyList(),
    val setting: String? = null,
) {

    companion object {

        /**
         * A full match is 1 to 63 characters, and the first must be a letter or digit.
         */
        val idPattern = Regex("""[A-Za-z0-9][A-Za-z0-9._-]{0,62}""")
        /**
         * Lowercase letters, digits and underscore only, 1 to 24 long.
         */
        val shortIdPattern = Regex("""[a-z0-9_]{1,24}""")

        val valuePattern = Regex("""[A-Za-z0-9_=|,!.-]{1,255}""")
        val textPattern = Regex("""[A-Za-z0-9_:. -]{1,255}""")
        val iconPathPattern = Regex("""[MmLlHhVvCcSsQqZz0-9eE.,+\- ]{1,2048}""")
    }
}

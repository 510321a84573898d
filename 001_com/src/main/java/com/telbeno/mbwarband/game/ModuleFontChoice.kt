package com.telbeno.mbwarband.game

/**
 * Font setting for one language; automatic may be null.
 */
data class ModuleFontChoice(
  val language: String,
  val selected: String,
  val automatic: String?,
  val options: List<Any?>,
) {
  companion object {
    /** The choice that leaves the font to [LanguageFontData.pickBestEntry]. */
    const val AUTOMATIC = "auto"
  }
}
